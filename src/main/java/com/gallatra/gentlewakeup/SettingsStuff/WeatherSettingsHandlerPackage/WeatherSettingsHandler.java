/*
 * Holds the weather display settings, the thresholds of the weather symbols and three clothes
 * profiles. All thresholds are kept in the current units: each changeUnit method converts every
 * matching threshold here and in every profile from the old unit to the new one, and only then
 * stores the new unit. The static convert helpers work via °C, m/s and mm/h and round their
 * results. The constructor builds the profiles from °C defaults, then switches units by country.
 * getSettings and putSettings move every field, and profile i under the key "clothSettingsHandler"
 * followed by i.
 */
package com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsHandlerPackage;

import android.content.Context;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.SettingsBase;

import java.io.Serializable;

/**
 * The weather of the show: units, forecast resolution, the thresholds of the weather symbols and
 * the clothes profiles. Every threshold is stored in the current units; changing a unit converts
 * them.
 * Units: temperatureUnit 0 = °C, 1 = °F; windSpeedUnit 0 = km/h, 1 = m/s, 2 = mph, 3 = kn;
 * rainVolumeUnit 0 = mm/h, 1 = in/h.
 */
public class WeatherSettingsHandler extends SettingsBase implements Serializable {
    /**
     * Length of clothSettingsHandler; the constructor fills exactly indices 0 to 2, so a larger
     * value leaves null entries that the changeUnit loops would dereference.
     */
    public static final int NUM_CLOTH_PROFILES = 3;

    /**
     * Change only through changeUnitTemperature, so the thresholds below are converted with it;
     * the same goes for the other two units.
     */
    public int temperatureUnit = 0;
    public int windSpeedUnit = 0;
    public int rainVolumeUnit = 0;
    /** 0 = day, 1 = week (daily views), 2 = 3 hours, 3 = 1 hour. */
    public int forecastResolution = 0;
    /** Seconds one forecast page stays in the show. */
    public int weatherSlideDuration = 8;
    public int clothIndex = 0;
    public boolean showClothesSymbols = true;
    public boolean weatherLocationLiveUpdate = false;
    public boolean weatherShowCurrent = true;
    public boolean weatherNextDayOnEvening = true;
    public String iconFile = "weather_and_clothes";

    /** Felt temperature differs from the temperature by at least this (a difference). */
    public float feelsLikeMinDiff = 3f;
    /** Humid: from humiditySymbolTempStart and humiditySymbolMinRH % on, and humidity makes it feel at least humiditySymbolTempOrientation (a difference) warmer. 2 = very humid. */
    public float humiditySymbolTempOrientation = 1f;
    public float humiditySymbolTempOrientation2 = 3f;
    public float humiditySymbolTempStart = 20f;
    public float humiditySymbol2TempStart = 25f;
    /**
     * Relative humidity in percent; it has no unit choice and is never converted.
     */
    public int humiditySymbolMinRH = 70;
    public int humiditySymbolMinRH2 = 85;
    /** Windy from this wind speed or gust on; 2 = stormy. */
    public float windySymbolMinSpeed = 30f;
    public float windySymbolMinGust = 50f;
    public float windySymbolMinSpeed2 = 50f;
    public float windySymbolMinGust2 = 75f;
    /**
     * Rain and snow intensities are all in rainVolumeUnit.
     */
    public float lightRainMaxIntensity = 0.5f;
    public float heavyRainMinIntensity = 4f;
    public float lightSnowMaxIntensity = 0.5f;
    public float heavySnowMinIntensity = 2f;

    public WeatherClothesSettingsHandler[] clothSettingsHandler = new WeatherClothesSettingsHandler[NUM_CLOTH_PROFILES];

    /**
     * Defaults in the usual units of the country (ISO code, e.g. "US").
     */
    public WeatherSettingsHandler(Context context, String country) {
        // The profiles must exist before the unit changes below, since those loop over every entry
        // and convert it. Offsets are °C: walk 0, bike 3, run -5.
        clothSettingsHandler[0] = new WeatherClothesSettingsHandler(context.getString(R.string.weather_activity_walk), 0);
        clothSettingsHandler[1] = new WeatherClothesSettingsHandler(context.getString(R.string.weather_activity_bike), 3);
        clothSettingsHandler[2] = new WeatherClothesSettingsHandler(context.getString(R.string.weather_activity_run), -5);
        // °F for these three country codes; the comparison ignores case.
        if (country.equalsIgnoreCase("US") || country.equalsIgnoreCase("LR") || country.equalsIgnoreCase("MM"))
            changeUnitTemperature("1");
        // mph (code 2) for the US and GB.
        if (country.equalsIgnoreCase("US") || country.equalsIgnoreCase("GB"))
            changeUnitWindSpeed("2");
        // in/h only for the US.
        if (country.equalsIgnoreCase("US"))
            changeUnitRainVolume("1");
    }

    /** Rounded to one decimal, so that converting back and forth does not leave 9.9999. */
    static float round1(double v) {
        // Example: 9.99996 becomes 100 after times ten and Math.round, so 10.0; Math.round rounds
        // halves up, so -0.25 gives -0.2.
        return Math.round(v * 10) / 10f;
    }

