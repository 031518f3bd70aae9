package com.gallatra.gentlewakeup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsHandler;
import com.gallatra.gentlewakeup.Tools.BreathCircle;
import com.gallatra.gentlewakeup.Tools.GrantIntentListener;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.concurrent.TimeUnit;

public class FullscreenActivity extends AppCompatActivity {
    private boolean mVisible;

    public enum Mode {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP
    };
    public static Mode mode;
    private final Handler mHideHandler = new Handler();
    private final Runnable mHidePart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed removal of the navigation bar
            mainFrame.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    boolean lightStarted = false;
    boolean soundStarted = false;
    boolean soundStartedOnce = false;
    boolean vibrationStarted = false;
    boolean deactivateMediaPlayer = false;

    AppSettings mAppSettings;
    FullscreenSettings fullscreenSettings = new FullscreenSettings();

    public FirebaseAnalytics eventLogger;
    String fallRemainingTimeText;
    private BreathCircle quickSleepCircle;
    boolean quickSleepSetupShown;
    boolean quickSleepFirstSound;

    int sleepMode;
    public static boolean lampOn;
    boolean waitingDisplayOff;
    boolean iconFrameVisible;
    Context context;

    SoundManager soundManager;
    AlarmManagement alarmManagement;
    View mainFrame;
    BrightnessManager brightnessManager;
    int snoozeCount, snoozeStartedMinutes;
    boolean pauseThread;
    int setBrightness;
    float setVolume, setInfoAlpha;
    int sleepTime, quickSleepScreenshotIndex, fallBreathOutPhasePercent;
    long lastBreathActionTime, fallStartedTime;
    long softLightStartTime;
    boolean lastBreathIn;
    int meditationSound;
    long soundStartedTime;

    /**
     * Total snooze is capped at snoozePossibleMinutes after wakeUpTime. For example, started 10,
     * length 5 and cap 12 give min(15, 12) = 12 minutes, which is wakeUpTime + 720000 ms.
     */
    private long getSnoozeFinishTime() {
        return fullscreenSettings.wakeUpTime + Math.min(
                snoozeStartedMinutes + fullscreenSettings.mAlarmSettings.snoozeLengthWithoutRise(snoozeCount),
                fullscreenSettings.mAlarmSettings.snoozePossibleMinutes) * 60 * 1000;
    }

    void checkDeviceBrightnessChangeAllowed() {
        Tools.grantIntentIfUsesAnyDeviceBrightnessNotAllowed(this, alarmManagement, mAppSettings, new GrantIntentListener() {
            @Override
            public void intentIfNeeded(boolean needed, Intent intent) {
                // An intent is started only when the check reports one is needed, with request
                // code 1.
                if (needed)
                    startActivityForResult(intent, 1);
            }
        });
    }

    void turnLampOn() {
        // Every state change happens inside the listener passed to showFirstUserInfo, so the lamp
        // turns on only when that listener fires.
        Tools.showFirstUserInfo(context, "softLightTip", context.getString(R.string.soft_light),
                context.getString(R.string.soft_light_tips), new ListenerEvent() {
                    @Override
                    public void onEvent() {
                        eventLogger.logEvent("my_soft_light", softLightEventParameters());
                        lampOn = true;
                        setBrightnessValues();
                        storeAndSetBrightness(mAppSettings.lightBrightness);
                        wakeupDeviceAndScreen(false, true);
                        updateFromSettings(false, false, false);
                    }
                });
    }

    void restoreBrightnessIfControlled() {
        if (brightnessManager.brightnessIsControlled())
            brightnessManager.uncontrolBrightness();
    }

    Bundle softLightEventParameters() {
        Bundle bundle = new Bundle();
        bundle.putInt("infoAlpha", Math.round(mAppSettings.lightAlpha * 100));
        return bundle;
    }

