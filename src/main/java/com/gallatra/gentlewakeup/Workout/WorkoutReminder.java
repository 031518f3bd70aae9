/*
 * Schedules and handles a daily training reminder. configureRemindTraining sets a repeating
 * AlarmManager alarm when reminders are on and cancels it otherwise. Each firing reaches
 * onReceive, which loads settings and workout history fresh from storage. It then posts the
 * reminder notification only if today's weekday is active and today's workouts are not yet enough.
 * The post and cancel helpers share one notification id.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.io.Serializable;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Reminder for training.
 */
public class WorkoutReminder extends BroadcastReceiver implements Serializable {

    /**
     * Reminder the next workout training.
     *
     * set/reset the repeating alarm notification
     */
    public static void configureRemindTraining(AppSettings appSettings, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Both branches build the same intent with request code 1, so FLAG_UPDATE_CURRENT replaces
        // the earlier alarm's pending intent and FLAG_NO_CREATE finds it again for cancelling.
        if (appSettings.workoutHandler.remindTraining) {
            Intent myIntent = new Intent(context, WorkoutReminder.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            long reminderTime = appSettings.workoutHandler.getRemindTime();
            // set day +1 if time is for today after calling the set method
            if (System.currentTimeMillis() > reminderTime) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(reminderTime);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                reminderTime = calendar.getTimeInMillis();
            }

            // After the first alarm, it repeats every 24 hours from that start time.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    reminderTime,   // time
                    TimeUnit.DAYS.toMillis(1),  // repeat
                    pendingIntent);

            Tools.debugLogger.addLog("workout", "addRepeating");
        }
        else {
            Intent myIntent = new Intent(context, WorkoutReminder.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, myIntent,
                    PendingIntent.FLAG_NO_CREATE);

            // FLAG_NO_CREATE returns null when no matching pending intent exists, so cancel is
            // only called when an alarm was actually set up.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                Tools.debugLogger.addLog("workout", "cancelRepeating");
            }
        }
    }

    /**
     * Launch the workout reminder notification.
     */
    public static void osNotifyTraining(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification opens the workout screen when tapped. Auto-cancel removes it once it is
        // tapped.
        NotificationCompat.Builder notification = Tools.getAppNotifyBuilder(context, context.getString(R.string.remind_training), 2, notificationManager, Tools.getWorkoutShowIntent(context));
        Tools.debugLogger.addLog("notify", "osNotifyTraining");
        notification.setAutoCancel(true);
        notification.setSmallIcon(R.drawable.workout_smallicon);

        // Id 4 is the same one osNotifyCancelTraining removes, and a new reminder replaces any
        // earlier one still showing.
        if (notificationManager!=null) notificationManager.notify(4, notification.build());
    }

    /**
     * Cancel training notification
     */
    public static void osNotifyCancelTraining(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Tools.debugLogger.addLog("notify", "osNotifyCancelTraining");

        notificationManager.cancel(4);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Workout", "onReceive started");

        // A broadcast can arrive with no activity running, so settings and history are rebuilt
        // from storage before any check is made.
        final SharedPreferences settings=Tools.getSettings(context);
        AppSettings appSettings=new AppSettings(context);
        appSettings.getSettings(settings);

        appSettings.workoutHandler.loadWorkoutHistory(context);

        Calendar c=Calendar.getInstance();

        boolean dayActive=appSettings.workoutHandler.dayOfWeekActive(c.get(Calendar.DAY_OF_WEEK));

        // The reminder setting is checked again here, so an alarm that fires after reminders were
        // switched off posts nothing.
        if (appSettings.workoutHandler.remindTraining && dayActive && !appSettings.workoutHandler.todayWorkoutsEnoughFitness()) {
            osNotifyTraining(context);
        }

        Log.d("Workout", "onReceive: end of onReceive");
    }
}
