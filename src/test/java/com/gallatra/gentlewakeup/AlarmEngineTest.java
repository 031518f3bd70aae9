/*
 * Each test writes settings to the shared preferences, starts FullscreenActivity and then walks
 * time forward with passAt. passAt alternates a worker pass, draining the main looper and moving
 * the Robolectric clock. After each step the test checks FullscreenActivity.mode, which is static,
 * together with the wake lock and the alpha, brightness and volume the activity last set. The
 * default daily 6:30 alarm stays at index 0 of the alarm list, and a test alarm is added after it
 * at index 1.
 */
package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.gallatra.gentlewakeup.FullscreenActivity.Mode;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;

/**
 * The wake-up engine of the main screen. The test stands in for the worker thread: it keeps the
 * thread from starting and runs its passes itself (alarmServicePass), moving the clock between them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.gallatra.gentlewakeup")
public class AlarmEngineTest {

    Context context = RuntimeEnvironment.getApplication();
    ActivityController<FullscreenActivity> controller;
    FullscreenActivity activity;

    void start() {
        // the app reads the Robolectric clock (its package is instrumented); it starts at today
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, System.currentTimeMillis() - ShadowSystem.currentTimeMillis())));
        // The lifecycle stops before resume so the worker flags can be set first.
        controller = Robolectric.buildActivity(FullscreenActivity.class).create().start().postCreate(null);
        activity = controller.get();
        // as if the worker were sleeping between two passes
        activity.threadStopped = false;
        activity.threadPaused = true;
        // The lifecycle continues only now that the worker flags are set, and idle() then runs
        // what resume and the focus change posted.
        controller.resume().visible().windowFocusChanged(true);
        idle();
    }

    @After
    public void tearDown() {
        // controller is null when a test failed before start(); the full pause, stop, destroy also
        // lets a test call tearDown itself and start again.
        if (controller != null) controller.pause().stop().destroy();
    }

    static void idle() {
        // Runs every main-looper task that is due at the current shadow time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the worker's passes, sleepTime apart as its thread does, until the clock reaches time. */
    void passAt(long time) {
        // Example: with sleepTime 1000 and a target 3500 ms ahead, passes run at +0, +1000, +2000
        // and +3000, then a 500 ms step reaches the target and the final pass runs exactly there.
        while (ShadowSystem.currentTimeMillis() < time) {
            activity.alarmServicePass();
            idle();
            long step = Math.min(activity.sleepTime, time - ShadowSystem.currentTimeMillis());
            // Math.max(1, step) keeps the loop moving forward even if sleepTime is zero.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(1, step)));
        }
        // This last pass always runs at the target, including when the clock was already past it
        // and the loop did nothing.
        activity.alarmServicePass();
        idle();
    }

    /** A second after the given minute of the wake-up, where the worker's minute count is exact. */
    long minutesAfterWakeUp(double minutes) {
        // The 1000 ms margin puts the check just after the minute boundary. Example: minutes = -2
        // gives wakeUpTime - 120000 + 1000, which is 119 s before the wake-up.
        return activity.fullscreenSettings.wakeUpTime + (long) (minutes * 60000) + 1000;
    }

    /** A one-time alarm 10 minutes from now, light and sound rising over its last 2 minutes, for 15 minutes at most. */
    AlarmSettings startWithOneTimeAlarm() {
        AlarmManagement alarms = new AlarmManagement();
        alarms.init(context);
        AlarmSettings alarm = new AlarmSettings();
        alarm.init(context);
        // The wake-up keeps only the hour and minute of now + 10 minutes, dropping the seconds.
        // Example: started at 7:42:30, the alarm is 7:52, 9.5 minutes away.
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.add(Calendar.MINUTE, 10);
        alarm.wakeUpHour = wakeUp.get(Calendar.HOUR_OF_DAY);
        alarm.wakeUpMinute = wakeUp.get(Calendar.MINUTE);
        alarm.repeatProfile = "no";
        alarm.repeatFrequency = "no";
        // Light and sound both start 2 minutes early and ramp for 2 minutes, so both reach their
        // final level exactly at the wake-up time.
        alarm.lightStartMinutes = -2;
        alarm.lightRampDurationMinutes = 2;
        alarm.soundStartMinutes = -2;
        alarm.soundRampDurationMinutes = 2;
        alarm.maxWakeUpMinutes = 15;
        alarms.alarmSettingsList.add(alarm);
        SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        alarms.putSettings(editor);
        // commit() writes synchronously, so the activity created in start() reads the new list.
        editor.commit();
        start();
        // Index 1 is the added alarm, which sits behind the default one; the assert checks that
        // it, not the 6:30 alarm, was chosen as the next.
        assertEquals(1, activity.fullscreenSettings.mAlarmSettingsIndex);
        return activity.fullscreenSettings.mAlarmSettings;
    }

    @Test
    public void alarmStartsOnTimeRisesAndEndsAtItsMaximum() {
        AlarmSettings alarm = startWithOneTimeAlarm();
        // -2.1 minutes plus the margin is 125 s before the wake-up, 5 s before the ramp starts.
        passAt(minutesAfterWakeUp(-2.1));
        assertEquals(Mode.IDLE, FullscreenActivity.mode);

        passAt(minutesAfterWakeUp(-2));
        assertEquals(Mode.WAKEUP, FullscreenActivity.mode);
        assertTrue(activity.wake.isHeld());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unlockSeekBar).getVisibility());
        // The ramp starts at alpha 0 and rises toward lightFinalAlpha.
        assertEquals(0f, activity.setMainFrameAlpha, 0.1f);

        // half way through the two-minute ramp, then at the top
        passAt(minutesAfterWakeUp(-1));
        // One minute into the two-minute ramp every value is at half of its final level.
        assertEquals(0.5f, activity.setMainFrameAlpha, 0.05f);
        assertEquals(alarm.lightFinalBrightness / 2, activity.setBrightness, 13);
        assertEquals(alarm.soundFinalVolume / 2, activity.setVolume, 0.05f);
        passAt(minutesAfterWakeUp(1));
        assertEquals(alarm.lightFinalAlpha, activity.setMainFrameAlpha, 0.01f);
        assertEquals(alarm.soundFinalVolume, activity.setVolume, 0.01f);

        // nobody stops it: it ends by itself after maxWakeUpMinutes
        passAt(minutesAfterWakeUp(alarm.maxWakeUpMinutes - 0.1));
        assertEquals(Mode.WAKEUP, FullscreenActivity.mode);
        // With maxWakeUpMinutes 15, a pass at 14.9 minutes still rings and the one at 15 minutes
        // ends it, releasing the wake lock.
        passAt(minutesAfterWakeUp(alarm.maxWakeUpMinutes));
        assertEquals(Mode.IDLE, FullscreenActivity.mode);
        assertFalse(activity.wake.isHeld());
    }

    @Test
    public void snoozeRingsAgainAfterItsLength() {
        AlarmSettings alarm = startWithOneTimeAlarm();
        passAt(minutesAfterWakeUp(-2));
        passAt(minutesAfterWakeUp(0));
        // A volume-button action during ringing snoozes: the count becomes 1 and the volume drops
        // to soundSnoozeVolume.
        activity.checkUserAction("volume_button");
        assertEquals(Mode.SNOOZE, FullscreenActivity.mode);
        assertEquals(1, activity.snoozeCount);
        assertEquals(alarm.soundSnoozeVolume, activity.setVolume, 0.001f);

        // the sound waits for the silent part of the snooze, then rises again over the ramp after it
        long end = minutesAfterWakeUp(alarm.snoozeLengthWithoutRise(1));
        passAt(end - 30000);
        assertEquals(Mode.SNOOZE, FullscreenActivity.mode);
        assertEquals(alarm.snoozeAlpha, activity.setMainFrameAlpha, 0.001f);
        passAt(end + 1000);
        assertEquals(Mode.WAKEUP, FullscreenActivity.mode);
        // The ramp after the snooze is given in minutes, hence the factor 60000 to reach
        // milliseconds.
        passAt(end + alarm.rampDurationMinutesAfterSnooze(1) * 60000L);
        assertEquals(alarm.soundFinalVolume, activity.setVolume, 0.01f);
        assertEquals(alarm.lightFinalAlpha, activity.setMainFrameAlpha, 0.01f);
    }

    @Test
    public void stopSwitchesTheOneTimeAlarmOffAndSchedulesTheNext() {
        startWithOneTimeAlarm();
        long wakeUp = minutesAfterWakeUp(0);
        passAt(minutesAfterWakeUp(-1));
        // The on-screen slider stops the alarm even before the wake-up minute, during the ramp.
        activity.checkUserAction("slider_on_screen");
        assertEquals(Mode.IDLE, FullscreenActivity.mode);

        AlarmManagement saved = new AlarmManagement();
        saved.getSettings(Tools.getSettings(context), context);
        // The saved list is read back from the preferences to check the stop was stored, not just
        // changed in memory.
        assertFalse(saved.alarmSettingsList.get(1).alarmActive);
        // the daily 6:30 is next, and the system alarm is set for its start
        assertEquals(0, activity.fullscreenSettings.mAlarmSettingsIndex);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The system alarm clock is set for the start of the next ramp, wakeUpStartTime, not for
        // the wake-up itself.
        assertEquals(activity.fullscreenSettings.wakeUpStartTime, alarmManager.getNextAlarmClock().getTriggerTime());
        // and the worker does not start the stopped alarm again
        passAt(wakeUp);
        assertEquals(Mode.IDLE, FullscreenActivity.mode);
    }

    @Test
    public void aWakeUpWithoutItsSettingsRetriesInAMinuteAndTheWorkerGoesOn() {
        startWithOneTimeAlarm();
        passAt(minutesAfterWakeUp(-2));
        assertEquals(Mode.WAKEUP, FullscreenActivity.mode);
        // Losing the alarm settings while ringing must not stop the worker: the pass still returns
        // true.
        activity.fullscreenSettings.mAlarmSettings = null;

        assertTrue(activity.alarmServicePass());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The expected retry is taken after the pass, which does not move the clock, so it equals
        // pass time plus 60000 ms.
        long retry = ShadowSystem.currentTimeMillis() + 60000;
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().stream().anyMatch(alarm -> alarm.getTriggerAtMs() == retry));
    }

    /**
     * Stores the sleep-timer settings and the choice flag, starts the screen, taps the sleep-timer
     * icon, then runs passes up to 30 s before the end and then to the end.
     */
    void startSleepTimer(String whenFinished, boolean fallLight) {
        AppSettings appSettings = new AppSettings(context);
        appSettings.getSettings(Tools.getSettings(context));
        appSettings.sleepTimerWhenFinished = whenFinished;
        appSettings.sleepTimerFallSettingsHandler.fallLightActive = fallLight;
        Tools.saveAppSettings(context, appSettings);
        Tools.getSettings(context).edit().putBoolean("chooseSleepTimer", true).commit();
        start();
        activity.findViewById(R.id.sleepTimer).performClick();
        idle();
        assertEquals(Mode.SLEEP_TIMER, FullscreenActivity.mode);
        passAt(activity.fullscreenSettings.sleepWakeUpTime - 30000);
        assertEquals(Mode.SLEEP_TIMER, FullscreenActivity.mode);
        passAt(activity.fullscreenSettings.sleepWakeUpTime);
    }

    @Test
    public void sleepTimerEndsAsSleepTimerWhenFinishedSays() {
        startSleepTimer("nightMode", true);
        assertEquals(Mode.NIGHT_CLOCK, FullscreenActivity.mode);
        // Ends this activity so the next startSleepTimer builds a new one; @After ends the last.
        tearDown();

        startSleepTimer("displayOff", false);
        assertEquals(Mode.IDLE, FullscreenActivity.mode);
        tearDown();

        // with its light on it waits for the display to go off
        startSleepTimer("displayOff", true);
        assertEquals(Mode.SLEEP_TIMER, FullscreenActivity.mode);
        // Waiting for the display to go off, it holds no wake lock.
        assertFalse(activity.wake.isHeld());
        activity.onScreenOffOrFocusOff(true);
        assertEquals(Mode.IDLE, FullscreenActivity.mode);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.plusFiveMinutes).getVisibility());
    }

    @Test
    public void powerNapRingsAfterItsDurationAndStops() {
        // With this flag set, a tap on the mask starts a power nap instead of the sleep timer.
        Tools.getSettings(context).edit().putBoolean("choosePowerNap", true).commit();
        start();
        activity.findViewById(R.id.mask).performClick();
        idle();
        assertEquals(Mode.POWER_NAP, FullscreenActivity.mode);
        long napStart = activity.fullscreenSettings.sleepWakeUpStartTime;
        // The nap's wake-up start is the main wake-up start, so the regular wake-up path rings it.
        assertEquals(napStart, activity.fullscreenSettings.wakeUpStartTime);
        passAt(napStart - 30000);
        assertEquals(Mode.POWER_NAP, FullscreenActivity.mode);
        passAt(napStart);
        assertEquals(Mode.WAKEUP, FullscreenActivity.mode);
        assertTrue(activity.fullscreenSettings.powerNapAlarm);

        activity.checkUserAction("slider_on_screen");
        assertEquals(Mode.IDLE, FullscreenActivity.mode);
        // Stopping the nap switches its alarm settings off and clears the power-nap flag.
        assertFalse(activity.mAppSettings.powerNapWakeupSettings.alarmActive);
        assertFalse(activity.fullscreenSettings.powerNapAlarm);
    }
}
