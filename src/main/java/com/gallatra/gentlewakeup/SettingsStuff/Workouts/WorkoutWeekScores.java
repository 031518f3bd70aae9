/*
 * Adds to a week's summed scores the number of days that met the daily minimum, as getWeekScore
 * fills them.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import java.io.Serializable;

public class WorkoutWeekScores extends WorkoutScores implements Serializable {
    public int numDaysOfWeek;
    public boolean goalReached;

    /**
     * Gives the eight scores, then the day count, each followed by a space.
     */
    public String getScoreString () {
        String result = "";
        for (int i = 0; i < ID_SCORE_SIZE; i++)
            result += score[i] + " ";
        result += numDaysOfWeek+ " ";
        return result;
    }

}
