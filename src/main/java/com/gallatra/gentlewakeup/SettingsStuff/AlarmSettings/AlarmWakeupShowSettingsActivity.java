/*
 * Binds a preference screen for an alarm's wake-up show to the fields of
 * baseAlarmSettingsData.mAlarmSettings. The fragment's onCreate inflates the screen from XML and
 * looks up each preference by key. It seeds toggles, text, lists and the slider from the stored
 * setting, then attaches a listener that writes the user's choice back into that same settings
 * object and calls onAlarmSettingChanged. Duration entries are edited through a number dialog
 * rather than inline, and several entries are wired through Tools.lockPreference with the code 901
 * instead of directly. updateUI, run at the end of onCreate, sets summaries and enables or
 * disables dependent entries from the current settings, while the outer activity only creates the
 * fragment and passes it on.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.ListenerNumberResult;
import com.gallatra.gentlewakeup.Tools.Tools;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

/**
 * Declares no fields of its own; all of its work is attaching AlarmSettingsFragment in onCreate.
 */
public class AlarmWakeupShowSettingsActivity extends BaseAlarmSettingsActivity {
    /**
     * Being static, it holds no reference to an activity instance. It reads and writes
     * baseAlarmSettingsData and baseSettingsData and uses context and activity, none of which are
     * declared here.
     */
    public static class AlarmSettingsFragment extends BaseAlarmSettingsFragment {

