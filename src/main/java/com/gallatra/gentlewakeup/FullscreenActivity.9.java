package com.gallatra.gentlewakeup;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.concurrent.TimeUnit;

public class FullscreenActivity extends AppCompatActivity {

    public static boolean lampOn;

    View mainFrame;
    int UI_OPTIONS;
    boolean mHasFocus;
    Context context;
    PowerManager.WakeLock wake;
    PowerManager powerManager;
    private TextView mNotifyText;
    private SeekBar mUnlock;

    private SensorManager mSensorManager;
    private final SensorEventListener mSensorListener;

    float onStopAlpha; //used to save alpha when mainFrame.setAlpha needs to be set 0 (restore afterwards)
    float setMainFrameAlpha;  //used to set mainFrame.setAlpha if light starts

    public enum Mode {
        SLEEP_TIMER,
        IDLE,
        WAKEUP,
        SNOOZE,
        NIGHT_CLOCK,
        POWER_NAP,
    }

    public static Mode mode;

    public FirebaseAnalytics eventLogger;

    FullscreenSettings fullscreenSettings = new FullscreenSettings();
    AppSettings mAppSettings;
    AlarmManagement alarmManagement;
    BrightnessManager brightnessManager;
    boolean shouldBeFullscreen;

    long batteryToLowCheckTime;
    boolean batteryToLow;
    boolean batteryToLowWait;
    boolean alarmWasLate;
    boolean waitingDisplayOff;
    boolean quickLight = false;
    boolean soundStartedOnce = false;
    boolean deactivateMediaPlayer = false;
    boolean snoozedBefore;
    int soundProviderIndex;
    boolean restoreBrightness;
    boolean brightnessWasControlled;

    public void updateBatteryStatus(long now, boolean checkNow) {
        // Rechecks at most every 4 minutes unless checkNow is set. batteryToLowCheckTime starts at
        // 0, so the first call always checks. TimeUnit truncates, so 3 min 59 s since the last
        // check counts as 3 and is skipped.
        if ((TimeUnit.MILLISECONDS.toMinutes(now - batteryToLowCheckTime) >= 4L) ||
                checkNow) {
            batteryToLow = batteryToLow();
            batteryToLowCheckTime = now;
        }
    }

    public boolean batteryToLow() {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing; it only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, which may be null.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        if (batteryStatus == null) return false;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Any missing extra, or a zero scale that would divide by zero, is treated as "not low".
        if (level == -1 || scale == -1 || scale == 0 || status == -1) return false;
        double scaled = level / (double)scale;
        boolean charging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        if (charging) return false; //a charging battery is never reported as low
        // The cast truncates, so level 45 on scale 200 gives 0.225, which becomes 22. The
        // comparison is strict, so exactly batteryLowPercentage is not low.
        int lowerLevel = (int)(scaled * 100.0);
        if (lowerLevel < mAppSettings.batteryLowPercentage) {
            return true;
        } else {
            return false;
        }

    }

