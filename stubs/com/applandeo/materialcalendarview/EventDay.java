// Stand-in for com.applandeo.materialcalendarview (Material Calendar View; not usable here: its one version on Maven Central, 1.9.2, has dependencies that do not resolve).
package com.applandeo.materialcalendarview;

import java.util.Calendar;

/** A day of the calendar, with the image shown on it (0 = none). */
public class EventDay {
    private final Calendar calendar;
    private final int imageResource;

    public EventDay(Calendar day) {
        this(day, 0);
    }

    public EventDay(Calendar day, int imageResource) {
        this.calendar = day;
        this.imageResource = imageResource;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public int getImageResource() {
        return imageResource;
    }
}