    void turnLampOff() {
        // Soft light use is logged only when the lamp stayed on for more than 15 s.
        // softLightStartTime is set in onLightBulb before turnLampOn.
        if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - softLightStartTime) > 15)
            eventLogger.logEvent("my_soft_light_over", softLightEventParameters());
        softLightStartTime = 0L;
        lampOn = false;
        setIdleStandardValues();
        restoreBrightnessIfControlled();
        // The screen-on state is released only if nothing else still needs it.
        if (!someOneNeedsScreenOn())
            clearWakeupDeviceAndScreen(false);
        updateFromSettings(false, false, false);
    }

    public void onLightBulb(View v) {
        // Lamp toggling is ignored while an alarm or sleep is active.
        if (anAlarmOrSleepIsActive())
            return;
        addLog(context, "", "onLightBulb");
        try {
            // The thread is paused around the toggle so light values are not changed in the middle
            // of it.
            pauseThread();
            if (lampOn) {
                turnLampOff();
            } else {
                softLightStartTime = System.currentTimeMillis();
                turnLampOn();
            }
            resumeThreadFromPause();
        }
        catch (Exception e) {
            Tools.sendExceptionWithAllInfos(context, e, "onLightBulb", "", alarmManagement, mAppSettings, false);
        }
    }

    public void onSettingsFor(final int requestCode, final Class<?> subActivityClass, final InAppInfo mInAppInfo) {
        if (anAlarmOrSleepIsActive())
            return;
        // Night clock sounds are turned off before the settings screen opens.
        if (mode == Mode.NIGHT_CLOCK)
            FullscreenActivity.this.anyNightClockSoundOff(false);
        doAds(new ListenerEvent() {
            @Override
            public void onEvent() {
                eventLogger.logEvent("my_settings", null);
                addLog(context, "", "onSettings");
                BaseSettingsData settingsData = new BaseSettingsData();
                settingsData.mAlarmManagement = alarmManagement;
                settingsData.mAppSettings = mAppSettings;
                settingsData.mFullscreenSettings = fullscreenSettings;
                settingsData.mInAppInfo = mInAppInfo;
                BaseSettingsFragment.openSubSettings((Activity)FullscreenActivity.this, settingsData, requestCode, subActivityClass);
            }
        });
    }

    public void onSettings(View v) {
        onSettingsFor(0, AppSettingsActivity.class, null);
    }
    private void powerNapThread() {
        long currentTime = System.currentTimeMillis();
        // Dividing by 6 counts 6-second steps, ten per minute, which matches the start minutes
        // multiplied by 10 below. For example, 90 s gives 15 steps and 1 minute.
        int elapsedSeconds = (int) (currentTime - fallStartedTime) / 1000;
        int elapsedTenSeconds = elapsedSeconds / 6;
        int elapsedMinutes = elapsedSeconds / 60;
        adjustFallHandlerLightAndSound(mAppSettings.powerNapFallSettingsHandler, elapsedTenSeconds, elapsedMinutes, currentTime);
    }
    /**
     * quickSleepOn is always added to the bundle. The quick-sleep details and a separate event are
     * added only for sleepMode 1. The given bundle is filled in place and returned.
     */
    Bundle quickSleepEventParameters(Bundle bundle) {
        bundle.putString("quickSleepOn", String.valueOf(sleepMode == 1));
        if (sleepMode == 1) {
            bundle.putInt("quickStartBreathsPerMinute", getCurrentFallHandler().fallQuickStartBreathsPerMinute);
            bundle.putInt("quickEndBreathsPerMinute", getCurrentFallHandler().fallQuickEndBreathsPerMinute);
            bundle.putString("quickPlaySound", String.valueOf(getCurrentFallHandler().fallQuickPlaySound));
            bundle.putString("quickAutostart", String.valueOf(getCurrentFallHandler().fallQuickAutostart));
            bundle.putString("quickSetup", String.valueOf(getCurrentFallHandler().fallQuickSetup));
            eventLogger.logEvent("my_quicksleep_on", null);
        }
        return bundle;
    }

    private Bundle fallHandlerEventParameters(FallSettingsHandler handler) {
        Bundle bundle = new Bundle();
        bundle.putInt("duration", handler.fallDuration);
        bundle.putString("lightActive", String.valueOf(handler.fallLightActive));
        if (handler.fallLightActive) {
            bundle.putInt("lightStartMinutes", handler.fallLightStartMinutes);
            bundle.putInt("lightEndMinutes", handler.fallLightEndMinutesFromDuration);
            bundle.putInt("lightStartAlpha", Math.round(handler.fallLightStartAlpha * 100));
            bundle.putInt("lightFinalAlpha", Math.round(handler.fallLightFinalAlpha * 100));
        }
        bundle.putString("soundActive", String.valueOf(handler.fallSoundActive));
        if (handler.fallSoundActive) {
            bundle.putInt("soundStartMinutes", handler.fallSoundStartMinutes);
            bundle.putInt("soundEndMinutes", handler.fallSoundEndMinutesFromDuration);
            bundle.putInt("soundStartVolume", Math.round(handler.fallSoundStartVolume * 100));
            bundle.putInt("soundFinalVolume", Math.round(handler.fallSoundFinalVolume * 100));
            bundle.putString("soundName", prepareEventLogSoundName(handler.soundProviderHandler));
        }
        bundle.putInt("sleepMode", sleepMode);
        bundle = quickSleepEventParameters(bundle);
        return bundle;
    }

    private void sleepTimerOverLoggerEvent() {
        // A finished sleep timer is logged only if the fall lasted more than 5 minutes.
        if (TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - fallStartedTime) > 5)
            eventLogger.logEvent("my_sleep_timer_over2", fallHandlerEventParameters(mAppSettings.sleepTimerFallSettingsHandler));
    }

    private void sleepTimerThread() {
        long currentTime = System.currentTimeMillis();
        int elapsedSeconds = (int) (currentTime - fallStartedTime) / 1000;
        int elapsedTenSeconds = elapsedSeconds / 6;
        int elapsedMinutes = elapsedSeconds / 60;
        // Once sleepWakeUpTime is reached, sleepTimerWhenFinished decides what happens. Any value
        // other than the three checked here neither stops the timer nor keeps adjusting light and
        // sound.
        if (currentTime >= fullscreenSettings.sleepWakeUpTime) {

            boolean stopFall = false;
            if (mAppSettings.sleepTimerWhenFinished.equals("displayOff")) {
                // waitingDisplayOff makes this block run only on the first tick past the end.
                // Later ticks only keep adjusting light and sound.
                if (!waitingDisplayOff) {
                    sleepTimerOverLoggerEvent();
                    // With the fall light active, the timer is not stopped: the screen is
                    // released, new sound is blocked, and the light keeps being adjusted until the
                    // display goes off.
                    if (mAppSettings.sleepTimerFallSettingsHandler.fallLightActive) {
                        addLog(context, "", "waiting for display off");
                        clearWakeupDeviceAndScreen(false);
                        deactivateMediaPlayer = true;
                    } else {
                        addLog(context, "", "stopping sleep timer");
                        stopSleepTimer();
                    }
                    waitingDisplayOff = true;
                    stopFall = true;
                }
                adjustFallHandlerLightAndSound(mAppSettings.sleepTimerFallSettingsHandler, elapsedTenSeconds, elapsedMinutes, currentTime);
            } else if (mAppSettings.sleepTimerWhenFinished.equals("nightMode")) {
                stopFall = true;
                sleepTimerOverLoggerEvent();
                addLog(context, "", "switching to night mode");
                stopSleepTimer();
                turnNightClockOn();
            } else if (mAppSettings.sleepTimerWhenFinished.equals("returnMain")) {
                stopFall = true;
                sleepTimerOverLoggerEvent();
                addLog(context, "", "stopping sleep timer");
                stopSleepTimer();
            }
            if (stopFall) {
                addLog(context, "", "calling stopFall from fall duration over. currentTime:" + currentTime +
                        " wakeUpTime:" + fullscreenSettings.sleepWakeUpTime +
                        " remainingTime:" + fallRemainingTimeText);
            }
        }
        else
            adjustFallHandlerLightAndSound(mAppSettings.sleepTimerFallSettingsHandler, elapsedTenSeconds, elapsedMinutes, currentTime);
    }

    /**
     * Whole minutes from the start of the fall to sleepWakeUpTime, counted inclusively, minus the
     * start offset and the end offset, never below zero. For example, a 30-minute fall with start
     * 5 and end 10 gives 31 - 10 - 5 = 16.
     */
    private int getFallRampDurationMinutes(int rampStartMinute, int rampDurationFromEndMinutes) {
        long totalFallDuration = (fullscreenSettings.sleepWakeUpTime - fallStartedTime) / 1000 / 60 + 1;
        return (int) Math.max(0, totalFallDuration - rampDurationFromEndMinutes - rampStartMinute);
    }

    private void adjustFallHandlerLightAndSound(
            FallSettingsHandler fallSettingsHandler,
            int elapsedTenSeconds,
            int elapsedMinutes,
            long currentTimeMillis) {
        if (fallSettingsHandler.fallLightActive) {
            int rampStartTenSeconds, rampDurationMinutes;
            rampStartTenSeconds = fallSettingsHandler.fallLightStartMinutes * 10;
            rampDurationMinutes = getFallRampDurationMinutes(
                    fallSettingsHandler.fallLightStartMinutes,
                    fallSettingsHandler.fallLightEndMinutesFromDuration);
            adjustAlphaAndBrightness
                    (elapsedTenSeconds,
                    elapsedMinutes,
                    rampStartTenSeconds,
                    fallSettingsHandler.fallLightStartMinutes,
                    rampDurationMinutes,
                    fallSettingsHandler.fallLightStartAlpha,
                    0,
                    fallSettingsHandler.fallLightFinalAlpha,
                    0,
                    false, "", false, false, 0, 0);
        }
        // Fall sound plays only in sleepMode 0 and only while the quick-sleep setup is not shown.
        if (fallSettingsHandler.fallSoundActive
                && sleepMode == 0
                && !quickSleepSetupShown) {
            // soundStarted makes the start happen once per fall, and soundStartedOnce stays set
            // afterwards. deactivateMediaPlayer blocks any new start.
            if (!soundStarted && !deactivateMediaPlayer) {
                soundStarted = true;
                soundStartedOnce = true;
                // A sound that is already playing is left running rather than restarted.
                if (!soundManager.isPlaying()) {
                    soundManager.startSound(context, fallSettingsHandler.fallSoundStartVolume,
                            true, mAppSettings.soundUseSystemVolume, false,
                            fallSettingsHandler.soundProviderHandler.getSoundProvider(context),
                            AudioManager.STREAM_MUSIC, false);
                    addLog(context, "soundManager", "startSound: ");
                }
            }
            int rampStartTenSeconds, rampDurationMinutes;
            rampStartTenSeconds = fallSettingsHandler.fallSoundStartMinutes * 10;
            rampDurationMinutes = getFallRampDurationMinutes(
                    fallSettingsHandler.fallSoundStartMinutes,
                    fallSettingsHandler.fallSoundEndMinutesFromDuration) * 10;
            setVolume = Tools.interpolateWithClipping(elapsedTenSeconds,
                    rampStartTenSeconds, rampDurationMinutes, fallSettingsHandler.fallSoundStartVolume,
                    fallSettingsHandler.fallSoundFinalVolume);
        }
        if (sleepMode == 1) {
            int rampStartTenSeconds, rampDurationMinutes;
            rampStartTenSeconds = fallSettingsHandler.fallQuickStartMinutes * 10;
            rampDurationMinutes = getFallRampDurationMinutes(
                    fallSettingsHandler.fallQuickStartMinutes,
                    fallSettingsHandler.fallQuickEndMinutesFromDuration) * 10;
            // Seconds per breath ramp from 60/start-rate to 60/end-rate and are turned into
            // milliseconds. For example, 12 breaths per minute gives 5000 ms and 6 gives 10000 ms.
            long breathTimeSpan = Math.round(1000 * Tools.interpolateWithClipping((long) elapsedTenSeconds,
                    rampStartTenSeconds, rampDurationMinutes, 60.f / fallSettingsHandler.fallQuickStartBreathsPerMinute,
                    60.f / fallSettingsHandler.fallQuickEndBreathsPerMinute));
            float quickSleepVolume = Tools.interpolateWithClipping((long) elapsedTenSeconds,
                    rampStartTenSeconds, rampDurationMinutes,
                    fallSettingsHandler.fallQuickStartVolume, fallSettingsHandler.fallQuickFinalVolume);

            long breathCount = 0;
            if (lastBreathIn) {
                // fallBreathOutPhasePercent splits each breath into an in-phase and an out-phase,
                // and each phase lasts at least 1 ms so the division below never divides by zero.
                // For example, 5000 ms at 60 percent out gives 2000 ms in and 3000 ms out.
                // breathCount rises from 0 to 100 while breathing in and falls from 100 to 0 while
                // breathing out, so 1000 ms into the in-phase shows 50.
                long breathInMillis = Math.max(1, breathTimeSpan * (100 - fallBreathOutPhasePercent) / 100);
                breathCount = Math.min((currentTimeMillis - lastBreathActionTime) * 100 / breathInMillis, 100);
            } else {
                long breathOutMillis = Math.max(1, breathTimeSpan * fallBreathOutPhasePercent / 100);
                breathCount = 100 - Math.min((currentTimeMillis - lastBreathActionTime) * 100 / breathOutMillis, 100);
            }
            // In screenshot mode the circle is driven only by quickSleepScreenshotIndex: index 20
            // shows 40, and index 70 shows 60 on the way out. The phase flip below is skipped so
            // these values stay fixed.
            if (Tools.SCREENSHOT) {
                if (quickSleepScreenshotIndex < 50) {
                    breathCount = quickSleepScreenshotIndex * 100 * 2 / 100;
                    lastBreathIn = true;
                } else {
                    breathCount = (100 - quickSleepScreenshotIndex) * 100 * 2 / 100;
                lastBreathIn = false;
                }
            }
            quickSleepCircle.setPercentage((int)breathCount);

            sleepTime = Math.min(sleepTime, 100);

            // These thresholds must match the phase lengths above, or the circle and the sounds
            // drift apart. When a phase has run out, the phase flips, its timer restarts and the
            // matching breath sound plays.
            if (lastBreathIn && currentTimeMillis - lastBreathActionTime > Math.max(1, breathTimeSpan * (100 - fallBreathOutPhasePercent) /100) ||
                !lastBreathIn && currentTimeMillis - lastBreathActionTime > Math.max(1, breathTimeSpan * fallBreathOutPhasePercent /100))
            {
                if (!Tools.SCREENSHOT) {
                    lastBreathIn = !lastBreathIn;
                    lastBreathActionTime = currentTimeMillis;
                    int soundResourceId = lastBreathIn ?
                            Tools.getRawResource(context, "breathin") :
                            Tools.getRawResource(context, "breathout");
                    if (!deactivateMediaPlayer) {
                        // The system volume flag is passed only for the first breath sound after
                        // quickSleepFirstSound was set.
                        soundManager.start(quickSleepVolume, false, mAppSettings.soundUseSystemVolume &&
                                        quickSleepFirstSound, false, soundResourceId, null,
                                Tools.getRawResource(context, "breathin"),
                                AudioManager.STREAM_MUSIC, false);
                        quickSleepFirstSound = false;
                    }
                }
            }
        }
        // Meditation plays "relax" first. Once it has started and the player is no longer playing,
        // the track becomes "sleep", and after that it stays on "sleep".
        if (sleepMode == 2) {
            int meditationCurrentSound = Tools.getRawResource(context, "relax");
            if (soundStarted && meditationSound == meditationCurrentSound &&
                    (SoundManager.mediaPlayer == null || !SoundManager.mediaPlayer.isPlaying()))
                meditationCurrentSound = Tools.getRawResource(context, "sleep");
            if (meditationSound == Tools.getRawResource(context, "sleep"))
                meditationCurrentSound = Tools.getRawResource(context, "sleep");
            // On a track change the current player is marked for deactivation and soundStarted is
            // cleared. The next track starts below only once deactivateMediaPlayer is false again.
            if (meditationSound != meditationCurrentSound) {
                deactivateMediaPlayer = true;
                soundStarted = false;
                meditationSound = meditationCurrentSound;
            }
            int rampStartTenSeconds, rampDurationMinutes;
            rampStartTenSeconds = fallSettingsHandler.fallMeditationStartMinutes * 10;
            rampDurationMinutes = getFallRampDurationMinutes(
                    fallSettingsHandler.fallMeditationStartMinutes,
                    fallSettingsHandler.fallMeditationEndMinutesFromDuration) * 10;
            // The timing comes from the meditation start and end minutes, but the volumes come
            // from the fall sound settings.
            setVolume = Tools.interpolateWithClipping((long) elapsedTenSeconds, rampStartTenSeconds,
                    rampDurationMinutes, fallSettingsHandler.fallSoundStartVolume,
                    fallSettingsHandler.fallSoundFinalVolume);

            if (!soundStarted && !deactivateMediaPlayer) {
                soundStarted = true;
                soundStartedTime = currentTimeMillis;
                soundManager.start(setVolume, meditationCurrentSound == Tools.getRawResource(context, "sleep"), mAppSettings.soundUseSystemVolume &&
                                meditationCurrentSound == Tools.getRawResource(context, "relax"), false,
                        meditationCurrentSound, null,
                        meditationCurrentSound, AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    /**
     * Returns a value clipped to the range 14..39, interpolated along the same light ramp the fall
     * uses.
     */
    private int setSunImageIndexForFallSettings(FallSettingsHandler fallSettingsHandler) {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - fallStartedTime;
        int elapsedSeconds = (int) elapsedTime / 1000;
        int elapsedTenSeconds = elapsedSeconds / 6;
        return Tools.interpolateWithClipping(elapsedTenSeconds,
                fallSettingsHandler.fallLightStartMinutes * 10,
                getFallRampDurationMinutes(
                        fallSettingsHandler.fallLightStartMinutes,
                        fallSettingsHandler.fallLightEndMinutesFromDuration) * 10,
                14, 39);
    }

    /**
     * In night clock mode with the icon frame hidden, the night-mode alpha replaces the normal
     * info alpha.
     */
    public void calcSetInfoAlpha() {
        setInfoAlpha = mAppSettings.infoAlpha;
        if (mode == Mode.NIGHT_CLOCK && !iconFrameVisible)
            setInfoAlpha = mAppSettings.nightModeHandler.infoAlphaNightMode;
    }
    /**
     * Index 1 is chosen only after the sound ramp has ended and soundChangeFinal is set. For
     * example, start 10 with ramp 20 switches at minute 30.
     */
    private int getRequiredSoundProviderIndex(int minutesSinceWakeUp) {
        int index = 0;
        int soundRampEndMinutes = fullscreenSettings.mAlarmSettings.soundStartMinutes + fullscreenSettings.mAlarmSettings.soundRampDurationMinutes;
        if (minutesSinceWakeUp >= soundRampEndMinutes && fullscreenSettings.mAlarmSettings.soundChangeFinal) {
            index = 1;
        }
        return index;
    }

    /**
     * A wakeup starts only when none is running, a start time is set (0 means none), that time has
     * been reached, and the current time is fewer than maxWakeUpMinutes past wakeUpTime. Before
     * wakeUpTime the minute count is negative, so that last check passes. The null check on
     * mAlarmSettings must stay before the maxWakeUpMinutes access.
     */
    private boolean needToStartWakeup(long timePassedSince1970) {
        int minutesSinceWakeUp = (int) (timePassedSince1970 - fullscreenSettings.wakeUpTime) / 1000 / 60;
        return mode != Mode.WAKEUP && mode != Mode.SNOOZE &&
                fullscreenSettings.wakeUpStartTime != 0 &&
                timePassedSince1970 >= fullscreenSettings.wakeUpStartTime &&
                fullscreenSettings.mAlarmSettings != null &&
                minutesSinceWakeUp < fullscreenSettings.mAlarmSettings.maxWakeUpMinutes;
    }

    /**
     * True when an active alarm has its light started at brightness 0 and neither sound nor
     * vibration is running audibly.
     */
    private boolean blackAndSilent() {
        return fullscreenSettings.mAlarmSettings != null && fullscreenSettings.mAlarmSettings.alarmActive &&
                (!fullscreenSettings.mAlarmSettings.soundActive || !soundStarted || setVolume == 0F) &&
                (!fullscreenSettings.mAlarmSettings.vibrationActive || !vibrationStarted) &&
                fullscreenSettings.mAlarmSettings.lightActive && lightStarted && setBrightness == 0;
    }

    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * The action bar hides at once and the system bars follow after 300 ms. Any pending show is
     * cancelled so it cannot bring the bars back.
     */
    private void hide() {
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        mVisible = false;
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, 300);
    }

    /**
     * Mirrors hide(): any pending hide of the system bars is cancelled before the action bar is
     * shown after 300 ms.
     */
    private void show() {
        // Show the system bar
        mainFrame.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mVisible = true;

        // Schedule a runnable to show the action bar after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, 300);
    }

    /**
     * Schedules a call to hide() in delay milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

}
