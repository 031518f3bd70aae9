package com.gallatra.gentlewakeup;
import android.content.Context;
import android.util.Log;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.HardwareManager.VibratorCompatible;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.ImageViewWithDrawEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Screen that runs a background loop to drive the light, sound, vibration and sun image for the
 * current mode.
 */
public class FullscreenActivity extends AppCompatActivity {

    Context context;
    public FirebaseAnalytics eventLogger;
    boolean quickLight = false;
    boolean lightStarted = false;
    boolean lastAlreadyMax;
    /**
     * Tenth-minute offset from wakeUpTime at which the light ramp began; it uses the same scale as
     * relTenthMinutes.
     */
    int lightStartedMinutesMul10;
    boolean soundStarted = false;
    boolean soundStartedOnce = false;
    int soundProviderIndex;
    boolean vibrationStarted = false;
    int vibrationStartedMinutesMul10;
    BrightnessManager brightnessManager;
    float setMainFrameAlpha;
    boolean updateMainFrameAlpha;
    float updateMainFrameAlphaValue;
    boolean updateSunAlpha;
    float updateSunAlphaValue;
    float setSunAlpha = 1;
    float setVolume;
    int setSunImageIndex;
    int sunImageIndex;
    boolean sunImageNeedsUpdate;
    boolean updatingSunImage;
    long updatingSunImageStartTime;
    boolean updateInfoAlpha;
    float infoAlpha;
    float setInfoAlpha;
    boolean lastNightModeScreenActive;
    long lastVibration=0;
    long vibrationCurrentIntervalSeconds=0;
    int vibrationCurrentLengthMilliseconds=0;
    float currentAudioPlayerVolume = 0;
    /**
     * When set, the loop fades the player volume to 0 and only then stops it; it is cleared once
     * stopped or if nothing was playing.
     */
    boolean deactivateMediaPlayer = false;
    FullscreenSettings fullscreenSettings = new FullscreenSettings();
    /**
     * pauseThread, stopThreadRequest and the rest are the handshake between this activity and the
     * worker loop started by alarmServiceThread.
     */
    boolean pauseThread;
    boolean threadPaused;
    boolean threadStopped;
    boolean stopThreadRequest;
    int sleepTime;
    int setBrightness;
    int snoozeCount;
    boolean snoozedBefore;
    int snoozeEndedRelMinutes;
    float snoozeEndedAlpha;
    int snoozeEndedBrightness;
    float snoozeEndedVolume;
    boolean batteryToLow;
    boolean batteryToLowWait;
    int soundStartedMinutesMul10;
    Thread thread;
    AppSettings mAppSettings;
    AlarmManagement alarmManagement;

    View mainFrame;
    ImageViewWithDrawEvent sun;

    public static Mode mode;
    public enum Mode {SLEEP_TIMER, IDLE, WAKEUP, SNOOZE, NIGHT_CLOCK, POWER_NAP};

    public static boolean lampOn;

    VibratorCompatible vibrator;

    SoundManager soundManager;

    boolean iconFrameVisible;


