/*
 * Shows the screen that follows a finished workout. The workout passed in by intent is drawn as a
 * single row. An award card says whether this workout earns a new bronze, silver or gold medal, or
 * which medal comes next. A further card marks the last day of the 28-day plan. Done updates the
 * 28-day counters on the shared appSettings.workoutHandler, adds the workout to the history, logs
 * an analytics event and saves both settings and history, while Cancel only logs an abort event
 * and closes. workoutItem and categoryValue survive activity recreation through the saved instance
 * state.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutItem;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class WorkoutFinished extends WorkoutBaseActivity {
    View timeOfDayMainFrame;

    Button cancelled;
    Button done;

    View nextAwardCardView;
    TextView nextAwardText;
    ImageView nextAwardImage;

    View newAwardCardView;
    TextView newAwardText;
    ImageView newAwardImage;

    View finished28DaysCardView;

    LinearLayout workoutRow;
    WorkoutItem workoutItem;
    String categoryValue;

    /**
     * Length of the 28-day plan. The day index is compared with it after adding one and is only
     * raised while that sum stays below it, so this code never moves the index past 27, the last
     * day.
     */
    static final int WORKOUT_28_DAYS_NUM = 28;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent=getIntent();
        // On a fresh start the workout comes from the launching intent. After recreation it comes
        // from the bundle written in onSaveInstanceState under the same keys, so both paths must
        // keep these key names in step.
        if (savedInstanceState==null) {
            workoutItem=(WorkoutItem) intent.getSerializableExtra("workoutItem");
            categoryValue=intent.getStringExtra("categoryValue");
        }
        else {
            workoutItem=(WorkoutItem) savedInstanceState.getSerializable("workoutItem");
            categoryValue=savedInstanceState.getString("categoryValue");
        }

        setContentView(R.layout.workout_finished);
        timeOfDayMainFrame=(findViewById(R.id.timeOfDayMainFrame));

        cancelled=(Button)findViewById(R.id.cancelled);
        done=(Button)findViewById(R.id.done);

        nextAwardCardView=(findViewById(R.id.nextAwardCardView));
        nextAwardText=(TextView)findViewById(R.id.nextAwardText);
        nextAwardImage=(ImageView)findViewById(R.id.nextAwardImage);

        newAwardCardView=(findViewById(R.id.newAwardCardView));
        newAwardText=(TextView)findViewById(R.id.newAwardText);
        newAwardImage=(ImageView)findViewById(R.id.newAwardImage);

        finished28DaysCardView=(findViewById(R.id.finished28DaysCardView));

        workoutRow=(LinearLayout)findViewById(R.id.workoutRow);

        // The week index is taken from the finished workout's own timestamp, not from the current
        // time.
        int weekCounter= appSettings.workoutHandler.getWeekCounter(workoutItem.time);
        appSettings.workoutHandler.getWeekScore(weekCounter);
        appSettings.workoutHandler.getWeekScore(weekCounter, workoutItem);

        // fill the workout row with this workout
        prepareWorkoutRow(workoutRow, workoutItem, categoryValue);

        // Update workout row for row position
        updateWorkoutRow(workoutRow, categoryValue);

        // disable workout text
        Tools.setExistence(workoutRow.findViewById(R.id.workoutText), false);
        // Tiers are tried from gold down, so only the highest newly reached medal is shown. A
        // medal counts as new when the no-argument check is false but the check given this
        // workoutItem is true. When a new medal is shown, the next-award card is hidden.
        if (!appSettings.workoutHandler.hasGoldAwardNow() && appSettings.workoutHandler.hasGoldAwardNow(workoutItem)) {
            Tools.setGoldAward(newAwardImage, newAwardText);
            Tools.setExistence(nextAwardCardView, false);
        }
        else {
            if (!appSettings.workoutHandler.hasSilverAwardNow() && appSettings.workoutHandler.hasSilverAwardNow(workoutItem)) {
                Tools.setSilverAward(newAwardImage, newAwardText);
                Tools.setExistence(nextAwardCardView, false);
            }
            else {
                if (!appSettings.workoutHandler.hasBronzeAwardNow() && appSettings.workoutHandler.hasBronzeAwardNow(workoutItem)) {
                    Tools.setBronzeAward(newAwardImage, newAwardText);
                    Tools.setExistence(nextAwardCardView, false);
                }
                else {
                    // No new medal was reached, so the new-award card is hidden. The next-award
                    // card instead shows the lowest tier that the check with this workout still
                    // fails, for example silver if bronze already passes. If gold passes too,
                    // there is nothing left to reach and the card is hidden.
                    Tools.setExistence(newAwardCardView, false);
                    if (!appSettings.workoutHandler.hasBronzeAwardNow(workoutItem)) {
                        Tools.setBronzeAward(nextAwardImage, nextAwardText);
                    }
                    else {
                        if (!appSettings.workoutHandler.hasSilverAwardNow(workoutItem)) {
                            Tools.setSilverAward(nextAwardImage, nextAwardText);
                        } else {
                            if (!appSettings.workoutHandler.hasGoldAwardNow(workoutItem)) {
                                Tools.setGoldAward(nextAwardImage, nextAwardText);
                            } else {
                                Tools.setExistence(nextAwardCardView, false);
                            }
                        }
                    }
                }
            }
        }

        // The card appears only when every workout of today's 28-day set is done and this is the
        // final day, e.g. day index 27, since 27 + 1 == 28. The done handler below clears the
        // plan's category in exactly this case.
        Tools.setExistence(finished28DaysCardView, workout28DaysDayFinished() && appSettings.workoutHandler.workout28DaysCurrentDay + 1 == WORKOUT_28_DAYS_NUM);

        // touch listener
        cancelled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent("my_workout_abort", getWorkoutBundle());

                finish();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This check runs before the current workout is marked performed or added to
                // history, which is why workout28DaysDayFinished skips the current workout by
                // name. A finished day below the last one moves to the next day and resets the
                // performed marks. On the last day the category is cleared instead.
                if (workout28DaysDayFinished()) {
                    // day is performed
                    if (appSettings.workoutHandler.workout28DaysCurrentDay+1 < WORKOUT_28_DAYS_NUM) {
                        appSettings.workoutHandler.workout28DaysCurrentDay++;
                        appSettings.workoutHandler.workout28DaysCurrentDayPerformed = 0;
                    }
                    else {
                        // end of the 28 days
                        appSettings.workoutHandler.workout28DaysCategory="";
                    }
                }
                else {
                    // workout not finished today
                    if (appSettings.workoutHandler.workout28DaysStarted() && workoutItem.workoutCategory.equals("workout_28_days")) {
                        // Only part of today's set is done, so the matching entry is marked
                        // performed by its list index. If two entries share the same name, both
                        // are marked.
                        ArrayList<WorkoutItem> workouts = Tools.workout28DaysGetNextWorkouts(context, appSettings);
                        for (int i = 0; i < workouts.size(); i++) {
                            WorkoutItem w = workouts.get(i);
                            if (workoutItem.workoutName.equals(w.workoutName)) {
                                // workout is performed
                                appSettings.workoutHandler.setWorkout28DaysPerformed(i);
                            }
                        }
                    }
                }

                // The history is appended only after the 28-day counters are updated, and both are
                // written out below before the activity closes.
                appSettings.workoutHandler.addWorkoutToHistory(workoutItem);

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent("my_workout_done", getWorkoutBundle());

                // Settings hold the 28-day counters and the history is stored separately, so both
                // saves are needed or one change is lost on restart.
                Tools.saveAppSettings(context, appSettings);
                appSettings.workoutHandler.saveWorkoutHistory(context);
                finish();
            }
        });

        // Scaling runs last, after every view has been found and filled, so the whole frame
        // including the prepared workout row is scaled once.
        float scaleFraction=Tools.scaleFraction(metrics);
        Tools.scaleViewAndChildren(timeOfDayMainFrame, scaleFraction);
    }

    /**
     * Starts from the days-since-installation bundle and adds the workout's identity. The award
     * string is read when the event is logged, so it reflects the handler's state at click time.
     */
    private Bundle getWorkoutBundle() {
        Bundle params= Tools.getBundleDaysSinceInstallation(context);

        params.putString("workoutName", workoutItem.workoutName);
        params.putString("workoutDisplayName", workoutItem.workoutDisplayName);
        params.putString("workoutCategory", workoutItem.workoutCategory);
        params.putString("workoutAward", appSettings.workoutHandler.getAwardString());

        return params;
    }

    /**
     * Returns true only when the 28-day plan has started, this workout belongs to it, and every
     * other workout in today's list is already marked performed. The current workout counts as
     * done because the click is being handled. Example: a list of three where this is index 1, and
     * indexes 0 and 2 are marked, gives true. An empty list also gives true, because the loop
     * never returns false.
     */
    private boolean workout28DaysDayFinished() {
        if (appSettings.workoutHandler.workout28DaysStarted() && workoutItem.workoutCategory.equals("workout_28_days")) {
            ArrayList<WorkoutItem> workouts=Tools.workout28DaysGetNextWorkouts(context, appSettings);
            for (int i=0; i<workouts.size(); i++) {
                WorkoutItem w=workouts.get(i);
                if (workoutItem.workoutName.equals(w.workoutName)) {
                    appSettings.workoutHandler.getWorkout28DaysPerformed(i);
                }

                if (!workoutItem.workoutName.equals(w.workoutName) && !appSettings.workoutHandler.getWorkout28DaysPerformed(i))
                    return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Only the first back press ever asks for confirmation. The flag is committed before the
        // dialog appears, so even if the user answers No, every later back press falls through to
        // the default behaviour and closes the screen.
        if (!settings.getBoolean("workoutBackPress", false)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("workoutBackPress", true);
            editor.commit();

            new AlertDialog.Builder(context).setMessage(R.string.back_press_workout)
                    .setTitle(R.string.are_you_sure)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            WorkoutFinished.this.finish();

                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the same two values under the keys that onCreate reads back on recreation.
        outState.putSerializable("workoutItem", workoutItem);
        outState.putString("categoryValue", categoryValue);
    }
}
