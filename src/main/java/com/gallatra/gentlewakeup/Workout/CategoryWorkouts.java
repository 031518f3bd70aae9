/*
 * Shows one workout category as a list of rows, starts a chosen workout's video and, once the user
 * comes back, opens the finished screen. onCreate reads the category from the intent or from saved
 * state and calls resetWorkoutRows. resetWorkoutRows rebuilds the rows and ends in update, which
 * hides, dims and refreshes them for the 28-day plan. startWorkoutVideo stores a clone of the
 * chosen item in postWorkoutItem. checkPostWorkoutItem, run on start and on regaining focus, turns
 * that pending item into a WorkoutFinished launch and clears it, and any activity result rebuilds
 * the rows.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutItem;
import com.gallatra.gentlewakeup.Tools.AdManager;
import com.gallatra.gentlewakeup.Tools.ListenerDecision;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * activity for a category of workouts
 * may show workouts within categories of workouts
 */

public class CategoryWorkouts extends WorkoutBaseActivity {

    /**
     * When true, no video is played: an accepted workout goes straight to the finished-screen
     * check, whose condition then always passes.
     */
    boolean SHOW_NO_VIDEO = false;

    /**
     * Request code for the WorkoutFinished screen; onActivityResult does not compare it and
     * rebuilds the rows for any result.
     */
    final int WORKOUT_FINISHED = 1;

    AdManager adManager = new AdManager();

    String categoryValue;
    String categoryEntry;
    View timeOfDayMainFrame;
    ImageView categoryImage;
    TextView categoryText;
    LinearLayout workoutRows;
    TextView tomorrow;
    Button cancelled;
    LinearLayout workoutProgressLayout;
    /**
     * Items of the current category as built by resetWorkoutRows; for the personal-activities
     * category they are sorted by display name.
     */
    ArrayList<WorkoutItem> workoutItems;
    private FrameLayout adContainerView;
    /**
     * Clone of the workout the user started, waiting to be handed to the finished screen; null
     * when nothing is pending. It is saved with the instance state, so a recreated screen can
     * still show the finished screen.
     */
    WorkoutItem postWorkoutItem;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setContentView(R.layout.workout_category_workouts);

        timeOfDayMainFrame = findViewById(R.id.timeOfDayMainFrame);
        categoryImage = findViewById(R.id.categoryImage);
        categoryText = findViewById(R.id.categoryText);
        workoutRows = findViewById(R.id.workoutRows);
        cancelled = findViewById(R.id.cancelled);
        tomorrow = findViewById(R.id.tomorrow);
        workoutProgressLayout = findViewById(R.id.workoutProgressLayout);

        // A fresh start reads the category from the launching intent; a recreation takes it and
        // any pending workout from the saved state, so postWorkoutItem is only ever restored from
        // saved state, never from the intent.
        if(savedInstanceState == null) {
            categoryValue = intent.getStringExtra("categoryValue");
            categoryEntry = intent.getStringExtra("categoryEntry");
        } else {
            categoryValue = savedInstanceState.getString("categoryValue");
            categoryEntry = savedInstanceState.getString("categoryEntry");
            postWorkoutItem = (WorkoutItem) savedInstanceState.getSerializable("postWorkoutItem");
        }

        categoryImage.setImageResource(Tools.getDrawableResource(this, categoryValue));
        categoryText.setText(categoryEntry);

        Tools.scaleViewAndChildren( timeOfDayMainFrame, Tools.scaleFraction(metrics) );

        resetWorkoutRows();

        // Banner ads are set up only when the no-ads product is not unlocked and screenshot mode
        // is off; otherwise adContainerView stays null.
        if(!appSettings.isUnlocked(appSettings.PRODUCT_NOADS.productId, settings) && !Tools.SCREENSHOT) {
            adManager.initializeAds(this, settings);

            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.addView(adManager.getBannerAdView(context, getWindowManager()));
            adManager.getBannerAdView(context, getWindowManager());
            adContainerView.setMinimumHeight(150);
        }

        // Only on the first create: a recreated screen must not start the workout again.
        WorkoutItem quickStart = (WorkoutItem) intent.getSerializableExtra("quickStart");
        if(quickStart != null && savedInstanceState == null) {
            startWorkoutVideo(quickStart);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adManager.bannerOnDestroy();
    }

