/*
 * Drives the alarm settings screens the way a user does: the alarm list, the preset chooser, the
 * easy editor, the expert editor and its sub-screens. The helpers store alarms in the shared
 * preferences and build intents carrying a BaseSettingsData and a BaseAlarmSettingsData, the same
 * objects the screens pass between them. Each test changes preferences through their listeners or
 * clicks rows and buttons. It hands activity results back by hand, then checks the outcome by
 * reloading the alarm list from preferences and by peeking at the shadow AlarmManager's next
 * scheduled alarm. Alarms must be stored before a screen is built, because the screens read them
 * at setup.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.Tools.ButtonPreference;
import com.gallatra.gentlewakeup.Tools.SwitchSettingsPreference;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.Calendar;

/** The alarm list and the alarm editor screens, driven as the user does. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
    Context context;
    ShadowAlarmManager alarmManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // Allows exact alarms under the shadow, so that scheduling can be checked through
        // peekNextScheduledAlarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The shadow records what the code schedules, so tests can read the trigger time.
        alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The stored alarm list, as the main screen loads it. */
    AlarmManagement storedAlarms() {
        // Reads a fresh list from preferences on each call, so only committed changes are seen.
        AlarmManagement alarmManagement = new AlarmManagement();
        alarmManagement.init(context);
        alarmManagement.getSettings(Tools.getSettings(context), context);
        return alarmManagement;
    }

    /** Stores one alarm and returns the intent that opens screen on it, as AlarmEasyActivity does. */
    Intent editIntent(Class<?> screen) {
        AlarmSettings alarm = new AlarmSettings();
        alarm.init(context);
        return editIntent(screen, alarm);
    }

    /**
     * Stores a list holding just this alarm and points the intent at it with index 0, its position
     * in that list.
     */
    Intent editIntent(Class<?> screen, AlarmSettings alarm) {
        AlarmManagement alarmManagement = new AlarmManagement();
        alarmManagement.alarmSettingsList.add(alarm);
        android.content.SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        alarmManagement.putSettings(editor);
        editor.commit();
        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = new AppSettings(context);
        data.mAlarmManagement = alarmManagement;
        BaseAlarmSettingsData alarmData = new BaseAlarmSettingsData();
        alarmData.mAlarmSettings = alarm;
        alarmData.mAlarmSettingsIndex = 0;
        Intent intent = new Intent(context, screen);
        // Both data objects write into the same intent, so the screen can read the app data and
        // the alarm being edited.
        data.toIntent(intent);
        alarmData.toIntent(intent);
        return intent;
    }

    static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    static void clickButton(ButtonPreference button) {
        // Inflates the row with a throwaway LinearLayout parent and clicks its first child, so the
        // button must be that first child.
        ViewGroup row = (ViewGroup) button.getView(null, new LinearLayout(button.getContext()));
        row.getChildAt(0).performClick();
    }

    @Test
    public void presetFromChooserLandsInListAndIsScheduled() {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        PreferenceGroup alarms = (PreferenceGroup) settings.mPrefFragment.findPreference("alarms");
        int before = storedAlarms().alarmSettingsList.size();
        // The list shows one row per stored alarm plus one more at index before, the add button.
        assertEquals(before + 1, alarms.getPreferenceCount());
        clickButton((ButtonPreference) alarms.getPreference(before));

        Intent chooserIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AlarmChooseActivity.class.getName(), chooserIntent.getComponent().getClassName());
        AlarmChooseActivity chooser = Robolectric.buildActivity(AlarmChooseActivity.class, chooserIntent).setup().get();
        Preference beach = chooser.mPrefFragment.findPreference("wakeup_beach");
        beach.getOnPreferenceClickListener().onPreferenceClick(beach);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // Robolectric does not return results to built activities by itself, so the chooser's
        // result intent is passed in by hand with request code 4.
        settings.mPrefFragment.onActivityResult(4, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        AlarmManagement stored = storedAlarms();
        assertEquals(before + 1, stored.alarmSettingsList.size());
        AlarmSettings added = stored.alarmSettingsList.get(before);
        assertEquals("wakeup_beach", added.iconFile);
        assertEquals("waves", added.soundProviderHandler[0].soundName);
        // The expected trigger is the earliest next start, from now, over all stored alarms, since
        // only one alarm is scheduled at a time.
        long start = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (AlarmSettings alarm : stored.alarmSettingsList)
            next = Math.min(next, alarm.getNextStartTime(start, 0));
        assertEquals(next, alarmManager.peekNextScheduledAlarm().triggerAtTime);

        // the editor of the new alarm opens at once; when it is left, the list shows the alarm
        Intent editorIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AlarmEasyActivity.class.getName(), editorIntent.getComponent().getClassName());
        AlarmEasyActivity editor = Robolectric.buildActivity(AlarmEasyActivity.class, editorIntent).setup().get();
        editor.onBackPressed();
        // Request code 2 is used for the editor's result.
        settings.mPrefFragment.onActivityResult(2, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The count is now the old alarms, the new alarm and the add button.
        assertEquals(before + 2, alarms.getPreferenceCount());
        boolean listed = false;
        // Only indices 0 to before are alarm rows; index before + 1 is the add button.
        for (int i = 0; i <= before; i++)
            listed |= ((SwitchSettingsPreference) alarms.getPreference(i)).alarmSettings.iconFile.equals("wakeup_beach");
        assertTrue(listed);
    }

    @Test
    public void repeatProfileShowsSummaryAndGivesNextStart() {
        AlarmEasyActivity editor = Robolectric.buildActivity(AlarmEasyActivity.class, editIntent(AlarmEasyActivity.class)).setup().get();
        PreferenceGroup repeat = (PreferenceGroup) editor.mPrefFragment.findPreference("repeatCategory");
        // The first row of the repeat category is the profile list.
        assertTrue(change(repeat.getPreference(0), "weekend"));

        ListPreference profile = (ListPreference) repeat.getPreference(0);
        assertEquals("Weekend", profile.getSummary().toString());
        assertEquals("Weekend", Tools.getRepeatString(context, storedAlarms().alarmSettingsList.get(0)));

        // the alarm (7:00, light from 30 minutes before) next starts at 6:30 on a Saturday or Sunday
        long now = System.currentTimeMillis();
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 6);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        while (expected.getTimeInMillis() <= now || (expected.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
                && expected.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY))
            expected.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(expected.getTimeInMillis(), alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void customRepeatOffersItsRowsAndDescribesThem() {
        AlarmEasyActivity editor = Robolectric.buildActivity(AlarmEasyActivity.class, editIntent(AlarmEasyActivity.class)).setup().get();
        PreferenceGroup repeat = (PreferenceGroup) editor.mPrefFragment.findPreference("repeatCategory");
        // Choosing a custom repeat adds the frequency, interval and start date rows under the
        // profile row.
        change(repeat.getPreference(0), "customRepeat");
        // profile, frequency, interval, start date
        assertEquals(4, repeat.getPreferenceCount());
        change(repeat.getPreference(1), "weekly");
        // profile, frequency, interval, weekdays, start date
        assertEquals(5, repeat.getPreferenceCount());
        java.util.HashSet<String> days = new java.util.HashSet<>();
        days.add("repeatMondays");
        days.add("repeatThursdays");
        // In the five-row layout the weekday set is at index 3, and it is given as the set of
        // entry values a multi-select list delivers.
        change(repeat.getPreference(3), days);

        AlarmSettings alarm = storedAlarms().alarmSettingsList.get(0);
        assertTrue(alarm.dayOfWeekActive(Calendar.MONDAY) && alarm.dayOfWeekActive(Calendar.THURSDAY));
        assertFalse(alarm.dayOfWeekActive(Calendar.SUNDAY));
        assertEquals("Every week", repeat.getPreference(2).getSummary().toString());
        // Short weekday names are indexed by the Calendar day constants, in the current locale.
        String[] names = java.text.DateFormatSymbols.getInstance().getShortWeekdays();
        assertEquals("Every week: " + names[Calendar.MONDAY] + ", " + names[Calendar.THURSDAY],
                Tools.getRepeatString(context, alarm));
    }

    @Test
    public void deletingAnAlarmRemovesItAndItsSchedule() {
        Intent intent = editIntent(AlarmEasyActivity.class);
        AlarmEasyActivity editor = Robolectric.buildActivity(AlarmEasyActivity.class, intent).setup().get();
        // the first change stores and schedules the alarm
        change(((PreferenceGroup) editor.mPrefFragment.findPreference("repeatCategory")).getPreference(0), "daily");
        assertTrue(alarmManager.peekNextScheduledAlarm() != null);

        PreferenceGroup screen = editor.mPrefFragment.getPreferenceScreen();
        // The delete button is the last row of the editor.
        ButtonPreference delete = (ButtonPreference) screen.getPreference(screen.getPreferenceCount() - 1);
        clickButton(delete);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Deleting asks first, and only the positive button goes on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's click before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(editor.isFinishing());
        assertEquals(0, storedAlarms().alarmSettingsList.size());
        assertNull(alarmManager.peekNextScheduledAlarm());
    }

    @Test
    public void snoozeSettingIsKeptAfterTheScreenCloses() {
        SnoozeSettingsActivity snooze = Robolectric.buildActivity(SnoozeSettingsActivity.class, editIntent(SnoozeSettingsActivity.class)).setup().get();
        // A list preference hands its value over as the string "30", which is stored as the number
        // 30.
        assertTrue(change(snooze.mPrefFragment.findPreference("snoozePossibleMinutes"), "30"));
        snooze.onBackPressed();

        assertEquals(30, storedAlarms().alarmSettingsList.get(0).snoozePossibleMinutes);
        BaseAlarmSettingsData result = new BaseAlarmSettingsData();
        // The result intent carries the edited alarm back to the calling screen.
        result.fromIntent(shadowOf(snooze).getResultIntent());
        assertEquals(30, result.mAlarmSettings.snoozePossibleMinutes);
        assertEquals(Activity.RESULT_OK, shadowOf(snooze).getResultCode());
    }

    @Test
    public void switchInTheListTurnsTheAlarmOffAndOn() {
        // Called only to store one alarm; the returned intent is not used.
        editIntent(AlarmEasyActivity.class);
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        PreferenceGroup alarms = (PreferenceGroup) settings.mPrefFragment.findPreference("alarms");
        // Row 0 is the switch row of the only stored alarm, and its change value is a Boolean.
        Preference alarm = alarms.getPreference(0);

        change(alarm, false);
        assertFalse(storedAlarms().alarmSettingsList.get(0).alarmActive);
        assertNull(alarmManager.peekNextScheduledAlarm());
        change(alarm, true);
        assertTrue(storedAlarms().alarmSettingsList.get(0).alarmActive);
        // Turning it back on schedules the alarm again at its next start from now.
        assertEquals(storedAlarms().alarmSettingsList.get(0).getNextStartTime(System.currentTimeMillis(), 0),
                alarmManager.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void expertSettingsOpenEverySubScreenOfTheAlarm() {
        AlarmSettingsActivity expert = Robolectric.buildActivity(AlarmSettingsActivity.class, editIntent(AlarmSettingsActivity.class)).setup().get();
        // The rows and the screens they open are matched by index.
        String[] rows = {"lightSettings", "soundSettings", "vibrationSettings", "snoozeSettings", "displaySettings", "wakeupShowSettings"};
        Class<?>[] screens = {LightSettingsActivity.class, SoundSettingsActivity.class, VibrationSettingsActivity.class,
                SnoozeSettingsActivity.class, AlarmDisplaySettingsActivity.class, AlarmWakeupShowSettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            Preference row = expert.mPrefFragment.findPreference(rows[i]);
            row.getOnPreferenceClickListener().onPreferenceClick(row);
            Intent intent = shadowOf(expert).getNextStartedActivityForResult().intent;
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            screen.onBackPressed();
            // Each sub-screen's result goes back with request code 1 before the next row is
            // clicked.
            expert.mPrefFragment.onActivityResult(1, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        }
        // The light summary shows the default gentle increase, 30 minutes before the wake-up time.
        assertEquals(String.format(context.getString(com.gallatra.gentlewakeup.R.string.increment_gently_time),
                Tools.formatRelWakeupTime(context, -30)), expert.mPrefFragment.findPreference("lightSettings").getSummary().toString());
    }

    @Test
    public void alarmSoundListKeepsThePlaylistsAfterAPick() {
        SoundSettingsActivity sound = Robolectric.buildActivity(SoundSettingsActivity.class, editIntent(SoundSettingsActivity.class)).setup().get();
        ListPreference list = (ListPreference) sound.mPrefFragment.findPreference("soundProvider0");
        assertTrue(Arrays.asList(list.getEntryValues()).contains("playlist11"));
        // The listener returns false, yet the pick is stored; the entries still include playlist11
        // afterwards.
        assertFalse(change(list, "waves"));
        assertEquals("waves", storedAlarms().alarmSettingsList.get(0).soundProviderHandler[0].soundName);
        assertTrue(Arrays.asList(list.getEntryValues()).contains("playlist11"));
    }

    @Test
    public void maxWakeUpTimeBelowFullStrengthWarnsFirst() {
        AlarmSettings alarm = new AlarmSettings();
        alarm.init(context);
        // Vibration set to reach full strength 20 minutes after the wake-up time.
        alarm.vibrationRampDurationMinutes = 20;
        AlarmSettingsActivity expert = Robolectric.buildActivity(AlarmSettingsActivity.class, editIntent(AlarmSettingsActivity.class, alarm)).setup().get();
        ListPreference max = (ListPreference) expert.mPrefFragment.findPreference("maxWakeUpMinutes");

        // vibration reaches full strength 20 minutes after the wake-up time: 10 minutes warns first
        change(max, "10");
        // While the warning is shown, the stored value is still the earlier 60.
        assertEquals(60, storedAlarms().alarmSettingsList.get(0).maxWakeUpMinutes);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(10, storedAlarms().alarmSettingsList.get(0).maxWakeUpMinutes);
        // Confirming also stores WarnMaxWakeUpMinutes as false, where a missing key reads as true.
        assertFalse(Tools.getSettings(context).getBoolean("WarnMaxWakeUpMinutes", true));

        // once the warning is turned off, a value is taken at once
        change(max, "5");
        assertEquals(5, storedAlarms().alarmSettingsList.get(0).maxWakeUpMinutes);
    }
}
