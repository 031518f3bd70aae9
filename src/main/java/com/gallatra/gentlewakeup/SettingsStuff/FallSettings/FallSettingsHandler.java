/*
 * Holds the settings of one fall-asleep session: its length, text and icon, a light ramp, a sound
 * ramp with its sound source, and quick and meditation sections with their own ramps. getSettings
 * and putSettings move each field through SettingsBase's get/put pairs under a key equal to the
 * field name, and each get receives the field's current value as its fallback. Being Serializable
 * lets a whole session travel in an intent extra.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.Tools.SettingsBase;

import java.io.Serializable;

/**
 * One fall-asleep session (power nap or sleep timer). Durations and start minutes are minutes
 * from the start of the session; *EndMinutesFromDuration are minutes before its end at which a
 * ramp reaches its final value. Alphas and volumes go from 0 to 1.
 */
public class FallSettingsHandler extends SettingsBase implements Serializable {
    /**
     * Session length in minutes; each EndMinutesFromDuration counts back from this, so with the
     * defaults the quick and meditation ramps end at minute 20 - 5 = 15 and the light and sound
     * ramps at minute 20 - 0 = 20.
     */
    public int fallDuration = 20;
    public String fallText = "";
    public boolean fallShowInfo = true;
    public String iconFile = "";

    public boolean fallLightActive = true;
    public int fallLightStartMinutes = 0;
    /**
     * Light alpha moves from 0.5 at minute 0 toward 0, which it reaches fallDuration - 0 minutes
     * in, at the session's end.
     */
    public int fallLightEndMinutesFromDuration = 0;
    public float fallLightStartAlpha = 0.5f;
    public float fallLightFinalAlpha = 0f;

    public boolean fallSoundActive = true;
    public int fallSoundStartMinutes = 0;
    public int fallSoundEndMinutesFromDuration = 0;
    /**
     * Volume starts at 0.4 and reaches 0.1 at the end, so by default the sound gets quieter
     * without going silent.
     */
    public float fallSoundStartVolume = 0.4f;
    public float fallSoundFinalVolume = 0.1f;
    /**
     * Starts as a default instance rather than null: getSettings never reassigns this field and
     * only passes the existing object to get, so the object created here or in the constructor
     * stays in place after a read.
     */
    public SoundProviderHandler soundProviderHandler = new SoundProviderHandler();

    public boolean fallQuickSetup = true;
    public boolean fallQuickAutostart = false;
    public boolean fallQuickPlaySound = true;
    public int fallQuickStartMinutes = 0;
    public int fallQuickEndMinutesFromDuration = 5;
    public float fallQuickStartVolume = 0.5f;
    public float fallQuickFinalVolume = 0.2f;
    /**
     * Breaths per minute go from 12 to 6 over the quick ramp, which by default ends 5 minutes
     * before the session's end.
     */
    public int fallQuickStartBreathsPerMinute = 12;
    public int fallQuickEndBreathsPerMinute = 6;

    public boolean fallMeditationAutostart = false;
    /**
     * Meditation ramp: volume 0.5 from minute 0 down to 0.2, reached 5 minutes before the end.
     */
    public int fallMeditationStartMinutes = 0;
    public int fallMeditationEndMinutesFromDuration = 5;
    public float fallMeditationStartVolume = 0.5f;
    public float fallMeditationFinalVolume = 0.2f;

    /**
     * Keeps every initializer, including a default sound provider and an empty icon name, for
     * getSettings to overwrite.
     */
    public FallSettingsHandler() {
    }

