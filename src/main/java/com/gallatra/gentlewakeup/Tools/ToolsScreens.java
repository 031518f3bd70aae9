package com.gallatra.gentlewakeup.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.BaseFallSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.BaseFallSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsHandler;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Part of Tools (see Tools.java); merged into Tools.java. */
public abstract class ToolsScreens extends ToolsShow {

    static final int[] WEEK_DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /** The wake-up time as "07:30" or, without the 24-hour clock, "7:30 AM". */
    public static String getTimeString(AlarmSettings alarmSettings, AppSettings appSettings) {
        if (appSettings.show24hours)
            return String.format(Locale.getDefault(), "%02d:%02d", alarmSettings.wakeUpHour, alarmSettings.wakeUpMinute);
        int hour = alarmSettings.wakeUpHour % 12 == 0 ? 12 : alarmSettings.wakeUpHour % 12;
        return String.format(Locale.getDefault(), "%d:%02d %s", hour, alarmSettings.wakeUpMinute,
                DateFormatSymbols.getInstance().getAmPmStrings()[alarmSettings.wakeUpHour < 12 ? 0 : 1]);
    }

    /** The title of an alarm in lists: its time and, if it has one, its name. */
    public static String getAlarmTitleString(Context context, AlarmSettings alarmSettings, AppSettings appSettings) {
        String title = getTimeString(alarmSettings, appSettings);
        if (alarmSettings.name != null && !alarmSettings.name.isEmpty()) title += "  " + alarmSettings.name;
        return title;
    }

    /** The repeat rule in words, e.g. "Workdays" or "Every 2 weeks: Mon, Thu". */
    public static String getRepeatString(Context context, AlarmSettings alarmSettings) {
        if (alarmSettings.noRepeat()) return context.getString(R.string.once);
        String profile = alarmSettings.repeatProfile;
        if (profile.equals("individualWeekdays")) return getWeekRepeatString(context, alarmSettings);
        if (profile.equals("individualDaysOfMonth")) return getMonthRepeatString(context, alarmSettings);
        if (profile.equals("individualDaysEverySecondWeek") || profile.equals("customRepeat")) {
            String summary = getIntervalString(context, alarmSettings);
            if (alarmSettings.repeatFrequency.equals("weekly"))
                summary += ": " + getWeekRepeatString(context, alarmSettings);
            else if (alarmSettings.repeatFrequency.equals("monthly"))
                summary += ": " + getMonthRepeatString(context, alarmSettings);
            return summary;
        }
        return Tools.entryForValue(profile, context.getResources().getStringArray(R.array.repeatProfileEntries),
                context.getResources().getStringArray(R.array.repeatProfileValues));
    }

    static String getIntervalString(Context context, AlarmSettings alarmSettings) {
        boolean one = alarmSettings.repeatInterval == 1;
        if (alarmSettings.repeatFrequency.equals("weekly"))
            return one ? context.getString(R.string.every_week) : String.format(context.getString(R.string.every_x_weeks), alarmSettings.repeatInterval);
        if (alarmSettings.repeatFrequency.equals("monthly"))
            return one ? context.getString(R.string.every_month) : String.format(context.getString(R.string.every_x_months), alarmSettings.repeatInterval);
        return one ? context.getString(R.string.every_day) : String.format(context.getString(R.string.every_x_days), alarmSettings.repeatInterval);
    }

    /** The weekdays of the alarm, Monday first; no chosen day means every day. */
    public static String getWeekRepeatString(Context context, AlarmSettings alarmSettings) {
        if (alarmSettings.allRepeatWeek()) return context.getString(R.string.every_day);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        String list = "";
        for (int day : WEEK_DAYS)
            if (alarmSettings.dayOfWeekActive(day)) list = addCommaList(list, names[day]);
        return list;
    }

    /** The days of the month of the alarm; no chosen day means the day of the start date. */
    public static String getMonthRepeatString(Context context, AlarmSettings alarmSettings) {
        String[] names = context.getResources().getStringArray(R.array.repeatMonthDayEntries);
        if (alarmSettings.repeatMonthDaysBits == 0) return names[alarmSettings.repeatStartDateDay - 1];
        if (alarmSettings.allRepeatMonth()) return context.getString(R.string.every_day);
        String list = "";
        for (int day = 1; day <= 31; day++)
            if (alarmSettings.dayOfMonthActive(day)) list = addCommaList(list, names[day - 1]);
        return list;
    }