    public void addWakeupEvents(Bundle params) {
        // Keys are written only for the features that are switched on. Booleans are sent as
        // strings, and every value is read from fullscreenSettings.mAlarmSettings, which must be
        // set.
        params.putString("repeatProfile", fullscreenSettings.mAlarmSettings.repeatProfile);
        params.putInt("maxWakeUpMinutes", fullscreenSettings.mAlarmSettings.maxWakeUpMinutes);
        params.putInt("wakeUpHour", fullscreenSettings.mAlarmSettings.wakeUpHour);
        // The same maxWakeUpMinutes value is written under both "maxWakeUpMinutes" and
        // "maxMinutes".
        params.putInt("maxMinutes", fullscreenSettings.mAlarmSettings.maxWakeUpMinutes);
        params.putString("snoozePossible", String.valueOf(fullscreenSettings.mAlarmSettings.snoozePossible));
        if (fullscreenSettings.mAlarmSettings.snoozePossible) {
            params.putInt("snoozeLength", fullscreenSettings.mAlarmSettings.snoozeLengthMinutes);
            params.putInt("snoozePossibleMinutes", fullscreenSettings.mAlarmSettings.snoozePossibleMinutes);
            params.putInt("snoozePossibleTimes", fullscreenSettings.mAlarmSettings.snoozePossibleTimes);
            params.putInt("snoozeShortenMinutes", fullscreenSettings.mAlarmSettings.snoozeShortenMinutes);
            params.putInt("snoozeBrightness", fullscreenSettings.mAlarmSettings.snoozeBrightness);
            params.putInt("rampMinutesAfter", fullscreenSettings.mAlarmSettings.rampDurationMinutesAfterSnooze);
        }
        params.putString("lightActive", String.valueOf(fullscreenSettings.mAlarmSettings.lightActive));
        if (fullscreenSettings.mAlarmSettings.lightActive) {
            params.putInt("lightStartMinutes", fullscreenSettings.mAlarmSettings.lightStartMinutes);
            params.putInt("lightRampMinutes", fullscreenSettings.mAlarmSettings.lightRampDurationMinutes);
            params.putInt("lightFinalBrightness", fullscreenSettings.mAlarmSettings.lightFinalBrightness);
            params.putString("lightUseFlashlight", String.valueOf(fullscreenSettings.mAlarmSettings.lightUseFlashlight));
        }
        params.putString("soundActive", String.valueOf(fullscreenSettings.mAlarmSettings.soundActive));
        if (fullscreenSettings.mAlarmSettings.soundActive) {
            params.putInt("soundStartMinutes", fullscreenSettings.mAlarmSettings.soundStartMinutes);
            params.putInt("soundRampMinutes", fullscreenSettings.mAlarmSettings.soundRampDurationMinutes);
            // Volumes are fractions scaled to whole percent, so 0.755 becomes round(75.5) = 76.
            params.putInt("soundFinalVolume", java.lang.Math.round(fullscreenSettings.mAlarmSettings.soundFinalVolume*100));
            params.putInt("soundSnoozeVolume", java.lang.Math.round(fullscreenSettings.mAlarmSettings.soundSnoozeVolume*100));
            params.putString("soundChangeFinal", String.valueOf(fullscreenSettings.mAlarmSettings.soundChangeFinal));
            params.putString("soundName", prepareEventLogSoundName(fullscreenSettings.mAlarmSettings.soundProviderHandler[0]));
            if (fullscreenSettings.mAlarmSettings.soundChangeFinal) {
                // The second sound handler is read only when soundChangeFinal is set, so
                // soundProviderHandler needs index 1 only then.
                params.putString("soundName2", prepareEventLogSoundName(fullscreenSettings.mAlarmSettings.soundProviderHandler[1]));
            }
        }
        params.putString("vibrationActive", String.valueOf(fullscreenSettings.mAlarmSettings.vibrationActive));
        if (fullscreenSettings.mAlarmSettings.vibrationActive) {
            params.putInt("vibStartMinutes", fullscreenSettings.mAlarmSettings.vibrationStartMinutes);
            params.putInt("vibRampMinutes", fullscreenSettings.mAlarmSettings.vibrationRampDurationMinutes);
            params.putInt("vibStartIntSeconds", fullscreenSettings.mAlarmSettings.vibrationStartIntervalSeconds);
            params.putInt("vibFinalIntSeconds", fullscreenSettings.mAlarmSettings.vibrationFinalIntervalSeconds);
            params.putInt("vibStartLength", fullscreenSettings.mAlarmSettings.vibrationStartLengthMilliseconds);
            params.putInt("vibFinalLength", fullscreenSettings.mAlarmSettings.vibrationFinalLengthMilliseconds);
        }
        params.putString("showInfo", String.valueOf(fullscreenSettings.mAlarmSettings.showInfo));
        params.putString("lightOnAfter", String.valueOf(fullscreenSettings.mAlarmSettings.lightOnAfterWakeup));
        params.putString("weatherAnimation", String.valueOf(fullscreenSettings.mAlarmSettings.weatherAnimation));
        params.putString("showGoodMorning", String.valueOf(fullscreenSettings.mAlarmSettings.showGoodMorning));
        params.putString("showCountdowns", String.valueOf(fullscreenSettings.mAlarmSettings.showCountdowns));
        params.putString("showWorkout", String.valueOf(fullscreenSettings.mAlarmSettings.showWorkout));
        params.putString("autoStartWorkout", String.valueOf(fullscreenSettings.mAlarmSettings.autoStartWorkout));
    }

