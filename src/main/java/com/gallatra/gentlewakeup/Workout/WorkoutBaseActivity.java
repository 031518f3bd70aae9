/*
 * Base activity for the workout screens. onCreate loads AppSettings from shared preferences
 * together with workout history and lets the window show over the lock screen. onStart cancels the
 * training notification and calls the update() hook, which is empty here. onActivityResult reloads
 * both after any child activity returns, so changes made there are seen. The static intent helpers
 * pass appSettings to child activities, and the row helpers bind a workout's favorite toggle, the
 * duration and date pickers for my activities, its description and its week-score chart.
 */
package com.gallatra.gentlewakeup.Workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutItem;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutScores;
import com.gallatra.gentlewakeup.SettingsStuff.Workouts.WorkoutWeekScores;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.github.mikephil.charting.charts.BarChart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WorkoutBaseActivity extends AppCompatActivity {
    Context context;
    SharedPreferences settings;
    AppSettings appSettings;
    DisplayMetrics metrics;
    /**
     * Formats the my-activities date button when the date is not today, e.g. 5 March shows as
     * "05/03".
     */
    DateFormat df = new SimpleDateFormat("dd/MM");

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request and result code, reloading settings and history that a child
        // activity may have changed.
        appSettings.getSettings(settings);
        appSettings.workoutHandler.loadWorkoutHistory(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        WorkoutReminder.osNotifyCancelTraining(this);
        update();
    }

    /**
     * Hook called from onStart; it does nothing here.
     */
    public void update() {
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            // The Up button finishes with RESULT_OK, sending back the intent this activity was
            // started with.
            this.setResult(Activity.RESULT_OK, getIntent());
            this.finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        settings = Tools.getSettings(this);
        getIntent();
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        appSettings = new AppSettings(context);
        appSettings.getSettings(settings);
        appSettings.workoutHandler.loadWorkoutHistory(context);
        // Lets this screen appear over the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
     }

    void openSubWorkout(int requestCode, Class<?> classToOpen) {
        openWorkout(WorkoutBaseActivity.this,appSettings,requestCode,classToOpen);
    }

    Intent prepareWorkoutIntent(Class<?> classToOpen) {
        return prepareWorkoutIntent(this,appSettings,classToOpen);
    }

    /**
     * Static so callers outside an activity subclass can build the intent; the settings travel
     * under the "appSettings" extra.
     */
    static Intent prepareWorkoutIntent(Activity activity, AppSettings appSettings, Class<?> classToOpen) {
        Intent subWorkoutIntent = new Intent(activity,classToOpen);
        subWorkoutIntent.putExtra("appSettings",appSettings);
        return subWorkoutIntent;
    }

    static void openWorkout(Activity activity, AppSettings appSettings, int requestCode, Class<?> classToOpen) {
        activity.startActivityForResult(prepareWorkoutIntent(activity,appSettings,classToOpen),requestCode);
    }

    /**
     * Scales every score in proportion to the new duration, multiplying before dividing by the old
     * minutes: a score of 10 for 20 minutes set to 30 minutes becomes 10 * 30 / 20 = 15. The
     * minutes are replaced only after the loop, because the loop divides by the old value.
     */
    void setWorkoutMinutes(WorkoutItem quickStartWorkout, int newMinutes) {
        for (int i = 0; i < WorkoutScores.ID_SCORE_SIZE; i++) {
            quickStartWorkout.workoutScores.score[i] = quickStartWorkout.workoutScores.score[i] * newMinutes / quickStartWorkout.minutes;
        }
        quickStartWorkout.minutes = newMinutes;
    }

    /**
     * Toggles favorite by workout name: removes the match if found, otherwise adds the workout. It
     * saves the settings at once and then redraws the icon.
     */
    void switchFavoriteImage(ImageView favoriteImage, WorkoutItem workout) {
        int pos = appSettings.workoutHandler.workoutFavoritesPos(workout.workoutName);
        if (pos >= 0)
            appSettings.workoutHandler.workoutFavorites.remove(pos);
        else
            appSettings.workoutHandler.workoutFavorites.add(workout);
        Tools.saveAppSettings(context,appSettings);
        updateFavoriteImage(favoriteImage,workout);
    }

    void updateFavoriteImage(ImageView favoriteImage, WorkoutItem workout) {
        int pos = appSettings.workoutHandler.workoutFavoritesPos(workout.workoutName);
        if (pos >= 0)
            favoriteImage.setImageResource(R.drawable.favorite_on);
        else
            favoriteImage.setImageResource(R.drawable.favorite_off);
    }

    /**
     * Tags the row with its workout. Each click handler walks four parents up from the clicked
     * view to find the row and reads the workout from its tag at click time, so the row layout
     * must keep that nesting depth. The duration and date buttons exist only for my-activities
     * workouts.
     */
    void prepareWorkoutRow(View workoutRow, WorkoutItem workout, final String categoryValue) {
        final ImageView favoriteImage = (ImageView)workoutRow.findViewById(R.id.favoriteImage);
        final Button plus30min = (Button)workoutRow.findViewById(R.id.plus30min);
        final Button dateButton = (Button) workoutRow.findViewById(R.id.date);
        final BarChart workoutWeekScoreChart = (BarChart)workoutRow.findViewById(R.id.workoutWeekScoreChart);

        workoutRow.setTag(workout);

        Tools.prepareWorkoutWeekScoreView(context, workoutWeekScoreChart);

        Tools.setExistence(plus30min,workout.workoutCategory.equals("workout_my_activities"));
        Tools.setExistence(dateButton,workout.workoutCategory.equals("workout_my_activities"));

        plus30min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final LinearLayout workoutRow = (LinearLayout)Tools.getParent(v,4);
                final WorkoutItem workout = (WorkoutItem)workoutRow.getTag();
                final String [] workoutDurationEntries = getResources().getStringArray(R.array.workoutDurationEntries);
                final CharSequence [] workoutDurationValues = getResources().getStringArray(R.array.workoutDurationValues);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.duration);
                builder.setItems(workoutDurationEntries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entries and values are parallel arrays; the chosen value is parsed as
                        // whole minutes and the row is redrawn.
                        setWorkoutMinutes(workout, Integer.parseInt(workoutDurationValues[which].toString()));
                        updateWorkoutRow(workoutRow, categoryValue);
                    }
                });
                builder.create().show();
            }
        });
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final LinearLayout workoutRow = (LinearLayout)Tools.getParent(v,4);
                final WorkoutItem workout = (WorkoutItem)workoutRow.getTag();
                final Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTimeInMillis(workout.time);
                // The picker opens on the workout's current date. The chosen date is stored with
                // the hour, minute and second set to zero.
                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year,monthOfYear,dayOfMonth,0,0,0);
                        workout.time = calendar.getTimeInMillis();
                        updateWorkoutRow(workoutRow,categoryValue);
                    }
                }, calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH), calendar.get(java.util.Calendar.DATE));

                dialog.show();
            }
        });

        // The favorite icon is hidden for a 28-day workout that hasn't been started.
        Tools.setExistence(favoriteImage,!Tools.isWorkout28DaysButNotStarted(categoryValue,appSettings));
        updateFavoriteImage(favoriteImage,workout);
        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout workoutRow = (LinearLayout)Tools.getParent(v,4);
                WorkoutItem workout = (WorkoutItem)workoutRow.getTag();
                switchFavoriteImage((ImageView)v,workout);
            }
        });

        TextView workoutName = (TextView)workoutRow.findViewById(R.id.workoutName);
        workoutName.setText(workout.workoutDisplayName);
    }

    /**
     * Redraws a row from the workout in its tag; prepareWorkoutRow must have set that tag first.
     */
    public void updateWorkoutRow(LinearLayout workoutRow, String categoryValue) {
        TextView workoutDesc = (TextView)workoutRow.findViewById(R.id.workoutDesc);
        Button dateButton = (Button) workoutRow.findViewById(R.id.date);
        BarChart workoutWeekScoreChart = (BarChart)workoutRow.findViewById(R.id.workoutWeekScoreChart);

        TextView workoutDurationTextView = (TextView)workoutRow.findViewById(R.id.workoutDuration);

        WorkoutItem workout = (WorkoutItem)workoutRow.getTag();
        String workoutDuration = Tools.getDurationString(workout.minutes);
        workoutDurationTextView.setText(workoutDuration);
        // A 28-day workout that hasn't been started shows the 28-days label in place of its
        // duration, and its chart is hidden.
        if (Tools.isWorkout28DaysButNotStarted(categoryValue,appSettings)) {
            workoutDurationTextView.setText(R.string.days_28);
            Tools.setExistence(workoutWeekScoreChart,false);
        }
        if (workout.workoutCategory.equals("workout_my_activities")) {
            // Compares day counters, so any time on the current day shows "today"; other days use
            // the dd/MM format.
            if (appSettings.workoutHandler.getDayCounter(workout.time) == appSettings.workoutHandler.getDayCounter(System.currentTimeMillis()))
                dateButton.setText(R.string.today);
            else
                dateButton.setText(df.format(workout.time));
        } else {
            // Outside my activities the date button is always hidden, repeating what
            // prepareWorkoutRow set.
            Tools.setExistence(dateButton,false);
        }

        long currentTime = System.currentTimeMillis();
        int weekCounter = appSettings.workoutHandler.getWeekCounter(currentTime);
        WorkoutWeekScores workoutWeekScores = appSettings.workoutHandler.getWeekScore(weekCounter);
        // This is the same week's score with this workout counted in, drawn together with the
        // overall score.
        WorkoutWeekScores workoutWeekScoresWithWorkout = appSettings.workoutHandler.getWeekScore(weekCounter,workout);

        String workoutDescriptionString = "";
        // The target labels are added through Tools.addCommaList in a fixed order: beginners,
        // sporty, overweight, seniors, families. With no target flag set, the description stays
        // empty.
        if (workout.target[WorkoutItem.ID_TARGET_BEGINNER])
            workoutDescriptionString = Tools.addCommaList(workoutDescriptionString,getString(R.string.beginners));
        if (workout.target[WorkoutItem.ID_TARGET_SPORTY])
            workoutDescriptionString = Tools.addCommaList(workoutDescriptionString,getString(R.string.sporty));
        if (workout.target[WorkoutItem.ID_TARGET_CURVY])
            workoutDescriptionString = Tools.addCommaList(workoutDescriptionString,getString(R.string.overweight));
        if (workout.target[WorkoutItem.ID_TARGET_SENIORS])
            workoutDescriptionString = Tools.addCommaList(workoutDescriptionString,getString(R.string.seniors));
        if (workout.target[WorkoutItem.ID_TARGET_FAMILIES])
            workoutDescriptionString = Tools.addCommaList(workoutDescriptionString, getString(R.string.families));
        workoutDesc.setText(workoutDescriptionString);

        // Draws the current week's score together with the score that includes this workout.
        Tools.updateWeekScore(workoutWeekScoreChart, workoutWeekScores, workoutWeekScoresWithWorkout);
    }

}
