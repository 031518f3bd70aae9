/*
 * Draws a home-screen widget showing the next planned alarm and opens the app when tapped. For
 * each widget id it reloads settings and the saved next alarm the same way AutoStart does. It then
 * builds RemoteViews from an overridable layout, icon and colours and pushes them through
 * AppWidgetManager. Subclasses change the look only through the four protected getters.
 */
package com.gallatra.gentlewakeup.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.gallatra.gentlewakeup.FullscreenSettings;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

public class NextAlarmWidget extends AppWidgetProvider {

    /**
     * Preferences are re-read on every call, so the widget reflects whatever was saved last.
     */
    void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences preferences = Tools.getSettings(context);

        AppSettings appSettings = new AppSettings(context);
        appSettings.getSettings(preferences);

        FullscreenSettings fullScreenSettings = new FullscreenSettings();

        AlarmManagement alarmManagement = new AlarmManagement();
        alarmManagement.init(context);
        alarmManagement.getSettings(preferences, context);

        Tools.getSavedNextAlarmSettings(context, alarmManagement, fullScreenSettings, appSettings);

        boolean alarmPlanned = Tools.anyAlarmPlanned(fullScreenSettings);

        RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());

        // These defaults stay when no alarm is planned; if one is planned but showNextAlarm is
        // off, the text still reads "no alarm", drawn in the alarm colour.
        String nextAlarmText = "no alarm";
        String nextStartMinuteText = "";

        if (alarmPlanned) {
            if (appSettings.clockInfoHandler.showNextAlarm) {
                nextAlarmText = Tools.getNextAlarmText(context, fullScreenSettings.wakeUpTime, appSettings);
            }
            if (appSettings.clockInfoHandler.showNextAlarmStartMinutes) {
                nextStartMinuteText = Tools.getNextStartMinuteText(context, fullScreenSettings.mAlarmSettings);
            }
            views.setImageViewResource(R.id.alarm, R.drawable.alarm);
            views.setTextColor(R.id.nextAlarmText, getAlarmColor());
        } else {
            views.setImageViewResource(R.id.alarm, getNoAlarmImageId());
            views.setTextColor(R.id.nextAlarmText, getNoAlarmTextColor());
        }

        views.setTextViewText(R.id.nextAlarmText, nextAlarmText);
        views.setTextViewText(R.id.startMinutes, nextStartMinuteText);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every widget instance share one
        // PendingIntent, whose extras are refreshed on each update.
        views.setOnClickPendingIntent(R.id.nextAlarmLayout, PendingIntent.getActivity(context, 0, Tools.getStartAppIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));


        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One RemoteViews build per id, and each pass reloads the preferences again.
        final int N = appWidgetIds.length;
        for (int i=0; i < N; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    protected int getLayout() {
        return R.layout.next_alarm_widget;
    }

    /**
     * Opaque ARGB colour (alpha 0xff) for the next-alarm text when an alarm is planned.
     */
    protected int getAlarmColor() {return 0xffff5050;}

    protected int getNoAlarmImageId() {return R.drawable.alarmoff;}

    /**
     * Opaque black text for the no-alarm state.
     */
    protected int getNoAlarmTextColor() {return 0xff000000;}
}
