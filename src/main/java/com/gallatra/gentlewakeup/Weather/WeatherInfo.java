package com.gallatra.gentlewakeup.Weather;

import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationWithName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The city search over the city list, and the forecast of a location: the current weather and
 * one entry per period of the chosen resolution. Values are in °C, m/s and mm/h.
 */
public class WeatherInfo {

    /** The weather of one period (or one hour for current). */
    public static class WeatherData {
        public long time;
        public long endTime;
        public float temperature;
        public float minTemperature;
        public float maxTemperature;
        public float feelsLike;
        /** The coldest felt temperature of the period, what the clothes are chosen for. */
        public float minFeelsLike;
        public int humidity;
        public float windSpeed;
        public float windGust;
        public float rain;
        public float snow;
        public int clouds;
        public int uvIndex;
    }

    public LocationWithName location;
    public int forecastResolution;
    public WeatherData current;
    public ArrayList<WeatherData> forecast = new ArrayList<>();

    /**
     * The cities whose name starts with text (ignoring case), then those that contain it, at most
     * maxResults. Never null.
     */
    public static City[] searchCity(String text, InputStream stream, int maxResults) {
        String search = text.trim().toLowerCase(Locale.ROOT);
        ArrayList<City> starting = new ArrayList<>();
        ArrayList<City> containing = new ArrayList<>();
        if (!search.isEmpty()) {
            for (City city : readCities(stream)) {
                String name = city.name.toLowerCase(Locale.ROOT);
                if (name.startsWith(search))
                    starting.add(city);
                else if (name.contains(search))
                    containing.add(city);
            }
        }
        starting.addAll(containing);
        while (starting.size() > maxResults)
            starting.remove(starting.size() - 1);
        return starting.toArray(new City[0]);
    }

    /** The city of the list nearest to the point, null when the list is empty. */
    public static City nearestCity(double lat, double lon, InputStream stream) {
        City nearest = null;
        double best = Double.MAX_VALUE;
        for (City city : readCities(stream)) {
            double dLat = city.lat - lat;
            double dLon = (city.lon - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < best) {
                best = d;
                nearest = city;
            }
        }
        return nearest;
    }

    static ArrayList<City> readCities(InputStream stream) {
        ArrayList<City> cities = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                City city = City.fromLine(line);
                if (city != null)
                    cities.add(city);
            }
        } catch (IOException e) {
            // a list that cannot be read has no (more) cities
        }
        return cities;
    }

    /**
     * The forecast for the location from time on: resolution 0 = the four quarters of the day
     * (6 h), 1 = seven days, 2 = eight times 3 h, 3 = twelve hours. With nextDay the periods
     * start tomorrow morning (for resolution 1 tomorrow).
     */
    public static WeatherInfo getForecast(LocationWithName location, long time, int forecastResolution, boolean nextDay) {
        WeatherInfo info = new WeatherInfo();
        info.location = location;
        info.forecastResolution = forecastResolution;
        int[] hoursAndCount = {6, 4, 24, 7, 3, 8, 1, 12};
        int slotHours = hoursAndCount[forecastResolution * 2];
        int slots = hoursAndCount[forecastResolution * 2 + 1];

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long currentHour = calendar.getTimeInMillis();
        if (nextDay) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, slotHours == 24 ? 0 : 6);
        } else
            calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) / slotHours * slotHours);
        long start = calendar.getTimeInMillis();

        double lat = location.location.getLatitude(), lon = location.location.getLongitude();
        int hours = (int) ((start - currentHour) / ForecastService.HOUR) + slots * slotHours;
        ForecastService.Hour[] hourly = ForecastService.getHourlyForecast(lat, lon, currentHour, hours);
        info.current = aggregate(hourly, 0, 1);
        int first = (int) ((start - currentHour) / ForecastService.HOUR);
        for (int i = 0; i < slots; i++) {
            int from = Math.max(0, first + i * slotHours);
            WeatherData data = aggregate(hourly, from, first + (i + 1) * slotHours);
            data.time = start + i * slotHours * ForecastService.HOUR;
            data.endTime = data.time + slotHours * ForecastService.HOUR;
            info.forecast.add(data);
        }
        return info;
    }

    /** Mean temperature and humidity, extremes of the rest, over the hours from..to-1. */
    static WeatherData aggregate(ForecastService.Hour[] hourly, int from, int to) {
        WeatherData data = new WeatherData();
        data.time = hourly[from].time;
        data.endTime = hourly[to - 1].time + ForecastService.HOUR;
        data.minTemperature = data.minFeelsLike = Float.MAX_VALUE;
        data.maxTemperature = -Float.MAX_VALUE;
        float temperature = 0, feelsLike = 0, humidity = 0, clouds = 0;
        for (int i = from; i < to; i++) {
            ForecastService.Hour h = hourly[i];
            float felt = feelsLike(h.temperature, h.humidity, h.windSpeed);
            temperature += h.temperature;
            feelsLike += felt;
            humidity += h.humidity;
            clouds += h.clouds;
            data.minTemperature = Math.min(data.minTemperature, h.temperature);
            data.maxTemperature = Math.max(data.maxTemperature, h.temperature);
            data.minFeelsLike = Math.min(data.minFeelsLike, felt);
            data.windSpeed = Math.max(data.windSpeed, h.windSpeed);
            data.windGust = Math.max(data.windGust, h.windGust);
            data.rain = Math.max(data.rain, h.rain);
            data.snow = Math.max(data.snow, h.snow);
            data.uvIndex = Math.max(data.uvIndex, Math.round(h.uvIndex));
        }
        int n = to - from;
        data.temperature = temperature / n;
        data.feelsLike = feelsLike / n;
        data.humidity = Math.round(humidity / n);
        data.clouds = Math.round(clouds / n);
        return data;
    }

    /** The apparent temperature (°C) from temperature (°C), relative humidity (%) and wind (m/s). */
    public static float feelsLike(float temperature, int humidity, float windSpeed) {
        double vapourPressure = humidity / 100.0 * 6.105 * Math.exp(17.27 * temperature / (237.7 + temperature));
        return (float) (temperature + 0.33 * vapourPressure - 0.70 * windSpeed - 4.00);
    }
}
