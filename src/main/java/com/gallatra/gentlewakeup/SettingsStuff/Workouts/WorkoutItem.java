/*
 * Describes one workout, either parsed from a pipe-separated definition line or restored from
 * preferences, and serves as a history entry once time is set. It carries eight category scores in
 * a WorkoutScores object, five target-group flags and an optional weekday slot.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.Tools.SettingsBase;

import java.io.Serializable;

public class WorkoutItem extends SettingsBase implements Serializable, Cloneable {
    public String workoutName;
    public String workoutCategory;
    public String workoutDisplayName;
    public int minutes;
    public int skipIntro;
    public WorkoutScores workoutScores = new WorkoutScores();
    /**
     * Indexed by the ID_TARGET_ constants.
     */
    public boolean[] target = new boolean[ID_TARGET_SIZE];
    /**
     * Epoch milliseconds, which WorkoutHandler turns into day numbers.
     */
    public long time;

    /**
     * Set only by the parsing constructor and 0 otherwise; getSettings and putSettings do not
     * touch it.
     */
    private int workoutDay;

    /**
     * Field positions in a definition line: 0 name, 1 minutes, 2 skip minutes, 3 to 10 scores, 11
     * to 15 targets, 16 workout day.
     */
    static final int ID_YOUTUBE = 0;
    static final int ID_MINUTES = 1;
    static final int ID_SKIP_MINUTES = 2;
    static final int ID_TARGET_OFFSET = 11;
    static final int ID_WORKOUT_DAY = 16;
    public static final int ID_TARGET_BEGINNER  = 0;
    public static final int ID_TARGET_SPORTY    = 1;
    public static final int ID_TARGET_CURVY     = 2;
    public static final int ID_TARGET_SENIORS   = 3;
    public static final int ID_TARGET_FAMILIES  = 4;
    public static final int ID_TARGET_SIZE      = 5;

    public WorkoutItem() {}

    /**
     * Needs at least 17 fields, else an ArrayIndexOutOfBoundsException; a non-numeric number field
     * throws NumberFormatException. The limit of -1 keeps trailing empty fields, so a blank day
     * field still exists. number is zero-based: "Yoga" with number 0 displays as "Yoga 1".
     */
    public WorkoutItem (String parseString, String workoutCategory, String workoutName, int number) {
        String[] parseStrings = parseString.split("\\|", -1);
        this.workoutCategory = workoutCategory;
        workoutDisplayName = String.format("%s %d", workoutName, number+1);
        this.workoutName = parseStrings[ID_YOUTUBE];
        minutes = Integer.parseInt(parseStrings[ID_MINUTES]);
        skipIntro = Integer.parseInt(parseStrings[ID_SKIP_MINUTES]);
        workoutScores = new WorkoutScores(parseStrings);
        for (int i = 0; i < ID_TARGET_SIZE; i++) {
            target[i] = Boolean.parseBoolean(parseStrings[ID_TARGET_OFFSET + i]);
        }
        // An empty day field leaves workoutDay at 0.
        if (parseStrings[ID_WORKOUT_DAY] != null && !parseStrings[ID_WORKOUT_DAY].isEmpty())
            workoutDay = Integer.parseInt(parseStrings[ID_WORKOUT_DAY]);
    }

    /**
     * Shallow copy, so the clone shares workoutScores and target with the original.
     */
    @Override
    public WorkoutItem clone() {
        WorkoutItem clone = null;
        try {
            clone = (WorkoutItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    /**
     * Sets the storage and key suffix before reading, because getSettings uses both.
     */
    public WorkoutItem (SharedPreferences settings, String postFix) {
        this.settings = settings;
        this.postFix = postFix;
        getSettings();
    }

    public void getSettings () {
        workoutName = get("workoutName", workoutName);
        workoutCategory = get("workoutCategory", workoutCategory);
        workoutDisplayName = get("workoutDisplayName", workoutDisplayName);
        minutes = get("minutes", minutes);
        skipIntro = get("skipIntro", skipIntro);
        time = get("time", time);
        // Reads the scores with the same settings and postFix so their keys pair with this item's.
        workoutScores.getSettings(settings, postFix);
        for (int i = 0; i < ID_TARGET_SIZE; i++)
            target[i] = get("target"+String.valueOf(i), target[i]);
    }

    public void putSettings () {
        put("workoutName", workoutName);
        put("workoutCategory", workoutCategory);
        put("workoutDisplayName", workoutDisplayName);
        put("minutes", minutes);
        put("skipIntro", skipIntro);
        put("time", time);
        workoutScores.putSettings(editor, postFix);
        for (int i = 0; i < ID_TARGET_SIZE; i++)
            put("target"+String.valueOf(i), target[i]);
    }

    /**
     * True when the day's position within its week equals workoutDay; for example, day 18 gives 18
     * % 7 = 4.
     */
    public boolean fitsDay (int dayCounter) {
        return dayCounter % 7 == workoutDay;
    }

    public int numTargets () {
        int result = 0;
        for (int i = 0; i < ID_TARGET_SIZE; i++)
            if (target[i])
                result++;
        return result;
    }

    public String toString() {
        return  ", workoutName=" + workoutName + ", workoutCategory=" + workoutCategory + ", workoutDisplayName=" + workoutDisplayName;
    }
}
