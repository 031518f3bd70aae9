/*
 * Edits one countdown's settings on a preference screen. The activity creates a CountdownFragment
 * in onCreate and hands it to addCountdownFragment; the fragment loads the preference XML and
 * wires click and change listeners that write straight into baseCountdownData.countdownSettings,
 * calling updateUI after each edit to refresh the summaries. Choosing a style opens a wakeup show
 * for a result with SHOW_WAKEUP_SHOW, and the activity's onActivityResult maps the returned index
 * through the static countdownListEntryValues array that the fragment filled. Anniversary and
 * visibility choices are stored as memorial bits, converted to and from the string keys of two
 * multi-select lists.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.TimePicker;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class CountdownSettingsActivity extends CountdownBaseActivity {
    /**
     * Display labels of the countdown styles, parallel by index with countdownListEntryValues.
     * They are static so the activity's onActivityResult can read what the fragment's onCreate
     * loaded.
     */
    static CharSequence[] countdownListEntries;
    /**
     * Style values parallel to countdownListEntries; an index returned from the style picker is
     * looked up here to get the stored style string.
     */
    static CharSequence[] countdownListEntryValues;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("", "CountdownSettingsActivity");
        // Kept in prefFragment so onActivityResult can write the chosen style into the fragment's
        // data and refresh its screen.
        prefFragment = new CountdownFragment();
        addCountdownFragment(prefFragment, savedInstanceState);
    }

    CountdownFragment prefFragment;
    /**
     * Request code shared by the style picker and the preview; a result is only handled when it
     * also carries a "selectAnswer" extra.
     */
    static final int SHOW_WAKEUP_SHOW = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All four checks must hold (matching code, RESULT_OK, non-null data, extra present);
        // otherwise nothing changes and only super runs.
        if (requestCode == SHOW_WAKEUP_SHOW &&
                resultCode == Activity.RESULT_OK &&
                data != null &&
                data.hasExtra("selectAnswer")) {
            // For example, selectAnswer 2 picks countdownListEntryValues[2]; the default 0 is
            // never used because hasExtra was checked above.
            int selectAnswer = data.getIntExtra("selectAnswer", 0);
            prefFragment.baseCountdownData.countdownSettings.countdownStyle = countdownListEntryValues[selectAnswer].toString();
            prefFragment.updateStyle();
            prefFragment.updateUI();
            // Logs the chosen style value under "countdownStyle" as a "my_select_countdown"
            // analytics event.
            Bundle bundle = new Bundle();
            bundle.putString("countdownStyle", prefFragment.baseCountdownData.countdownSettings.countdownStyle);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("my_select_countdown", bundle);
        }
        // super is called for every result, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Preference fragment for one countdown; each listener changes
     * baseCountdownData.countdownSettings in place and then calls updateUI so the summaries match
     * the data.
     */
    public static class CountdownFragment extends CountdownBaseFragment {
        FirebaseAnalytics eventLogger;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Preferences must be inflated before the findPreference calls below.
            addPreferencesFromResource(R.xml.pref_countdown_settings);

            // Obtain the FirebaseAnalytics instance.
            eventLogger = FirebaseAnalytics.getInstance(context);

            // Fills the activity's static style arrays; they must be set before updateUI at the
            // end of onCreate and before any style result is handled.
            countdownListEntries = baseCountdownData.getEntries(context);
            countdownListEntryValues = baseCountdownData.getEntryValues(context);

            countdownTime = findPreference("countdownTime");
            countdownTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The dialog opens at the stored wake-up hour and minute in 24-hour mode; on
                    // set, both values are overwritten and the summaries refreshed.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            baseCountdownData.countdownSettings.wakeUpHour = hourOfDay;
                            baseCountdownData.countdownSettings.wakeUpMinute = minute;
                            updateUI();
                        }
                    }, baseCountdownData.countdownSettings.wakeUpHour, baseCountdownData.countdownSettings.wakeUpMinute, true);
                    // Back presses and taps outside the dialog do not dismiss it.
                    timePickerDialog.setCancelable(false);
                    timePickerDialog.show();
                    return true;
                }
            });
            countdownStyle = findPreference("countdownStyle");
            countdownStyle.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    CountdownListHandler countdownListHandler = new CountdownListHandler();
                    // Builds one candidate per style: each is a clone of the current settings with
                    // only countdownStyle replaced, so every style can be shown with the user's
                    // other settings while the live settings stay untouched until a choice
                    // returns. Three style values, for example, give three entries that differ
                    // only in style.
                    for (int i = 0; i< countdownListEntryValues.length; i++)  {
                        CountdownSettings countdownSettings = baseCountdownData.countdownSettings.clone();
                        countdownSettings.countdownStyle = countdownListEntryValues[i].toString();
                        countdownListHandler.countdownList.add(countdownSettings);
                    }

                    // Launched for a result with SHOW_WAKEUP_SHOW, so the selection comes back
                    // through the activity's onActivityResult. The data passes the current style,
                    // the candidate list, Tools.SELECT_COUNTDOWN_TRIPLE, and the forecast
                    // resolution and info alpha from the app settings.
                    Tools.showWakeupShow(activity,
                            SHOW_WAKEUP_SHOW, baseSettingsData.mAppSettings,
                            Tools.createWakeupShowData(false, false, 0,
                                    false,
                                    baseSettingsData.mAppSettings.weatherSettingsHandler.forecastResolution,
                                    false, false, 0,
                                    false, "", 0,
                                    true, 0,
                                    baseSettingsData.mAppSettings.infoAlphaWakeupShow,
                                    Tools.SELECT_COUNTDOWN_TRIPLE,
                                    baseCountdownData.countdownSettings.countdownStyle,
                                    countdownListHandler,
                                    false,
                                    0,
                                    false,
                                    null));

                    return true;
                }
            });
            // The cast needs "countdownRepeat" to be a ListPreference in the XML; setValue seeds
            // the list from the stored setting.
            countdownRepeat = (ListPreference) findPreference("countdownRepeat");
            countdownRepeat.setValue(baseCountdownData.countdownSettings.countdownRepeat);
            // Tools.lockPreference receives the change listener together with the fragment,
            // context, activity, settings and 901; the listener stores the new value as a String.
            Tools.lockPreference(countdownRepeat, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseCountdownData.countdownSettings.countdownRepeat = (String) newValue;
                    updateUI();
                    return true;
                }
            }, null);

            Preference preference = findPreference("appearance");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openCountdownSubSettings(CountdownAppearanceActivity.class);
                    return true;
                }
            });

            preference = findPreference("preview");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The preview reuses SHOW_WAKEUP_SHOW, so its result passes through the same
                    // checks in onActivityResult.
                    Tools.showCountdownPreview(activity, SHOW_WAKEUP_SHOW, baseSettingsData, baseCountdownData);
                    return true;
                }
            });

            countdownAnniversaries = (MultiSelectListPreference) findPreference("countdownAnniversaries");
            // Checks the list items from the current bits before the change listener is attached.
            anniversaryDataToUI();
            Tools.lockPreference(countdownAnniversaries, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Each of the seventeen anniversary keys is checked: a key present sets its
                    // bit and an absent one clears it. For example, {"yearly","every100day"} sets
                    // MEMORIAL_yearly and MEMORIAL_every100day and clears the other fifteen;
                    // visibility bits are not touched here.
                    HashSet<String> data = (HashSet<String>) newValue;

                    setMemorialBit(data, "yearly", CountdownSettings.MEMORIAL_yearly);
                    setMemorialBit(data, "monthly", CountdownSettings.MEMORIAL_monthly);
                    setMemorialBit(data, "weekly", CountdownSettings.MEMORIAL_weekly);

                    setMemorialBit(data, "every25month", CountdownSettings.MEMORIAL_every25month);
                    setMemorialBit(data, "every10month", CountdownSettings.MEMORIAL_every10month);
                    setMemorialBit(data, "every5month", CountdownSettings.MEMORIAL_every5month);

                    setMemorialBit(data, "every25week", CountdownSettings.MEMORIAL_every25week);
                    setMemorialBit(data, "every10week", CountdownSettings.MEMORIAL_every10week);
                    setMemorialBit(data, "every5week", CountdownSettings.MEMORIAL_every5week);

                    setMemorialBit(data, "every100day", CountdownSettings.MEMORIAL_every100day);
                    setMemorialBit(data, "every25day", CountdownSettings.MEMORIAL_every25day);
                    setMemorialBit(data, "every10day", CountdownSettings.MEMORIAL_every10day);
                    setMemorialBit(data, "every5day", CountdownSettings.MEMORIAL_every5day);

                    setMemorialBit(data, "funnyDayNumbers", CountdownSettings.MEMORIAL_funnyDayNumbers);
                    setMemorialBit(data, "funnyWeekNumbers", CountdownSettings.MEMORIAL_funnyWeekNumbers);
                    setMemorialBit(data, "funnyMonthNumbers", CountdownSettings.MEMORIAL_funnyMonthNumbers);
                    // The key "funnyFullNumbers" maps to MEMORIAL_funnyYearMonthDayNumbers;
                    // anniversaryDataToUI uses the same pairing, so both must change together.
                    setMemorialBit(data, "funnyFullNumbers", CountdownSettings.MEMORIAL_funnyYearMonthDayNumbers);


                    updateUI();
                    return true;
                }
            }, null);
            countdownVisible = (MultiSelectListPreference) findPreference("countdownVisible");
            // A valid mAppWidgetId means this countdown belongs to a widget.
            if (baseCountdownData.mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // widget countdowns have no visibility setting
                Tools.removePreference(this, countdownVisible);
            } else {
                visibleDataToUI();
                Tools.lockPreference(countdownVisible, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Same pattern for the seven visibility keys: present sets the bit, absent
                        // clears it, and anniversary bits stay as they are.
                        HashSet<String> data = (HashSet<String>) newValue;

                        setMemorialBit(data, "lastMonth", CountdownSettings.MEMORIAL_lastMonth);
                        setMemorialBit(data, "last4Weeks", CountdownSettings.MEMORIAL_last4Weeks);
                        setMemorialBit(data, "last3Weeks", CountdownSettings.MEMORIAL_last3Weeks);
                        setMemorialBit(data, "last2Weeks", CountdownSettings.MEMORIAL_last2Weeks);
                        setMemorialBit(data, "lastWeek", CountdownSettings.MEMORIAL_lastWeek);
                        setMemorialBit(data, "last10Days", CountdownSettings.MEMORIAL_last10Days);

                        setMemorialBit(data, "showAnniversary", CountdownSettings.MEMORIAL_showAnniversaryDay);


                        updateUI();
                        return true;
                    }
                }, null);
            }

            updateUI();
        }

        /**
         * Keeps one bit in step with the set, so every call both adds and removes; a key must be
         * passed here for its bit to be cleared when the user unchecks it.
         */
        private void setMemorialBit(HashSet<String> data, String key, int memorialBit) {
            if (data.contains(key)) {
                baseCountdownData.countdownSettings.addMemorial(memorialBit);
            } else {
                baseCountdownData.countdownSettings.removeMemorial(memorialBit);
            }
        }

        /**
         * Only adds keys, never removes, so callers start from a fresh empty set and unset bits
         * simply stay absent.
         */
        private void setMemorialStringSet(Set<String> data, String key, int memorialBit) {
            if (baseCountdownData.countdownSettings.hasMemorial(memorialBit))
                data.add(key);
        }

        private void anniversaryDataToUI() {
            Set<String> data = new HashSet<>();
            setMemorialStringSet(data, "yearly", CountdownSettings.MEMORIAL_yearly);
            setMemorialStringSet(data, "monthly", CountdownSettings.MEMORIAL_monthly);
            setMemorialStringSet(data, "weekly", CountdownSettings.MEMORIAL_weekly);

            setMemorialStringSet(data, "every25month", CountdownSettings.MEMORIAL_every25month);
            setMemorialStringSet(data, "every10month", CountdownSettings.MEMORIAL_every10month);
            setMemorialStringSet(data, "every5month", CountdownSettings.MEMORIAL_every5month);

            setMemorialStringSet(data, "every25week", CountdownSettings.MEMORIAL_every25week);
            setMemorialStringSet(data, "every10week", CountdownSettings.MEMORIAL_every10week);
            setMemorialStringSet(data, "every5week", CountdownSettings.MEMORIAL_every5week);

            setMemorialStringSet(data, "every100day", CountdownSettings.MEMORIAL_every100day);
            setMemorialStringSet(data, "every25day", CountdownSettings.MEMORIAL_every25day);
            setMemorialStringSet(data, "every10day", CountdownSettings.MEMORIAL_every10day);
            setMemorialStringSet(data, "every5day", CountdownSettings.MEMORIAL_every5day);

            setMemorialStringSet(data, "funnyDayNumbers", CountdownSettings.MEMORIAL_funnyDayNumbers);
            setMemorialStringSet(data, "funnyWeekNumbers", CountdownSettings.MEMORIAL_funnyWeekNumbers);
            setMemorialStringSet(data, "funnyMonthNumbers", CountdownSettings.MEMORIAL_funnyMonthNumbers);
            setMemorialStringSet(data, "funnyFullNumbers", CountdownSettings.MEMORIAL_funnyYearMonthDayNumbers);

            // Replaces the list's checked items with exactly the keys whose bits are set.
            countdownAnniversaries.setValues(data);
        }

        private void visibleDataToUI() {
            Set<String> data = new HashSet<>();
            setMemorialStringSet(data, "lastMonth", CountdownSettings.MEMORIAL_lastMonth);
            setMemorialStringSet(data, "last4Weeks", CountdownSettings.MEMORIAL_last4Weeks);
            setMemorialStringSet(data, "last3Weeks", CountdownSettings.MEMORIAL_last3Weeks);
            setMemorialStringSet(data, "last2Weeks", CountdownSettings.MEMORIAL_last2Weeks);
            setMemorialStringSet(data, "lastWeek", CountdownSettings.MEMORIAL_lastWeek);
            setMemorialStringSet(data, "last10Days", CountdownSettings.MEMORIAL_last10Days);

            setMemorialStringSet(data, "showAnniversary", CountdownSettings.MEMORIAL_showAnniversaryDay);

            // The seven keys here must match those read in the visibility change listener.
            countdownVisible.setValues(data);
        }


        /**
         * Recomputes every summary from the settings, then calls super.updateUI. The style label
         * comes from the static arrays, the repeat label from the list's own entries, the time
         * string is built against the current Calendar, and the anniversary and visibility texts
         * come from the settings.
         */
        @Override
        public void updateUI() {
            countdownStyle.setSummary(Tools.entryForValue(baseCountdownData.countdownSettings.countdownStyle, countdownListEntries, countdownListEntryValues));
            countdownRepeat.setSummary(Tools.entryForValue(baseCountdownData.countdownSettings.countdownRepeat, countdownRepeat));
            Calendar now = Calendar.getInstance();
            countdownTime.setSummary(baseCountdownData.countdownSettings.getTimeString(now));
            countdownAnniversaries.setSummary(baseCountdownData.countdownSettings.getAnniversaryString(context));
            countdownVisible.setSummary(baseCountdownData.countdownSettings.getVisibleString(context));

            super.updateUI();
        }

        /**
         * Assigned in onCreate; updateUI dereferences all five, so it can only run after they are
         * found.
         */
        ListPreference countdownRepeat;
        Preference countdownTime, countdownStyle;
        MultiSelectListPreference countdownAnniversaries, countdownVisible;
    }
}
