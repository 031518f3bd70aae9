/*
 * Holds eight per-category workout scores, filled from a parsed definition line or from
 * preferences under the keys score0 to score7.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.Tools.SettingsBase;

import java.io.Serializable;

public class WorkoutScores extends SettingsBase implements Serializable {
    public int[] score = new int[ID_SCORE_SIZE];

    /**
     * Position of the first score in a WorkoutItem definition line, so the scores occupy fields 3
     * to 10.
     */
    public static final int ID_SCORE_OFFSET = 3;
    public static final int ID_SCORE_ABS = 0;
    public static final int ID_SCORE_BUTT = 1;
    public static final int ID_SCORE_CHEST = 2;
    public static final int ID_SCORE_LEGS = 3;
    public static final int ID_SCORE_ARMS = 4;
    public static final int ID_SCORE_BACK = 5;
    public static final int ID_SCORE_SHOULDERS = 6;
    public static final int ID_SCORE_STRETCH = 7;
    public static final int ID_SCORE_SIZE = 8;

    public WorkoutScores() {}

    public WorkoutScores (SharedPreferences settings, String postFix) {
        this.settings = settings;
        this.postFix = postFix;
        getSettings();
    }

    /**
     * Expects at least 11 fields, and each of fields 3 to 10 must parse as an integer.
     */
    public WorkoutScores (String[] parseStrings) {
        for (int i = ID_SCORE_ABS; i < ID_SCORE_SIZE; i++)
            score[i] = Integer.parseInt(parseStrings[i + ID_SCORE_OFFSET]);
    }

    public void getSettings () {
        for (int i = 0; i < ID_SCORE_SIZE; i++)
            score[i] = get("score"+String.valueOf(i), score[i]);
    }
    public void putSettings () {
        for (int i = 0; i < ID_SCORE_SIZE; i++)
            put("score"+String.valueOf(i), score[i]);
    }

    /**
     * Returns an empty string.
     */
    public String toString() {
        return  "";
    }
}
