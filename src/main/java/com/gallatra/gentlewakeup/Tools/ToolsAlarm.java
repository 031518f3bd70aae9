package com.gallatra.gentlewakeup.Tools;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;
import com.gallatra.gentlewakeup.widgets.NextAlarmWidget;
import com.gallatra.gentlewakeup.widgets.NextAlarmWidgetDark;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Part of Tools (see Tools.java); merged into Tools.java. */
public abstract class ToolsAlarm extends ToolsPrefs {

    /** Notification ids; the alarm notifications share the channel "app1". */
    static final int NOTIFY_NEXT_ALARM = 1;
    static final int NOTIFY_OVERLAY_PERMISSION = 3;
    static final int NOTIFY_MISSED_ALARM = 5;

    /**
     * Fills fullscreenSettings with the alarm planned last time (stored by
     * communicateAnyMissedAndScheduleAnyNext), or, if none was ever stored, with the next one.
     */
    public static void getSavedNextAlarmSettings(Context context, AlarmManagement alarmManagement, FullscreenSettings fullscreenSettings, AppSettings appSettings) {
        SharedPreferences settings = Tools.getSettings(context);
        if (!settings.contains("nextAlarmWakeUpStartTime")) {
            findNextAlarm(alarmManagement, appSettings, fullscreenSettings);
            return;
        }
        int index = settings.getInt("nextAlarmIndex", -1);
        fullscreenSettings.powerNapAlarm = settings.getBoolean("nextAlarmPowerNap", false);
        fullscreenSettings.wakeUpTime = settings.getLong("nextAlarmWakeUpTime", 0);
        fullscreenSettings.wakeUpStartTime = settings.getLong("nextAlarmWakeUpStartTime", 0);
        fullscreenSettings.mAlarmSettingsIndex = -1;
        fullscreenSettings.mAlarmSettings = null;
        if (fullscreenSettings.wakeUpStartTime == 0) {
            fullscreenSettings.powerNapAlarm = false;
        } else if (fullscreenSettings.powerNapAlarm) {
            fullscreenSettings.mAlarmSettings = appSettings.powerNapWakeupSettings;
            fullscreenSettings.sleepWakeUpTime = fullscreenSettings.wakeUpTime;
            fullscreenSettings.sleepWakeUpStartTime = fullscreenSettings.wakeUpStartTime;
        } else if (index >= 0 && index < alarmManagement.alarmSettingsList.size()) {
            fullscreenSettings.mAlarmSettings = alarmManagement.alarmSettingsList.get(index);
            fullscreenSettings.mAlarmSettingsIndex = index;
        } else {
            fullscreenSettings.wakeUpTime = 0;
            fullscreenSettings.wakeUpStartTime = 0;
        }
    }

    /**
     * The running power nap's wake-up if there is one, else the earliest active alarm starting
     * after now and after skipTimeStamp, moved by shiftMinutes. Nothing is scheduled.
     */
    static void findNextAlarm(AlarmManagement alarmManagement, AppSettings appSettings, FullscreenSettings fullscreenSettings) {
        long oldWakeUpTime = fullscreenSettings.wakeUpTime;
        fullscreenSettings.mAlarmSettings = null;
        fullscreenSettings.mAlarmSettingsIndex = -1;
        fullscreenSettings.powerNapAlarm = false;
        fullscreenSettings.wakeUpTime = 0;
        fullscreenSettings.wakeUpStartTime = 0;
        if (appSettings.powerNapWakeupSettings.alarmActive && fullscreenSettings.sleepWakeUpStartTime != 0) {
            fullscreenSettings.mAlarmSettings = appSettings.powerNapWakeupSettings;
            fullscreenSettings.powerNapAlarm = true;
            fullscreenSettings.wakeUpTime = fullscreenSettings.sleepWakeUpTime;
            fullscreenSettings.wakeUpStartTime = fullscreenSettings.sleepWakeUpStartTime;
        } else {
            long from = Math.max(System.currentTimeMillis(), appSettings.skipTimeStamp);
            int index = alarmManagement.getNextActiveAlarmIndex(from, false, -1, 0);
            if (index >= 0) {
                AlarmSettings alarmSettings = alarmManagement.alarmSettingsList.get(index);
                long start = alarmSettings.getNextStartTime(from, appSettings.shiftMinutes);
                if (start != Long.MAX_VALUE) {
                    fullscreenSettings.mAlarmSettings = alarmSettings;
                    fullscreenSettings.mAlarmSettingsIndex = index;
                    fullscreenSettings.wakeUpStartTime = start;
                    fullscreenSettings.wakeUpTime = start - alarmSettings.getMinStartMinutes() * 60000L;
                }
            }
        }
        if (fullscreenSettings.wakeUpTime != oldWakeUpTime) fullscreenSettings.startedOnTime = false;
    }

