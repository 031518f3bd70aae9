/*
 * Builds the vibration page of an alarm's settings: the activity adds a VibrationFragment and then
 * hands it a VibratorCompatible taken from the system service. The fragment loads pref_vibration,
 * copies each value from baseAlarmSettingsData.mAlarmSettings into its preference, and installs
 * listeners that write the user's choice back into that same object and call
 * onAlarmSettingChanged. The interval and length listeners also play a short sample on the
 * vibrator, so the user can feel the new setting. updateUI, run once at the end of onCreate, greys
 * out every vibration detail while vibration is off and fills in the summaries.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.HardwareManager.VibratorCompatible;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

public class VibrationSettingsActivity extends BaseAlarmSettingsActivity {
    /**
     * One field per preference lets updateUI reach the rows after onCreate. All of them are
     * assigned in onCreate before updateUI runs, and updateUI depends on that because it
     * dereferences six of them without checks.
     */
    public static class VibrationFragment extends BaseAlarmSettingsFragment {
        SwitchPreference vibrationActive;
        ListPreference vibrationStartMinutes;
        ListPreference vibrationRampDurationMinutes;
        ListPreference vibrationStartIntervalSeconds;
        ListPreference vibrationFinalIntervalSeconds;
        ListPreference vibrationStartLengthMilliseconds;
        ListPreference vibrationFinalLengthMilliseconds;
        /**
         * Set by the enclosing activity right after the fragment is added, not by the fragment
         * itself. It is read only inside the interval and length change listeners, so it is first
         * needed when the user edits one of those values.
         */
        public VibratorCompatible vibrator;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_vibration);


            // Vibration aktiv
            vibrationActive = (SwitchPreference) findPreference("vibrationActive");
            // Overrides whatever the switch loaded from pref_vibration with this alarm's stored
            // flag, so the screen shows the alarm being edited.
            vibrationActive.setChecked(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            vibrationActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The switch delivers a Boolean, and returning true lets the preference keep
                    // the new state. This listener does not call updateUI itself; it only records
                    // the flag and reports the change.
                    baseAlarmSettingsData.mAlarmSettings.vibrationActive = (boolean) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            // Vibration starten vor Minuten
            vibrationStartMinutes = (ListPreference) findPreference("vibrationStartMinutes");
            // ListPreference holds strings, so the int is turned into text with String.valueOf
            // here and parsed back with Integer.valueOf in the listener. Every list below uses the
            // same round trip.
            vibrationStartMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes));
            // Registered through Tools.lockPreference instead of setOnPreferenceChangeListener.
            // The listener it is given follows the same write-back-and-notify pattern as the other
            // rows.
            Tools.lockPreference(vibrationStartMinutes, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            }, null);

            // Dauer Anstieg Vibration
            vibrationRampDurationMinutes = (ListPreference) findPreference("vibrationRampDurationMinutes");
            vibrationRampDurationMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationRampDurationMinutes));
            vibrationRampDurationMinutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationRampDurationMinutes = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            });

            // Starting interval
            vibrationStartIntervalSeconds = (ListPreference) findPreference("vibrationStartIntervalSeconds");
            vibrationStartIntervalSeconds.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationStartIntervalSeconds));
            vibrationStartIntervalSeconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationStartIntervalSeconds = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    // A sample plays only for intervals of at most 5 seconds, which keeps it
                    // short; longer choices are saved without feedback. The sample pairs the new
                    // interval with the stored start length. For example, length 500 and interval
                    // 3 give {0, 500, 3000, 500}. The seconds-to-milliseconds product is computed
                    // as an int before it widens to long.
                    if (baseAlarmSettingsData.mAlarmSettings.vibrationStartIntervalSeconds <= 5) {
                        // demo pattern: pause, vibrate, interval, vibrate
                        long[] startStopShow = {0,
                                baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds,
                                baseAlarmSettingsData.mAlarmSettings.vibrationStartIntervalSeconds * 1000,
                                baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds};
                        // -1 is the repeat argument; under Android's vibrate(long[], int)
                        // convention it plays the pattern once without looping.
                        vibrator.vibrate(startStopShow, -1);
                    }
                    return true;
                }
            });

            // Final interval
            vibrationFinalIntervalSeconds = (ListPreference) findPreference("vibrationFinalIntervalSeconds");
            vibrationFinalIntervalSeconds.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationFinalIntervalSeconds));
            vibrationFinalIntervalSeconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationFinalIntervalSeconds = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    // Same sample as for the start interval, but built from the final length and
                    // final interval: length 1000 and interval 2 give {0, 1000, 2000, 1000}.
                    if (baseAlarmSettingsData.mAlarmSettings.vibrationFinalIntervalSeconds <= 5) {
                        // demo pattern: pause, vibrate, interval, vibrate
                        long[] startStopShow = {0,
                                baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds,
                                baseAlarmSettingsData.mAlarmSettings.vibrationFinalIntervalSeconds * 1000,
                                baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds};
                        vibrator.vibrate(startStopShow, -1);
                    }
                    return true;
                }
            });

            // Starting length
            vibrationStartLengthMilliseconds = (ListPreference) findPreference("vibrationStartLengthMilliseconds");
            vibrationStartLengthMilliseconds.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds));
            vibrationStartLengthMilliseconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    // Plays one pulse whose length is read back from the settings object just
                    // written, so the user feels the exact duration chosen.
                    vibrator.vibrate(baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds);
                    return true;
                }
            });

            // Final length
            vibrationFinalLengthMilliseconds = (ListPreference) findPreference("vibrationFinalLengthMilliseconds");
            vibrationFinalLengthMilliseconds.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds));
            vibrationFinalLengthMilliseconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    vibrator.vibrate(baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds);
                    return true;
                }
            });


            // Must come after every preference field above is assigned, since updateUI reads them.
            updateUI();
        }

        @Override
        public void updateUI() {

            // Each detail row follows the master switch: with vibrationActive false, all six are
            // disabled but keep their values and summaries.
            vibrationStartMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            // Inserts the relative time from Tools.formatRelWakeupTime into the
            // increment_gently_time format string.
            vibrationStartMinutes.setSummary(String.format(
                    context.getString(R.string.increment_gently_time),
                    Tools.formatRelWakeupTime(context, baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes)));
            vibrationRampDurationMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            // The ramp summary depends on both the start minutes and the ramp duration, so it is
            // rebuilt whenever updateUI runs, not only when the ramp row changes.
            vibrationRampDurationMinutes.setSummary(Tools.updateRiseDurationSummary(context, baseAlarmSettingsData.mAlarmSettings.vibrationStartMinutes, baseAlarmSettingsData.mAlarmSettings.vibrationRampDurationMinutes));

            vibrationStartIntervalSeconds.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            // Shows the entry that matches the stored number, found by
            // Tools.entryAsNumberForValue, rather than the raw value.
            vibrationStartIntervalSeconds.setSummary(Tools.entryAsNumberForValue(baseAlarmSettingsData.mAlarmSettings.vibrationStartIntervalSeconds, vibrationStartIntervalSeconds));
            vibrationFinalIntervalSeconds.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            vibrationFinalIntervalSeconds.setSummary(Tools.entryAsNumberForValue(baseAlarmSettingsData.mAlarmSettings.vibrationFinalIntervalSeconds, vibrationFinalIntervalSeconds));

            vibrationStartLengthMilliseconds.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            vibrationStartLengthMilliseconds.setSummary(Tools.entryAsNumberForValue(baseAlarmSettingsData.mAlarmSettings.vibrationStartLengthMilliseconds, vibrationStartLengthMilliseconds));
            vibrationFinalLengthMilliseconds.setEnabled(baseAlarmSettingsData.mAlarmSettings.vibrationActive);
            vibrationFinalLengthMilliseconds.setSummary(Tools.entryAsNumberForValue((baseAlarmSettingsData.mAlarmSettings.vibrationFinalLengthMilliseconds), vibrationFinalLengthMilliseconds));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VibrationFragment vibrationFragment;
        // The assignment inside the argument keeps a reference to the fragment, so the vibrator
        // can be attached after addAlarmSettingsFragment returns.
        addAlarmSettingsFragment(vibrationFragment = new VibrationFragment(), savedInstanceState);
        vibrationFragment.vibrator = VibratorCompatible.getFromSystemService(this);
    }
}
