package com.gallatra.gentlewakeup.Weather;

import java.util.Random;

/**
 * Stands in for the online weather forecast service, which is not rebuilt here. It works the
 * hourly weather out of the place (the latitude gives the climate), the season and the hour of
 * the day, with weather systems that come and go from a seed of place and day: the same place and
 * time always get the same weather, and no network is used.
 */
public class ForecastService {

    /** One hour: temperature in °C, wind in m/s, rain and snow in mm/h. */
    public static class Hour {
        public long time;
        public float temperature;
        public int humidity;
        public float windSpeed;
        public float windGust;
        public float rain;
        public float snow;
        public int clouds;
        public float uvIndex;
    }

    static final long HOUR = 3600000L;

    /** hours hours from the full hour at or before fromTime (ms, UTC). */
    public static Hour[] getHourlyForecast(double lat, double lon, long fromTime, int hours) {
        Hour[] result = new Hour[hours];
        long start = fromTime - Math.floorMod(fromTime, HOUR);
        for (int i = 0; i < hours; i++)
            result[i] = hour(lat, lon, start + i * HOUR);
        return result;
    }

    /** A smooth value 0..1 of the weather systems over the place, changing every 6 hours. */
    static float systems(double lat, double lon, long time, int salt) {
        double blocks = time / (6.0 * HOUR);
        long block = (long) Math.floor(blocks);
        float a = seeded(lat, lon, block, salt), b = seeded(lat, lon, block + 1, salt);
        double f = blocks - block;
        return (float) (a + (b - a) * (1 - Math.cos(Math.PI * f)) / 2);
    }

    static float seeded(double lat, double lon, long block, int salt) {
        long seed = Math.round(lat * 10) * 1000003L + Math.round(lon * 10) * 7919L + block * 31L + salt;
        return new Random(seed).nextFloat();
    }

    static Hour hour(double lat, double lon, long time) {
        Hour h = new Hour();
        h.time = time;
        double dayOfYear = (time / (24.0 * HOUR)) % 365.25;
        double season = Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.25) * (lat >= 0 ? 1 : -1);
        double solarHour = ((time % (24 * HOUR)) / (double) HOUR + lon / 15 + 48) % 24;
        double absLat = Math.abs(lat);

        float clouds = systems(lat, lon, time, 1);
        double mean = 30 - 0.4 * absLat + 0.25 * absLat * season;
        double daily = (5 - 3 * clouds) * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        h.temperature = Math.round((mean + daily + 6 * (systems(lat, lon, time, 2) - 0.5)) * 10) / 10f;
        h.clouds = Math.round(clouds * 100);
        h.humidity = Math.min(100, Math.round(45 + 45 * clouds - (float) daily * 2));
        h.windSpeed = Math.round((1 + 12 * systems(lat, lon, time, 3) * systems(lat, lon, time, 4)) * 10) / 10f;
        h.windGust = Math.round(h.windSpeed * 16) / 10f;
        float precipitation = clouds > 0.7f ? (clouds - 0.7f) * 12 : 0;
        if (h.temperature < 1)
            h.snow = Math.round(precipitation * 10) / 10f;
        else
            h.rain = Math.round(precipitation * 10) / 10f;
        double sun = Math.max(0, Math.cos(2 * Math.PI * (solarHour - 13) / 24)) * (0.6 + 0.4 * season);
        h.uvIndex = Math.round(Math.max(0, sun * (1 - 0.7 * clouds) * 12 * (1 - absLat / 90)) * 10) / 10f;
        return h;
    }
}