    public static float convertTemperature(float value, int fromUnit, int toUnit) {
        if (fromUnit == toUnit) return value;
        // Any code other than 1 is taken as °C. Example: 68 °F gives (68 - 32) * 5 / 9 = 20 °C.
        double celsius = fromUnit == 1 ? (value - 32) * 5 / 9. : value;
        // Example: 20 °C gives 20 * 9 / 5 + 32 = 68.0 °F.
        return round1(toUnit == 1 ? celsius * 9 / 5. + 32 : celsius);
    }

    public static float convertTemperatureDifference(float value, int fromUnit, int toUnit) {
        if (fromUnit == toUnit) return value;
        // A difference scales without the 32 offset, and since the units differ the direction is
        // picked by toUnit alone: 3 °C of difference is 5.4 °F, and 5.4 back is 3.0.
        return round1(toUnit == 1 ? value * 9 / 5. : value * 5 / 9.);
    }

    /** m/s per unit */
    static final double[] WIND_FACTOR = {1 / 3.6, 1, 0.44704, 0.514444};

    public static float convertWindSpeed(float value, int fromUnit, int toUnit) {
        if (fromUnit == toUnit) return value;
        // Goes through m/s: 30 km/h times 1/3.6 is 8.33 m/s, divided by 0.44704 gives 18.6 mph.
        return round1(value * WIND_FACTOR[fromUnit] / WIND_FACTOR[toUnit]);
    }

    public static float convertRainVolume(float value, int fromUnit, int toUnit) {
        if (fromUnit == toUnit) return value;
        double mm = fromUnit == 1 ? value * 25.4 : value;
        // in/h keeps two decimals, mm/h one, so a round trip can shift a value: 4 mm/h becomes
        // 0.16 in/h, and that goes back to 4.064, shown as 4.1 mm/h.
        return toUnit == 1 ? Math.round(mm / 25.4 * 100) / 100f : round1(mm);
    }

    public void changeUnitTemperature(String value) {
        // Throws NumberFormatException on non-numeric text before any field changes.
        int newUnit = Integer.parseInt(value);
        // temperatureUnit still holds the old unit here and in the loop, which is why it is
        // assigned last.
        feelsLikeMinDiff = convertTemperatureDifference(feelsLikeMinDiff, temperatureUnit, newUnit);
        humiditySymbolTempOrientation = convertTemperatureDifference(humiditySymbolTempOrientation, temperatureUnit, newUnit);
        humiditySymbolTempOrientation2 = convertTemperatureDifference(humiditySymbolTempOrientation2, temperatureUnit, newUnit);
        // The start values are points on the scale, so they take convertTemperature, while the
        // values above are differences.
        humiditySymbolTempStart = convertTemperature(humiditySymbolTempStart, temperatureUnit, newUnit);
        humiditySymbol2TempStart = convertTemperature(humiditySymbol2TempStart, temperatureUnit, newUnit);
        for (WeatherClothesSettingsHandler cs : clothSettingsHandler)
            cs.convertTemperatures(temperatureUnit, newUnit);
        temperatureUnit = newUnit;
    }

    public void changeUnitWindSpeed(String value) {
        int newUnit = Integer.parseInt(value);
        windySymbolMinSpeed = convertWindSpeed(windySymbolMinSpeed, windSpeedUnit, newUnit);
        windySymbolMinGust = convertWindSpeed(windySymbolMinGust, windSpeedUnit, newUnit);
        windySymbolMinSpeed2 = convertWindSpeed(windySymbolMinSpeed2, windSpeedUnit, newUnit);
        windySymbolMinGust2 = convertWindSpeed(windySymbolMinGust2, windSpeedUnit, newUnit);
        for (WeatherClothesSettingsHandler cs : clothSettingsHandler)
            cs.convertWindSpeeds(windSpeedUnit, newUnit);
        // Set last for the same reason as temperatureUnit.
        windSpeedUnit = newUnit;
    }

    public void changeUnitRainVolume(String value) {
        int newUnit = Integer.parseInt(value);
        lightRainMaxIntensity = convertRainVolume(lightRainMaxIntensity, rainVolumeUnit, newUnit);
        heavyRainMinIntensity = convertRainVolume(heavyRainMinIntensity, rainVolumeUnit, newUnit);
        lightSnowMaxIntensity = convertRainVolume(lightSnowMaxIntensity, rainVolumeUnit, newUnit);
        heavySnowMinIntensity = convertRainVolume(heavySnowMinIntensity, rainVolumeUnit, newUnit);
        for (WeatherClothesSettingsHandler cs : clothSettingsHandler)
            cs.convertRainVolumes(rainVolumeUnit, newUnit);
        // Set last, after the thresholds and every profile were converted from the old unit.
        rainVolumeUnit = newUnit;
    }

    public static String getTemperatureUnitText(int unit) {
        // Any code but 1 reads as °C, as in convertTemperature.
        return unit == 1 ? "°F" : "°C";
    }

