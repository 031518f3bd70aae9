// Stand-in for com.applandeo.materialcalendarview (Material Calendar View; not usable here: its one version on Maven Central, 1.9.2, has dependencies that do not resolve):
// one month of days with "<" and ">" to change the month; a day shows the image of its first event,
// and a tap on a day calls the OnDayClickListener with that event (or a plain EventDay).
package com.applandeo.materialcalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applandeo.materialcalendarview.listeners.OnDayClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends LinearLayout {
    private final Calendar month = Calendar.getInstance();
    private List<EventDay> events = new ArrayList<>();
    private OnDayClickListener onDayClickListener;
    private final TextView title;
    private final LinearLayout days;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        // The attribute set is only passed to LinearLayout here. The library's view also reads its
        // own attributes from it, such as the calendar type and header colours, which this stub
        // ignores.
        super(context, attrs);
        setOrientation(VERTICAL);
        month.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout header = new LinearLayout(context);
        Button previous = new Button(context);
        previous.setText("<");
        previous.setOnClickListener(v -> changeMonth(-1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(v -> changeMonth(1));
        header.addView(previous);
        header.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        header.addView(next);
        addView(header);
        days = new LinearLayout(context);
        days.setOrientation(VERTICAL);
        addView(days);
        showMonth();
    }

    public void setEvents(List<EventDay> events) {
        this.events = events;
        showMonth();
    }

    public void setOnDayClickListener(OnDayClickListener listener) {
        onDayClickListener = listener;
    }

    /** The first day of the month shown. */
    public Calendar getCurrentPageDate() {
        return (Calendar) month.clone();
    }

    private void changeMonth(int add) {
        month.add(Calendar.MONTH, add);
        showMonth();
    }

    private EventDay eventAt(Calendar day) {
        for (EventDay e : events)
            if (e.getCalendar().get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && e.getCalendar().get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))
                return e;
        return null;
    }

    private void showMonth() {
        title.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
        days.removeAllViews();
        Calendar day = (Calendar) month.clone();
        int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        int numDays = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        for (int cell = 0; cell < (offset + numDays + 6) / 7 * 7; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(getContext());
                days.addView(week);
            }
            TextView text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            if (cell >= offset && cell < offset + numDays) {
                final Calendar thisDay = (Calendar) day.clone();
                thisDay.set(Calendar.DAY_OF_MONTH, cell - offset + 1);
                text.setText(String.valueOf(cell - offset + 1));
                EventDay event = eventAt(thisDay);
                if (event != null && event.getImageResource() != 0)
                    text.setCompoundDrawablesWithIntrinsicBounds(0, event.getImageResource(), 0, 0);
                final EventDay clicked = event != null ? event : new EventDay(thisDay);
                text.setOnClickListener(v -> {
                    if (onDayClickListener != null)
                        onDayClickListener.onDayClick(clicked);
                });
            }
            week.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