    /**
     * Resets the control flags and starts a new worker thread in the thread field; an older thread
     * that is still alive is only logged.
     */
    void alarmServiceThread () {

        stopThreadRequest = false;
        pauseThread = false;
        threadStopped = false;
        boolean oldThreadAlive = false;
        if (thread != null) {
            oldThreadAlive = thread.isAlive();
        }
        addLog(context, "MainThread", "Thread before created new: " + thread + " isAlive:" + oldThreadAlive);
        thread = new Thread() {
            @Override
            public void run() {
                try {

                    addLog(context, "MainThread", "Thread started ");

                    while (true)
                    {
                        // While paused, the loop polls every 100 ms and skips all mode, fade and
                        // sound work.
                        if (pauseThread) {
                            threadPaused = true;
                            sleep(100);
                        }
                        else {
                            threadPaused = false;
                            int relTenthMinutes, relMinutes;
                            // Default pass interval; any step that is still animating lowers it to
                            // 100 ms.
                            sleepTime = 1000;
                            long tl = System.currentTimeMillis();
                            int delSec = (int)(tl-fullscreenSettings.wakeUpTime)/1000;
                            // A tenth of a minute is 6 seconds. Integer division truncates toward
                            // zero, so times before wakeUpTime are shifted down by one. That keeps
                            // 0 reserved for wakeUpTime onward: delSec -3 gives -1, delSec 0 gives
                            // 0, delSec 90 gives 15.
                            relTenthMinutes = delSec / 6;
                            if (delSec < 0) {
                                relTenthMinutes--;
                            }
                            // Same shift in whole minutes: delSec -30 gives -1, delSec 90 gives 1.
                            relMinutes = delSec / 60;
                            if (delSec < 0) {
                                relMinutes--;
                            }

                            // Once a stop is requested, mode logic is skipped, but the fades below
                            // keep running until the volume settles.
                            if (!stopThreadRequest) {
                                // This runs before the mode switch, so any mode change it makes is
                                // handled in this same pass.
                                if (needToStartWakeup(tl)) {
                                    startWakeup();
                                }
                                switch (mode) {
                                    case SLEEP_TIMER: {
                                        sleepTimerThread();
                                        break;
                                    }
                                    case POWER_NAP: {
                                        powerNapThread();
                                        break;
                                    }
                                    case WAKEUP: {

                                        updateBatteryStatus(tl,false);
                                        // Fallback for missing settings: the system alarm is rescheduled in one minute.
                                        if (fullscreenSettings==null || fullscreenSettings.mAlarmSettings==null) {
                                            addLog(context, "", "Null in Wakeup fullScreenSettings==0: "+fullscreenSettings);
                                            if (Tools.notifyExceptionFixed()) {
                                                Tools.sendExceptionDebugLogger(context, new Exception(""), "Null in Wakeup", true);
                                            }
                                            alarmManagement.scheduleSystemAlarm(context, 32003, tl + 60 * 1000);
                                        }

                                        // Hard limit that ends the wakeup regardless of battery,
                                        // snooze or ramp state.
                                        if (relMinutes >= fullscreenSettings.mAlarmSettings.maxWakeUpMinutes) {
                                            addLog(context, "", "calling stopwakeup from wakeup maxWakeUpMinutes");
                                            stopWakeup(true);
                                            break;
                                        }

                                        // After the low-battery sound has started, each pass only
                                        // ramps the volume from 0 to soundFinalVolume over 10
                                        // tenths, which is one minute. Light, sound and vibration
                                        // control are skipped. Example: started at tenth 50, so at
                                        // tenth 55 the volume is halfway.
                                        if (batteryToLowWait) {
                                            setVolume = Tools.interpolateWithClipping(relTenthMinutes, soundStartedMinutesMul10, 10, 0.0F, fullscreenSettings.mAlarmSettings.soundFinalVolume);
                                            break;
                                        } else if (batteryToLow) {
                                            // Runs once on low battery. It starts the sound at
                                            // volume 0 and records the ramp origin;
                                            // batteryToLowWait then routes every later pass to the
                                            // branch above.
                                            soundManager.startSound(context, 0, true, mAppSettings.soundUseSystemVolume, mAppSettings.soundUseSystemVolume, fullscreenSettings.mAlarmSettings.soundProviderHandler[soundProviderIndex].getSoundProvider(context),  fullscreenSettings.mAlarmSettings.getAudioStream(), false);
                                            soundStartedMinutesMul10 = relTenthMinutes;
                                            batteryToLowWait = true;
                                            eventLogger.logEvent("my_low_bat",null);
                                            Tools.debugLogger.addLog("",getString(R.string.battery_to_low_notify));
                                            break;
                                        }

                                        //------- AutoSnooze
                                        else if (fullscreenSettings.mAlarmSettings.snoozeAutoEnabled && snoozePossible() &&
                                                (!snoozedBefore && relMinutes >= fullscreenSettings.mAlarmSettings.snoozeAutoTime ||
                                                        fullscreenSettings.mAlarmSettings.snoozeAutoEnabled && snoozedBefore && relMinutes >= snoozeEndedRelMinutes + fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze(snoozeCount) + fullscreenSettings.mAlarmSettings.snoozeAutoTime)) {
                                            // The first auto snooze comes snoozeAutoTime minutes
                                            // after wakeUpTime. Later ones wait for the
                                            // post-snooze ramp plus snoozeAutoTime after the last
                                            // snooze ended. Example: snooze ended at minute 12,
                                            // ramp 3, auto time 5, so the next one is at minute
                                            // 20. The flag passed on is false only for the
                                            // "fullOnly" snooze mode.
                                            addLog(context, "", "auto snooze");
                                            transitToSnooze(!fullscreenSettings.mAlarmSettings.snoozeModes.equals("fullOnly"));
                                            break;
                                        }

                                        //-------- Controlling light
                                        if (fullscreenSettings.mAlarmSettings.lightActive) {
                                            int thisLightStartMinutes, thisLightRampDurationMinutes;
                                            float thisLightStartAlpha;
                                            int thisLightStartBrightness;
                                            // If a snooze ended after the normal light start, the
                                            // ramp restarts at the snooze end. It starts from the
                                            // values captured there and uses the post-snooze
                                            // duration.
                                            if (snoozedBefore && snoozeEndedRelMinutes > fullscreenSettings.mAlarmSettings.lightStartMinutes) {
                                                thisLightStartMinutes = snoozeEndedRelMinutes;
                                                thisLightRampDurationMinutes = fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze(snoozeCount);
                                                thisLightStartAlpha = snoozeEndedAlpha;
                                                thisLightStartBrightness = snoozeEndedBrightness;
                                            } else {
                                                thisLightStartMinutes = fullscreenSettings.mAlarmSettings.lightStartMinutes;
                                                thisLightRampDurationMinutes = fullscreenSettings.mAlarmSettings.lightRampDurationMinutes;
                                                thisLightStartAlpha = fullscreenSettings.mAlarmSettings.lightStartAlpha;
                                                thisLightStartBrightness = fullscreenSettings.mAlarmSettings.lightStartBrightness;
                                            }

                                            // Latched once per wakeup, so the ramp origin is not
                                            // moved on later passes.
                                            if (relMinutes >= thisLightStartMinutes && !lightStarted) {
                                                lightStarted = true;
                                                lightStartedMinutesMul10 = relTenthMinutes;
                                                lastAlreadyMax = false;
                                            }
                                            adjustAlphaAndBrightness(relTenthMinutes, relMinutes,  lightStartedMinutesMul10 , thisLightStartMinutes, thisLightRampDurationMinutes, thisLightStartAlpha, thisLightStartBrightness, fullscreenSettings.mAlarmSettings.lightFinalAlpha, fullscreenSettings.mAlarmSettings.lightFinalBrightness,fullscreenSettings.mAlarmSettings.lightUseFlashlight,fullscreenSettings.mAlarmSettings.flashLightCameraId,mAppSettings.lightUseBrightness,fullscreenSettings.mAlarmSettings.lightFinalPulse,fullscreenSettings.mAlarmSettings.lightFinalPulseInterval,fullscreenSettings.mAlarmSettings.lightFinalPulseAlpha);
                                        }

                                        //------- Controlling sound
                                        if (fullscreenSettings.mAlarmSettings.soundActive) {

                                            int thisSoundStartMinutes, thisSoundRampDurationMinutes;
                                            float thisSoundStartVolume;
                                            //If the sound was stopped by a snooze, it should now be restarted with the ramp after the snooze.
                                            if (snoozedBefore && snoozeEndedRelMinutes > fullscreenSettings.mAlarmSettings.soundStartMinutes) {
                                                thisSoundStartMinutes = snoozeEndedRelMinutes;
                                                thisSoundRampDurationMinutes = fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze(snoozeCount);
                                                thisSoundStartVolume = snoozeEndedVolume;
                                            } else {
                                                thisSoundStartMinutes = fullscreenSettings.mAlarmSettings.soundStartMinutes;
                                                thisSoundRampDurationMinutes = fullscreenSettings.mAlarmSettings.soundRampDurationMinutes;
                                                // The first sound ramp always starts from silence.
                                                thisSoundStartVolume = 0;
                                            }

                                            if (relMinutes >= thisSoundStartMinutes) {


                                                // While a fade-out is pending, starting the sound
                                                // waits until the player has stopped.
                                                if (!soundStarted && !deactivateMediaPlayer) {
                                                    soundStarted = true;
                                                    soundStartedOnce = true;
                                                    // A player that is already playing is not restarted;
                                                    // only the ramp origin below is reset.
                                                    if (!soundManager.isPlaying()) {
                                                        //The sound is started silently; the volume ramp below raises it.
                                                        soundProviderIndex = getRequiredSoundProviderIndex(relMinutes);
                                                        soundManager.startSound(context, 0, true, mAppSettings.soundUseSystemVolume, mAppSettings.soundUseSystemVolume, fullscreenSettings.mAlarmSettings.soundProviderHandler[soundProviderIndex].getSoundProvider(context), fullscreenSettings.mAlarmSettings.getAudioStream(), false);
                                                        addLog(context, "soundManager", "startSound: ");
                                                    }
                                                    soundStartedMinutesMul10 = relTenthMinutes;
                                                }

                                                // The ramp spans thisSoundRampDurationMinutes * 10
                                                // tenths from soundStartedMinutesMul10. Example: 5
                                                // minutes gives 50 tenths, started at tenth 20, so
                                                // it reaches soundFinalVolume at tenth 70.
                                                setVolume = Tools.interpolateWithClipping(relTenthMinutes, soundStartedMinutesMul10, thisSoundRampDurationMinutes * 10, thisSoundStartVolume, fullscreenSettings.mAlarmSettings.soundFinalVolume);
                                            }
                                        }

                                        //---------- Controlling vibration
                                        if (fullscreenSettings.mAlarmSettings.vibrationActive) {

                                            int thisVibrationStartMinutes, thisVibrationRampDurationMinutes;
                                            // Same post-snooze restart rule as for light and
                                            // sound.
                                            if (snoozedBefore && snoozeEndedRelMinutes > fullscreenSettings.mAlarmSettings.vibrationStartMinutes) {
                                                thisVibrationStartMinutes = snoozeEndedRelMinutes;
                                                thisVibrationRampDurationMinutes = fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze(snoozeCount);
                                            } else {
                                                thisVibrationStartMinutes = fullscreenSettings.mAlarmSettings.vibrationStartMinutes;
                                                thisVibrationRampDurationMinutes = fullscreenSettings.mAlarmSettings.vibrationRampDurationMinutes;
                                            }

                                            if (relMinutes >= thisVibrationStartMinutes) {
                                                if (!vibrationStarted) {
                                                    vibrationStarted = true;
                                                    vibrationStartedMinutesMul10 = relTenthMinutes;
                                                    // With lastVibration at 0, the interval check below
                                                    // fires on the first pass.
                                                    lastVibration = 0;
                                                }

                                                //Intervals
                                                vibrationCurrentIntervalSeconds = Tools.interpolateWithClipping(relTenthMinutes, vibrationStartedMinutesMul10, thisVibrationRampDurationMinutes * 10, fullscreenSettings.mAlarmSettings.vibrationStartIntervalSeconds, fullscreenSettings.mAlarmSettings.vibrationFinalIntervalSeconds);
                                                Log.d("VibrationInterval", String.format("%d", vibrationCurrentIntervalSeconds));

                                                //Length
                                                vibrationCurrentLengthMilliseconds = Tools.interpolateWithClipping((int)(relTenthMinutes), vibrationStartedMinutesMul10, thisVibrationRampDurationMinutes * 10, fullscreenSettings.mAlarmSettings.vibrationStartLengthMilliseconds, fullscreenSettings.mAlarmSettings.vibrationFinalLengthMilliseconds);
                                                Log.d("VibrationLength", String.format("%d", vibrationCurrentLengthMilliseconds));

                                                // The interval is in seconds and the timestamps are
                                                // in milliseconds.
                                                if (tl - lastVibration > vibrationCurrentIntervalSeconds * 1000) {
                                                    addLog(context, "vibrate", "vibrate " + vibrationCurrentLengthMilliseconds);
                                                    vibrator.vibrate(vibrationCurrentLengthMilliseconds);
                                                    lastVibration = tl;
                                                }

                                            }
                                        }

                                        break;
                                    }
                                    case SNOOZE: {

                                        if (relMinutes >= fullscreenSettings.mAlarmSettings.maxWakeUpMinutes) {
                                            addLog(context, "", "calling stopwakeup from snooze maxWakeUpMinutes");
                                            stopWakeup(true);
                                            break;
                                        }

                                        if (fullscreenSettings.mAlarmSettings.lightActive) {
                                            // Without quickLight the screen goes dark during
                                            // snooze; with it, the screen holds the snooze alpha
                                            // and brightness.
                                            if (!quickLight) {
                                                setMainFrameAlpha = 0;
                                            } else {
                                                setMainFrameAlpha = fullscreenSettings.mAlarmSettings.snoozeAlpha;
                                            }
                                            if (mAppSettings.lightUseBrightness) {
                                                if (!quickLight) {
                                                    setBrightness = 0;
                                                } else {
                                                    setBrightness = fullscreenSettings.mAlarmSettings.snoozeBrightness;
                                                }
                                            }
                                        }
                                        // Snooze ends when its finish time passes or the battery
                                        // is low. The end values are captured after the transition
                                        // call, so they hold whatever it leaves. The next wakeup
                                        // ramps use them as their starting point.
                                        if (tl > getSnoozeFinishTime() || batteryToLow) {
                                            transitFromSnoozeToWakeup();
                                            snoozeEndedRelMinutes = relMinutes;
                                            snoozeEndedAlpha = setMainFrameAlpha;
                                            snoozeEndedBrightness = setBrightness;
                                            snoozeEndedVolume = setVolume;
                                        }

                                        break;
                                    }
                                }
                            }

                            // During an alarm or sleep, the sun image follows the ramp; otherwise
                            // the index is left as set elsewhere.
                            if (anAlarmOrSleepIsActive()) {

                                if (anAlarmIsActive() && fullscreenSettings.mAlarmSettings.lightActive) {
                                    //The light ramp is mapped onto the sun image indices 39 down to 0.
                                    setSunImageIndex = Tools.interpolateWithClipping(relTenthMinutes, fullscreenSettings.mAlarmSettings.lightStartMinutes * 10, fullscreenSettings.mAlarmSettings.lightRampDurationMinutes * 10, 39, 0);
                                } else if (aSleepIsActive() && getCurrentFallHandler().fallLightActive) {
                                    setSunImageIndex = setSunImageIndexForFallSettings(getCurrentFallHandler());
                                }

                            }

                            // The sun image moves one index per pass, at most every 100 ms, toward
                            // setSunImageIndex.
                            sunImageNeedsUpdate = false;
                            if (sunImageIndex != setSunImageIndex) {
                                sleepTime = Math.min(sleepTime, 100);

                                if (updatingSunImage && tl + 1000 <= updatingSunImageStartTime) {
                                    //The previous sun image update is still pending
                                } else {
                                    sunImageIndex = Tools.controlInt(sunImageIndex, setSunImageIndex, 1);

                                    if (!anAlarmOrSleepIsActive()) {
                                        if (mode!=Mode.NIGHT_CLOCK || (!lampOn && !iconFrameVisible)) {
                                            // Maps index 39 to alpha 0 and index 0 to alpha 1.
                                            // Example: index 13 gives 26/39, about 0.67.
                                            setSunAlpha = ((float) (39 - sunImageIndex)) / 39f;
                                        }
                                        calcSetInfoAlpha();
                                    }
                                    sunImageNeedsUpdate = true;
                                    updatingSunImageStartTime = tl;
                                    updatingSunImage = true;
                                }
                            }

                            /*-------------- Transition animation -----------------*/
                            updateMainFrameAlphaValue = mainFrame.getAlpha();
                            updateSunAlphaValue = sun.getAlpha();
                            // Alpha differences below 0.01 count as settled.
                            boolean mainFrameChanging = Math.abs(updateMainFrameAlphaValue - setMainFrameAlpha) > 0.01;
                            boolean sunChanging = Math.abs(updateSunAlphaValue - setSunAlpha) > 0.01;
                            boolean sunTransparent = Math.abs(updateSunAlphaValue) < 0.01;
                            boolean infoAlphaChanging = Math.abs(infoAlpha - setInfoAlpha) > 0.01;
                            // sunZero holds the main frame and info fades until the visible sun
                            // has faded out. colorZero holds the sun fade until the main frame
                            // starts to appear. Together they order the two transitions.
                            boolean sunZero = !sunTransparent && setSunAlpha == 0;
                            boolean colorZero = Math.abs(updateMainFrameAlphaValue) < 0.01 && setMainFrameAlpha > 0.01;

                            if (infoAlphaChanging && !sunZero) {
                                updateInfoAlpha = true;
                                // Step limit per pass is soundMaxChangeSpeed/255. Example: 8 gives
                                // about 0.031, so a full 0 to 1 fade takes about 32 passes,
                                // roughly 3 s at 100 ms.
                                float lightSpeed = (float) mAppSettings.soundMaxChangeSpeed / 255f;
                                if (sunTransparent) {
                                    //Because the sun is transparent, the speed does not have to be limited.
                                    lightSpeed = 99999;
                                }
                                infoAlpha = Tools.controlFloat(infoAlpha, setInfoAlpha, lightSpeed);
                                sleepTime = Math.min(sleepTime, 100);
                            }

                            if (mainFrameChanging && !sunZero) {
                                updateMainFrameAlpha = true;
                                float lightSpeed = (float) mAppSettings.soundMaxChangeSpeed / 255f;
                                if (sunTransparent) {
                                    //Because the sun is transparent, the speed does not have to be limited.
                                    lightSpeed = 99999;
                                }

                                updateMainFrameAlphaValue = Tools.controlFloat(updateMainFrameAlphaValue, setMainFrameAlpha, lightSpeed);
                                Log.d("setMainFrameAlpha", "updateMainFrameAlphaValue: " + updateMainFrameAlphaValue + " setMainFrameAlpha: " + setMainFrameAlpha + " mode:"+mode);
                                sleepTime = Math.min(sleepTime, 100);
                            }

                            if (sunChanging && !colorZero) {
                                updateSunAlpha = true;
                                float lightSpeed = (float) mAppSettings.soundMaxChangeSpeed / 255f;

                                updateSunAlphaValue = Tools.controlFloat(updateSunAlphaValue, setSunAlpha, lightSpeed);
                                sleepTime = Math.min(sleepTime, 100);
                            }

                            if (nightModeScreenActive() && !lastNightModeScreenActive) {
                                //When switching to the night mode screen, a complete update takes place.
                                //Otherwise, only the UI is updated.
                                updateFromSettings(false,false,false);
                            } else {
                                updateUI();
                            }
                            // Remembered so that the full update above runs only on the pass where
                            // the night mode screen becomes active.
                            lastNightModeScreenActive = nightModeScreenActive();
                            /*------------------------------------*/

                            if (mAppSettings.lightUseBrightness && brightnessManager.brightnessIsControlled()) {

                                // Phone brightness approaches setBrightness by at most
                                // lightMaxChangeSpeed per pass. This happens only while brightness
                                // is under control.
                                int phoneBrightness = brightnessManager.getBrightness();
                                if (phoneBrightness != setBrightness) {
                                    int newBrightness = Tools.controlInt(phoneBrightness, setBrightness, mAppSettings.lightMaxChangeSpeed);
                                    brightnessManager.setBrightness(newBrightness);
                                    sleepTime = Math.min(sleepTime, 100);
                                }
                            }

                            // true while the player volume is still being moved towards setVolume
                            boolean volumeChanging=false;
                            // A fade-out is done by forcing the target volume to 0. The player is
                            // stopped only once the volume is within 0.01 of it.
                            if (soundManager.isPlaying()) {
                                if (deactivateMediaPlayer) {
                                    setVolume = 0;
                                }
                                if (Math.abs(currentAudioPlayerVolume - setVolume) > 0.01) {
                                    Log.d("Volume", String.format("%f",setVolume));
                                    // Volume steps by 8/255, about 0.031, per pass; 0 to 1 takes
                                    // about 32 passes, roughly 3 s at 100 ms.
                                    currentAudioPlayerVolume = Tools.controlFloat(currentAudioPlayerVolume, setVolume, 8 / 255f);
                                    soundManager.setVolume(currentAudioPlayerVolume);
                                    sleepTime = Math.min(sleepTime, 100);
                                    volumeChanging=true;
                                } else {
                                    if (deactivateMediaPlayer) {
                                        addLog(context, "soundManager", "stop");
                                        int stopResponse = soundManager.stop();
                                        // A stop result of -1 is reported from the UI thread.
                                        if (stopResponse==-1) {
                                            if (Tools.notifyExceptionFixed()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Tools.sendExceptionWithAllInfos(context, new Exception(), "Sound playing but mediaPlayer is null", "", alarmManagement, mAppSettings, anAlarmOrSleepIsActive());
                                                    }
                                                });
                                            }
                                        }
                                        deactivateMediaPlayer = false;
                                    }
                                }
                            } else {
                                // A fade-out requested with nothing playing is dropped.
                                if (deactivateMediaPlayer) {
                                    deactivateMediaPlayer = false;
                                    addLog(context, "soundManager", "deactivated was not active");
                                }
                            }

                            // A provider change needs several passes. While playing, the sound is
                            // first faded out through deactivateMediaPlayer. Once nothing plays,
                            // the new provider starts at the current setVolume and
                            // soundProviderIndex is updated.
                            if (anAlarmIsActive()) {
                                int newProviderIndex = getRequiredSoundProviderIndex(relMinutes);
                                if (soundProviderIndex != newProviderIndex) {
                                    if (fullscreenSettings.mAlarmSettings.soundChangeFinal) {
                                        Tools.checkPlayListIncrement(fullscreenSettings.mAlarmSettings.soundProviderHandler[soundProviderIndex].getSoundProvider(context), Tools.getSettings(context), false, mAppSettings.isUnlocked(mAppSettings.PRODUCT_ALARM.productId, Tools.getSettings(context)));

                                        if (soundManager.isPlaying()) {
                                            if (!deactivateMediaPlayer) {
                                                deactivateMediaPlayer = true;
                                            }
                                        } else {
                                            soundProviderIndex = newProviderIndex;
                                            soundManager.startSound(context, setVolume, true, mAppSettings.soundUseSystemVolume, mAppSettings.soundUseSystemVolume, fullscreenSettings.mAlarmSettings.soundProviderHandler[soundProviderIndex].getSoundProvider(context), fullscreenSettings.mAlarmSettings.getAudioStream(), false);
                                        }
                                    }
                                }
                            }

                            // Also set between passes, so threadPaused reads true while the loop
                            // sleeps.
                            threadPaused = true;
                            // A stop waits for any volume fade to finish, so sound is not cut off
                            // abruptly.
                            if (stopThreadRequest && !volumeChanging) {
                                break;
                            }
                            sleep(sleepTime);
                        }
                    }

                }
                catch (InterruptedException e) {
                    // An interrupt during sleep ends the loop.
                    addLog(context, "MainThread", e.getMessage());
                }
                addLog(context, "MainThread", "Thread stopped ");
                // threadStopped is set only after the loop has exited; the stop request is then
                // cleared for the next thread.
                threadStopped = true;
                stopThreadRequest = false;
            }
        };
        thread.start();
    }
}
