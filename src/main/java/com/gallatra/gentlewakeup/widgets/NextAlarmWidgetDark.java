/*
 * Dark variant of the next-alarm widget: it reuses all the update logic and swaps only the layout,
 * the no-alarm icon and the no-alarm text colour.
 */
package com.gallatra.gentlewakeup.widgets;

import com.gallatra.gentlewakeup.R;

public class NextAlarmWidgetDark extends NextAlarmWidget {
    @Override
    protected int getLayout() {
        return R.layout.next_alarm_widget_dark;
    }

    @Override
    protected int getAlarmColor() {
        return super.getAlarmColor();
    }

    @Override
    protected int getNoAlarmImageId() {return R.drawable.alarmoff_n;}

    @Override
    protected int getNoAlarmTextColor() {return 0xffb0b0b0;}
}