    /**
     * Regaining focus when the video is left is another point where a pending workout is checked;
     * because checkPostWorkoutItem clears the item on launch, this and onStart cannot both open
     * the finished screen for it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
            checkPostWorkoutItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.bannerOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adManager.bannerOnPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Opens the finished screen for the pending workout once enough time has passed. The threshold
     * is half the workout's length, measured from its stored time: a 20-minute item gives
     * 1,200,000 ms / 2 = 600,000 ms, so returning after 7 minutes keeps it pending, and returning
     * after 11 minutes launches WorkoutFinished. Personal activities and the no-video mode skip
     * the time test.
     */
    void checkPostWorkoutItem() {
        long newTime = System.currentTimeMillis();

        if(postWorkoutItem != null) {
            if (newTime - postWorkoutItem.time > (TimeUnit.MINUTES.toMillis(postWorkoutItem.minutes)) / 2
                 || postWorkoutItem.workoutCategory.equals("workout_my_activities")
                 || SHOW_NO_VIDEO) {
                Intent intent = prepareWorkoutIntent(WorkoutFinished.class);
                intent.putExtra("workoutItem", postWorkoutItem);
                intent.putExtra("categoryValue", categoryValue);
                startActivityForResult(intent, WORKOUT_FINISHED);
                // Cleared after launching so later focus or start events do not open it again; if
                // the threshold is not met, the item stays pending for the next check.
                postWorkoutItem = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkPostWorkoutItem();
    }

    /**
     * Rebuilds every row from the settings, so it is called after anything that changes the
     * category's items or its 28-day plan state; it ends with update to apply visibility and
     * labels.
     */
    private void resetWorkoutRows() {
        workoutRows.removeAllViews();
        // The cancel button starts hidden and is shown only while a 28-day plan for this category
        // is running.
        Tools.setExistence(cancelled, false);
        long newTime = System.currentTimeMillis();

        workoutItems = Tools.getWorkoutItemsForCategory(context, categoryValue, categoryEntry, appSettings);

        if(Tools.isWorkout28DaysAndStarted(categoryValue, appSettings)) {
            Tools.setExistence(cancelled, true);
        }

        // Personal activities are sorted alphabetically ignoring case, so "run" comes before
        // "Yoga"; other categories keep the order they are returned in.
        if(categoryValue.equals("workout_my_activities")) {
            Collections.sort(workoutItems, new Comparator<WorkoutItem>() {
                @Override
                public int compare(WorkoutItem workout1, WorkoutItem workout2) {
                    return workout1.workoutDisplayName.compareToIgnoreCase(workout2.workoutDisplayName);
                }
            });
        }

        for(int i = 0; i < workoutItems.size(); i++) {
            WorkoutItem workoutItem = workoutItems.get(i);
            View workoutRow = getLayoutInflater().inflate(R.layout.workout_row, null);

            // Personal activities get the current time here because startWorkoutVideo does not
            // restamp them.
            if(workoutItem.workoutCategory.equals("workout_my_activities"))
                workoutItem.time = newTime;
            prepareWorkoutRow(workoutRow, workoutItem, categoryValue);
            Button workoutButton = (Button) workoutRow.findViewById(R.id.workoutText);
            workoutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The clicked button sits four levels below the row layout, whose tag holds
                    // that row's WorkoutItem.
                    LinearLayout parent = (LinearLayout) Tools.getParent(view, 4);
                    final WorkoutItem workoutItem = (WorkoutItem) parent.getTag();
                    // While the 28-day plan for this category has not been started, a tap picks
                    // that workout as the plan. It resets the current day and the performed
                    // counter to 0, saves and rebuilds the rows instead of playing anything.
                    if(Tools.isWorkout28DaysButNotStarted(categoryValue, appSettings)) {
                        appSettings.workoutHandler.workout28DaysCategory = workoutItem.workoutName;
                        appSettings.workoutHandler.workout28DaysCurrentDay = 0;
                        appSettings.workoutHandler.workout28DaysCurrentDayPerformed = 0;
                        Tools.saveAppSettings(context, appSettings);
                        resetWorkoutRows();
                    } else {
                        startWorkoutVideo(workoutItem);
                    }
                }

            });

            // The same confirmation handler is set on the cancel button for each row; confirming
            // empties the stored 28-day category, saves and rebuilds the rows, and "no" just
            // closes the dialog.
            cancelled.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.are_you_sure);
                    builder.setMessage(R.string.cancel_workout);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which){

                            appSettings.workoutHandler.workout28DaysCategory = "";
                            Tools.saveAppSettings(context, appSettings);
                            resetWorkoutRows();

                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which){

                        }});

                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            });

            workoutRows.addView(workoutRow);
        }
        Tools.scaleViewAndChildren( workoutRows, Tools.scaleFraction(metrics) );

        update();
    }

    /**
     * Starts the chosen workout only after the YouTube notice is accepted; declining leaves
     * postWorkoutItem as it was. Personal activities go straight to checkPostWorkoutItem, which
     * opens the finished screen at once. Other workouts play a video, and the check runs when the
     * activity regains focus or restarts.
     */
    private void startWorkoutVideo(final WorkoutItem workoutItem) {
        Tools.checkYouTubeDisclaimer(settings, context, new ListenerDecision() {
            @Override
            public void onDecided(boolean acceptedTheTerms) {
                if (acceptedTheTerms) {
                    postWorkoutItem = workoutItem.clone();
                    // Only non-personal workouts are stamped with the start time that the
                    // half-length test measures from; personal ones keep the time set when the
                    // rows were built.
                    if (!workoutItem.workoutCategory.equals("workout_my_activities"))
                        postWorkoutItem.time = System.currentTimeMillis();
                    if (!SHOW_NO_VIDEO) {
                        if (workoutItem.workoutCategory.equals("workout_my_activities")) {
                            checkPostWorkoutItem();
                        } else {
                            Tools.showWorkoutVideo(context, postWorkoutItem, appSettings);
                        }
                    } else {
                        checkPostWorkoutItem();
                    }
                }
            }
        });

    }

    /**
     * Stores the category and the pending workout, so a recreated screen can rebuild its rows and
     * still show the finished screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
        outState.putString("categoryValue", categoryValue);
        outState.putString("categoryEntry", categoryEntry);
        outState.putSerializable("postWorkoutItem", postWorkoutItem);
    }

    @Override
    public void update() {
        super.update();
        Tools.setExistence(tomorrow, Tools.isWorkout28DaysAndStarted(categoryValue, appSettings));

        if(Tools.isWorkout28DaysAndStarted(categoryValue, appSettings) && Tools.workout28DaysPerformedToday(context, appSettings)) {
            tomorrow.setText(R.string.tomorrow);
        } else if(Tools.isWorkout28DaysAndStarted(categoryValue, appSettings) && !Tools.workout28DaysPerformedToday(context, appSettings)) {
            tomorrow.setText(R.string.today);
        }

        Tools.updateWorkout28DaysView(categoryValue, workoutProgressLayout, appSettings, context);

        // Position among the rows that fit the current day, used to look up each row's performed
        // flag. With rows A (fits), B (does not fit) and C (fits), A checks flag 0 and C checks
        // flag 1, while B is hidden.
        int workout28DaysIndex = 0;
        for(int i = 0; i < workoutRows.getChildCount(); i++) {
            LinearLayout workoutRow = (LinearLayout) workoutRows.getChildAt(i);
            LinearLayout buttonLayout = (LinearLayout) workoutRow.findViewById(R.id.workoutButtonLayout);
            CardView weekLayout = (CardView) workoutRow.findViewById(R.id.workoutWeekLayout);

            long newTime = System.currentTimeMillis();

            WorkoutItem workoutItem = (WorkoutItem) workoutRow.getTag();

            // never disable
            Tools.setExistence(buttonLayout, true);

            // if workout 28 days has been started
            if(Tools.isWorkout28DaysAndStarted(categoryValue, appSettings)) {

                boolean workout28DaysPerformedToday = Tools.workout28DaysPerformedToday(context, appSettings);
                // Hides rows not meant for the current day and rows already performed; update
                // never shows a row again, so a hidden row stays hidden until resetWorkoutRows
                // rebuilds the list.
                if(!workoutItem.fitsDay(appSettings.workoutHandler.workout28DaysCurrentDay) || appSettings.workoutHandler.getWorkout28DaysPerformed(workout28DaysIndex))
                    Tools.setExistence(workoutRow, false);

                // After today's workout is done, today's rows are dimmed to half opacity;
                // otherwise every row is fully opaque.
                if(workout28DaysPerformedToday) {
                    if(workoutItem.fitsDay(appSettings.workoutHandler.workout28DaysCurrentDay))
                        weekLayout.setAlpha(0.5f);
                    else
                        weekLayout.setAlpha(1f);
                } else {
                    weekLayout.setAlpha(1f);
                }

                if(workoutItem.fitsDay(appSettings.workoutHandler.workout28DaysCurrentDay)) {
                    workout28DaysIndex++;
                }
            }

            // Non-personal items get their time refreshed to now on every update.
            if(!workoutItem.workoutCategory.equals("workout_my_activities"))
                workoutItem.time = newTime;

            updateWorkoutRow(workoutRow, categoryValue);
        }

    }

    /**
     * Whatever the request or result code, the rows are rebuilt so they reflect any settings
     * changed meanwhile.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resetWorkoutRows();
    }

}
