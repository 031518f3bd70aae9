/*
 * One clothes profile: thresholds for clothing, rain gear and sun protection, shifted by a
 * per-profile temperature offset when built, converted in place when the owning
 * WeatherSettingsHandler changes a unit, and saved and loaded under fixed keys. The profile does
 * not record its own units; WeatherSettingsHandler passes the old and new unit codes to the
 * convert methods and keeps the current unit itself. So every value here is only meaningful with
 * that handler's current units.
 */
package com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsHandlerPackage;

import com.gallatra.gentlewakeup.Tools.SettingsBase;

import java.io.Serializable;

/**
 * One clothes profile (an activity such as walking): below a *MaxTemp the piece of clothing is
 * shown, at or above a *MinIntensity/*MinSpeed/*MinGust/*MinUVIndex it is shown. Temperatures,
 * wind speeds and intensities are in the units of the WeatherSettingsHandler that holds it.
 */
public class WeatherClothesSettingsHandler extends SettingsBase implements Serializable {
    /**
     * Label of the profile, given by the creator; WeatherSettingsHandler passes a localized string
     * per profile.
     */
    public String weatherActivity = "";
    /** The umbrella is shown from this rain intensity on, unless the wind reaches raincoatWindMinSpeed or raincoatWindMinGust. */
    public float umbrellaRainMinIntensity = 0.3f;
    /**
     * Rain intensity, like umbrellaRainMinIntensity, in the owner's rainVolumeUnit.
     */
    public float raincoatRainMinIntensity = 3f;
    /**
     * Wind thresholds are in the owner's windSpeedUnit and are the only values changed by
     * convertWindSpeeds.
     */
    public float raincoatWindMinSpeed = 30f;
    public float raincoatWindMinGust = 50f;
    public float winterJacketMaxTemp = 5f;
    public float jacketMaxTemp = 14f;
    public float sweaterMaxTemp = 18f;
    /**
     * The *MaxTemp values are absolute temperatures, graded per garment, e.g. winter pants below 0
     * and pants below 20 with the default offset.
     */
    public float winterPantsMaxTemp = 0f;
    public float pantsMaxTemp = 20f;
    /** Rubber boots from this rain intensity on, while the temperature is below rubberBootsMaxTemp. */
    public float rubberbootsRainMinIntensity = 2f;
    public float rubberBootsMaxTemp = 15f;
    /**
     * Snow intensity is stored in the rain unit and converted with the rain values.
     */
    public float snowbootsSnowMinIntensity = 0.5f;
    public float bootsMaxTemp = 5f;
    public float shoesMaxTemp = 16f;
    public float wintercapMaxTemp = 0f;
    public float capMaxTemp = 8f;
    public float scarfMaxTemp = 5f;
    /**
     * Gloves come in three grades by temperature: winter gloves below -2, gloves below 3, thin
     * gloves below 8 (before the offset).
     */
    public float winterglovesMaxTemp = -2f;
    public float glovesMaxTemp = 3f;
    public float glovesthinMaxTemp = 8f;
    /**
     * UV index thresholds have no unit, so no convert method or offset touches them.
     */
    public int sunCreamLowMinUVIndex = 3;
    public int sunCreamMediumMinUVIndex = 6;
    public int sunCreamHighMinUVIndex = 8;
    public int sunglassesMinUVIndex = 4;

    /**
     * Adds tempOffset to every *MaxTemp field and to nothing else. The defaults are in °C, so the
     * offset is a °C difference; the owner converts units only after building the profiles.
     * Example: offset -5 turns jacketMaxTemp 14 into 9 and winterPantsMaxTemp 0 into -5; offset 3
     * turns jacketMaxTemp into 17.
     */
    public WeatherClothesSettingsHandler(String weatherActivity, float tempOffset) {
        this.weatherActivity = weatherActivity;
        winterJacketMaxTemp += tempOffset;
        jacketMaxTemp += tempOffset;
        sweaterMaxTemp += tempOffset;
        winterPantsMaxTemp += tempOffset;
        pantsMaxTemp += tempOffset;
        rubberBootsMaxTemp += tempOffset;
        bootsMaxTemp += tempOffset;
        shoesMaxTemp += tempOffset;
        wintercapMaxTemp += tempOffset;
        capMaxTemp += tempOffset;
        scarfMaxTemp += tempOffset;
        winterglovesMaxTemp += tempOffset;
        glovesMaxTemp += tempOffset;
        glovesthinMaxTemp += tempOffset;
    }

