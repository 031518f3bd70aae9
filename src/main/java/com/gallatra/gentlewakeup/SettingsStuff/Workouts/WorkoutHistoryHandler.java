/*
 * Holds the workout history list and stores it under one key. WorkoutHandler loads and saves it
 * and keeps it in newest-first order.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import com.gallatra.gentlewakeup.Tools.SettingsBase;
import com.gallatra.gentlewakeup.Tools.SettingsBaseAdder;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkoutHistoryHandler  extends SettingsBase implements Serializable, SettingsBaseAdder{

    public ArrayList<WorkoutItem> workoutHistory = new ArrayList<>();

    /**
     * Supplies a fresh WorkoutItem for each stored element when the list is read.
     */
    public SettingsBase newSetting ()   { return new WorkoutItem(); }

    public void getSettings () {
        workoutHistory = get("workoutHistory", workoutHistory, this);
    }

    public void putSettings () {
        put("workoutHistory", workoutHistory);
    }

    @Override
    public String toString() {
        // Reports only the number of entries.
        return  ", workoutHistory:" + workoutHistory.size();
    }



}
