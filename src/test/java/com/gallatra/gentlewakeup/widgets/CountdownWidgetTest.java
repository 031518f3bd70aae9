/*
 * Robolectric test of the 3×1 countdown widget. It creates a widget and saves a countdown under
 * that widget's preference postfix. It then sends the widget's UPDATE_ACTION broadcast and checks
 * two things: that a new bitmap is drawn into the widget's image, and that an alarm for the next
 * redraw is pending in the shadowed AlarmManager.
 */
package com.gallatra.gentlewakeup.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.Countdown.CountdownSettings;
import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class CountdownWidgetTest {

    Application context = RuntimeEnvironment.getApplication();

    /**
     * Reads the bitmap the widget's RemoteViews put into countdownImage. The cast assumes the
     * image holds a BitmapDrawable, so any other drawable throws ClassCastException.
     */
    static Bitmap shownBitmap(ShadowAppWidgetManager widgets, int id) {
        ImageView image = widgets.getViewFor(id).findViewById(R.id.countdownImage);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void aChangedCountdownIsRenderedAndTheNextRedrawPlanned() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(CountdownWidget_3_1.class, R.layout.countdown_widget);
        Bitmap first = shownBitmap(widgets, id);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, CountdownWidget_3_1.class);
        // Registers provider info for the new id, naming CountdownWidget_3_1 as its provider, as a
        // real widget host would hold.
        widgets.putWidgetInfo(id, info);

        // the editor saves the countdown under the widget's postfix and tells the widget
        CountdownSettings countdown = new CountdownSettings("Wedding");
        countdown.repeatStartDateYear = 2040;
        countdown.countdownStyle = "short_big";
        SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        // The key postfix "countdownWidget" + id ties the saved countdown to this one widget
        // instance.
        countdown.putSettings(editor, "countdownWidget" + id);
        editor.commit();
        Intent update = new Intent(context, CountdownWidget_3_1.class);
        update.setAction(CountdownWidget.UPDATE_ACTION);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        context.sendBroadcast(update);
        // Idling the main looper makes the widget receive the broadcast and redraw before the view
        // is read again.
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap second = shownBitmap(widgets, id);
        // A different Bitmap object shows that the update drew again instead of keeping the first
        // image.
        assertNotSame(first, second);
        // three columns wide
        assertEquals(750, second.getWidth());

        // widgets show no seconds: the next redraw is within the next minute
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        long now = System.currentTimeMillis();
        // The lower bound allows one second for the time between scheduling and reading the clock.
        // The upper bound is one minute ahead.
        assertTrue(next.triggerAtTime > now - 1000 && next.triggerAtTime <= now + 60000);
        // The pending redraw sends UPDATE_ACTION again, so the widget keeps refreshing itself.
        assertEquals(CountdownWidget.UPDATE_ACTION, shadowOf(next.operation).getSavedIntent().getAction());
    }
}
