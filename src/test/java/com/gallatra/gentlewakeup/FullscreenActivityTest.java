package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherChooseActivity;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * The main screen as a user sees and taps it. The app's classes are instrumented, so that their
 * now() is Robolectric's clock, which the tests move.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.gallatra.gentlewakeup")
public class FullscreenActivityTest {

    Context context = RuntimeEnvironment.getApplication();
    ActivityController<FullscreenActivity> controller;

    FullscreenActivity start() {
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup().windowFocusChanged(true);
        idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The time as the app sees it. */
    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(FullscreenActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void startShowsClockDateNextAlarmAndIcons() {
        FullscreenActivity activity = start();
        assertEquals(FullscreenActivity.Mode.IDLE, FullscreenActivity.mode);
        assertEquals(new SimpleDateFormat("h:mm a").format(now()), text(activity, R.id.time));
        assertFalse(text(activity, R.id.date).isEmpty());
        // the default alarm at 6:30
        assertTrue(text(activity, R.id.nextAlarmText).contains("6:30"));
        assertEquals(Tools.getNextAlarmText(context, activity.fullscreenSettings.wakeUpTime, activity.mAppSettings), text(activity, R.id.nextAlarmText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iconBottomFrame).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sleepTimer).getVisibility());

        // a tap on the screen hides the icons, a second one shows them again
        tap(activity, R.id.infoFrame);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iconBottomFrame).getVisibility());
        tap(activity, R.id.infoFrame);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iconBottomFrame).getVisibility());
    }

    @Test
    public void skipAndShiftMoveTheNextAlarmShown() {
        FullscreenActivity activity = start();
        long wakeUpTime = activity.fullscreenSettings.wakeUpTime;
        String next = text(activity, R.id.nextAlarmText);

        tap(activity, R.id.forward);
        assertEquals(5, activity.mAppSettings.shiftMinutes);
        assertEquals(wakeUpTime + 5 * 60000, activity.fullscreenSettings.wakeUpTime);
        assertTrue(text(activity, R.id.nextAlarmText).contains("6:35"));
        tap(activity, R.id.backward);
        assertEquals(0, activity.mAppSettings.shiftMinutes);
        assertEquals(next, text(activity, R.id.nextAlarmText));

        // skip: the next alarm is a day later and the skipped one shows crossed out
        tap(activity, R.id.skip);
        assertEquals(wakeUpTime + 24 * 3600000, activity.fullscreenSettings.wakeUpTime);
        assertNotEquals(next, text(activity, R.id.nextAlarmText));
        assertEquals(next, text(activity, R.id.skippedTime));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skippedTime).getVisibility());
        // and a second press takes the skip back
        tap(activity, R.id.skip);
        assertEquals(0, activity.mAppSettings.skipTimeStamp);
        assertEquals(next, text(activity, R.id.nextAlarmText));
    }

    @Test
    public void lampTurnsTheScreenToTheLampLevelAndBack() {
        FullscreenActivity activity = start();
        assertEquals(activity.mAppSettings.offAlpha, activity.setMainFrameAlpha, 0.001f);

        tap(activity, R.id.lightBulb);
        // the first time a tip comes first
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(FullscreenActivity.lampOn);
        assertEquals(activity.mAppSettings.lightAlpha, activity.setMainFrameAlpha, 0.001f);
        assertEquals(activity.mAppSettings.lightBrightness, activity.setBrightness);
        assertTrue(activity.brightnessManager.brightnessIsControlled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        tap(activity, R.id.lightBulb);
        assertFalse(FullscreenActivity.lampOn);
        assertEquals(activity.mAppSettings.offAlpha, activity.setMainFrameAlpha, 0.001f);
        assertFalse(activity.brightnessManager.brightnessIsControlled());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void iconsOpenSettingsChooserAndShows() {
        FullscreenActivity activity = start();
        tap(activity, R.id.settings);
        assertEquals(AppSettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // the weather first asks how it should look
        tap(activity, R.id.weather);
        assertEquals(WeatherChooseActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        tap(activity, R.id.workout);
        assertEquals(WakeupShow.class.getName(), nextStarted(activity).getComponent().getClassName());
        tap(activity, R.id.countdowns);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(WakeupShow.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    static Intent nextStarted(FullscreenActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    // ---- the worker thread: the test moves the clock, the worker reacts on its next pass

    /** Waits (at most 20 s) for the worker thread to bring about condition. */
    static void waitFor(FullscreenActivity activity, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            activity.thread.join(50);
            idle();
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    static void advanceMinutes(double minutes) {
        ShadowSystemClock.advanceBy(Duration.ofMillis((long) (minutes * 60000)));
    }

    /** A one-time alarm that wakes in minutesFromNow, light and sound from 2 minutes before; and the daily 6:30. */
    void saveAlarms(int minutesFromNow) {
        AlarmManagement alarms = new AlarmManagement();
        alarms.init(context);
        AlarmSettings alarm = new AlarmSettings();
        alarm.init(context);
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.setTimeInMillis(now());
        wakeUp.add(Calendar.MINUTE, minutesFromNow);
        alarm.wakeUpHour = wakeUp.get(Calendar.HOUR_OF_DAY);
        alarm.wakeUpMinute = wakeUp.get(Calendar.MINUTE);
        alarm.repeatProfile = "no";
        alarm.repeatFrequency = "no";
        alarm.lightStartMinutes = -2;
        alarm.lightRampDurationMinutes = 2;
        alarm.soundStartMinutes = -2;
        alarm.soundRampDurationMinutes = 2;
        alarm.vibrationActive = false;
        alarms.alarmSettingsList.add(alarm);
        SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        alarms.putSettings(editor);
        editor.commit();
    }

    @Test
    public void alarmRisesSnoozesRingsAgainAndStops() throws Exception {
        saveAlarms(10);
        FullscreenActivity activity = start();
        AlarmSettings alarm = activity.fullscreenSettings.mAlarmSettings;
        assertEquals(1, activity.fullscreenSettings.mAlarmSettingsIndex);
        assertEquals(activity.fullscreenSettings.wakeUpTime - 2 * 60000, activity.fullscreenSettings.wakeUpStartTime);

        // on time the screen wakes, the light and the sound start from their start levels
        ShadowSystemClock.advanceBy(Duration.ofMillis(activity.fullscreenSettings.wakeUpStartTime - now() + 1000));
        waitFor(activity, () -> FullscreenActivity.mode == FullscreenActivity.Mode.WAKEUP
                && activity.findViewById(R.id.unlockSeekBar).getVisibility() == View.VISIBLE);
        assertTrue(activity.wake.isHeld());
        // and rise: half way after one of the two minutes
        advanceMinutes(1);
        waitFor(activity, () -> activity.setMainFrameAlpha > 0.4f && activity.setVolume > 0.3f);
        assertEquals(0.5f, activity.setMainFrameAlpha, 0.1f);
        assertEquals(alarm.soundFinalVolume / 2, activity.setVolume, 0.1f);

        // a volume key snoozes (snoozeBy), the snooze ends after its length and it rings again
        advanceMinutes(1);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(FullscreenActivity.Mode.SNOOZE, FullscreenActivity.mode);
        assertEquals(1, activity.snoozeCount);
        advanceMinutes(alarm.snoozeLengthWithoutRise(1) - 0.5);
        activity.thread.join(1500);
        assertEquals(FullscreenActivity.Mode.SNOOZE, FullscreenActivity.mode);
        advanceMinutes(1);
        waitFor(activity, () -> FullscreenActivity.mode == FullscreenActivity.Mode.WAKEUP);

        // the slider stops it: the one-time alarm is off and saved, the next one (6:30) is planned
        SeekBar unlock = activity.findViewById(R.id.unlockSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(unlock).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(unlock);
        unlock.setProgress(50);
        unlock.setProgress(95);
        listener.onStopTrackingTouch(unlock);
        idle();
        assertEquals(FullscreenActivity.Mode.IDLE, FullscreenActivity.mode);
        AlarmManagement saved = new AlarmManagement();
        saved.getSettings(Tools.getSettings(context), context);
        assertFalse(saved.alarmSettingsList.get(1).alarmActive);
        assertEquals(0, activity.fullscreenSettings.mAlarmSettingsIndex);
        assertTrue(text(activity, R.id.nextAlarmText).contains("6:30"));
    }

    @Test
    public void sleepTimerEndsAfterItsDurationAndReturnsToTheClock() throws Exception {
        AppSettings appSettings = new AppSettings(context);
        appSettings.getSettings(Tools.getSettings(context));
        appSettings.sleepTimerWhenFinished = "returnMain";
        Tools.saveAppSettings(context, appSettings);
        Tools.getSettings(context).edit().putBoolean("chooseSleepTimer", true).commit();
        FullscreenActivity activity = start();

        tap(activity, R.id.sleepTimer);
        assertEquals(FullscreenActivity.Mode.SLEEP_TIMER, FullscreenActivity.mode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plusFiveMinutes).getVisibility());
        int duration = activity.mAppSettings.sleepTimerFallSettingsHandler.fallDuration;
        advanceMinutes(duration - 1);
        activity.thread.join(1500);
        assertEquals(FullscreenActivity.Mode.SLEEP_TIMER, FullscreenActivity.mode);
        advanceMinutes(2);
        // back to the clock, without the sleep buttons
        waitFor(activity, () -> FullscreenActivity.mode == FullscreenActivity.Mode.IDLE
                && activity.findViewById(R.id.plusFiveMinutes).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void powerNapRingsAfterItsDuration() throws Exception {
        Tools.getSettings(context).edit().putBoolean("choosePowerNap", true).commit();
        FullscreenActivity activity = start();

        tap(activity, R.id.mask);
        assertEquals(FullscreenActivity.Mode.POWER_NAP, FullscreenActivity.mode);
        assertTrue(activity.fullscreenSettings.powerNapAlarm);
        ShadowSystemClock.advanceBy(Duration.ofMillis(activity.fullscreenSettings.sleepWakeUpStartTime - now() + 1000));
        waitFor(activity, () -> FullscreenActivity.mode == FullscreenActivity.Mode.WAKEUP);
        assertTrue(activity.fullscreenSettings.powerNapAlarm);
    }

    @Test
    public void quickSleepSetupMeasuresTheBreathsAndHandsThemBack() {
        AppSettings appSettings = new AppSettings(context);
        QuickSleepSetup setup = Robolectric.buildActivity(QuickSleepSetup.class,
                new Intent(context, QuickSleepSetup.class).putExtra("appSettings", appSettings)).setup().get();
        View tapButton = setup.findViewById(R.id.measured_breaths);
        for (int i = 0; i < 4; i++) {
            setup.onDetermineBreath(tapButton);
            ShadowSystemClock.advanceBy(Duration.ofMillis(4100));
        }
        // a breath every 4.1 s: 14 per minute (whole breaths), slowing down to half of it
        assertEquals(14, setup.appSettings.sleepTimerFallSettingsHandler.fallQuickStartBreathsPerMinute);
        assertEquals(7, setup.appSettings.sleepTimerFallSettingsHandler.fallQuickEndBreathsPerMinute);
        assertTrue(text(setup, R.id.measured_breaths).startsWith("14 "));

        setup.onStart(tapButton);
        AppSettings result = (AppSettings) shadowOf(setup).getResultIntent().getSerializableExtra("appSettings");
        assertEquals(14, result.sleepTimerFallSettingsHandler.fallQuickStartBreathsPerMinute);
        assertTrue(setup.isFinishing());
    }
}