    /**
     * A session with the internal sound soundValue (shown as soundDisplayName) and the icon
     * iconFile.
     */
    public FallSettingsHandler(String soundValue, String soundDisplayName, String iconFile) {
        // Replaces the default provider with an internal sound; every other field, including
        // durations and ramps, keeps its initializer value.
        soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, soundValue, soundDisplayName, "soundAll");
        this.iconFile = iconFile;
    }

    /**
     * Reads the same keys putSettings writes; both key lists must stay identical, or a value
     * written under one key is never read back and the field keeps its current value.
     */
    public void getSettings() {
        fallDuration = get("fallDuration", fallDuration);
        fallText = get("fallText", fallText);
        fallShowInfo = get("fallShowInfo", fallShowInfo);
        iconFile = get("iconFile", iconFile);
        fallLightActive = get("fallLightActive", fallLightActive);
        fallLightStartMinutes = get("fallLightStartMinutes", fallLightStartMinutes);
        fallLightEndMinutesFromDuration = get("fallLightEndMinutesFromDuration", fallLightEndMinutesFromDuration);
        fallLightStartAlpha = get("fallLightStartAlpha", fallLightStartAlpha);
        fallLightFinalAlpha = get("fallLightFinalAlpha", fallLightFinalAlpha);
        fallSoundActive = get("fallSoundActive", fallSoundActive);
        fallSoundStartMinutes = get("fallSoundStartMinutes", fallSoundStartMinutes);
        fallSoundEndMinutesFromDuration = get("fallSoundEndMinutesFromDuration", fallSoundEndMinutesFromDuration);
        fallSoundStartVolume = get("fallSoundStartVolume", fallSoundStartVolume);
        fallSoundFinalVolume = get("fallSoundFinalVolume", fallSoundFinalVolume);
        get("soundProviderHandler", soundProviderHandler);
        fallQuickSetup = get("fallQuickSetup", fallQuickSetup);
        fallQuickAutostart = get("fallQuickAutostart", fallQuickAutostart);
        fallQuickPlaySound = get("fallQuickPlaySound", fallQuickPlaySound);
        fallQuickStartMinutes = get("fallQuickStartMinutes", fallQuickStartMinutes);
        fallQuickEndMinutesFromDuration = get("fallQuickEndMinutesFromDuration", fallQuickEndMinutesFromDuration);
        fallQuickStartVolume = get("fallQuickStartVolume", fallQuickStartVolume);
        fallQuickFinalVolume = get("fallQuickFinalVolume", fallQuickFinalVolume);
        fallQuickStartBreathsPerMinute = get("fallQuickStartBreathsPerMinute", fallQuickStartBreathsPerMinute);
        fallQuickEndBreathsPerMinute = get("fallQuickEndBreathsPerMinute", fallQuickEndBreathsPerMinute);
        fallMeditationAutostart = get("fallMeditationAutostart", fallMeditationAutostart);
        fallMeditationStartMinutes = get("fallMeditationStartMinutes", fallMeditationStartMinutes);
        fallMeditationEndMinutesFromDuration = get("fallMeditationEndMinutesFromDuration", fallMeditationEndMinutesFromDuration);
        fallMeditationStartVolume = get("fallMeditationStartVolume", fallMeditationStartVolume);
        fallMeditationFinalVolume = get("fallMeditationFinalVolume", fallMeditationFinalVolume);
    }

    public void putSettings() {
        put("fallDuration", fallDuration);
        put("fallText", fallText);
        put("fallShowInfo", fallShowInfo);
        put("iconFile", iconFile);
        put("fallLightActive", fallLightActive);
        put("fallLightStartMinutes", fallLightStartMinutes);
        put("fallLightEndMinutesFromDuration", fallLightEndMinutesFromDuration);
        put("fallLightStartAlpha", fallLightStartAlpha);
        put("fallLightFinalAlpha", fallLightFinalAlpha);
        put("fallSoundActive", fallSoundActive);
        put("fallSoundStartMinutes", fallSoundStartMinutes);
        put("fallSoundEndMinutesFromDuration", fallSoundEndMinutesFromDuration);
        put("fallSoundStartVolume", fallSoundStartVolume);
        put("fallSoundFinalVolume", fallSoundFinalVolume);
        // Written as a whole object under one key, matching the single get call for it in
        // getSettings.
        put("soundProviderHandler", soundProviderHandler);
        put("fallQuickSetup", fallQuickSetup);
        put("fallQuickAutostart", fallQuickAutostart);
        put("fallQuickPlaySound", fallQuickPlaySound);
        put("fallQuickStartMinutes", fallQuickStartMinutes);
        put("fallQuickEndMinutesFromDuration", fallQuickEndMinutesFromDuration);
        put("fallQuickStartVolume", fallQuickStartVolume);
        put("fallQuickFinalVolume", fallQuickFinalVolume);
        put("fallQuickStartBreathsPerMinute", fallQuickStartBreathsPerMinute);
        put("fallQuickEndBreathsPerMinute", fallQuickEndBreathsPerMinute);
        put("fallMeditationAutostart", fallMeditationAutostart);
        put("fallMeditationStartMinutes", fallMeditationStartMinutes);
        put("fallMeditationEndMinutesFromDuration", fallMeditationEndMinutesFromDuration);
        put("fallMeditationStartVolume", fallMeditationStartVolume);
        put("fallMeditationFinalVolume", fallMeditationFinalVolume);
    }
}