    /** Minutes relative to the wake-up time (negative = before) in words. */
    public static String formatRelWakeupTime(Context context, int minutes) {
        if (minutes == 0) return context.getString(R.string.at_wakeup_time);
        if (minutes < 0) return String.format(context.getString(R.string.x_minutes_before_wakeup), -minutes);
        return String.format(context.getString(R.string.x_minutes_after_wakeup), minutes);
    }

    /** Minutes after the start of falling asleep in words. */
    public static String formatRelStartTime(Context context, int minutes) {
        if (minutes == 0) return context.getString(R.string.at_fall_start);
        return String.format(context.getString(R.string.x_minutes_after_start), minutes);
    }

    /** Minutes before the end of falling asleep in words. */
    public static String formatRelEndTime(Context context, int minutes) {
        if (minutes == 0) return context.getString(R.string.at_fall_end);
        return String.format(context.getString(R.string.x_minutes_before_end), minutes);
    }

    /** How long a rise takes and when it reaches full strength, relative to the wake-up time. */
    public static String updateRiseDurationSummary(Context context, int startMinutes, int rampMinutes) {
        if (rampMinutes == 0) return context.getString(R.string.rise_at_once);
        return String.format(context.getString(R.string.rise_duration_summary), rampMinutes,
                formatRelWakeupTime(context, startMinutes + rampMinutes));
    }

    /** The summary of a falling-asleep light or sound row: off, or when it starts to fade. */
    public static void updateFallSummary(Context context, Preference preference, boolean active, int startMinutes) {
        preference.setSummary(active ? String.format(context.getString(R.string.decrement_gently_time),
                formatRelStartTime(context, startMinutes)) : context.getString(R.string.no));
    }

    /** The summary of the sleep-aid row: the breathing rate from start to end. */
    public static void updateBreathSummary(Context context, Preference preference, FallSettingsHandler fallSettingsHandler) {
        preference.setSummary(String.format(context.getString(R.string.breath_summary),
                fallSettingsHandler.fallQuickStartBreathsPerMinute, fallSettingsHandler.fallQuickEndBreathsPerMinute));
    }

    public static String addCommaList(String list, String item) {
        return list.isEmpty() ? item : list + ", " + item;
    }

    public static long round(double value) {
        return Math.round(value);
    }

    /** Lets the user pick an installed app; its package becomes the alarm's start app. */
    public static void selectStartApp(Context context, final AlarmSettings alarmSettings, final ListenerEvent listener) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));
        CharSequence[] labels = new CharSequence[apps.size()];
        final String[] packages = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).loadLabel(packageManager);
            packages[i] = apps.get(i).activityInfo.packageName;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.select_start_app)
                .setItems(labels, (dialog, which) -> {
                    alarmSettings.startApp = packages[which];
                    alarmSettings.startAppEnabled = true;
                    listener.onEvent();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Before an alarm is switched on: decision gets true when the permission the alarm needs to
     * show itself is missing (the user is sent to grant it and the switch stays as it was).
     */
    public static void alarmSettingsPermissionsCheck(Context context, AlarmManagement alarmManagement, AppSettings appSettings,
                                                     Activity activity, ListenerDecision decision) {
        if (!Tools.needsOverlayPermission(context)) {
            decision.onDecided(false);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.overlay_permission_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            android.net.Uri.parse("package:" + context.getPackageName())));
                    decision.onDecided(true);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> decision.onDecided(true))
                .show();
    }

    /** Fills the list with the clothes profiles of the weather settings; the values are their indices. */
    public static void updateClothesProfiles(ListPreference listPreference, AppSettings appSettings) {
        int count = appSettings.weatherSettingsHandler.clothSettingsHandler.length;
        CharSequence[] entries = new CharSequence[count];
        CharSequence[] values = new CharSequence[count];
        for (int i = 0; i < count; i++) {
            entries[i] = appSettings.weatherSettingsHandler.clothSettingsHandler[i].weatherActivity;
            values[i] = String.valueOf(i);
        }
        listPreference.setEntries(entries);
        listPreference.setEntryValues(values);
    }

    /** Opens a falling-asleep sub-screen for the handler; its result comes back with requestCode. */
    public static void showSettingsForFall(PreferenceFragment preferenceFragment, BaseSettingsData baseSettingsData,
                                           FallSettingsHandler fallSettingsHandler, int requestCode, Class<?> settings) {
        BaseFallSettingsData baseFallSettingsData = new BaseFallSettingsData();
        baseFallSettingsData.fallSettingsHandler = fallSettingsHandler;
        BaseFallSettingsFragment.openFallSettings(preferenceFragment, baseSettingsData, baseFallSettingsData, requestCode, settings);
    }
}
