// Stand-in for com.applandeo.materialcalendarview (Material Calendar View; not usable here, see BUILD.md).
package com.applandeo.materialcalendarview.listeners;

import com.applandeo.materialcalendarview.EventDay;

public interface OnDayClickListener {
    void onDayClick(EventDay eventDay);
}
