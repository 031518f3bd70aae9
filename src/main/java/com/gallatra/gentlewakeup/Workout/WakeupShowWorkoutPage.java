/*
 * Builds the workout page of the wakeup show. onCreateView inflates the layout, loads workout
 * history, adds one card per workout category and wires the quick-start, choose, history and share
 * controls; update() then fills in awards, the 28-day progress and the week score chart. update()
 * runs again from onStart, so the page refreshes each time it becomes visible, for example after a
 * workout activity returns. Category cards and the quick start both end in openCategory, which
 * starts the category activity for a result; onResume does this once by itself when the show data
 * asks for an auto start. The quick-start workout is held in the shared
 * mAppSettings.workoutHandler.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutItem;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutWeekScores;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShow;
import com.gallatra.gentlewakeup.WakeupShow.WakeupShowBasePage;
import com.github.mikephil.charting.charts.BarChart;

import java.util.ArrayList;

public class WakeupShowWorkoutPage extends WakeupShowBasePage {
    ScrollView mainFrame;
    View timeOfDayMainFrame;

    WorkoutItem postWorkoutItem;
    Button start, choose;

    /**
     * Set the first time onResume auto-starts a workout, so later resumes of the same fragment
     * don't start it again.
     */
    boolean autoStarted;

    View wakeupWorkout;

    LinearLayout categoryLayout;
    TextView weekTarget;
    LinearLayout bronzeLayout,silverLayout,goldLayout;
    CardView weeklyTarget;
    BarChart workoutWeekScoreChart;
    ImageView share, history;
    TextView quickStartWorkoutName;

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        // Read back under the same key in onCreateView when savedInstanceState is not null.
        save.putSerializable("postWorkoutItem",postWorkoutItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wakeupshow_workout_viewpager, container, false);
        // Without an activity the bare layout is returned with no views bound or listeners set;
        // onStart checks the same condition before calling update().
        if (mActivity == null) return rootView;
        // History must be loaded before update() reads awards, week scores and 28-day progress
        // from the handler.
        mAppSettings.workoutHandler.loadWorkoutHistory(mContext);

        if (savedInstanceState != null) {
            postWorkoutItem = (WorkoutItem) savedInstanceState.getSerializable("postWorkoutItem");
        }

        mainFrame = (ScrollView)rootView.findViewById(R.id.mainFrame);
        timeOfDayMainFrame = rootView.findViewById(R.id.timeOfDayMainFrame);

        start = (Button)rootView.findViewById(R.id.start);
        choose = (Button)rootView.findViewById(R.id.choose);

        wakeupWorkout = rootView.findViewById(R.id.wakeupWorkout);

        categoryLayout = (LinearLayout)rootView.findViewById(R.id.categoryLayout);
        weekTarget = (TextView)rootView.findViewById(R.id.weekTarget);
        bronzeLayout = (LinearLayout)rootView.findViewById(R.id.bronzeLayout);
        silverLayout = (LinearLayout)rootView.findViewById(R.id.silverLayout);
        goldLayout = (LinearLayout)rootView.findViewById(R.id.goldLayout);
        weeklyTarget = (CardView)rootView.findViewById(R.id.weeklyTarget);
        workoutWeekScoreChart = (BarChart) rootView.findViewById(R.id.workoutWeekScoreChart);
        share = (ImageView) rootView.findViewById(R.id.share);
        history = (ImageView) rootView.findViewById(R.id.history);

        quickStartWorkoutName = (TextView)rootView.findViewById(R.id.quickStartWorkoutName);

        // The wakeup workout view starts out hidden.
        Tools.setExistence(wakeupWorkout, false);
        WorkoutReminder.configureRemindTraining(mAppSettings, mContext);

        Tools.prepareWorkoutWeekScoreView(mContext,workoutWeekScoreChart);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickStartWorkout();
            }
        });

        String [] workoutCategoryEntries = getResources().getStringArray(R.array.workoutCategoryEntries);
        String [] workoutCategoryValues = getResources().getStringArray(R.array.workoutCategoryValues);
        // The lists are only sized here; getCategories clears and fills them.
        // Until one is chosen, the quick start is the first morning workout, stored so that
        // settings saved and read again elsewhere keep it whole.
        if (mAppSettings.workoutHandler.quickStartWorkout.workoutName == null) {
            mAppSettings.workoutHandler.quickStartWorkout = Tools.getWorkoutItemsForCategory(mContext, "workout_morning",
                    Tools.entryForValue("workout_morning", workoutCategoryEntries, workoutCategoryValues), mAppSettings).get(0);
            Tools.saveAppSettings(mContext, mAppSettings);
        }
        ArrayList<String> entries = new ArrayList<>(workoutCategoryEntries.length);
        ArrayList<String> values = new ArrayList<>(workoutCategoryValues.length);
        getCategories(entries,values);

        // Each card is tagged with its category value. update() finds the favorites and 28-day
        // cards by these tags, and the click listener reads the tag back to know which category to
        // open.
        for(int i = 0; i < values.size(); i++) {
            View category = inflater.inflate(R.layout.workout_category_cardview,rootView,false);
            ImageView categoryImage = (ImageView)category.findViewById(R.id.categoryImage);
            categoryImage.setImageResource(Tools.getDrawableResource(mContext,values.get(i)));
            TextView categoryText = (TextView)category.findViewById(R.id.categoryText);
            categoryText.setText(entries.get(i));
            category.setTag(values.get(i));
            Tools.updateWorkout28DaysView(values.get(i),category.findViewById(R.id.workoutProgressLayout),mAppSettings,mContext);
            category.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The category opens only from inside the callback passed to showAdIfNeeded,
                    // so anything shown first comes before the category activity.
                    mWakeupShowCallback.showAdIfNeeded(new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            String categoryValue = (String)v.getTag();
                            openCategory(categoryValue,null);
                        }
                    });
                }
            });
            categoryLayout.addView(category);
        }

        history.setOnClickListener(goToHistory);

        Tools.prepareWorkoutPromoLayout(share, rootView,mContext,weeklyTarget,mAppSettings);

        // Runs after the category cards exist, because update() looks them up by tag.
        update();

        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.select_workout_type);
                // Fresh lists are built each time the dialog opens, so the favorites check below
                // sees the current favorites list.
                final ArrayList<String> categoryEntries = new ArrayList<>(getResources().getStringArray(R.array.workoutCategoryEntries).length);
                final ArrayList<String> categoryValues = new ArrayList<>(getResources().getStringArray(R.array.workoutCategoryValues).length);
                getCategories(categoryEntries, categoryValues);
                // Removes the 28-day and my-activities categories, plus favorites when there are
                // none. i-- steps back after a removal so the element that moves into slot i is
                // checked too: with values [a, workout_28_days, workout_my_activities, b], index 1
                // is removed, index 1 is checked again and removed, and [a, b] remain.
                for (int i = 0; i < categoryValues.size(); i++)
                    if (categoryValues.get(i).equals("workout_28_days") || categoryValues.get(i).equals("workout_my_activities") || mAppSettings.workoutHandler.workoutFavorites.size() == 0 && categoryValues.get(i).equals("workout_favorites")) {
                        categoryValues.remove(i);
                        categoryEntries.remove(i);
                        i--;
                    }

                builder.setCancelable(true);
                builder.setItems(categoryEntries.toArray(new CharSequence[categoryEntries.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // The same builder is reused: after a category is picked, it gets a new
                        // title and the workout titles, and a second dialog is built from it.
                        builder.setTitle(R.string.select_workout);
                        final String categoryValue = categoryValues.get(position);
                        final String categoryEntry = categoryEntries.get(position);
                        final ArrayList<WorkoutItem> workoutItems = Tools.getWorkoutItemsForCategory(mContext,categoryValue,categoryEntry,mAppSettings);
                        final ArrayList<String> titles = new ArrayList<>(workoutItems.size());
                        // My activities have no video to start: dropped from the items too, so
                        // the tapped position is the workout's index.
                        for (int i = 0; i < workoutItems.size(); i++)
                            if (workoutItems.get(i).workoutCategory.equals("workout_my_activities"))
                                workoutItems.remove(i--);
                            else
                                titles.add(getQuickStartTitle(workoutItems.get(i)));
                        CharSequence [] titlesArray = titles.toArray(new CharSequence[titles.size()]);
                        builder.setCancelable(true);
                        builder.setItems(titlesArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                // Positions line up with workoutItems because my-activities items
                                // were removed from both lists.
                                mAppSettings.workoutHandler.quickStartWorkout = workoutItems.get(position);
                                updateQuickStartWorkoutTitle();
                                // The choice is written to settings storage only in a single show;
                                // otherwise it stays only in the in-memory mAppSettings.
                                if (wakeupShowData.requestCode == WakeupShow.SINGLE_SHOW)
                                    Tools.saveAppSettings(mContext, mAppSettings);
                            }
                        });
                        AlertDialog dialog2 = builder.create();
                        dialog2.show();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Scales the time-of-day frame and all its children by a fraction derived from the display
        // metrics.
        Tools.scaleViewAndChildren(timeOfDayMainFrame, Tools.scaleFraction(metrics));

        return rootView;
    }

    View.OnClickListener goToHistory = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = CategoryWorkouts.prepareWorkoutIntent(mActivity,mAppSettings,WorkoutHistory.class);
            // The WORKOUT_HISTORY request code lets the hosting activity tell this result apart
            // from CATEGORY_WORKOUTS.
            mActivity.startActivityForResult(intent,WakeupShow.WORKOUT_HISTORY);
        }
    };

    /**
     * Formats the workout name with its minutes, e.g. a 10-minute workout becomes "Name (…)",
     * where the part in brackets is the num_min string filled with 10.
     */
    private String getQuickStartTitle(WorkoutItem workout) {
        final String minutes = String.format(getString(R.string.num_min),workout.minutes);
        return String.format("%s (%s)",workout.workoutDisplayName,minutes);
    }

    private void update() {
        updateQuickStartWorkoutTitle();
        // The favorites card stays in the list but is hidden while there are no favorites.
        Tools.setExistence(categoryLayout.findViewWithTag("workout_favorites"), mAppSettings.workoutHandler.workoutFavorites.size() > 0);

        Tools.setExistence(bronzeLayout,mAppSettings.workoutHandler.hasBronzeAwardNow());
        Tools.setExistence(silverLayout,mAppSettings.workoutHandler.hasSilverAwardNow());
        Tools.setExistence(goldLayout,mAppSettings.workoutHandler.hasGoldAwardNow());

        // Relies on a card tagged "workout_28_days" being present, which getCategories provides
        // because it copies every category value.
        View workout28DaysView = categoryLayout.findViewWithTag("workout_28_days");
        Tools.updateWorkout28DaysView((String)workout28DaysView.getTag(),workout28DaysView.findViewById(R.id.workoutProgressLayout),mAppSettings,mContext);

        long currentTime = System.currentTimeMillis();
        int weekCounter = mAppSettings.workoutHandler.getWeekCounter(currentTime);
        WorkoutWeekScores workoutWeekScores = mAppSettings.workoutHandler.getWeekScore(weekCounter);
        Tools.updateWeekScore(workoutWeekScoreChart, workoutWeekScores, null);

        // Each medal has its own preference key, so each share prompt is independent of the
        // others.
        checkAwardsSharing(mAppSettings.workoutHandler.hasBronzeAwardNow(), R.drawable.medal_bronze, "bronzeShareOnce");
        checkAwardsSharing(mAppSettings.workoutHandler.hasSilverAwardNow(), R.drawable.medal_silver, "silverShareOnce");
        checkAwardsSharing(mAppSettings.workoutHandler.hasGoldAwardNow(), R.drawable.medal_gold, "goldShareOnce");
    }

    private void checkAwardsSharing(boolean haveIt, int resId, String shareOncePref) {
        if (haveIt) {
            // The flag is committed before the dialog shows, so the prompt appears at most once
            // per medal, even if it is dismissed or answered no.
            if (!mSettings.getBoolean(shareOncePref,false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.share);
                builder.setMessage(R.string.share_award);
                builder.setIcon(resId);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes simply clicks the share view, reusing whatever
                        // Tools.prepareWorkoutPromoLayout attached to it.
                        share.callOnClick();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                SharedPreferences.Editor ed = mSettings.edit();
                ed.putBoolean(shareOncePref,true);
                ed.commit();
                dialog.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Auto start needs show data with autoStartWorkout set and runs only once; onTapped is
        // reported to the show callback before the workout is opened.
        if (autoStarted || wakeupShowData == null || !wakeupShowData.autoStartWorkout) return;
        autoStarted = true;
        mWakeupShowCallback.onTapped();
        quickStartWorkout();
    }

    void quickStartWorkout() {
        // Opens the quick-start workout's own category and passes the workout itself, so the
        // category activity receives it as the "quickStart" extra.
        openCategory(mAppSettings.workoutHandler.quickStartWorkout.workoutCategory, mAppSettings.workoutHandler.quickStartWorkout);
    }

    /**
     * Extras: the category value, its display entry looked up in the parallel entry/value arrays,
     * and a "quickStart" item only when one is given. Card taps pass null, so no quickStart extra
     * is sent.
     */
    private void openCategory(String categoryValue, WorkoutItem quickStart) {
        Intent intent = CategoryWorkouts.prepareWorkoutIntent(mActivity,mAppSettings, CategoryWorkouts.class);
        intent.putExtra("categoryValue",categoryValue);
        intent.putExtra("categoryEntry",
                Tools.entryForValue(categoryValue,
                        getResources().getStringArray(R.array.workoutCategoryEntries),
                        getResources().getStringArray(R.array.workoutCategoryValues))
        );
        if (quickStart != null)
            intent.putExtra("quickStart",quickStart);
        mActivity.startActivityForResult(intent,WakeupShow.CATEGORY_WORKOUTS);
    }

    void updateQuickStartWorkoutTitle() {
        quickStartWorkoutName.setText(getQuickStartTitle(mAppSettings.workoutHandler.quickStartWorkout));
    }

    @Override
    public int getPresentationTime() {
        // How long this page is presented comes from the show data's workoutPresentDuration.
        return wakeupShowData.workoutPresentDuration;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mActivity == null) return;
        // The training notification is cancelled whenever the page starts.
        WorkoutReminder.osNotifyCancelTraining(mContext);

        update();
    }

    public void onWindowFocusChanged(boolean hasFocus) {

    }

    /**
     * Clears both lists and refills them in parallel from the entry and value arrays, so index i
     * of one always matches index i of the other. Outside the separate app the first category
     * stays first and the middle ones follow the last four: seven values v0 to v6 give v0, v3, v4,
     * v5, v6, v1, v2. In the separate app the array order is kept.
     */
    public void getCategories(ArrayList<String> categoryEntries, ArrayList<String> categoryValues) {
        categoryEntries.clear();
        categoryValues.clear();
        String [] workoutCategoryEntries = getResources().getStringArray(R.array.workoutCategoryEntries);
        String [] workoutCategoryValues = getResources().getStringArray(R.array.workoutCategoryValues);

        categoryEntries.add(workoutCategoryEntries[0].toString());
        categoryValues.add(workoutCategoryValues[0].toString());

        if (!Tools.isSeperateApp()) {
            // the last four categories are listed right after the first one
            for (int i = workoutCategoryValues.length-4; i < workoutCategoryValues.length; i++) {
                categoryEntries.add(workoutCategoryEntries[i].toString());
                categoryValues.add(workoutCategoryValues[i].toString());
            }
            for (int i = 1; i < workoutCategoryValues.length-4; i++) {
                categoryEntries.add(workoutCategoryEntries[i].toString());
                categoryValues.add(workoutCategoryValues[i].toString());
            }
        } else {
            for (int i = 1; i < workoutCategoryValues.length; i++) {
                categoryEntries.add(workoutCategoryEntries[i].toString());
                categoryValues.add(workoutCategoryValues[i].toString());
            }
        }
    }

}