    /**
     * Reports a missed alarm, then keeps the planned alarm, or (when nextAlarmEvenIfNotMissed, an
     * alarm was missed or none is planned) finds the next one; schedules it, stores it for
     * getSavedNextAlarmSettings and updates the notification and the widgets.
     * timeZoneChanged only goes to the log.
     */
    public static void communicateAnyMissedAndScheduleAnyNext(Context context, boolean nextAlarmEvenIfNotMissed, boolean missedAlarm, AlarmManagement alarmManagement,
                                                              AppSettings appSettings, FullscreenSettings fullscreenSettings, boolean timeZoneChanged) {
        Tools.debugLogger.addLog("alarm", "communicateAnyMissedAndScheduleAnyNext next:" + nextAlarmEvenIfNotMissed + " missed:" + missedAlarm + " timeZoneChanged:" + timeZoneChanged);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (missedAlarm && anyAlarmPlanned(fullscreenSettings)) {
            String text = context.getString(R.string.alarm_missed_notify, getNextAlarmText(context, fullscreenSettings.wakeUpTime, appSettings));
            Tools.debugLogger.addLog("alarm", text);
            NotificationCompat.Builder notification = Tools.getAppNotifyBuilder(context, text, NOTIFY_NEXT_ALARM, notificationManager, FullscreenActivity.class);
            notification.setSmallIcon(R.drawable.alarmoff);
            notification.setAutoCancel(true);
            if (notificationManager != null) notificationManager.notify(NOTIFY_MISSED_ALARM, notification.build());
        }
        if (nextAlarmEvenIfNotMissed || missedAlarm || !anyAlarmPlanned(fullscreenSettings)) {
            findNextAlarm(alarmManagement, appSettings, fullscreenSettings);
        }

        long now = System.currentTimeMillis();
        if (!anyAlarmPlanned(fullscreenSettings)) {
            alarmManagement.unscheduleSingleAlarm(context);
        } else if (fullscreenSettings.powerNapAlarm) {
            alarmManagement.scheduleSystemAlarm(context, 0, fullscreenSettings.wakeUpStartTime);
            if (appSettings.osNotification) osNotifyAlarm(context, appSettings, fullscreenSettings);
        } else {
            alarmManagement.scheduleSingleAlarm(context, now, fullscreenSettings.mAlarmSettings, appSettings.osNotification, appSettings, fullscreenSettings);
        }
        if ((!appSettings.osNotification || !anyAlarmPlanned(fullscreenSettings)) && notificationManager != null) {
            notificationManager.cancel(NOTIFY_NEXT_ALARM);
        }

        // skip and shift are stored alone, so that no other, older setting is written back
        Tools.getSettings(context).edit()
                .putInt("nextAlarmIndex", fullscreenSettings.mAlarmSettingsIndex)
                .putBoolean("nextAlarmPowerNap", fullscreenSettings.powerNapAlarm)
                .putLong("nextAlarmWakeUpTime", fullscreenSettings.wakeUpTime)
                .putLong("nextAlarmWakeUpStartTime", fullscreenSettings.wakeUpStartTime)
                .putLong("skipTimeStamp", appSettings.skipTimeStamp)
                .putInt("shiftMinutes", appSettings.shiftMinutes)
                .commit();
        notifyWidgets(context);
    }

    public static boolean anyAlarmPlanned(FullscreenSettings fullscreenSettings) {
        return fullscreenSettings.mAlarmSettings != null && fullscreenSettings.wakeUpStartTime != 0;
    }

    /** The planned alarm should have started by now. */
    public static boolean missedAlarmStart(long now, FullscreenSettings fullscreenSettings) {
        return anyAlarmPlanned(fullscreenSettings) && now >= fullscreenSettings.wakeUpStartTime;
    }

    /** The planned alarm's whole period (up to maxWakeUpMinutes after its wake-up time) is over. */
    public static boolean missedAlarm(long now, FullscreenSettings fullscreenSettings) {
        return anyAlarmPlanned(fullscreenSettings)
                && now >= fullscreenSettings.wakeUpTime + fullscreenSettings.mAlarmSettings.maxWakeUpMinutes * 60000L;
    }

    /** Stores alarmSettings at index of the alarm list and saves the list. */
    public static void saveAlarmSettings(Context context, AlarmManagement alarmManagement, AlarmSettings alarmSettings, int index) {
        alarmManagement.alarmSettingsList.set(index, alarmSettings);
        SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        alarmManagement.putSettings(editor);
        editor.commit();
    }

