/*
 * Rebuilds the alarm state from saved preferences each time this receiver is triggered. After a
 * reboot or a time zone change, it then reschedules the system alarm or handles an alarm that was
 * missed. It loads AppSettings and the alarm list, has Tools fill a fresh FullscreenSettings with
 * the saved next alarm, and reconfigures the workout reminder for every intent it receives.
 */
package com.gallatra.gentlewakeup.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.Workout.WorkoutReminder;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = Tools.getSettings(context);

        AppSettings appSettings = new AppSettings(context);
        appSettings.getSettings(preferences);

        FullscreenSettings fullscreenSettings = new FullscreenSettings();

        AlarmManagement alarmManagement = new AlarmManagement();
        alarmManagement.init(context);
        alarmManagement.getSettings(preferences, context);

        Tools.getSavedNextAlarmSettings(context, alarmManagement, fullscreenSettings, appSettings);

        WorkoutReminder.configureRemindTraining(appSettings, context);

        // Alarms registered with AlarmManager do not survive a reboot, so the saved next alarm is
        // set again here.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Log.d("AutoStart", "ACTION_BOOT_COMPLETED");
            // This is a reboot
            if (Tools.anyAlarmPlanned(fullscreenSettings)) {
                long now = System.currentTimeMillis();
                // Three cases. If the start is still ahead, it is rescheduled. If the start passed
                // but the alarm period has not ended, the app opens now. Otherwise the whole alarm
                // was missed and goes to communicateAnyMissedAndScheduleAnyNext.
                if (!Tools.missedAlarmStart(now, fullscreenSettings)) {
                    // no alarm missed
                    alarmManagement.scheduleSingleAlarm(context, now, fullscreenSettings.mAlarmSettings, appSettings.osNotification, appSettings, fullscreenSettings);
                    Tools.notifyWidgets(context);
                } else if (Tools.missedAlarmStart(now, fullscreenSettings) && !Tools.missedAlarm(now, fullscreenSettings)) {
                    // only the alarm start was missed, but we are still within the alarm period,
                    // so we bring the app to the foreground
                    Tools.startAppFromBroadcastReceiver(context, this);
                } else {
                    Tools.communicateAnyMissedAndScheduleAnyNext(context, true, true, alarmManagement, appSettings, fullscreenSettings, false);
                }

                Tools.osNotifyIfNeedsOverlayPermission(context);
            }

        } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())){
            // Wall-clock alarm times move with the zone, so the next alarm is recomputed; intents
            // with any other action only reload state and reconfigure the reminder.
            Log.d("AutoStart", "ACTION_TIMEZONE_CHANGED");
            // A time zone change
            Tools.communicateAnyMissedAndScheduleAnyNext(context,true, false, alarmManagement, appSettings, fullscreenSettings, true);
        }
    }

}
