/*
 * Keeps every home-screen countdown widget redrawn without a running service. Any update, whether
 * from the system or from an UPDATE_ACTION broadcast, goes through onUpdate to updateAppWidget.
 * That method loads the widget's own countdown settings and hands them to Tools.setCountDownUI.
 * Its callback gets the rendered bitmap, which goes into fresh RemoteViews, and the time of the
 * next visible change. At that time a one-shot alarm sends UPDATE_ACTION back to this provider for
 * that one widget, closing the loop. onDeleted cancels that alarm by rebuilding the same
 * PendingIntent.
 */
package com.gallatra.gentlewakeup.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownSettings;
import com.gallatra.gentlewakeup.Tools.CountDownUIHandler;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.Calendar;

/**
 * A countdown on the home screen. Each widget keeps its countdown under "countdownWidget" + id
 * (see BaseCountdownData); CountdownEasyActivity configures it and sends UPDATE_ACTION on every
 * change. The widget redraws itself when its shown values change next.
 */
public class CountdownWidget extends AppWidgetProvider {

    /**
     * Broadcasts with this action are handled in onReceive: one that carries a widget id refreshes
     * that widget, one without refreshes every instance of this provider.
     */
    public static final String UPDATE_ACTION = "com.changemystle.action.COUNTDOWN_UPDATE";

    void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        SharedPreferences settings = Tools.getSettings(context);
        // Defaults come from a string resource; the seconds bit is cleared in these defaults
        // before getSettings loads the widget's own values under "countdownWidget" plus its id.
        CountdownSettings countdownSettings = new CountdownSettings(context.getString(R.string.countdown_widget_default));
        countdownSettings.countdownMultiUnit &= ~CountdownSettings.UNIT_BIT_SECONDS;
        countdownSettings.getSettings(settings, "countdownWidget" + appWidgetId);

        // The handler below receives two things from the countdown drawing: the picture to show
        // and the time at which it must be drawn again.
        Tools.setCountDownUI(context, Calendar.getInstance(), countdownSettings, appWidgetId, false,
                Tools.SELECT_COUNTDOWN_NO, new CountDownUIHandler() {
                    @Override
                    public void setBitmap(int widgetId, Bitmap bitmap) {
                        // The views are rebuilt on every redraw, so the click intent is attached
                        // again each time along with the new bitmap.
                        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.countdown_widget);
                        views.setImageViewBitmap(R.id.countdownImage, bitmap);
                        // A tap opens the widget's countdown in its editor.
                        Intent intent = new Intent(context, CountdownEasyActivity.class);
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        // The widget id as request code keeps one PendingIntent per widget;
                        // FLAG_UPDATE_CURRENT replaces the extras of an existing one instead of
                        // keeping stale ones.
                        views.setOnClickPendingIntent(R.id.countdownWidgetLayout, PendingIntent.getActivity(context, widgetId,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                        appWidgetManager.updateAppWidget(widgetId, views);
                    }

                    @Override
                    public void setNextTriggerTime(long time) {
                        // RTC alarms do not wake a sleeping device; a redraw that falls while
                        // asleep is delivered when the device wakes.
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // Because getUpdateIntent returns an equal PendingIntent for the same
                        // widget, setting it again replaces that widget's earlier alarm rather
                        // than adding a second one.
                        if (alarmManager != null)
                            alarmManager.set(AlarmManager.RTC, time, getUpdateIntent(context, appWidgetId));
                    }
                });
    }

    /**
     * An explicit component, a fixed action and the widget id as request code make the intent
     * equal for the same widget across calls, which both the replacing set and the cancel in
     * onDeleted rely on.
     */
    PendingIntent getUpdateIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(UPDATE_ACTION);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UPDATE_ACTION.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // INVALID_APPWIDGET_ID is the fallback when the extra is missing; it selects every
            // widget of this provider instead of a single one.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            int[] appWidgetIds = appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID ? new int[]{appWidgetId}
                    : appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
            onUpdate(context, appWidgetManager, appWidgetIds);
        } else {
            // System broadcasts such as the regular widget update or deletion go to
            // AppWidgetProvider, which dispatches them to onUpdate and onDeleted.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds)
            updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /** A removed widget's pending redraw is cancelled. */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Only the alarms are cancelled; the widget's stored settings under "countdownWidget" plus
        // its id are not touched here.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int appWidgetId : appWidgetIds) {
            if (alarmManager != null)
                alarmManager.cancel(getUpdateIntent(context, appWidgetId));
        }
    }
}
