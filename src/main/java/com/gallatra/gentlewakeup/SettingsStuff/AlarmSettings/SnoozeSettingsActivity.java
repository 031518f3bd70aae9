/*
 * Shows one alarm's snooze options as a preference screen and writes each edit straight into
 * baseAlarmSettingsData.mAlarmSettings. The activity only hosts SnoozeFragment. The fragment
 * inflates pref_snooze, looks up each preference by key and seeds it from the alarm's settings. It
 * then attaches a listener that stores the new value and calls onAlarmSettingChanged; several
 * entries receive their listeners through Tools.lockPreference instead of registering them
 * directly. updateUI then derives the summaries from the stored values and enables the dependent
 * entries only while snoozing is allowed.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.ListenerNumberResult;
import com.gallatra.gentlewakeup.Tools.Tools;

/**
 * The activity first builds its base state, then adds a new SnoozeFragment and passes the saved
 * state along to addAlarmSettingsFragment.
 */
public class SnoozeSettingsActivity extends BaseAlarmSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addAlarmSettingsFragment(new SnoozeFragment(), savedInstanceState);

    }

    public static class SnoozeFragment extends BaseAlarmSettingsFragment {

        /**
         * These fields are filled in onCreate by key. updateUI dereferences every one of them, so
         * each key must exist in pref_snooze.
         */
        SwitchPreference snoozePossible;
        ListPreference snoozeLengthMinutes;
        ListPreference snoozeShortenMinutes;
        ListPreference snoozePossibleMinutes;
        Preference snoozePossibleTimes;
        ListPreference rampDurationMinutesAfterSnooze;
        EditTextPreference snoozeText;
        ListPreference snoozeModes;
        SwitchPreference snoozeAutoEnabled;
        Preference snoozeAutoTime;

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // This must run before any findPreference call, because the lookups below resolve
            // their keys against the hierarchy this line inflates.
            addPreferencesFromResource(R.xml.pref_snooze);

            //---- Snooze ----
            snoozePossible = (SwitchPreference) findPreference("snoozePossible");
            // The switch is seeded from the alarm's stored flag rather than from shared preference
            // state, so each alarm shows its own value.
            snoozePossible.setChecked(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            snoozePossible.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The cast holds because a SwitchPreference reports a Boolean. Returning true
                    // accepts the change, so the switch shows the new state.
                    baseAlarmSettingsData.mAlarmSettings.snoozePossible = (Boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            snoozeAutoEnabled = (SwitchPreference) findPreference("snoozeAutoEnabled");
            snoozeAutoEnabled.setChecked(baseAlarmSettingsData.mAlarmSettings.snoozeAutoEnabled);
            // The change listener is handed to Tools.lockPreference with request code 901 instead
            // of being set directly. The final null fills the click-listener slot.
            Tools.lockPreference(snoozeAutoEnabled, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.snoozeAutoEnabled = (Boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            }, null);

            snoozeAutoTime = (Preference) findPreference("snoozeAutoTime");
            // Here the roles are reversed: there is no change listener, only a click listener,
            // because the value comes from a number dialog rather than from the preference itself.
            Tools.lockPreference(snoozeAutoTime, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog opens with the current value as its text. The result arrives
                    // later through the callback, so the setting is written in onNumberResult and
                    // not in this method.
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(baseAlarmSettingsData.mAlarmSettings.snoozeAutoTime), false, false, new ListenerNumberResult(){

                        @Override
                        public void onNumberResult(float result) {
                            // A fractional entry is rounded to a whole number, e.g. 2.6 becomes 3
                            // and 2.4 becomes 2.
                            baseAlarmSettingsData.mAlarmSettings.snoozeAutoTime = Math.round(result);
                            onAlarmSettingChanged();
                        }
                    });
                    // Returning false reports that the click was not consumed here; the stored
                    // value only changes inside the dialog callback.
                    return false;
                }
            });


            snoozeLengthMinutes = (ListPreference) findPreference("snoozeLengthMinutes");
            // ListPreference values are strings, so the int setting is converted first, e.g. 10
            // becomes "10". An entry shows as selected only when this string matches one of the
            // list's entry values.
            snoozeLengthMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.snoozeLengthMinutes));
            Tools.lockPreference(snoozeLengthMinutes, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The selected entry value is parsed back to an int, e.g. "10" becomes 10. The
                    // entry values in pref_snooze must be numeric strings, since Integer.valueOf
                    // throws NumberFormatException otherwise.
                    baseAlarmSettingsData.mAlarmSettings.snoozeLengthMinutes = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            }, null);

            snoozePossibleTimes = (Preference) findPreference("snoozePossibleTimes");
            Tools.lockPreference(snoozePossibleTimes, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(baseAlarmSettingsData.mAlarmSettings.snoozePossibleTimes), false, false, new ListenerNumberResult(){

                        @Override
                        public void onNumberResult(float result) {
                            // This uses the same rounding as the automatic snooze time, e.g. 3.5
                            // becomes 4. The rounded count is what the limit_to_snoozes summary
                            // later shows.
                            baseAlarmSettingsData.mAlarmSettings.snoozePossibleTimes = Math.round(result);
                            onAlarmSettingChanged();
                        }
                    });
                    return false;
                }
            });

            snoozeShortenMinutes = (ListPreference) findPreference("snoozeShortenMinutes");
            snoozeShortenMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.snoozeShortenMinutes));
            Tools.lockPreference(snoozeShortenMinutes, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.snoozeShortenMinutes = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            }, null);


            // Unlike the neighbouring list entries, this one registers its listener directly
            // rather than through Tools.lockPreference.
            snoozePossibleMinutes = (ListPreference) findPreference("snoozePossibleMinutes");
            snoozePossibleMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.snoozePossibleMinutes));
            snoozePossibleMinutes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.snoozePossibleMinutes = Integer.valueOf((String)newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            });

            rampDurationMinutesAfterSnooze = (ListPreference) findPreference("rampDurationMinutesAfterSnooze");
            rampDurationMinutesAfterSnooze.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.rampDurationMinutesAfterSnooze));
            Tools.lockPreference(rampDurationMinutesAfterSnooze, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.rampDurationMinutesAfterSnooze = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            }, null);


            snoozeText = (EditTextPreference) findPreference("snoozeText");
            // The free text is stored and shown as is, with no conversion, and it also serves as
            // this entry's summary in updateUI.
            snoozeText.setText(baseAlarmSettingsData.mAlarmSettings.snoozeText);
            snoozeText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.snoozeText = (String)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            snoozeModes = (ListPreference) findPreference("snoozeModes");
            // snoozeModes is kept as the raw entry-value string, so unlike the numeric lists it
            // needs no parsing in either direction.
            snoozeModes.setValue(baseAlarmSettingsData.mAlarmSettings.snoozeModes);
            snoozeModes.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.snoozeModes = (String)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });


            //---- Update UI ----
            updateUI();

        }

        /**
         * updateUI reads every field, so it may only run after onCreate has looked them all up.
         * The snoozePossible switch itself is never disabled; it acts as the master toggle for
         * every other entry here.
         */
        @Override
        public void updateUI() {

            //---- Snooze ----
            snoozeLengthMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            // The summary is the list entry whose value matches the stored number, turned into
            // display text by Tools.entryAsNumberForValue.
            snoozeLengthMinutes.setSummary(Tools.entryAsNumberForValue(baseAlarmSettingsData.mAlarmSettings.snoozeLengthMinutes, snoozeLengthMinutes));

            snoozePossibleMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            snoozePossibleMinutes.setSummary(Tools.entryAsNumberForValue(baseAlarmSettingsData.mAlarmSettings.snoozePossibleMinutes, snoozePossibleMinutes));

            snoozePossibleTimes.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            // limit_to_snoozes is a format string whose argument is the stored count.
            snoozePossibleTimes.setSummary(
                    String.format(context.getString(R.string.limit_to_snoozes), baseAlarmSettingsData.mAlarmSettings.snoozePossibleTimes));

            snoozeShortenMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            // Two steps happen here: the matching entry text is looked up first and then inserted
            // into snooze_shorten_summary.
            snoozeShortenMinutes.setSummary(
                    String.format(activity.getString(R.string.snooze_shorten_summary), Tools.entryAsNumberForValue(baseAlarmSettingsData.mAlarmSettings.snoozeShortenMinutes, snoozeShortenMinutes)));

            snoozeModes.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            snoozeModes.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.snoozeModes, snoozeModes));

            rampDurationMinutesAfterSnooze.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            // The summary text is built by Tools.updateRiseDurationSummary from the stored
            // minutes, with 0 as its second argument.
            rampDurationMinutesAfterSnooze.setSummary(Tools.updateRiseDurationSummary(context, 0, baseAlarmSettingsData.mAlarmSettings.rampDurationMinutesAfterSnooze));

            // Only the enabled state follows snoozePossible; the switch's own on/off state is left
            // as the user set it.
            snoozeAutoEnabled.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            snoozeAutoTime.setSummary(String.format(context.getString(R.string.snooze_auto_summary), baseAlarmSettingsData.mAlarmSettings.snoozeAutoTime));
            // The auto time needs both flags, e.g. snoozing allowed but auto snooze off leaves
            // this entry disabled.
            snoozeAutoTime.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible && baseAlarmSettingsData.mAlarmSettings.snoozeAutoEnabled);

            snoozeText.setEnabled(baseAlarmSettingsData.mAlarmSettings.snoozePossible);
            // The summary echoes the stored text, so it is empty when no snooze text has been
            // entered.
            snoozeText.setSummary(baseAlarmSettingsData.mAlarmSettings.snoozeText);
        }
    }
}