    public static String getWindUnitText(int unit) {
        switch (unit) {
            case 1: return "m/s";
            case 2: return "mph";
            case 3: return "kn";
            // Unknown codes read as km/h.
            default: return "km/h";
        }
    }

    public static String getRainOrSnowIntensityUnitText(int unit) {
        return unit == 1 ? "in/h" : "mm/h";
    }

    /**
     * The units are loaded together with the thresholds, so loaded thresholds are already in the
     * loaded units and need no conversion.
     */
    public void getSettings() {
        temperatureUnit = get("temperatureUnit", temperatureUnit);
        windSpeedUnit = get("windSpeedUnit", windSpeedUnit);
        rainVolumeUnit = get("rainVolumeUnit", rainVolumeUnit);
        forecastResolution = get("forecastResolution", forecastResolution);
        weatherSlideDuration = get("weatherSlideDuration", weatherSlideDuration);
        clothIndex = get("clothIndex", clothIndex);
        showClothesSymbols = get("showClothesSymbols", showClothesSymbols);
        weatherLocationLiveUpdate = get("weatherLocationLiveUpdate", weatherLocationLiveUpdate);
        weatherShowCurrent = get("weatherShowCurrent", weatherShowCurrent);
        weatherNextDayOnEvening = get("weatherNextDayOnEvening", weatherNextDayOnEvening);
        iconFile = get("iconFile", iconFile);
        feelsLikeMinDiff = get("feelsLikeMinDiff", feelsLikeMinDiff);
        humiditySymbolTempOrientation = get("humiditySymbolTempOrientation", humiditySymbolTempOrientation);
        humiditySymbolTempOrientation2 = get("humiditySymbolTempOrientation2", humiditySymbolTempOrientation2);
        humiditySymbolTempStart = get("humiditySymbolTempStart", humiditySymbolTempStart);
        humiditySymbol2TempStart = get("humiditySymbol2TempStart", humiditySymbol2TempStart);
        humiditySymbolMinRH = get("humiditySymbolMinRH", humiditySymbolMinRH);
        humiditySymbolMinRH2 = get("humiditySymbolMinRH2", humiditySymbolMinRH2);
        windySymbolMinSpeed = get("windySymbolMinSpeed", windySymbolMinSpeed);
        windySymbolMinGust = get("windySymbolMinGust", windySymbolMinGust);
        windySymbolMinSpeed2 = get("windySymbolMinSpeed2", windySymbolMinSpeed2);
        windySymbolMinGust2 = get("windySymbolMinGust2", windySymbolMinGust2);
        lightRainMaxIntensity = get("lightRainMaxIntensity", lightRainMaxIntensity);
        heavyRainMinIntensity = get("heavyRainMinIntensity", heavyRainMinIntensity);
        lightSnowMaxIntensity = get("lightSnowMaxIntensity", lightSnowMaxIntensity);
        heavySnowMinIntensity = get("heavySnowMinIntensity", heavySnowMinIntensity);
        // Passes each existing profile object to get under its indexed key, e.g.
        // clothSettingsHandler2; the array entries are not replaced.
        for (int i = 0; i < clothSettingsHandler.length; i++)
            get("clothSettingsHandler" + i, clothSettingsHandler[i]);
    }

    public void putSettings() {
        put("temperatureUnit", temperatureUnit);
        put("windSpeedUnit", windSpeedUnit);
        put("rainVolumeUnit", rainVolumeUnit);
        put("forecastResolution", forecastResolution);
        put("weatherSlideDuration", weatherSlideDuration);
        put("clothIndex", clothIndex);
        put("showClothesSymbols", showClothesSymbols);
        put("weatherLocationLiveUpdate", weatherLocationLiveUpdate);
        put("weatherShowCurrent", weatherShowCurrent);
        put("weatherNextDayOnEvening", weatherNextDayOnEvening);
        put("iconFile", iconFile);
        put("feelsLikeMinDiff", feelsLikeMinDiff);
        put("humiditySymbolTempOrientation", humiditySymbolTempOrientation);
        put("humiditySymbolTempOrientation2", humiditySymbolTempOrientation2);
        put("humiditySymbolTempStart", humiditySymbolTempStart);
        put("humiditySymbol2TempStart", humiditySymbol2TempStart);
        put("humiditySymbolMinRH", humiditySymbolMinRH);
        put("humiditySymbolMinRH2", humiditySymbolMinRH2);
        put("windySymbolMinSpeed", windySymbolMinSpeed);
        put("windySymbolMinGust", windySymbolMinGust);
        put("windySymbolMinSpeed2", windySymbolMinSpeed2);
        put("windySymbolMinGust2", windySymbolMinGust2);
        put("lightRainMaxIntensity", lightRainMaxIntensity);
        put("heavyRainMinIntensity", heavyRainMinIntensity);
        put("lightSnowMaxIntensity", lightSnowMaxIntensity);
        put("heavySnowMinIntensity", heavySnowMinIntensity);
        // Same indexed keys as in getSettings.
        for (int i = 0; i < clothSettingsHandler.length; i++)
            put("clothSettingsHandler" + i, clothSettingsHandler[i]);
    }
}