    /**
     * Stores the edited alarm (the power nap's wake-up in the app settings), or deletes it from
     * the list when it is null; saves, schedules the next alarm and updates the widgets.
     */
    public static void updateAlarmSettings(Context context, BaseSettingsData baseSettingsData, BaseAlarmSettingsData baseAlarmSettingsData) {
        AppSettings appSettings = baseSettingsData.mAppSettings;
        AlarmManagement alarmManagement = baseSettingsData.mAlarmManagement;
        if (baseAlarmSettingsData.powerNapAlarm) {
            if (baseAlarmSettingsData.mAlarmSettings != null) {
                appSettings.powerNapWakeupSettings = baseAlarmSettingsData.mAlarmSettings;
                Tools.saveAppSettings(context, appSettings);
            }
        } else {
            int index = baseAlarmSettingsData.mAlarmSettingsIndex;
            if (baseAlarmSettingsData.mAlarmSettings == null) {
                if (index >= 0 && index < alarmManagement.alarmSettingsList.size()) alarmManagement.alarmSettingsList.remove(index);
            } else if (index >= 0 && index < alarmManagement.alarmSettingsList.size()) {
                alarmManagement.alarmSettingsList.set(index, baseAlarmSettingsData.mAlarmSettings);
            }
            SharedPreferences.Editor editor = Tools.getSettings(context).edit();
            alarmManagement.putSettings(editor);
            editor.commit();
        }
        communicateAnyMissedAndScheduleAnyNext(context, true, false, alarmManagement, appSettings, new FullscreenSettings(), false);
    }

    /** Cancels the snooze's system alarm whose request code scheduleSnoozeAlarm stored. */
    public static void unscheduleAnySnoozeAlarm(Context context, AlarmManagement alarmManagement) {
        SharedPreferences settings = Tools.getSettings(context);
        int id = settings.getInt("snoozeAlarm", -1);
        if (id >= 0) {
            alarmManagement.unscheduleSystemAlarm(context, id);
            settings.edit().remove("snoozeAlarm").commit();
        }
    }

    /** Opens the main screen, which starts any due alarm. */
    public static Intent getStartAppIntent(Context context) {
        Intent intent = new Intent(context, FullscreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void startAppFromBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        Tools.debugLogger.addLog("alarm", "startApp from " + receiver.getClass().getSimpleName());
        Intent intent = getStartAppIntent(context);
        intent.putExtra("AlarmManStart", true);
        context.startActivity(intent);
    }

    /** The next-alarm notification; sticky with appSettings.osNotificationSticky. */
    public static void osNotifyAlarm(Context context, AppSettings appSettings, FullscreenSettings fullscreenSettings) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        if (!anyAlarmPlanned(fullscreenSettings)) {
            notificationManager.cancel(NOTIFY_NEXT_ALARM);
            return;
        }
        String text = context.getString(R.string.alarm_next_notify, getNextAlarmText(context, fullscreenSettings.wakeUpTime, appSettings));
        NotificationCompat.Builder notification = Tools.getAppNotifyBuilder(context, text, NOTIFY_NEXT_ALARM, notificationManager, FullscreenActivity.class);
        notification.setSmallIcon(R.drawable.alarm);
        notification.setOngoing(appSettings.osNotificationSticky);
        notificationManager.notify(NOTIFY_NEXT_ALARM, notification.build());
    }

    /** Without the overlay permission the alarm cannot open its screen after a reboot: asks for it. */
    public static void osNotifyIfNeedsOverlayPermission(Context context) {
        if (!Tools.needsOverlayPermission(context)) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        NotificationCompat.Builder notification = Tools.getAppNotifyBuilder(context, context.getString(R.string.alarm_needs_overlay_permission), NOTIFY_NEXT_ALARM, notificationManager, FullscreenActivity.class);
        notification.setSmallIcon(R.drawable.alarm);
        notification.setAutoCancel(true);
        notificationManager.notify(NOTIFY_OVERLAY_PERMISSION, notification.build());
    }

    /** Lets the next-alarm widgets reload. */
    public static void notifyWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) return;
        NextAlarmWidget[] widgets = {new NextAlarmWidget(), new NextAlarmWidgetDark()};
        for (NextAlarmWidget widget : widgets) {
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, widget.getClass()));
            if (ids != null) widget.onUpdate(context, appWidgetManager, ids);
        }
    }

    /** Day of week and time, e.g. "Mon 07:00" or "Mon 7:00 AM". */
    public static String getNextAlarmText(Context context, long time, AppSettings appSettings) {
        String pattern = appSettings.show24hours ? "EEE HH:mm" : "EEE h:mm a";
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /** How long before the wake-up time the alarm starts; empty if it starts at that time. */
    public static String getNextStartMinuteText(Context context, AlarmSettings alarmSettings) {
        if (alarmSettings == null || alarmSettings.getMinStartMinutes() == 0) return "";
        return context.getString(R.string.alarm_start_minutes, -alarmSettings.getMinStartMinutes());
    }

    public static boolean sameDay(long time1, long time2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(time1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(time2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }
}
