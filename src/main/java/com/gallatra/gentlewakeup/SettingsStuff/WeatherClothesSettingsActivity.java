/*
 * Lets the user edit the thresholds stored in one cloth settings entry: a free-text field plus
 * numeric limits for temperature, rain and snow intensity, wind speed, wind gust and UV index. The
 * activity creates the nested fragment, adds it and hands it the shared preferences. The fragment
 * loads the preference layout and picks the entry at clothIndex. It binds each row so that a click
 * opens one or more number dialogs in a chain, and each result is written into the entry and
 * reported through onAppSettingChanged. updateUI rebuilds every row summary from the stored values
 * and the unit labels currently selected in the weather settings.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsHandlerPackage.WeatherClothesSettingsHandler;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsHandlerPackage.WeatherSettingsHandler;
import com.gallatra.gentlewakeup.Tools.ListenerNumberResult;
import com.gallatra.gentlewakeup.Tools.Tools;

/**
 * Holds only the wiring that creates and attaches the fragment; all editable rows and their
 * handling live in the nested fragment class.
 */
public class WeatherClothesSettingsActivity extends BaseSettingsActivity {

    /**
     * Kept as a field so onCreate can pass the shared preferences to the same fragment instance it
     * has just added.
     */
    WeatherClothesFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment object is built on every onCreate and passed, together with
        // savedInstanceState, to addSettingsFragment.
        prefFragment = new WeatherClothesFragment();
        addSettingsFragment(prefFragment, savedInstanceState);
        // settings is assigned on the instance this activity holds, after it has been handed to
        // addSettingsFragment, rather than being passed through fragment arguments.
        prefFragment.settings = Tools.getSettings(this);
    }

    /**
     * Each row below is tied to one or more fields of cs: a click opens number dialogs, each
     * result is written into cs and announced through onAppSettingChanged, and updateUI turns the
     * stored values into row summaries.
     */
    public static class WeatherClothesFragment extends BaseSettingsFragment {

        /**
         * The only text-valued row; it edits cs.weatherActivity through the preference's own edit
         * dialog instead of Tools.showGetNumberDialog.
         */
        EditTextPreference weatherActivity;
        Preference umbrella;
        Preference raincoat;
        Preference winterJacketMaxTemp;
        Preference jacketMaxTemp;
        Preference sweaterMaxTemp;
        Preference winterPantsMaxTemp;
        Preference pantsMaxTemp;
        Preference rubberboots;
        Preference snowbootsSnowMinIntensity;
        Preference bootsMaxTemp;
        Preference shoesMaxTemp;
        Preference wintercapMaxTemp;
        Preference capMaxTemp;
        Preference scarfMaxTemp;
        Preference winterglovesMaxTemp;
        Preference glovesMaxTemp;
        Preference glovesthinMaxTemp;
        Preference sunCreamLowMinUVIndex;
        Preference sunCreamMediumMinUVIndex;
        Preference sunCreamHighMinUVIndex;
        Preference sunglassesMinUVIndex;
        /**
         * The cloth settings entry this screen edits, chosen once in onCreate. It is a reference
         * to the array element, so edits change that element in place, and a later change of
         * clothIndex does not retarget it.
         */
        WeatherClothesSettingsHandler cs;
        /**
         * Set by the hosting activity right after the fragment is added.
         */
        public SharedPreferences settings;

        @Override
        public void onCreate(Bundle inState) {
            super.onCreate(inState);
            // Must run before any findPreference call, because every key looked up below comes
            // from this layout. A key missing from it would leave its field null, and the first
            // method call on that field would fail.
            addPreferencesFromResource(R.xml.pref_weather_clothes);
            // clothIndex selects which element of clothSettingsHandler is edited; an index outside
            // the array throws here, before any row is wired.
            cs = baseSettingsData.mAppSettings.weatherSettingsHandler.clothSettingsHandler[baseSettingsData.mAppSettings.weatherSettingsHandler.clothIndex];

            // The cast requires the layout to declare this key as an EditTextPreference; any other
            // preference type would throw a ClassCastException.
            weatherActivity = (EditTextPreference) findPreference("weatherActivity");
            // Seeds the edit box with the stored text, so the dialog opens on the current value.
            weatherActivity.setText(cs.weatherActivity);
            weatherActivity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    cs.weatherActivity = (String) newValue;
                    onAppSettingChanged();
                    // Returning true lets the preference accept the new text; the value has
                    // already been copied into cs above.
                    return true;
                }
            });
            umbrella = findPreference("umbrella");
            // Every numeric row is registered through Tools.lockPreference with the same 901 and
            // null arguments, which receives the click listener that opens the dialogs.
            Tools.lockPreference(umbrella, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Umbrella asks three numbers in sequence: rain intensity, then wind speed,
                    // then wind gust. Each later dialog is opened only from inside the previous
                    // dialog's result callback.
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.umbrellaRainMinIntensity), false, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            // Each value is stored and reported before the next dialog is opened,
                            // so if a later dialog yields no result, the earlier numbers are
                            // already saved.
                            cs.umbrellaRainMinIntensity = mResult;
                            onAppSettingChanged();
                            // The wind thresholds entered from the umbrella row are stored in
                            // raincoatWindMinSpeed and raincoatWindMinGust, which are the same
                            // fields the umbrella summary prints.
                            Tools.showGetNumberDialog(context, context.getString(R.string.enter_wind_speed), String.valueOf(cs.raincoatWindMinSpeed), false, true, new ListenerNumberResult() {
                                @Override
                                public void onNumberResult(float mResult) {
                                    cs.raincoatWindMinSpeed = mResult;
                                    onAppSettingChanged();
                                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_wind_gust), String.valueOf(cs.raincoatWindMinGust), false, true, new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float mResult) {
                                            cs.raincoatWindMinGust = mResult;
                                            onAppSettingChanged();
                                        }
                                    });
                                }
                            });
                        }
                    });
                    // Returns false at once; the numbers reach cs later, from the dialog
                    // callbacks, and not from this click handler.
                    return false;
                }
            });
            raincoat = findPreference("raincoat");
            Tools.lockPreference(raincoat, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Unlike the umbrella row, this row asks for a single number and stores only
                    // raincoatRainMinIntensity.
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.raincoatRainMinIntensity), false, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.raincoatRainMinIntensity = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            winterJacketMaxTemp = findPreference("winterJacketMaxTemp");
            Tools.lockPreference(winterJacketMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Temperature rows pass true as the first flag to showGetNumberDialog, while
                    // rain, snow and wind rows pass false. The initial text is String.valueOf of
                    // the stored float, so 5.0f opens as 5.0.
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.winterJacketMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.winterJacketMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            // Same one-dialog pattern as the winter jacket row, reading and writing only
            // jacketMaxTemp.
            jacketMaxTemp = findPreference("jacketMaxTemp");
            Tools.lockPreference(jacketMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.jacketMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.jacketMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            // One dialog, one field; onAppSettingChanged runs after every stored value, never once
            // per click.
            sweaterMaxTemp = findPreference("sweaterMaxTemp");
            Tools.lockPreference(sweaterMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.sweaterMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.sweaterMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            winterPantsMaxTemp = findPreference("winterPantsMaxTemp");
            Tools.lockPreference(winterPantsMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.winterPantsMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.winterPantsMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            // Like each temperature row, this keeps no copy of the value in the preference itself;
            // cs is the only place the number is held.
            pantsMaxTemp = findPreference("pantsMaxTemp");
            Tools.lockPreference(pantsMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.pantsMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.pantsMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            rubberboots = findPreference("rubberboots");
            Tools.lockPreference(rubberboots, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Two dialogs in sequence, both titled enter_number: the first stores the rain
                    // intensity, and the second, opened from the first one's callback, stores
                    // rubberBootsMaxTemp.
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.rubberbootsRainMinIntensity), false, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.rubberbootsRainMinIntensity = mResult;
                            onAppSettingChanged();
                            // This second dialog uses the temperature flags true, true, while the
                            // intensity dialog before it uses false, true.
                            Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.rubberBootsMaxTemp), true, true, new ListenerNumberResult() {
                                @Override
                                public void onNumberResult(float mResult) {
                                    cs.rubberBootsMaxTemp = mResult;
                                    onAppSettingChanged();
                                }
                            });
                        }
                    });
                    return false;
                }
            });
            snowbootsSnowMinIntensity = findPreference("snowbootsSnowMinIntensity");
            Tools.lockPreference(snowbootsSnowMinIntensity, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Snow intensity uses the same flags as the rain intensity dialogs.
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.snowbootsSnowMinIntensity), false, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.snowbootsSnowMinIntensity = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            bootsMaxTemp = findPreference("bootsMaxTemp");
            Tools.lockPreference(bootsMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.bootsMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.bootsMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            // Shoes, boots, caps and the other single-temperature rows differ only in which cs
            // field they read and write.
            shoesMaxTemp = findPreference("shoesMaxTemp");
            Tools.lockPreference(shoesMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.shoesMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.shoesMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            wintercapMaxTemp = findPreference("wintercapMaxTemp");
            Tools.lockPreference(wintercapMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.wintercapMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.wintercapMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            capMaxTemp = findPreference("capMaxTemp");
            Tools.lockPreference(capMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.capMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.capMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            sunCreamLowMinUVIndex = findPreference("sunCreamLowMinUVIndex");
            Tools.lockPreference(sunCreamLowMinUVIndex, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // UV index rows pass false for both flags. They are also the only rows whose
                    // result is rounded before it is stored.
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.sunCreamLowMinUVIndex), false, false, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            // Math.round on a float rounds to the nearest whole number, with
                            // halves going up, so 5.4 stores 5, 5.5 stores 6 and -2.5 stores -2.
                            cs.sunCreamLowMinUVIndex = Math.round(mResult);
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            sunCreamMediumMinUVIndex = findPreference("sunCreamMediumMinUVIndex");
            Tools.lockPreference(sunCreamMediumMinUVIndex, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.sunCreamMediumMinUVIndex), false, false, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            // Stored separately from the low and high sun cream thresholds, with
                            // the same rounding.
                            cs.sunCreamMediumMinUVIndex = Math.round(mResult);
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            sunCreamHighMinUVIndex = findPreference("sunCreamHighMinUVIndex");
            Tools.lockPreference(sunCreamHighMinUVIndex, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.sunCreamHighMinUVIndex), false, false, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.sunCreamHighMinUVIndex = Math.round(mResult);
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            sunglassesMinUVIndex = findPreference("sunglassesMinUVIndex");
            Tools.lockPreference(sunglassesMinUVIndex, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.sunglassesMinUVIndex), false, false, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            // The sunglasses threshold is rounded the same way as the sun cream
                            // thresholds.
                            cs.sunglassesMinUVIndex = Math.round(mResult);
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            // Wired after the UV rows here, but the on-screen order of rows comes from the layout
            // resource, not from the order in which listeners are attached.
            scarfMaxTemp = findPreference("scarfMaxTemp");
            Tools.lockPreference(scarfMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.scarfMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.scarfMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            winterglovesMaxTemp = findPreference("winterglovesMaxTemp");
            Tools.lockPreference(winterglovesMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.winterglovesMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.winterglovesMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            glovesMaxTemp = findPreference("glovesMaxTemp");
            Tools.lockPreference(glovesMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.glovesMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.glovesMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            // The last row wired; updateUI follows, once every preference field has been assigned.
            glovesthinMaxTemp = findPreference("glovesthinMaxTemp");
            Tools.lockPreference(glovesthinMaxTemp, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number), String.valueOf(cs.glovesthinMaxTemp), true, true, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float mResult) {
                            cs.glovesthinMaxTemp = mResult;
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });
            // Runs last because it dereferences every preference field found above; called any
            // earlier, a field not yet assigned would still be null.
            updateUI();
        }

        @Override
        public void updateUI() {
            // Unit labels are read from the current weather settings on every call, so summaries
            // follow a unit change the next time updateUI runs. The stored numbers are printed as
            // they are, with no conversion here.
            String temperatureUnit = WeatherSettingsHandler.getTemperatureUnitText(baseSettingsData.mAppSettings.weatherSettingsHandler.temperatureUnit);
            String windSpeedUnit = WeatherSettingsHandler.getWindUnitText(baseSettingsData.mAppSettings.weatherSettingsHandler.windSpeedUnit);
            String rainVolumeUnit = WeatherSettingsHandler.getRainOrSnowIntensityUnitText(baseSettingsData.mAppSettings.weatherSettingsHandler.rainVolumeUnit);

            // The text row shows its raw stored string as the summary.
            weatherActivity.setSummary(cs.weatherActivity);
            // One format shared by every temperature row, filled with the stored threshold and the
            // temperature unit label.
            String temperatureString = context.getString(R.string.until_felt_temp_of);
            // Six arguments in order: rain intensity and rain unit, wind speed and wind unit, then
            // gust and the wind speed unit again, matching the three values the umbrella dialogs
            // collect.
            umbrella.setSummary(String.format(context.getString(R.string.use_umbrella_condition), cs.umbrellaRainMinIntensity, rainVolumeUnit, cs.raincoatWindMinSpeed, windSpeedUnit, cs.raincoatWindMinGust, windSpeedUnit));
            raincoat.setSummary(String.format(context.getString(R.string.use_raincoat_condition), cs.raincoatRainMinIntensity, rainVolumeUnit));
            // String.format uses the default locale, so a threshold of 7.5 may print as 7,5,
            // depending on the device language.
            winterJacketMaxTemp.setSummary(String.format(temperatureString, cs.winterJacketMaxTemp, temperatureUnit));
            jacketMaxTemp.setSummary(String.format(temperatureString, cs.jacketMaxTemp, temperatureUnit));
            sweaterMaxTemp.setSummary(String.format(temperatureString, cs.sweaterMaxTemp, temperatureUnit));
            winterPantsMaxTemp.setSummary(String.format(temperatureString, cs.winterPantsMaxTemp, temperatureUnit));
            pantsMaxTemp.setSummary(String.format(temperatureString, cs.pantsMaxTemp, temperatureUnit));
            // Combines both values from the rubber boots dialogs: intensity with the rain unit,
            // and maximum temperature with the temperature unit.
            rubberboots.setSummary(String.format(context.getString(R.string.rubberboots_condition), cs.rubberbootsRainMinIntensity, rainVolumeUnit, cs.rubberBootsMaxTemp, temperatureUnit));
            // Snow intensity is labelled with the rain volume unit; no separate snow unit is
            // fetched here.
            snowbootsSnowMinIntensity.setSummary(String.format(context.getString(R.string.show_symbol_above_intensity), cs.snowbootsSnowMinIntensity, rainVolumeUnit));
            bootsMaxTemp.setSummary(String.format(temperatureString, cs.bootsMaxTemp, temperatureUnit));
            shoesMaxTemp.setSummary(String.format(temperatureString, cs.shoesMaxTemp, temperatureUnit));
            wintercapMaxTemp.setSummary(String.format(temperatureString, cs.wintercapMaxTemp, temperatureUnit));
            capMaxTemp.setSummary(String.format(temperatureString, cs.capMaxTemp, temperatureUnit));
            // UV summaries take only the rounded index, with no unit argument.
            sunCreamLowMinUVIndex.setSummary(String.format(context.getString(R.string.sun_cream_low_condition), cs.sunCreamLowMinUVIndex));
            sunCreamMediumMinUVIndex.setSummary(String.format(context.getString(R.string.sun_cream_medium_condition), cs.sunCreamMediumMinUVIndex));
            sunCreamHighMinUVIndex.setSummary(String.format(context.getString(R.string.sund_cream_high_condition), cs.sunCreamHighMinUVIndex));
            sunglassesMinUVIndex.setSummary(String.format(context.getString(R.string.sunglasses_condition), cs.sunglassesMinUVIndex));
            // The scarf and glove summaries reuse the shared temperature format, like the jacket,
            // pants, footwear and cap rows above.
            scarfMaxTemp.setSummary(String.format(temperatureString, cs.scarfMaxTemp, temperatureUnit));
            winterglovesMaxTemp.setSummary(String.format(temperatureString, cs.winterglovesMaxTemp, temperatureUnit));
            glovesMaxTemp.setSummary(String.format(temperatureString, cs.glovesMaxTemp, temperatureUnit));
            glovesthinMaxTemp.setSummary(String.format(temperatureString, cs.glovesthinMaxTemp, temperatureUnit));
        }
    }
}