    /**
     * Uses convertTemperature, not the difference variant, because each *MaxTemp is a point on the
     * scale. Each result is rounded to one decimal, e.g. jacketMaxTemp 14 °C becomes 57.2 °F.
     */
    void convertTemperatures(int fromUnit, int toUnit) {
        winterJacketMaxTemp = WeatherSettingsHandler.convertTemperature(winterJacketMaxTemp, fromUnit, toUnit);
        jacketMaxTemp = WeatherSettingsHandler.convertTemperature(jacketMaxTemp, fromUnit, toUnit);
        sweaterMaxTemp = WeatherSettingsHandler.convertTemperature(sweaterMaxTemp, fromUnit, toUnit);
        winterPantsMaxTemp = WeatherSettingsHandler.convertTemperature(winterPantsMaxTemp, fromUnit, toUnit);
        pantsMaxTemp = WeatherSettingsHandler.convertTemperature(pantsMaxTemp, fromUnit, toUnit);
        rubberBootsMaxTemp = WeatherSettingsHandler.convertTemperature(rubberBootsMaxTemp, fromUnit, toUnit);
        bootsMaxTemp = WeatherSettingsHandler.convertTemperature(bootsMaxTemp, fromUnit, toUnit);
        shoesMaxTemp = WeatherSettingsHandler.convertTemperature(shoesMaxTemp, fromUnit, toUnit);
        wintercapMaxTemp = WeatherSettingsHandler.convertTemperature(wintercapMaxTemp, fromUnit, toUnit);
        capMaxTemp = WeatherSettingsHandler.convertTemperature(capMaxTemp, fromUnit, toUnit);
        scarfMaxTemp = WeatherSettingsHandler.convertTemperature(scarfMaxTemp, fromUnit, toUnit);
        winterglovesMaxTemp = WeatherSettingsHandler.convertTemperature(winterglovesMaxTemp, fromUnit, toUnit);
        glovesMaxTemp = WeatherSettingsHandler.convertTemperature(glovesMaxTemp, fromUnit, toUnit);
        glovesthinMaxTemp = WeatherSettingsHandler.convertTemperature(glovesthinMaxTemp, fromUnit, toUnit);
    }

    /**
     * Example: raincoatWindMinSpeed 30 km/h goes via 8.33 m/s to 18.6 mph.
     */
    void convertWindSpeeds(int fromUnit, int toUnit) {
        raincoatWindMinSpeed = WeatherSettingsHandler.convertWindSpeed(raincoatWindMinSpeed, fromUnit, toUnit);
        raincoatWindMinGust = WeatherSettingsHandler.convertWindSpeed(raincoatWindMinGust, fromUnit, toUnit);
    }

    /**
     * Inch results keep two decimals, so small values survive the change: umbrellaRainMinIntensity
     * 0.3 mm/h becomes 0.01 in/h.
     */
    void convertRainVolumes(int fromUnit, int toUnit) {
        umbrellaRainMinIntensity = WeatherSettingsHandler.convertRainVolume(umbrellaRainMinIntensity, fromUnit, toUnit);
        raincoatRainMinIntensity = WeatherSettingsHandler.convertRainVolume(raincoatRainMinIntensity, fromUnit, toUnit);
        rubberbootsRainMinIntensity = WeatherSettingsHandler.convertRainVolume(rubberbootsRainMinIntensity, fromUnit, toUnit);
        snowbootsSnowMinIntensity = WeatherSettingsHandler.convertRainVolume(snowbootsSnowMinIntensity, fromUnit, toUnit);
    }

