// Stand-in for com.applandeo.materialcalendarview (Material Calendar View; not usable here: its one version on Maven Central, 1.9.2, has dependencies that do not resolve).
package com.applandeo.materialcalendarview.listeners;

import com.applandeo.materialcalendarview.EventDay;

public interface OnDayClickListener {
    void onDayClick(EventDay eventDay);
}
