/*
 * Round-trip and scheduling tests for AlarmManagement, run under Robolectric against the
 * application's SharedPreferences and a shadowed AlarmManager. Each test starts from a freshly
 * initialised alarm list whose first alarm is switched off, changes alarms through update or
 * scheduleSingleAlarm, and then checks the shadow's pending alarms by exact trigger time. Expected
 * times always come from AlarmSettings.getNextStartTime with the same reference time, so the tests
 * depend on that method and on scheduling agreeing to the millisecond. Other checks cover
 * persistence, firing the system alarm, rebooting and choosing the next alarm.
 */
package com.gallatra.gentlewakeup.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagementTest {

    /**
     * Shared test state, rebuilt by setUp before every test so that no scheduled alarm or settings
     * change carries over between tests.
     */
    Application context;
    SharedPreferences preferences;
    ShadowAlarmManager alarmManager;
    BaseSettingsData data;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = Tools.getSettings(context);
        alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        data = new BaseSettingsData();
        data.mAppSettings = new AppSettings(context);
        data.mAlarmManagement = new AlarmManagement();
        // init fills alarmSettingsList with at least one default alarm, because every test reads
        // index 0 without adding one first.
        data.mAlarmManagement.init(context);
        // Starting with the alarm off gives each test a known state in which nothing is scheduled
        // until the test enables an alarm.
        data.mAlarmManagement.alarmSettingsList.get(0).alarmActive = false;
    }

    /** Stores alarm at index as the alarm list screen does when its switch is flipped. */
    void update(int index) {
        BaseAlarmSettingsData alarm = new BaseAlarmSettingsData();
        alarm.mAlarmSettings = data.mAlarmManagement.alarmSettingsList.get(index);
        alarm.mAlarmSettingsIndex = index;
        Tools.updateAlarmSettings(context, data, alarm);
    }

    /**
     * Compares against every pending alarm in the shadow with exact millisecond equality, so an
     * alarm shifted even slightly does not count as a match.
     */
    boolean scheduledAt(long time) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
            if (alarm.triggerAtTime == time) return true;
        }
        return false;
    }

    @Test
    public void alarmListSurvivesSharedPreferences() {
        // Adds a second alarm that differs from the defaults in hour, name, repeat, weekday, light
        // alpha and sound slot 1, so that each field must survive putSettings and getSettings.
        AlarmManagement saved = data.mAlarmManagement;
        AlarmSettings second = new AlarmSettings();
        second.init(context);
        second.wakeUpHour = 5;
        second.name = "gym";
        second.repeatFrequency = "weekly";
        second.setDayOfWeekActive(Calendar.TUESDAY);
        second.lightFinalAlpha = 0.25f;
        second.soundProviderHandler[1] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist3", "Calm", "soundPlaylist");
        saved.alarmSettingsList.add(second);
        SharedPreferences.Editor editor = preferences.edit();
        saved.putSettings(editor);
        editor.commit();

        AlarmManagement loaded = new AlarmManagement();
        loaded.init(context);
        // A separate AlarmManagement is filled only from preferences, so the assertions see what
        // was actually stored rather than the saved objects.
        loaded.getSettings(preferences, context);

        assertEquals(2, loaded.alarmSettingsList.size());
        // The first alarm keeps the defaults from init (hour 6, sound "wakeup"), together with the
        // inactive flag that setUp set.
        assertEquals(6, loaded.alarmSettingsList.get(0).wakeUpHour);
        assertEquals(false, loaded.alarmSettingsList.get(0).alarmActive);
        assertEquals("wakeup", loaded.alarmSettingsList.get(0).soundProviderHandler[1].soundName);
        AlarmSettings back = loaded.alarmSettingsList.get(1);
        assertEquals(5, back.wakeUpHour);
        assertEquals("gym", back.name);
        assertTrue(back.dayOfWeekActive(Calendar.TUESDAY));
        assertEquals(0.25f, back.lightFinalAlpha, 0);
        assertEquals("playlist3", back.soundProviderHandler[1].soundName);
        assertEquals(SoundProviderHandler.SoundProviderType.PLAYLIST, back.soundProviderHandler[1].soundProviderType);
    }

    @Test
    public void enablingSchedulesTheNextStartAndDisablingCancels() {
        AlarmSettings alarm = data.mAlarmManagement.alarmSettingsList.get(0);
        alarm.alarmActive = true;
        // The reference time is read before scheduling, so the start the test computes matches the
        // one update schedules.
        long before = System.currentTimeMillis();
        update(0);

        long start = alarm.getNextStartTime(before, 0);
        assertTrue(scheduledAt(start));

        alarm.alarmActive = false;
        update(0);
        // Once disabled, update must cancel the pending alarm, not just leave it to expire.
        assertFalse(scheduledAt(start));
    }

    @Test
    public void skipAndShiftMoveTheScheduledStart() {
        AlarmSettings alarm = data.mAlarmManagement.alarmSettingsList.get(0);
        alarm.alarmActive = true;
        long now = System.currentTimeMillis();
        long first = alarm.getNextStartTime(now, 0);
        // With a 15-minute shift the pending trigger is the first start plus 15 × 60000 = 900000
        // ms.
        data.mAppSettings.shiftMinutes = 15;
        data.mAlarmManagement.scheduleSingleAlarm(context, now, alarm, false, data.mAppSettings, new FullscreenSettings());
        assertTrue(scheduledAt(first + 15 * 60000L));

        data.mAppSettings.shiftMinutes = 0;
        // A skip stamp 30 minutes after the first start covers that occurrence, so scheduling
        // moves on to the start that follows it.
        data.mAppSettings.skipTimeStamp = first + 30 * 60000L;
        data.mAlarmManagement.scheduleSingleAlarm(context, now, alarm, false, data.mAppSettings, new FullscreenSettings());
        assertTrue(scheduledAt(alarm.getNextStartTime(first, 0)));
        // The earlier shifted alarm must be gone, so a new scheduleSingleAlarm call replaces the
        // pending alarm instead of adding a second one.
        assertFalse(scheduledAt(first + 15 * 60000L));
    }

    @Test
    public void theSystemAlarmStartsTheMainScreen() {
        AlarmSettings alarm = data.mAlarmManagement.alarmSettingsList.get(0);
        alarm.alarmActive = true;
        update(0);
        long start = alarm.getNextStartTime(System.currentTimeMillis(), 0);

        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarmManager.getScheduledAlarms()) {
            // Fires only the alarm that matches the computed start, so any other pending alarm
            // cannot cause the activity start that is checked below.
            if (scheduled.triggerAtTime == start) alarmManager.fireAlarm(scheduled);
        }
        // Idling the main looper delivers the fired PendingIntent before the started activity is
        // read.
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(context).getNextStartedActivity();
        // The fired alarm must open FullscreenActivity with AlarmManStart set to true.
        assertEquals(FullscreenActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("AlarmManStart", false));
    }

    @Test
    public void afterBootTheNextAlarmIsScheduledAgain() {
        AlarmSettings alarm = data.mAlarmManagement.alarmSettingsList.get(0);
        alarm.alarmActive = true;
        update(0);
        // Computed after update, so this is the time that was scheduled before the simulated
        // reboot.
        long planned = alarm.getNextStartTime(System.currentTimeMillis(), 0);
        // a reboot clears the system alarms
        data.mAlarmManagement.unscheduleSingleAlarm(context);

        // An intent without the boot action must leave the alarm unscheduled, so AutoStart acts
        // only on ACTION_BOOT_COMPLETED.
        new AutoStart().onReceive(context, new Intent());
        assertFalse(scheduledAt(planned));
        new AutoStart().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(scheduledAt(planned));
    }

    /** With useMaxWakeup an alarm still within its maxWakeUpMinutes comes first. */
    @Test
    public void aRunningAlarmCountsAsNextWithMaxWakeup() {
        long now = System.currentTimeMillis();
        Calendar tenMinutesAgo = Calendar.getInstance();
        tenMinutesAgo.setTimeInMillis(now - 10 * 60000L);
        AlarmSettings running = data.mAlarmManagement.alarmSettingsList.get(0);
        running.alarmActive = true;
        running.repeatFrequency = "no";
        // The running alarm's wake-up time is set ten minutes in the past, well inside its
        // 60-minute maxWakeUpMinutes window.
        running.wakeUpHour = tenMinutesAgo.get(Calendar.HOUR_OF_DAY);
        running.wakeUpMinute = tenMinutesAgo.get(Calendar.MINUTE);
        running.maxWakeUpMinutes = 60;
        AlarmSettings later = running.cloneForNewAlarm();
        Calendar inTwoHours = Calendar.getInstance();
        inTwoHours.setTimeInMillis(now + 120 * 60000L);
        later.wakeUpHour = inTwoHours.get(Calendar.HOUR_OF_DAY);
        later.wakeUpMinute = inTwoHours.get(Calendar.MINUTE);
        // For index 1 to win the first assertion, the clone must stay active. It starts 120
        // minutes from now, after the running alarm's window ends.
        data.mAlarmManagement.alarmSettingsList.add(later);

        assertEquals(1, data.mAlarmManagement.getNextActiveAlarmIndex(now, false, -1, 0));
        // Without useMaxWakeup the alarm that already started is passed over. With it, that
        // alarm's 10 minutes are under 60, so index 0 wins.
        assertEquals(0, data.mAlarmManagement.getNextActiveAlarmIndex(now, true, -1, 0));
    }
}
