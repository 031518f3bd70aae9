/*
 * Settings screen for the daily training reminder, hosting a fragment that binds three preferences
 * from R.xml.pref_workouts to the WorkoutHandler in the app settings. Each preference listener
 * writes the new value into the handler and calls onWorkoutSettingChanged, which saves the
 * settings and reconfigures the reminder. updateUI copies the handler's values back into the
 * switch, the time summary and the selected weekdays.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Workouts;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.format.DateFormat;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.Workout.WorkoutReminder;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings of the workouts: the daily training reminder (on or off, its time and weekdays) and the
 * quicker start.
 */
public class WorkoutsSettingsActivity extends BaseSettingsActivity {
    WorkoutsFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefFragment = new WorkoutsFragment();
        addSettingsFragment(prefFragment, savedInstanceState);
    }

    public static class WorkoutsFragment extends BaseSettingsFragment {
        SwitchPreference remindTraining;
        Preference workoutRemindTime;
        MultiSelectListPreference workoutRemindDays;

        /**
         * Looked up on each call, so it always uses the WorkoutHandler that
         * baseSettingsData.mAppSettings holds at that moment.
         */
        WorkoutHandler workoutHandler() {
            return baseSettingsData.mAppSettings.workoutHandler;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_workouts);

            // The key must match the XML; findPreference returns null for an unknown key, and the
            // following call would then throw.
            remindTraining = (SwitchPreference) findPreference("remindTraining");
            remindTraining.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    workoutHandler().remindTraining = (Boolean) newValue;
                    onWorkoutSettingChanged();
                    // Returning true lets the switch take the new state.
                    return true;
                }
            });

            workoutRemindTime = findPreference("workoutRemindTime");
            workoutRemindTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens at the stored hour and minute, in 24-hour form when the app setting
                    // says so; the handler is updated only when a time is set.
                    new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                            workoutHandler().workoutRemindHour = hourOfDay;
                            workoutHandler().workoutRemindMinute = minute;
                            onWorkoutSettingChanged();
                        }
                    }, workoutHandler().workoutRemindHour, workoutHandler().workoutRemindMinute,
                            baseSettingsData.mAppSettings.show24hours).show();
                    return true;
                }
            });

            // The values are the Calendar.DAY_OF_WEEK numbers, i.e. the bits of workoutRepeatWeekdaysBits.
            workoutRemindDays = (MultiSelectListPreference) findPreference("workoutRemindDays");
            workoutRemindDays.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Each selected day number n sets bit n, e.g. Monday (2) and Wednesday (4)
                    // give 4 + 16 = 20; no days selected gives 0.
                    int bits = 0;
                    for (String day : (Set<String>) newValue)
                        bits |= 1 << Integer.parseInt(day);
                    workoutHandler().workoutRepeatWeekdaysBits = bits;
                    onWorkoutSettingChanged();
                    return true;
                }
            });

            // Runs after all three preferences are found, since it writes into each of them.
            updateUI();
        }

        /** Keeps the change and sets or cancels the reminder alarm to match it. */
        void onWorkoutSettingChanged() {
            onAppSettingChanged();
            WorkoutReminder.configureRemindTraining(baseSettingsData.mAppSettings, context);
        }

        @Override
        public void updateUI() {
            remindTraining.setChecked(workoutHandler().remindTraining);

            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(workoutHandler().getRemindTime());
            // Only hour and minute of the reminder time are shown, e.g. 19:05 or 7:05 PM.
            workoutRemindTime.setSummary(DateFormat.format(baseSettingsData.mAppSettings.show24hours ? "HH:mm" : "h:mm a", time));

            Set<String> days = new HashSet<>();
            // Calendar.SUNDAY to SATURDAY are 1 to 7, the same numbers the day listener turns into
            // bits.
            for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
                if (workoutHandler().dayOfWeekActive(day))
                    days.add(String.valueOf(day));
            workoutRemindDays.setValues(days);
            String repeat = workoutHandler().getWeekRepeatString(context);
            // An empty repeat text shows the no-days message instead.
            workoutRemindDays.setSummary(repeat.isEmpty() ? context.getString(R.string.workout_no_days) : repeat);
        }
    }
}
