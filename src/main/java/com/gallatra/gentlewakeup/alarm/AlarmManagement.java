/*
 * Holds the app's list of alarm settings, saves it to SharedPreferences and loads it back, picks
 * the next active alarm, and schedules or cancels one system alarm that broadcasts back to this
 * same class. Callers create an instance and call init to seed a single default alarm. They then
 * call getSettings, which replaces that default with the saved entries when any exist.
 * scheduleSingleAlarm computes the next start time and hands it to scheduleSystemAlarm, which
 * chooses an AlarmManager call by Android version. When that alarm fires, onReceive brings the app
 * up.
 */
package com.gallatra.gentlewakeup.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.gallatra.gentlewakeup.FullscreenActivity;
import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class AlarmManagement extends BroadcastReceiver implements Serializable {
    /**
     * Order matters: positions become the "_i" key suffixes in putSettings and the indices
     * returned by getNextActiveAlarmIndex.
     */
    public ArrayList<AlarmSettings> alarmSettingsList;

    public AlarmManagement() {
        alarmSettingsList = new ArrayList<AlarmSettings>();
    }

    /**
     * Discards any current entries and leaves exactly one freshly initialised alarm at 06:30, so
     * the list is not empty before getSettings runs; getSettings keeps this default when nothing
     * was saved.
     */
    public void init(Context context){
        alarmSettingsList.clear();
        AlarmSettings dummyAlarmSettings = new AlarmSettings();
        dummyAlarmSettings.init(context);
        dummyAlarmSettings.wakeUpHour = 6;
        dummyAlarmSettings.wakeUpMinute = 30;
        alarmSettingsList.add(dummyAlarmSettings);
    }


    // called when the scheduled system alarm fires
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmManagement", "onReceive started");

        Tools.startAppFromBroadcastReceiver(context, this);
        Log.d("AlarmManagement", "onReceive: end of onReceive");
    }



    //
    // System Alarm schedule stuff ---------------------------------------------------------------
    //


    public void scheduleSystemAlarmApi21(Context context, long setTime, PendingIntent pi) {
        // Android 5.0+ path: setAlarmClock registers a user-visible alarm clock; showIntent
        // (FullscreenActivity) is what the system opens when the user taps the alarm info, while
        // pi is still what fires at setTime.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        PendingIntent showIntent = PendingIntent.getActivity(context, 0, new Intent(context, FullscreenActivity.class), 0);
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(setTime, showIntent);
        alarmMgr.setAlarmClock(info, pi);
    }

    public void scheduleSystemAlarmApi19(Context context, long setTime, PendingIntent pi) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        // From API 19 plain set() may be deferred and batched, so setExact with RTC_WAKEUP is used
        // to fire at the wall-clock time and wake the device.
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, setTime, pi);
    }

    public void scheduleSystemAlarmApi15(Context context, long setTime, PendingIntent pi) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        // Before API 19, set() is delivered exactly, so the basic call is enough there.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, setTime, pi);
    }


    /**
     * pos is the PendingIntent request code, and unscheduleSystemAlarm must get the same value to
     * find this alarm. Scheduling again with the same pos and an equal intent reuses the
     * PendingIntent, so AlarmManager replaces the earlier alarm instead of adding a second one.
     */
    public void scheduleSystemAlarm(Context context, int pos, long setTime) {
        // schedule the alarm through the AlarmManager
        Intent alarmIntent = new Intent(context, AlarmManagement.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pos, alarmIntent, 0);

        if (Build.VERSION.SDK_INT >= 21) {
            scheduleSystemAlarmApi21(context, setTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= 19) {
            scheduleSystemAlarmApi19(context, setTime, pendingIntent);
        } else {
            scheduleSystemAlarmApi15(context, setTime, pendingIntent);
        }


        // Logs the fire time as local calendar fields; DAY_OF_WEEK uses Calendar numbering, where
        // Sunday is 1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(setTime);
        Tools.debugLogger.addLog("alarm", "addAlarm: Alarm id " + pos + " scheduled for android dayOfWeek: " + calendar.get(Calendar.DAY_OF_WEEK) + " " +
                        calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + "." +
                        calendar.get(Calendar.MILLISECOND)
        );
    }


    /**
     * Always uses request code 0, so at most one system alarm is kept through this path and each
     * call overrides the previous one.
     */
    public void scheduleSingleAlarm(final Context context, final long now, final AlarmSettings alarmSettings, final boolean doNotify, AppSettings appSettings,
                                    FullscreenSettings fullScreenSettings) {


        // An inactive alarm leaves any existing schedule untouched. The search starts at the later
        // of now and the skip timestamp, so starts before a skip point are passed over; e.g. now
        // 22:00 with skip set to 08:00 next day begins the search at 08:00.
        if (alarmSettings.alarmActive) {
            // schedule the alarm at its next start time
            long nextStartTimeStamp = alarmSettings.getNextStartTime(Math.max(now, appSettings.skipTimeStamp), appSettings.shiftMinutes);
            scheduleSystemAlarm(context, 0, nextStartTimeStamp);
            // The OS notification is posted only after an alarm was actually scheduled, and only
            // when the caller asks for it.
            if (doNotify) {
                Tools.osNotifyAlarm(context, appSettings, fullScreenSettings);
            }
        }
    }

    /**
     * FLAG_NO_CREATE returns the existing PendingIntent for this intent and request code, or null
     * when there is none, so cancel and the log run only if a matching alarm was scheduled.
     */
    public void unscheduleSystemAlarm(Context context, int pos) {
        Intent myIntent = new Intent(context, AlarmManagement.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pos, myIntent, PendingIntent.FLAG_NO_CREATE);

        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            Tools.debugLogger.addLog("alarm", "cancelAlarm: Alarm id " + pos + " removed for android");
        }
    }

    /**
     * Counterpart of scheduleSingleAlarm, which always schedules with request code 0.
     */
    public void unscheduleSingleAlarm(Context context) {
        unscheduleSystemAlarm(context, 0);
    }

    //
    // Settings management -----------------------------------------------------------------------
    //
    public void putSettings(SharedPreferences.Editor editor) {
        // The count is written first so getSettings knows how many suffixed entries to read;
        // entries left from a longer earlier save stay in the preferences but fall outside the
        // count.
        editor.putInt("numAlarmSettings", alarmSettingsList.size());

        int i = 0;
        for (AlarmSettings alarmSettings: alarmSettingsList) {
            // Entry i is stored with suffix "_i", e.g. the third alarm under "_2"; getSettings
            // reads back with the same scheme.
            alarmSettings.putSettings(editor, "_" + String.valueOf(i));
            i++;
        }
    }

    public void getSettings(SharedPreferences preferences, Context context) {
        // Clears only when a count was saved, so on first start the default alarm from init
        // survives; a saved count of 0 clears it and leaves the list empty.
        if (preferences.contains("numAlarmSettings")) {
            alarmSettingsList.clear();
        }

        int numAlarmSettings = preferences.getInt("numAlarmSettings", 0);
        for (int i = 0; i < numAlarmSettings; i++) {
            AlarmSettings alarmSettings = new AlarmSettings();
            // Each loaded entry is initialised first, the same way init prepares the default one,
            // before its saved values are read.
            alarmSettings.init(context);
            alarmSettings.getSettings(preferences, "_" + String.valueOf(i));
            alarmSettingsList.add(alarmSettings);
        }
    }

    /**
     * Compares the next start times of two alarms, each searched with its own wakeup offset;
     * strict < makes a tie return false. With useMaxWakeup, each search begins maxWakeUpMinutes
     * earlier, multiplied as long to avoid int overflow; e.g. 30 minutes moves the start back
     * 1,800,000 ms.
     */
    public boolean earlier(long now, AlarmSettings alarmSetting1, int wakeupOffset1, AlarmSettings alarmSetting2, int wakeupOffset2, boolean useMaxWakeup) {
        if (!useMaxWakeup)
            return alarmSetting1.getNextStartTime(now, wakeupOffset1) < alarmSetting2.getNextStartTime(now, wakeupOffset2);
        else
            return alarmSetting1.getNextStartTime(now - alarmSetting1.maxWakeUpMinutes * 60000L, wakeupOffset1) < alarmSetting2.getNextStartTime(now - alarmSetting2.maxWakeUpMinutes * 60000L, wakeupOffset2);
    }

    /**
     * Returns the list index of the active alarm with the earliest next start, or -1 if the list
     * is empty or none is active. offset applies only to the alarm at alarmIndexWithOffset.
     * Because earlier is strict, a tie keeps the lower index.
     */
    public int getNextActiveAlarmIndex(long now, boolean useMaxWakeup, int alarmIndexWithOffset, int offset) {
        int alarmIndex = 0;
        int nextActiveAlarmIndex = -1;
        AlarmSettings nextActiveAlarmSettings = null;
        for(AlarmSettings alarmSettings: alarmSettingsList) {
            int wakeupOffset1 = 0;
            if (alarmIndex == alarmIndexWithOffset)
                wakeupOffset1 = offset;

            int wakeupOffset2 = 0;
            // The current best gets the offset too, so it is compared the same way as when it was
            // chosen. While no best exists this index is -1, but earlier is not called then.
            if (nextActiveAlarmIndex == alarmIndexWithOffset)
                wakeupOffset2 = offset;

            if (alarmSettings.alarmActive && ((nextActiveAlarmSettings == null) || earlier(now, alarmSettings, wakeupOffset1, nextActiveAlarmSettings, wakeupOffset2, useMaxWakeup))) {
                nextActiveAlarmIndex = alarmIndex;
                nextActiveAlarmSettings = alarmSettings;
            }
            alarmIndex++;
        }

        return nextActiveAlarmIndex;
    }

    /**
     * Returns a new list and leaves alarmSettingsList and its order unchanged; the AlarmSettings
     * objects themselves are shared, not copied.
     */
    public ArrayList<AlarmSettings> getSortedList() {
        ArrayList<AlarmSettings> sortedAlarmList = new ArrayList<>();

        for (AlarmSettings alarmSettings : alarmSettingsList) {
            sortedAlarmList.add(alarmSettings);
        }

        Collections.sort(sortedAlarmList, new Comparator<AlarmSettings>() {
            @Override
            public int compare(AlarmSettings alarmSettings, AlarmSettings alarmSettings2) {
                // Encodes time of day as hour*100+minute, e.g. 6:30 → 630 and 7:05 → 705, so
                // ascending order is by hour then minute while minutes stay below 100.
                // Collections.sort is stable, so equal times keep list order.
                int time = (alarmSettings.wakeUpHour * 100) + alarmSettings.wakeUpMinute;
                int time2 = (alarmSettings2.wakeUpHour * 100) + alarmSettings2.wakeUpMinute;
                return time - time2;
            }

        });


        return sortedAlarmList;
    }
}
