/*
 * Each test builds FullscreenActivity on a fresh Robolectric application with default settings, so
 * the next alarm is the default daily 6:30. It drives the screen through tap(), which clicks a
 * view and then drains the main looper. The checks read either the views' texts and visibility,
 * the values the activity records (setMainFrameAlpha, setBrightness, mAppSettings), or the
 * activity starts recorded by its shadow. The last test runs QuickSleepSetup on its own with an
 * AppSettings passed as an extra.
 */
package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherChooseActivity;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;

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
        // setup() runs the full lifecycle to a visible activity, and the window focus change lets
        // code that waits for focus run as well.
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
        // The shadow clock is what the instrumented app classes read, so expected values computed
        // from it match what the app shows.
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
        // The whole text is compared with the helper's output for the same wake-up time and
        // settings, not just the 6:30 in it.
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

        // Forward shifts by 5 minutes: shiftMinutes goes from 0 to 5 and wakeUpTime moves by
        // 300000 ms, from 6:30 to 6:35.
        tap(activity, R.id.forward);
        assertEquals(5, activity.mAppSettings.shiftMinutes);
        assertEquals(wakeUpTime + 5 * 60000, activity.fullscreenSettings.wakeUpTime);
        assertTrue(text(activity, R.id.nextAlarmText).contains("6:35"));
        tap(activity, R.id.backward);
        assertEquals(0, activity.mAppSettings.shiftMinutes);
        assertEquals(next, text(activity, R.id.nextAlarmText));

        // skip: the next alarm is a day later and the skipped one shows crossed out
        tap(activity, R.id.skip);
        // 24 * 3600000 = 86400000 ms, one day later.
        assertEquals(wakeUpTime + 24 * 3600000, activity.fullscreenSettings.wakeUpTime);
        assertNotEquals(next, text(activity, R.id.nextAlarmText));
        assertEquals(next, text(activity, R.id.skippedTime));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skippedTime).getVisibility());
        // and a second press takes the skip back
        tap(activity, R.id.skip);
        // A skipTimeStamp of 0 means no skip is set.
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
        // While the lamp is on the window keeps the screen on; turning it off clears that flag
        // again.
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
        // getNextStartedActivity removes the oldest recorded start, so each assert consumes the
        // intents in tap order.
        assertEquals(AppSettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // the weather first asks how it should look
        tap(activity, R.id.weather);
        assertEquals(WeatherChooseActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        tap(activity, R.id.workout);
        assertEquals(WakeupShow.class.getName(), nextStarted(activity).getComponent().getClassName());
        tap(activity, R.id.countdowns);
        // The countdowns icon asks for confirmation first; the show starts only after the positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(WakeupShow.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void theLateAlarmNoteClosedWithBackStillStartsThePowerNap() {
        Tools.getSettings(context).edit().putBoolean("choosePowerNap", true).commit();
        FullscreenActivity activity = start();
        // A late alarm makes the mask tap show a note; closing it with back must still start the
        // nap.
        activity.alarmWasLate = true;
        tap(activity, R.id.mask);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        assertEquals(FullscreenActivity.Mode.POWER_NAP, FullscreenActivity.mode);
    }

    static Intent nextStarted(FullscreenActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void quickSleepSetupMeasuresTheBreathsAndHandsThemBack() {
        AppSettings appSettings = new AppSettings(context);
        QuickSleepSetup setup = Robolectric.buildActivity(QuickSleepSetup.class,
                new Intent(context, QuickSleepSetup.class).putExtra("appSettings", appSettings)).setup().get();
        View tapButton = setup.findViewById(R.id.measured_breaths);
        // Four taps give three intervals of 4100 ms. 60000 / 4100 is about 14.6, and the expected
        // 14 is that value truncated. The end rate of 7 is 14 / 2.
        for (int i = 0; i < 4; i++) {
            setup.onDetermineBreath(tapButton);
            ShadowSystemClock.advanceBy(Duration.ofMillis(4100));
        }
        // a breath every 4.1 s: 14 per minute (whole breaths), slowing down to half of it
        assertEquals(14, setup.appSettings.sleepTimerFallSettingsHandler.fallQuickStartBreathsPerMinute);
        assertEquals(7, setup.appSettings.sleepTimerFallSettingsHandler.fallQuickEndBreathsPerMinute);
        assertTrue(text(setup, R.id.measured_breaths).startsWith("14 "));

        // onStart returns the measured settings in the result intent and finishes the activity.
        setup.onStart(tapButton);
        AppSettings result = (AppSettings) shadowOf(setup).getResultIntent().getSerializableExtra("appSettings");
        assertEquals(14, result.sleepTimerFallSettingsHandler.fallQuickStartBreathsPerMinute);
        assertTrue(setup.isFinishing());
    }
}