    /**
     * Each key falls back to the current field, so a missing key keeps the constructor's value,
     * offset included. Stored values are in the units that the owning handler saves alongside
     * them.
     */
    public void getSettings() {
        weatherActivity = get("weatherActivity", weatherActivity);
        umbrellaRainMinIntensity = get("umbrellaRainMinIntensity", umbrellaRainMinIntensity);
        raincoatRainMinIntensity = get("raincoatRainMinIntensity", raincoatRainMinIntensity);
        raincoatWindMinSpeed = get("raincoatWindMinSpeed", raincoatWindMinSpeed);
        raincoatWindMinGust = get("raincoatWindMinGust", raincoatWindMinGust);
        winterJacketMaxTemp = get("winterJacketMaxTemp", winterJacketMaxTemp);
        jacketMaxTemp = get("jacketMaxTemp", jacketMaxTemp);
        sweaterMaxTemp = get("sweaterMaxTemp", sweaterMaxTemp);
        winterPantsMaxTemp = get("winterPantsMaxTemp", winterPantsMaxTemp);
        pantsMaxTemp = get("pantsMaxTemp", pantsMaxTemp);
        rubberbootsRainMinIntensity = get("rubberbootsRainMinIntensity", rubberbootsRainMinIntensity);
        rubberBootsMaxTemp = get("rubberBootsMaxTemp", rubberBootsMaxTemp);
        snowbootsSnowMinIntensity = get("snowbootsSnowMinIntensity", snowbootsSnowMinIntensity);
        bootsMaxTemp = get("bootsMaxTemp", bootsMaxTemp);
        shoesMaxTemp = get("shoesMaxTemp", shoesMaxTemp);
        wintercapMaxTemp = get("wintercapMaxTemp", wintercapMaxTemp);
        capMaxTemp = get("capMaxTemp", capMaxTemp);
        scarfMaxTemp = get("scarfMaxTemp", scarfMaxTemp);
        winterglovesMaxTemp = get("winterglovesMaxTemp", winterglovesMaxTemp);
        glovesMaxTemp = get("glovesMaxTemp", glovesMaxTemp);
        glovesthinMaxTemp = get("glovesthinMaxTemp", glovesthinMaxTemp);
        sunCreamLowMinUVIndex = get("sunCreamLowMinUVIndex", sunCreamLowMinUVIndex);
        sunCreamMediumMinUVIndex = get("sunCreamMediumMinUVIndex", sunCreamMediumMinUVIndex);
        sunCreamHighMinUVIndex = get("sunCreamHighMinUVIndex", sunCreamHighMinUVIndex);
        sunglassesMinUVIndex = get("sunglassesMinUVIndex", sunglassesMinUVIndex);
    }

    /**
     * Same keys as getSettings, one per field.
     */
    public void putSettings() {
        put("weatherActivity", weatherActivity);
        put("umbrellaRainMinIntensity", umbrellaRainMinIntensity);
        put("raincoatRainMinIntensity", raincoatRainMinIntensity);
        put("raincoatWindMinSpeed", raincoatWindMinSpeed);
        put("raincoatWindMinGust", raincoatWindMinGust);
        put("winterJacketMaxTemp", winterJacketMaxTemp);
        put("jacketMaxTemp", jacketMaxTemp);
        put("sweaterMaxTemp", sweaterMaxTemp);
        put("winterPantsMaxTemp", winterPantsMaxTemp);
        put("pantsMaxTemp", pantsMaxTemp);
        put("rubberbootsRainMinIntensity", rubberbootsRainMinIntensity);
        put("rubberBootsMaxTemp", rubberBootsMaxTemp);
        put("snowbootsSnowMinIntensity", snowbootsSnowMinIntensity);
        put("bootsMaxTemp", bootsMaxTemp);
        put("shoesMaxTemp", shoesMaxTemp);
        put("wintercapMaxTemp", wintercapMaxTemp);
        put("capMaxTemp", capMaxTemp);
        put("scarfMaxTemp", scarfMaxTemp);
        put("winterglovesMaxTemp", winterglovesMaxTemp);
        put("glovesMaxTemp", glovesMaxTemp);
        put("glovesthinMaxTemp", glovesthinMaxTemp);
        put("sunCreamLowMinUVIndex", sunCreamLowMinUVIndex);
        put("sunCreamMediumMinUVIndex", sunCreamMediumMinUVIndex);
        put("sunCreamHighMinUVIndex", sunCreamHighMinUVIndex);
        put("sunglassesMinUVIndex", sunglassesMinUVIndex);
    }
}