        /**
         * Order matters here: the XML must be inflated before any findPreference call, and every
         * field below must be assigned before updateUI runs at the end, because updateUI
         * dereferences them all.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // findPreference returns null for any key missing from this XML, and the casts and
            // method calls that follow would then throw.
            addPreferencesFromResource(R.xml.pref_alarm_wakeup_show_settings);

            infoAlphaWakeupShow = (SliderPreference)findPreference("infoAlphaWakeupShow");
            infoAlphaWakeupShow.setMinDisplayPercent(0.1F);
            infoAlphaWakeupShow.setValue(baseAlarmSettingsData.mAlarmSettings.infoAlphaWakeupShow);
            // Gives a live preview: while the slider moves, the preference's view alpha follows
            // the slider value, so 0.4 makes it 40% opaque, without touching the stored setting.
            // Aborting does nothing here.
            infoAlphaWakeupShow.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float value, boolean fromUser, View view) {
                    infoAlphaWakeupShow.view.setAlpha(value);
                }

                @Override
                public void onAbort() {
                }
            };
            // Commits the slider result. newValue must be a Float for the unboxing cast, or a
            // ClassCastException is thrown, and returning true lets the preference keep the new
            // value.
            infoAlphaWakeupShow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.infoAlphaWakeupShow = (float)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });
            // Clicking sets the view alpha back to the stored value, replacing any preview alpha
            // left from dragging.
            infoAlphaWakeupShow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    infoAlphaWakeupShow.view.setAlpha(baseAlarmSettingsData.mAlarmSettings.infoAlphaWakeupShow);
                    return true;
                }
            });

            weatherPresentDuration = findPreference("weatherPresentDuration");
            // The change-listener slot is null; only the click listener that opens the number
            // dialog is passed to lockPreference, along with 901.
            Tools.lockPreference(weatherPresentDuration, this, context, activity, baseSettingsData, 901,
                 null,
                 new Preference.OnPreferenceClickListener() {
                     @Override
                     public boolean onPreferenceClick(Preference preference) {
                         // The dialog is prefilled with the current duration as text, for example
                         // "15". The stored setting is only written inside onNumberResult, nowhere
                         // else in this listener.
                         Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(baseAlarmSettingsData.mAlarmSettings.weatherPresentDuration), false, false, new ListenerNumberResult() {
                             @Override
                             public void onNumberResult(float value) {
                                 // The dialog yields a float, and Math.round(float) turns it into
                                 // an int by rounding to nearest, half up: 7.6 becomes 8 and 2.5
                                 // becomes 3.
                                 baseAlarmSettingsData.mAlarmSettings.weatherPresentDuration = Math.round(value);
                                 onAlarmSettingChanged();
                             }
                         });
                         // Returning false reports the click as not consumed by this listener.
                         return false;
                     }
                 });

            countdownsPresentDuration = findPreference("countdownsPresentDuration");
            // Same dialog-and-round pattern as the weather duration, writing
            // countdownsPresentDuration instead.
            Tools.lockPreference(countdownsPresentDuration, this, context, activity, baseSettingsData, 901,
                    null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(baseAlarmSettingsData.mAlarmSettings.countdownsPresentDuration), false, false, new ListenerNumberResult() {
                                @Override
                                public void onNumberResult(float value) {
                                    baseAlarmSettingsData.mAlarmSettings.countdownsPresentDuration = Math.round(value);
                                    onAlarmSettingChanged();
                                }
                            });
                            return false;
                        }
                    });

            // Each switch follows one pattern: it is seeded with setChecked, and its listener
            // unboxes the Boolean newValue into the matching mAlarmSettings field, calls
            // onAlarmSettingChanged and returns true so the switch shows the new state.
            showGoodMorning = (SwitchPreference)findPreference("showGoodMorning");
            showGoodMorning.setChecked(baseAlarmSettingsData.mAlarmSettings.showGoodMorning);
            showGoodMorning.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.showGoodMorning = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            // autoSlide gates nothing in updateUI, so toggling it enables or disables no other
            // entry on this screen.
            autoSlide = (SwitchPreference)findPreference("autoSlide");
            autoSlide.setChecked(baseAlarmSettingsData.mAlarmSettings.autoSlide);
            autoSlide.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.autoSlide = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            // This switch is itself enabled only while weatherAnimation is on, as set in updateUI.
            weatherCompactView = (SwitchPreference)findPreference("weatherCompactView");
            weatherCompactView.setChecked(baseAlarmSettingsData.mAlarmSettings.weatherCompactView);
            weatherCompactView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.weatherCompactView = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            // Enabled only while showCountdowns is on, as set in updateUI.
            countdownCompactView = (SwitchPreference)findPreference("countdownCompactView");
            countdownCompactView.setChecked(baseAlarmSettingsData.mAlarmSettings.countdownCompactView);
            countdownCompactView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.countdownCompactView = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            // The text is stored exactly as the String the user entered, and updateUI shows it as
            // the summary.
            goodMorningText = (EditTextPreference)findPreference("goodMorningText");
            goodMorningText.setText(baseAlarmSettingsData.mAlarmSettings.goodMorningText);
            goodMorningText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.goodMorningText = (String)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            goodMorningPresentDuration = findPreference("goodMorningPresentDuration");
            // Same dialog pattern; in updateUI this entry is enabled only while showGoodMorning is
            // on.
            Tools.lockPreference(goodMorningPresentDuration, this, context, activity, baseSettingsData, 901,
                    null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(baseAlarmSettingsData.mAlarmSettings.goodMorningPresentDuration), false, false, new ListenerNumberResult() {
                                @Override
                                public void onNumberResult(float value) {
                                    baseAlarmSettingsData.mAlarmSettings.goodMorningPresentDuration = Math.round(value);
                                    onAlarmSettingChanged();
                                }
                            });
                            return false;
                        }
                    });

            // weatherAnimation gates four entries in updateUI: clothesProfile, showClothesSymbols,
            // weatherCompactView and weatherPresentDuration.
            weatherAnimation = (SwitchPreference) findPreference("weatherAnimation");
            weatherAnimation.setChecked(baseAlarmSettingsData.mAlarmSettings.weatherAnimation);
            weatherAnimation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.weatherAnimation = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            showClothesSymbols = (SwitchPreference) findPreference("showClothesSymbols");
            showClothesSymbols.setChecked(baseAlarmSettingsData.mAlarmSettings.showClothesSymbols);
            showClothesSymbols.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.showClothesSymbols = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            showGoodMorning = (SwitchPreference)findPreference("showGoodMorning");
            showGoodMorning.setChecked(baseAlarmSettingsData.mAlarmSettings.showGoodMorning);
            showGoodMorning.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.showGoodMorning = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            // showCountdowns gates countdownCompactView and countdownsPresentDuration in updateUI.
            showCountdowns = (SwitchPreference)findPreference("showCountdowns");
            showCountdowns.setChecked(baseAlarmSettingsData.mAlarmSettings.showCountdowns);
            showCountdowns.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.showCountdowns= (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            clothesProfile = (ListPreference) findPreference("clothesProfile");
            // The list value is the cloth profile index written as a string, so clothIndex 2
            // selects the entry whose value is "2".
            clothesProfile.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.clothIndex));
            clothesProfile.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Parses the chosen value back into an index, so a non-numeric value would
                    // throw NumberFormatException. updateUI later uses this index directly into
                    // clothSettingsHandler.
                    baseAlarmSettingsData.mAlarmSettings.clothIndex = Integer.valueOf((String)newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            });

            weatherStartPeriod = (ListPreference)findPreference("weatherStartPeriod");
            // The stored integer code is turned into the list's string form, so code 2 gives "3h".
            weatherStartPeriod.setValue(forecastResolutionToListValue());
            // Only a change listener is passed, and the click slot is null. A selection is
            // converted back through listValueToForecastResolution, so choosing "1h" stores 3.
            Tools.lockPreference(weatherStartPeriod, this, context, activity, baseSettingsData, 901,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            baseAlarmSettingsData.mAlarmSettings.forecastResolution =
                                    listValueToForecastResolution((String)newValue);
                            onAlarmSettingChanged();
                            return true;
                        }
                    }, null);

            // showWorkout gates workoutPresentDuration and autoStartWorkout in updateUI.
            showWorkout = (SwitchPreference)findPreference("showWorkout");
            showWorkout.setChecked(baseAlarmSettingsData.mAlarmSettings.showWorkout);
            showWorkout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.showWorkout = (boolean)newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            workoutPresentDuration = findPreference("workoutPresentDuration");
            Tools.lockPreference(workoutPresentDuration, this, context, activity, baseSettingsData, 901,
                    null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(baseAlarmSettingsData.mAlarmSettings.workoutPresentDuration), false, false, new ListenerNumberResult() {
                                @Override
                                public void onNumberResult(float value) {
                                    baseAlarmSettingsData.mAlarmSettings.workoutPresentDuration = Math.round(value);
                                    onAlarmSettingChanged();
                                }
                            });
                            return false;
                        }
                    });

            autoStartWorkout = (SwitchPreference)findPreference("autoStartWorkout");
            autoStartWorkout.setChecked(baseAlarmSettingsData.mAlarmSettings.autoStartWorkout);
            // Unlike the plain switches, its change listener is not attached directly but handed
            // to lockPreference with 901. The switch is seeded before that call.
            Tools.lockPreference(autoStartWorkout, this, context, activity, baseSettingsData, 901,
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            baseAlarmSettingsData.mAlarmSettings.autoStartWorkout = (boolean)newValue;
                            onAlarmSettingChanged();
                            return true;
                        }
                    }, null);

            // Runs last because it reads every preference field assigned above, and calling it
            // earlier would hit a null field.
            updateUI();
        }

        // Maps list values to forecast resolution codes: 0 day, 1 week, 2 three hours, 3 one hour
        private int listValueToForecastResolution(String value) {
            // value must not be null, since equals is called on it. The codes do not follow the
            // order of the checks: "1h" is tested first but maps to 3, and "3h" maps to 2.
            if (value.equals("day")) {
                return 0;
            } else if (value.equals("week")) {
                return 1;
            } else if (value.equals("1h")) {
                return 3;
            } else if (value.equals("3h")) {
                return 2;
            }
            // Any other string falls back to 0, the same code as "day".
            return 0;
        }

        /**
         * Inverse of listValueToForecastResolution for codes 0 to 3, so a round trip keeps the
         * value: "week" gives 1, and 1 gives "week" again.
         */
        private String forecastResolutionToListValue() {
            if (baseAlarmSettingsData.mAlarmSettings.forecastResolution == 0) {
                return "day";
            } else if (baseAlarmSettingsData.mAlarmSettings.forecastResolution == 1) {
                return "week";
            } else if (baseAlarmSettingsData.mAlarmSettings.forecastResolution == 3) {
                return "1h";
            } else if (baseAlarmSettingsData.mAlarmSettings.forecastResolution == 2) {
                return "3h";
            }
            // Any code outside 0 to 3 yields an empty string instead of one of the list values.
            return "";
        }
        /**
         * Recomputes summaries and enabled flags from mAlarmSettings and mAppSettings. It is
         * called at the end of onCreate and is an override of the base fragment's method.
         */
        @Override
        public void updateUI() {
            // Runs before the clothesProfile summary below and receives the list preference
            // together with the app settings.
            Tools.updateClothesProfiles(clothesProfile, baseSettingsData.mAppSettings);

            // Each dependent entry follows one switch field: showGoodMorning, weatherAnimation,
            // showCountdowns or showWorkout. An entry is disabled, not hidden, while its switch is
            // off.
            goodMorningPresentDuration.setEnabled(baseAlarmSettingsData.mAlarmSettings.showGoodMorning);
            // Duration summaries pass the stored value through Tools.round and insert it into the
            // x_seconds format string.
            goodMorningPresentDuration.setSummary(String.format(context.getString(R.string.x_seconds), Tools.round(baseAlarmSettingsData.mAlarmSettings.goodMorningPresentDuration)));
            goodMorningText.setEnabled(baseAlarmSettingsData.mAlarmSettings.showGoodMorning);
            goodMorningText.setSummary(baseAlarmSettingsData.mAlarmSettings.goodMorningText);
            clothesProfile.setEnabled(baseAlarmSettingsData.mAlarmSettings.weatherAnimation);
            // Indexes clothSettingsHandler with clothIndex directly, so clothIndex must lie within
            // the array or this throws ArrayIndexOutOfBoundsException.
            clothesProfile.setSummary(context.getString(R.string.recommendations_activity) + " " + baseSettingsData.mAppSettings.weatherSettingsHandler.clothSettingsHandler[baseAlarmSettingsData.mAlarmSettings.clothIndex].weatherActivity);
            showClothesSymbols.setEnabled(baseAlarmSettingsData.mAlarmSettings.weatherAnimation);
            // The alpha fraction is shown as a whole percent: 0.35 becomes "35 %", and %% prints a
            // literal percent sign.
            infoAlphaWakeupShow.setSummary(String.format("%.0f %%", baseAlarmSettingsData.mAlarmSettings.infoAlphaWakeupShow * 100F));
            weatherPresentDuration.setSummary(String.format(context.getString(R.string.x_seconds), Tools.round(baseAlarmSettingsData.mAlarmSettings.weatherPresentDuration)));
            weatherCompactView.setEnabled(baseAlarmSettingsData.mAlarmSettings.weatherAnimation);
            weatherPresentDuration.setEnabled(baseAlarmSettingsData.mAlarmSettings.weatherAnimation);
            countdownCompactView.setEnabled(baseAlarmSettingsData.mAlarmSettings.showCountdowns);
            countdownsPresentDuration.setEnabled(baseAlarmSettingsData.mAlarmSettings.showCountdowns);
            countdownsPresentDuration.setSummary(String.format(context.getString(R.string.x_seconds), Tools.round(baseAlarmSettingsData.mAlarmSettings.countdownsPresentDuration)));
            // Looks up the display text for the current list value, using the weatherTimePeriod
            // entries and values string arrays.
            weatherStartPeriod.setSummary(Tools.entryForValue(forecastResolutionToListValue(), getResources().getStringArray(R.array.weatherTimePeriodEntries), getResources().getStringArray(R.array.weatherTimePeriodValues)));
            workoutPresentDuration.setEnabled(baseAlarmSettingsData.mAlarmSettings.showWorkout);
            workoutPresentDuration.setSummary(String.format(context.getString(R.string.x_seconds), Tools.round(baseAlarmSettingsData.mAlarmSettings.workoutPresentDuration)));
            autoStartWorkout.setEnabled(baseAlarmSettingsData.mAlarmSettings.showWorkout);
        }

        /**
         * Preference references found in onCreate and read by updateUI. They stay null until
         * onCreate has run.
         */
        Preference goodMorningPresentDuration;
        EditTextPreference goodMorningText;
        SwitchPreference autoSlide;
        Preference weatherPresentDuration, countdownsPresentDuration;
        SwitchPreference weatherCompactView, countdownCompactView, weatherAnimation, showCountdowns, showClothesSymbols, showGoodMorning, autoStartWorkout;
        SwitchPreference showWorkout;
        Preference workoutPresentDuration;
        SliderPreference infoAlphaWakeupShow;
        ListPreference clothesProfile;
        ListPreference weatherStartPeriod;
    }

    /**
     * super.onCreate runs first, then a new fragment is handed to addAlarmSettingsFragment
     * together with savedInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlarmSettingsFragment fragment = new AlarmSettingsFragment();
        addAlarmSettingsFragment(fragment, savedInstanceState);
    }
}