    public void startWakeup() {

        addLog(context, "wake", "startWakeup ");

        Intent intent = new Intent(Tools.getGooglePackageName() + ".startWakeup");
        context.sendBroadcast(intent);

        long now = System.currentTimeMillis();
        // toMinutes truncates, so a start up to 2 min 59 s after wakeUpStartTime still counts as
        // on time.
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(now - fullscreenSettings.wakeUpStartTime);
        // startedOnTime makes the "my_wakeup" event log at most once per wakeup. A second call, or
        // a late one, takes the "late" log path instead.
        if (diffMinutes <= 2 && !fullscreenSettings.startedOnTime) {
            fullscreenSettings.startedOnTime = true;

            //log Event
            Bundle params = new Bundle();
            addWakeupEvents(params);
            eventLogger.logEvent("my_wakeup", params);

        } else {
            addLog(context, "wake", "alarm was late! " + "wakeUpStartTime:" + fullscreenSettings.wakeUpStartTime + " diffMinutes:" + diffMinutes + " min");
        }

        // The battery is forced to be read here because batteryToLow decides below whether the
        // light may run.
        updateBatteryStatus(now, true);
        batteryToLowWait = false;

        transitToIdle(fullscreenSettings.powerNapAlarm);
        // Assigned after transitToIdle so that WAKEUP, not whatever that call leaves, is the mode
        // that holds afterwards.
        mode = Mode.WAKEUP;
        if (!Tools.displayIsOn(powerManager)) {
            // The value goes through a field because the runnable only runs later, on the UI
            // thread, which the view must be touched from.
            updateMainFrameAlphaValue = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setMainFrameAlpha(updateMainFrameAlphaValue);
                }
            });
        }
        snoozeCount = 0;
        soundStartedOnce = false;

        boolean activateLight = (mAppSettings.lightUseBrightness) &&
                fullscreenSettings.mAlarmSettings.lightActive;
        // Brightness control needs both the app setting and the alarm's light. The third flag also
        // drops the light while the battery is low.
        displayAlarmMode(fullscreenSettings.mAlarmSettings.alarmText, activateLight,
                fullscreenSettings.mAlarmSettings.lightActive && !batteryToLow);
    }

    float updateMainFrameAlphaValue;
    int snoozeCount;
    boolean stopWakeup_missedAlarm;

    public void undisplayAlarmMode(boolean z, boolean z1) {
        Tools.debugLogger.addLog("", "undisplayAlarmMode");
        // Set before the settings and UI are reset. The visible widgets are reset on the UI
        // thread, with the seek bar's progress back at 0.
        deactivateMediaPlayer = true;
        restoreBrightnessIfControlled();
        iconFrameVisible = true;
        updateFromSettings(z, z1, false);
        clearWakeupDeviceAndScreen(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tools.debugLogger.addLog("", "setting seekBar and notifyFrame2 to invisible and progress 0");
                setVisibilityNotifyFrame2AndSeekBar(false);
                mNotifyText.setText("");
                Tools.setVisibility(mUnlock, false);
                mUnlock.setProgress(0);
                setIconFrameVisibility();
            }
        });
    }

    public void stopWakeup(boolean missedAlarm) {

        addLog(context, "stopWakeup", "stopWakeup: snoozedBefore " + snoozedBefore);

        Intent intent = new Intent(Tools.getGooglePackageName() + ".stopWakeup");
        context.sendBroadcast(intent);

        this.stopWakeup_missedAlarm = missedAlarm;
        snoozedBefore = false;
        // Late means the on-time window in startWakeup was never hit for this alarm.
        alarmWasLate = !fullscreenSettings.startedOnTime;

        transitToIdle(false);
        // Power-nap alarms leave shiftMinutes and skipTimeStamp untouched. For all other alarms
        // the shift is cleared after every stop.
        if (!fullscreenSettings.powerNapAlarm) {
            if (!fullscreenSettings.mAlarmSettings.noRepeat()) {
                //wakeup time was shifted, then update skip time stamp and reset shift minutes
                if (mAppSettings.shiftMinutes < 0) {
                    mAppSettings.skipTimeStamp = getSkippedTimeFromShiftMinutes();
                }
            }
            mAppSettings.shiftMinutes = 0;
        }
        // A one-shot alarm turns itself off, but it is saved only when it has a non-negative
        // settings index.
        if (fullscreenSettings.mAlarmSettings.noRepeat() && (fullscreenSettings.mAlarmSettingsIndex >= 0)) {
            fullscreenSettings.mAlarmSettings.alarmActive = false;
            Tools.saveAlarmSettings(context, alarmManagement, fullscreenSettings.mAlarmSettings,
                    fullscreenSettings.mAlarmSettingsIndex);
        }
        if (fullscreenSettings.mAlarmSettings.lightUseFlashlight) {
            setFlashLight(context, fullscreenSettings.mAlarmSettings.flashLightCameraId, false);
        }

        // The playlist only advances when sound actually played during this wakeup, using the
        // provider that was in use (soundProviderIndex).
        if (soundStartedOnce) { //increment playList here
            SoundProvider soundProvider = fullscreenSettings.mAlarmSettings.soundProviderHandler[soundProviderIndex].getSoundProvider(context);
            SharedPreferences settings = Tools.getSettings( context);
            AppSettings appSettings = mAppSettings;
            Tools.checkPlayListIncrement(soundProvider, settings, false, appSettings.isUnlocked(appSettings.PRODUCT_ALARM.productId, Tools.getSettings(context)));
        }
        undisplayAlarmMode(true, this.stopWakeup_missedAlarm);
        stopThreadIfNotVisible();
    }

    void stopThreadIfNotVisible() {
        // The thread is kept only while the window has focus and the screen is on.
        if (!mHasFocus || !powerManager.isScreenOn()) requestStopThread();
    }

    float setSunAlpha = 1f;

    void restoreSetAlpha() {
        // -1 marks "nothing saved". Restoring consumes the saved value so that a second restore
        // does nothing.
        if (onStopAlpha >= 0) {
            setMainFrameAlpha = onStopAlpha;
            addLog(context, "setMainFrameAlpha", "restoreSetAlpha: setMainFrameAlpha restoring "+onStopAlpha);
            onStopAlpha = -1f;
        } else addLog(context, "setMainFrameAlpha", "restoreSetAlpha: no value to restore");
        addLog(context, "", "current setSunAlpha "+setSunAlpha);
    }

    void saveSetAlphaAndSetZero() {
        //only save, if not already done
        if (onStopAlpha == -1f) {
            onStopAlpha = setMainFrameAlpha;
            addLog(context, "setMainFrameAlpha", "saveSetAlphaAndSetZero: setMainFrameAlpha set to 0, saving "+onStopAlpha);
        } else addLog(context, "setMainFrameAlpha", "saveSetAlphaAndSetZero: setMainFrameAlpha set to 0 " +
                "but current alpha not saved because already set");
        setMainFrameAlpha = 0;
        addLog(context, "", "current setSunAlpha "+setSunAlpha);
    }

    boolean pauseThread;

    boolean iconFrameVisible;

    @Override
    protected void onResume() {

        addLog(context, "Lifecycle", "onResume: wake.isHeld:"+wake.isHeld());

        if (mSensorManager != null) {
            // Paired with the unregister in onPause, so the accelerometer is only listened to
            // while the activity is resumed.
            mSensorManager.registerListener(mSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();

        if (getIntent().getBooleanExtra("AlarmManStart", false)) {
            Log.d("", "AlarmManStart");
            // The flag is cleared on the held intent so a later resume of the same intent does not
            // see it again.
            getIntent().putExtra("AlarmManStart", false);
        }

        // Any pending snooze alarm is dropped on every resume. An active snooze is handled in the
        // branch below.
        Tools.unscheduleAnySnoozeAlarm(context, alarmManagement);

        long now = System.currentTimeMillis();
        if (anAlarmIsActive()) {
            if ((fullscreenSettings == null) || (fullscreenSettings.mAlarmSettings == null)) {
                if (Tools.notifyExceptionFixed()) {
                    Tools.sendExceptionDebugLogger(context, new Exception(""), "Crash OnResume", true);
                    Tools.showMessage("App is not working properly any more. " +
                            "Please swipe away and restart it.", context);
                    return;
                }
            }
            if (!fullscreenSettings.mAlarmSettings.lightActive) restoreSetAlpha();
            // Coming back during snooze turns on the quick light instead of waking the full alarm
            // screen.
            if ((mode == Mode.SNOOZE) && !quickLight) {
                setQuickLight(true, true, false);
                addLog(context, "onResume", "from snooze, setting quicklight");
            } else {
                wakeupDeviceAndScreen(true, (fullscreenSettings.mAlarmSettings.lightActive));
                addLog(context, "onResume", "waking up device and screen");
            }
        } else if (aSleepIsActive()) {
            addLog(context, "onResume", " sleep is active");
            if (getCurrentFallHandler().fallLightActive) {
                wakeupDeviceAndScreen(true, getCurrentFallHandler().fallLightActive);
            }
            // While a sleep is active, the quick light is raised only if the current light is
            // below it.
            if (!quickLight && currentLightLessThanQuicklight()) {
                setQuickLight(true, false, true);
            }

        } else {
            if (!needToStartWakeup(now) || ((fullscreenSettings.mAlarmSettings != null) &&
                    !fullscreenSettings.mAlarmSettings.lightActive)) {
                if (!needToStartWakeup(now)) addLog(context, "onResume", " no need to start wakeup");
                if (fullscreenSettings.mAlarmSettings != null)
                    if (!fullscreenSettings.mAlarmSettings.lightActive)
                        addLog(context, "onResume", "light active false");
                restoreSetAlpha();
            }
        }

        Log.d("Brightness", "brighnessWasControlled "+brightnessWasControlled+" restoreBrightness:"+restoreBrightness+" mode:"+mode);
        // Takes back the brightness control that onScreenOffOrFocusOff released, and only once.
        if (brightnessWasControlled) {
            brightnessManager.controlBrightness();
            brightnessWasControlled = false;
        }

        resumeThread();
    }

    @Override
    protected void onPause() {
        addLog(context, "Lifecycle", "onPause: hasWindowFocus "+hasWindowFocus());

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
        super.onPause();
    }

    void onScreenOffOrFocusOff(boolean isRelatedToAlpha) {
        pauseThread();

        if (isRelatedToAlpha && lampOn) turnLampOff();

        // This branch runs only when the screen-off button snoozes but does not end the alarm.
        // Otherwise it goes through checkUserAction.
        if (mAppSettings.snoozeBy.contains("screen_off_button") &&
                !mAppSettings.alarmOffBy.contains("screen_off_button")) {
            if (anAlarmIsActive()) {
                clearWakeupDeviceAndScreen(false);
                if (snoozePossible()) {
                    Log.d("onScreenOffOrFocusOff","onScreenOffOrFocusOff: transit to snooze");
                    transitToSnooze(false);
                    requestStopThread();
                } else if (mode == Mode.WAKEUP) {
                    // When snooze is not possible during a wakeup, a system alarm is scheduled 5 s
                    // later.
                    long alarmTime = System.currentTimeMillis() + 5 * 1000L;
                    alarmManagement.scheduleSystemAlarm(context, 32003, alarmTime);
                }
            } else if (aSleepIsActive()) {
                // A sleep timer that was waiting for the display to turn off is stopped by it.
                if ((mode == Mode.SLEEP_TIMER) && waitingDisplayOff) stopSleepTimer();
                else {
                    clearWakeupDeviceAndScreen(false);
                }
            } else requestStopThread();
        } else {
            checkUserAction("screen_off_button");
        }

        // Brightness control is released while the screen is off and remembered so onResume can
        // restore it.
        brightnessWasControlled = brightnessManager.brightnessIsControlled();
        addLog(context, "Brightness", "onScreenOffOrFocusOff: brightnessWasControlled " + brightnessWasControlled + " restoreBrightness:" + restoreBrightness + " mode:" + mode+" wake.isHeld:"+wake.isHeld());
        if (brightnessWasControlled) {
            brightnessManager.uncontrolBrightness();
        }

        resumeThreadFromPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        addLog(context, "Lifecycle", "onWindowFocusChanged: " + hasFocus);

        Intent intent = new Intent(Tools.getGooglePackageName() + ".onWindowsFocusChanged");
        intent.putExtra("hasFocus", hasFocus);
        context.sendBroadcast(intent);

        mHasFocus = hasFocus;
        if (mHasFocus) {
            // The fullscreen UI flags are applied again each time focus returns, and only when
            // fullscreen is wanted.
            if (shouldBeFullscreen) mainFrame.setSystemUiVisibility(UI_OPTIONS);
            if (showAdWhenHasFocus) showAdWhileHasFocus();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    boolean showAdWhenHasFocus;

    public void forceFullscreen() {
        mainFrame.setSystemUiVisibility(UI_OPTIONS);
    }

}
