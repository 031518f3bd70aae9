/*
 * Round-trips one workout through SharedPreferences. putSettings writes the history into an
 * editor, commit stores it, and getSettings on a new handler must rebuild the same entry,
 * including its minutes and long time stamp.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkoutHistoryHandlerTest {

    @Test
    public void historyListSurvivesSharedPreferences() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("test", Context.MODE_PRIVATE);
        WorkoutHistoryHandler saved = new WorkoutHistoryHandler();
        WorkoutItem item = new WorkoutItem();
        item.workoutName = "stretch";
        item.workoutCategory = "morning";
        item.minutes = 12;
        item.time = 1234567L;
        saved.workoutHistory.add(item);
        SharedPreferences.Editor editor = preferences.edit();
        saved.putSettings(editor);
        // commit writes synchronously, so the getSettings call below reads the saved history.
        editor.commit();

        // A second handler, not the saved one, so the values can only have come back from the
        // preferences.
        WorkoutHistoryHandler loaded = new WorkoutHistoryHandler();
        loaded.getSettings(preferences);
        assertEquals(1, loaded.workoutHistory.size());
        assertEquals("stretch", loaded.workoutHistory.get(0).workoutName);
        assertEquals(12, loaded.workoutHistory.get(0).minutes);
        assertEquals(1234567L, loaded.workoutHistory.get(0).time);
    }
}
