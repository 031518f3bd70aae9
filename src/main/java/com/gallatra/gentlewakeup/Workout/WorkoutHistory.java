/*
 * Shows the workout history as a calendar. Each day that has a workout carries a medal icon for
 * that workout's week. Picking a day lists its workouts, the medal layouts earned that week and a
 * bar chart of the week's score. Every value comes from appSettings.workoutHandler, whose history
 * list drives the calendar events. The list first opens for the current day.
 */
package com.gallatra.gentlewakeup.Workout;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutItem;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutWeekScores;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.github.mikephil.charting.charts.BarChart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WorkoutHistory extends WorkoutBaseActivity {

    View timeOfDayMainFrame;

    CalendarView calendarView;
    LinearLayout workoutsLayout;
    TextView weekTarget;
    View workoutWeekCardView;
    BarChart workoutWeekScoreChart;
    CardView calendarCardView;

    LinearLayout bronzeLayout;
    LinearLayout silverLayout;
    LinearLayout goldLayout;

    View history;
    ImageView share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.workout_history);

        timeOfDayMainFrame=(findViewById(R.id.timeOfDayMainFrame));
        calendarView=(CalendarView)findViewById(R.id.calendarView);
        workoutsLayout=(LinearLayout)findViewById(R.id.workoutsLayout);
        weekTarget=(TextView)findViewById(R.id.weekTarget);
        workoutWeekCardView=(findViewById(R.id.workoutWeekCardView));
        workoutWeekScoreChart=(BarChart)findViewById(R.id.workoutWeekScoreChart);
        calendarCardView=(CardView)findViewById(R.id.calendarCardView);

        bronzeLayout=(LinearLayout)findViewById(R.id.bronzeLayout);
        silverLayout=(LinearLayout)findViewById(R.id.silverLayout);
        goldLayout=(LinearLayout)findViewById(R.id.goldLayout);

        share=(ImageView)findViewById(R.id.share);    // clickable workout share

        history=(findViewById(R.id.history));
        // The history view is hidden on this screen.
        Tools.setExistence(history, false);

        ArrayList<EventDay> events = new ArrayList<>();

        // One event is added per stored workout, so a day with several workouts gets several
        // events. Each icon reflects the award state of that workout's week, not of the day it
        // falls on.
        for (WorkoutItem w : appSettings.workoutHandler.workoutHistoryHandler.workoutHistory) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(w.time);

            int weekCounter = appSettings.workoutHandler.getWeekCounter(w.time);
            int iconID=getAwardIconID(weekCounter);

            events.add(new EventDay(c, iconID));
        }

        calendarView.setEvents(events);

        // Choosing any day rebuilds the list, the medals and the chart for that day and its week.
        calendarView.setOnDayClickListener(new OnDayClickListener() {
            @Override
            public void onDayClick(EventDay eventDay) {
                updateWorkoutList(eventDay.getCalendar());
            }
        });

        Tools.prepareWorkoutPromoLayout(share, timeOfDayMainFrame, context, calendarCardView, appSettings);
        Tools.prepareWorkoutWeekScoreView(context, workoutWeekScoreChart);

        float scaleFraction=Tools.scaleFraction(metrics);
        Tools.scaleViewAndChildren(timeOfDayMainFrame, scaleFraction);

        // Runs after the frame has been scaled in onCreate. The rows it adds are therefore scaled
        // inside updateWorkoutList itself.
        updateWorkoutList(Calendar.getInstance());
    }

    /**
     * Tiers are checked from gold down, so a week that meets several tiers shows its highest
     * medal. A week with no medal falls back to the plain workout icon.
     */
    private int getAwardIconID(int weekCounter) {
        int iconID;
        // determine the icon by the award of the week
        if (appSettings.workoutHandler.hasGoldAward(weekCounter, null)) {
            iconID=R.drawable.medal_gold;
        }
        else {
            if (appSettings.workoutHandler.hasSilverAward(weekCounter, null)) {
                iconID=R.drawable.medal_silver;
            }
            else {
                if (appSettings.workoutHandler.hasBronzeAward(weekCounter, null)) {
                    iconID = R.drawable.medal_bronze;
                } else {
                    iconID = R.drawable.workout;
                }
            }
        }
        return iconID;
    }

    /**
     * Show workout list for a date with workout history.
     *
     * Show medals for this week.
     */
    private void updateWorkoutList(Calendar calendar) {
        // Clearing first keeps repeated day clicks from piling up rows from earlier days.
        workoutsLayout.removeAllViews();

        long time = calendar.getTimeInMillis();
        int weekCounter = appSettings.workoutHandler.getWeekCounter(time);
        // The week index and the list come from the same timestamp, so the medals and chart below
        // always match the shown day's week.
        ArrayList<WorkoutItem> workouts = appSettings.workoutHandler.getWorkoutsAtDate(time, null);

        // medals for this week
        Tools.setExistence(bronzeLayout, appSettings.workoutHandler.hasBronzeAward(weekCounter, null));
        Tools.setExistence(silverLayout, appSettings.workoutHandler.hasSilverAward(weekCounter, null));
        Tools.setExistence(goldLayout, appSettings.workoutHandler.hasGoldAward(weekCounter, null));

        // workout week score
        WorkoutWeekScores weekScore = appSettings.workoutHandler.getWeekScore(weekCounter);
        Tools.updateWeekScore(workoutWeekScoreChart, weekScore, null);

        DateFormat sdf = new SimpleDateFormat("HH:mm");
        // Rows are added from the last list entry to the first, reversing the order returned by
        // getWorkoutsAtDate.
        for (int i=workouts.size()-1; i>=0; i--) {
            WorkoutItem w = workouts.get(i);

            View row = getLayoutInflater().inflate(R.layout.workout_history_row, null);

            ImageView img=(ImageView)row.findViewById(R.id.awardImage);
            // Every row on a given day gets the same icon, because the award is decided by week
            // rather than by workout.
            img.setImageResource(getAwardIconID(weekCounter));

            TextView workoutDate=(TextView)row.findViewById(R.id.workoutDate);
            // The 24-hour pattern prints only the time of day, e.g. 07:05. DateFormat.format
            // accepts the millisecond value as a Number.
            workoutDate.setText(sdf.format(w.time));

            TextView workoutText=(TextView)row.findViewById(R.id.workoutText);
            workoutText.setText(String.format("%s - %s", w.workoutDisplayName, Tools.getDurationString(w.minutes)));

            workoutsLayout.addView(row);
        }

        // Rows are added after the frame, with this list in it, was scaled in onCreate, so only
        // the rows are scaled here.
        float scaleFraction=Tools.scaleFraction(metrics);
        for (int i=0; i<workoutsLayout.getChildCount(); i++)
            Tools.scaleViewAndChildren(workoutsLayout.getChildAt(i), scaleFraction);
    }
}
