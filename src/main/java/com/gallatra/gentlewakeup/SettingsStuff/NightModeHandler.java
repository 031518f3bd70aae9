/*
 * Holds the night-clock settings with their defaults and copies them to and from storage through
 * the get and put helpers of SettingsBase. Each flag and number is read back with its current
 * value as the fallback, so a key that was never saved keeps the default set here. The sound
 * provider and the clock info handler are handed to get and put as objects; get's result is not
 * assigned back to them.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.Tools.SettingsBase;

import java.io.Serializable;

/**
 * The night clock: its light and clock infos, and the sound it plays. Alphas, zoom and volume go
 * from 0 to 1.
 */
public class NightModeHandler extends SettingsBase implements Serializable {
    public boolean nightModeLightActive = true;
    public boolean nightModeSoundActive = true;
    public boolean nightModeScreenSaver = true;
    public boolean chargingAdvices = true;
    public boolean nightModeWrapText = false;
    public float infoAlphaNightMode = 0.1f;
    public float infoAlphaNightModeMoon = 0.3f;
    /** Size of the clock; less than 1 leaves room to move it around (screen saver). */
    public float nightModeZoom = 0.8f;
    public float nightModeSoundVolume = 0.3f;
    public String iconFile = "night_clock_ocean";
    public SoundProviderHandler nightModeSoundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "waves", "", "soundAll");
    public ClockInfoHandler nightModeClockInfoHandler = new ClockInfoHandler();

    /**
     * Night-mode defaults for the clock info: date, day of week and time left are switched off,
     * and the other ClockInfoHandler fields keep that class's own defaults.
     */
    public NightModeHandler() {
        nightModeClockInfoHandler.showDate = false;
        nightModeClockInfoHandler.showDayOfWeek = false;
        nightModeClockInfoHandler.showTimeLeft = false;
    }

    /**
     * Each get passes the field's current value as the fallback, so it should run after the
     * constructor; a missing key leaves that field's default unchanged.
     */
    public void getSettings() {
        nightModeLightActive = get("nightModeLightActive", nightModeLightActive);
        nightModeSoundActive = get("nightModeSoundActive", nightModeSoundActive);
        nightModeScreenSaver = get("nightModeScreenSaver", nightModeScreenSaver);
        chargingAdvices = get("chargingAdvices", chargingAdvices);
        nightModeWrapText = get("nightModeWrapText", nightModeWrapText);
        infoAlphaNightMode = get("infoAlphaNightMode", infoAlphaNightMode);
        infoAlphaNightModeMoon = get("infoAlphaNightModeMoon", infoAlphaNightModeMoon);
        nightModeZoom = get("nightModeZoom", nightModeZoom);
        nightModeSoundVolume = get("nightModeSoundVolume", nightModeSoundVolume);
        iconFile = get("iconFile", iconFile);
        get("nightModeSoundProviderHandler", nightModeSoundProviderHandler);
        get("nightModeClockInfoHandler", nightModeClockInfoHandler);
    }

    /**
     * Writes under exactly the keys getSettings reads; renaming a key on only one side loses that
     * value on the next load.
     */
    public void putSettings() {
        put("nightModeLightActive", nightModeLightActive);
        put("nightModeSoundActive", nightModeSoundActive);
        put("nightModeScreenSaver", nightModeScreenSaver);
        put("chargingAdvices", chargingAdvices);
        put("nightModeWrapText", nightModeWrapText);
        put("infoAlphaNightMode", infoAlphaNightMode);
        put("infoAlphaNightModeMoon", infoAlphaNightModeMoon);
        put("nightModeZoom", nightModeZoom);
        put("nightModeSoundVolume", nightModeSoundVolume);
        put("iconFile", iconFile);
        put("nightModeSoundProviderHandler", nightModeSoundProviderHandler);
        put("nightModeClockInfoHandler", nightModeClockInfoHandler);
    }
}
