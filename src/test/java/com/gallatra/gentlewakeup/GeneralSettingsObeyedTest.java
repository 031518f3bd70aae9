/*
 * Walks from the app settings screen into the general settings screen and changes which inputs
 * stop the alarm and which snooze it. It then stores one alarm ten minutes ahead and runs the main
 * fullscreen activity until that alarm wakes. Last it checks that a volume key press ends the
 * wake-up instead of snoozing it. The settings screens and the test both write to the shared
 * preferences from Tools.getSettings, and the test relies on FullscreenActivity reading them
 * there. So every preference must be committed before FullscreenActivity is built.
 */
package com.gallatra.gentlewakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.GeneralSettingsActivity;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

/** What the user sets on the general settings screen is what the main screen does. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.gallatra.gentlewakeup")
public class GeneralSettingsObeyedTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so tearDown can end the activity's lifecycle; it stays null if a test fails
     * before building the activity.
     */
    ActivityController<FullscreenActivity> controller;

    @After
    public void tearDown() {
        // Runs the remaining lifecycle steps of the main activity after each test; when no
        // activity was built, it is skipped.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Calls the preference's change listener directly, as a user edit would, and returns its
     * verdict (true means the value is accepted); a preference without a listener throws a
     * NullPointerException here.
     */
    static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void stopActionsChosenAreTheOnesTheAlarmObeys() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The key is PREF_BOUGHT followed by the alarm product id; commit rather than apply writes
        // it at once, before the settings screen is built on the next line.
        Tools.getSettings(context).edit().putBoolean(AppSettings.PREF_BOUGHT + new AppSettings(context).PRODUCT_ALARM.productId, true).commit();
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        Preference row = settings.mPrefFragment.findPreference("generalSettings");
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        // The click starts the general screen for result, and that started intent is reused so the
        // screen is built with the same extras.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        GeneralSettingsActivity general = Robolectric.buildActivity(GeneralSettingsActivity.class, intent).setup().get();
        // by default a volume button snoozes; now it stops the alarm, and only a touch snoozes
        assertTrue(change(general.mPrefFragment.findPreference("alarmOffBy"), new HashSet<>(Arrays.asList("volume_button"))));
        assertTrue(change(general.mPrefFragment.findPreference("snoozeBy"), new HashSet<>(Arrays.asList("screen_touch"))));
        // Leaves the screen the way a user would before the main screen is started.
        general.onBackPressed();

        AlarmManagement alarms = new AlarmManagement();
        AlarmSettings alarm = new AlarmSettings();
        alarm.init(context);
        // The wake-up time is taken from the shadow clock, not the real one, so later clock
        // advances line up with it; Calendar.add carries over hours, e.g. 08:55 plus 10 minutes
        // gives hour 9, minute 5.
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.setTimeInMillis(ShadowSystem.currentTimeMillis());
        wakeUp.add(Calendar.MINUTE, 10);
        alarm.wakeUpHour = wakeUp.get(Calendar.HOUR_OF_DAY);
        alarm.wakeUpMinute = wakeUp.get(Calendar.MINUTE);
        alarm.repeatProfile = "no";
        alarm.repeatFrequency = "no";
        // The list holds only this alarm, and it is committed so that FullscreenActivity finds it
        // when it starts.
        alarms.alarmSettingsList.add(alarm);
        SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        alarms.putSettings(editor);
        editor.commit();

        // After setup the window is given focus, as on a real device once the screen is shown.
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup().windowFocusChanged(true);
        FullscreenActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Moves the shadow clock to one second past the alarm's start, e.g. a start 600000 ms
        // ahead gives an advance of 601000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(activity.fullscreenSettings.wakeUpStartTime - ShadowSystem.currentTimeMillis() + 1000));
        // Polls at most 400 times, each waiting up to 50 ms on the activity's thread and then
        // draining the main looper, so it gives up after about 20 seconds; mode is static and is
        // read across threads.
        for (int i = 0; i < 400 && FullscreenActivity.mode != FullscreenActivity.Mode.WAKEUP; i++) {
            activity.thread.join(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(FullscreenActivity.Mode.WAKEUP, FullscreenActivity.mode);

        // With volume_button now in alarmOffBy, this key is expected to end the wake-up and return
        // to IDLE rather than snooze.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FullscreenActivity.Mode.IDLE, FullscreenActivity.mode);
    }
}
