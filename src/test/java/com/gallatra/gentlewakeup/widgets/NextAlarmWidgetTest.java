/*
 * Robolectric test that the next-alarm widgets follow the alarm list. With no active alarm, the
 * light widget shows "no alarm" in black. After the first alarm is enabled through
 * Tools.updateAlarmSettings, both the light and the dark widget show the computed next-alarm text
 * in the alarm colour. The test relies on updateAlarmSettings refreshing widgets that already
 * exist.
 */
package com.gallatra.gentlewakeup.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NextAlarmWidgetTest {

    @Test
    public void showsTheNextAlarmAndNoAlarmWhenNoneIsActive() {
        Application context = RuntimeEnvironment.getApplication();
        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = new AppSettings(context);
        data.mAlarmManagement = new AlarmManagement();
        data.mAlarmManagement.init(context);
        AlarmSettings alarm = data.mAlarmManagement.alarmSettingsList.get(0);
        BaseAlarmSettingsData edited = new BaseAlarmSettingsData();
        edited.mAlarmSettings = alarm;
        edited.mAlarmSettingsIndex = 0;
        alarm.alarmActive = false;
        // Stores the alarm as inactive before any widget exists, so the widgets created next are
        // drawn with no active alarm.
        Tools.updateAlarmSettings(context, data, edited);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int light = widgets.createWidget(NextAlarmWidget.class, R.layout.next_alarm_widget);
        int dark = widgets.createWidget(NextAlarmWidgetDark.class, R.layout.next_alarm_widget_dark);
        TextView lightText = widgets.getViewFor(light).findViewById(R.id.nextAlarmText);
        assertEquals("no alarm", lightText.getText().toString());
        // 0xff000000 is opaque black, the light widget's text colour when no alarm is active.
        assertEquals(0xff000000, lightText.getCurrentTextColor());

        alarm.alarmActive = true;
        // Re-stores the same edited entry now that it is active, and the already created widgets
        // are expected to redraw.
        Tools.updateAlarmSettings(context, data, edited);

        long start = alarm.getNextStartTime(System.currentTimeMillis(), 0);
        // The text shows when the wake-up phase begins, which is getMinStartMinutes before the
        // alarm start; for example, 30 minutes puts it 1800000 ms earlier.
        String expected = Tools.getNextAlarmText(context, start - alarm.getMinStartMinutes() * 60000L, data.mAppSettings);
        for (int id : new int[]{light, dark}) {
            TextView text = widgets.getViewFor(id).findViewById(R.id.nextAlarmText);
            assertEquals(expected, text.getText().toString());
            // Both variants use the same colour, 0xffff5050, once an alarm is active.
            assertEquals(0xffff5050, text.getCurrentTextColor());
        }
    }
}
