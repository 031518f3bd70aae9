/*
 * Lets the user edit the numeric weather-symbol settings held in
 * baseSettingsData.mAppSettings.weatherSettingsHandler, each through a number dialog. The activity
 * creates one WeatherSymbolsFragment, passes it to addSettingsFragment and then gives it a
 * SharedPreferences object from Tools.getSettings. In its onCreate the fragment loads the
 * preference XML, looks up each preference by key and passes it to Tools.lockPreference together
 * with a click listener. Each listener opens a dialog prefilled with the handler's current value,
 * writes the accepted number back into the handler and calls onAppSettingChanged. updateUI then
 * builds every summary from those values and the handler's temperature, wind and rain unit codes,
 * so it must run only after all preferences have been looked up.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.WeatherSettingsHandlerPackage.WeatherSettingsHandler;
import com.gallatra.gentlewakeup.Tools.ListenerNumberResult;
import com.gallatra.gentlewakeup.Tools.Tools;

/**
 * activity for setting weather symbols
 */

public class WeatherSymbolsSettingsActivity extends BaseSettingsActivity {

    /**
     * The one fragment instance created in onCreate; kept in a field so the activity can set its
     * settings after it has been handed to addSettingsFragment.
     */
    WeatherSymbolsFragment prefFragment;

    /**
     * The base class's onCreate runs first, then the fragment is created and attached, and only
     * then is the settings field filled in on the already created fragment object.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prefFragment = new WeatherSymbolsFragment();
        // savedInstanceState is passed along so that addSettingsFragment can tell a fresh start
        // from a recreated activity; what it does with it is decided in the base class.
        addSettingsFragment(prefFragment, savedInstanceState);

        // The settings object is assigned to the fragment after addSettingsFragment has been
        // called, so code in the fragment must not expect it to be set before this line has run.
        prefFragment.settings = Tools.getSettings(this);
    }

    // The preferences fragment
    public static class WeatherSymbolsFragment extends BaseSettingsFragment {

        /**
         * One field per preference looked up in onCreate; updateUI calls setSummary on every one
         * of them, so each key must exist in pref_weather_symbols or the lookup yields null and
         * updateUI fails.
         */
        Preference humiditySymbolMinRH, humiditySymbolMinRH2,
                humiditySymbolTempOrientation, humiditySymbolTempOrientation2,
                humiditySymbolTempStart, humiditySymbol2TempStart,
                windySymbolMinSpeed, windySymbolMinSpeed2, feelsLikeMinDiff,
                lightRainMaxIntensity, heavyRainMinIntensity,
                lightSnowMaxIntensity, heavySnowMinIntensity;

        /**
         * Public so that the owning activity can assign it from outside after creating the
         * fragment.
         */
        public SharedPreferences settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The base fragment's onCreate has to run before anything else here, because the
            // listeners and updateUI read context, activity and baseSettingsData, which are fields
            // of the base fragment.
            super.onCreate(savedInstanceState);

            // Add preferences, defined in the XML file
            addPreferencesFromResource(R.xml.pref_weather_symbols);

            // Every block below follows the same pattern: find the preference by its key, pass it
            // to Tools.lockPreference with the same arguments (901 and null), and attach a
            // listener that edits one field of the weather settings handler.
            feelsLikeMinDiff = findPreference("feelsLikeMinDiff");
            // The click listener is passed in through lockPreference, not set on the preference
            // directly, so whether and when it runs is decided inside Tools.lockPreference.
            Tools.lockPreference(feelsLikeMinDiff, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The current value is turned into the dialog's start text by string
                            // concatenation, so a float of 3 shows as "3.0"; the two boolean flags
                            // are passed as false and true here, as in every other float setting.
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.feelsLikeMinDiff, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            // The number is stored unchanged, with no range check
                                            // in this class, and onAppSettingChanged is called
                                            // right after each write so the base class learns
                                            // about every single edit.
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.feelsLikeMinDiff = number;
                                            onAppSettingChanged();
                                        }
                                    });
                            // Returning false reports the click as not consumed; the value itself
                            // is saved later, from the dialog callback, not here.
                            return false;
                        }
                    });

            // Same dialog-and-store pattern as above, for the first humidity temperature value;
            // the entered float is kept as is.
            humiditySymbolTempOrientation = findPreference("humiditySymbolTempOrientation");
            Tools.lockPreference(humiditySymbolTempOrientation, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolTempOrientation, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolTempOrientation = number;
                                            onAppSettingChanged();
                                        }
                                    });
                            return false;
                        }
                    });

            // Second variant of the humidity temperature value; it writes to its own field and
            // shares the show_humid_temp summary format with the first one in updateUI.
            humiditySymbolTempOrientation2 = findPreference("humiditySymbolTempOrientation2");
            Tools.lockPreference(humiditySymbolTempOrientation2, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolTempOrientation2, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolTempOrientation2 = number;
                                            onAppSettingChanged();
                                        }
                                    });
                            return false;
                        }
                    });

            // Humidity start temperature for the first humidity symbol; in updateUI its summary is
            // shown with the same temperature unit text as the feels-like value.
            humiditySymbolTempStart = findPreference("humiditySymbolTempStart");
            Tools.lockPreference(humiditySymbolTempStart, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolTempStart, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolTempStart = number;
                                            onAppSettingChanged();
                                        }
                                    });
                            return false;
                        }
                    });

            // Start temperature for the second humidity symbol; note the key and field are spelled
            // humiditySymbol2TempStart, unlike the other "2" variants that end in 2.
            humiditySymbol2TempStart = findPreference("humiditySymbol2TempStart");
            Tools.lockPreference(humiditySymbol2TempStart, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbol2TempStart, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbol2TempStart = number;
                                            onAppSettingChanged();
                                        }
                                    });
                            return false;
                        }
                    });

            // Relative humidity setting for the first humidity symbol; unlike the settings above
            // it passes false as the last dialog flag and rounds the result.
            humiditySymbolMinRH = findPreference("humiditySymbolMinRH");
            Tools.lockPreference(humiditySymbolMinRH, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The last flag is false here and for humiditySymbolMinRH2, where
                            // every other setting in this fragment passes true.
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolMinRH, false, false,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            // Math.round turns the float into the nearest whole
                                            // number before storing it, rounding halves upward:
                                            // 72.4 becomes 72, 72.5 becomes 73 and -2.5 becomes
                                            // -2.
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolMinRH = Math.round(number);
                                            onAppSettingChanged();
                                        }
                                    });
                            return false;
                        }
                    });

            // Same rounded whole-number entry as humiditySymbolMinRH, stored in the second
            // relative humidity field.
            humiditySymbolMinRH2 = findPreference("humiditySymbolMinRH2");
            Tools.lockPreference(humiditySymbolMinRH2, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolMinRH2, false, false,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolMinRH2 = Math.round(number);
                                            onAppSettingChanged();
                                        }
                                    });
                            return false;
                        }
                    });

            // Wind setting that asks for two numbers in a row: first the speed, then the gust,
            // each saved separately.
            windySymbolMinSpeed = findPreference("windySymbolMinSpeed");
            Tools.lockPreference(windySymbolMinSpeed, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The first dialog uses the wind speed prompt and starts from the
                            // stored windySymbolMinSpeed.
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_wind_speed),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinSpeed, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            // The speed is saved and reported through
                                            // onAppSettingChanged before the gust dialog appears,
                                            // so the stored speed does not depend on the gust step
                                            // being completed.
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinSpeed = number;
                                            onAppSettingChanged();
                                            // The gust dialog is opened from inside the speed
                                            // callback, so it only appears after a speed has been
                                            // accepted; its start text is the current
                                            // windySymbolMinGust.
                                            Tools.showGetNumberDialog(context,
                                                    context.getString(R.string.enter_wind_gust),
                                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinGust, false, true,
                                                    new ListenerNumberResult() {
                                                        @Override
                                                        public void onNumberResult(float number) {
                                                            // The gust is stored and reported on its own;
                                                            // updateUI shows speed and gust together in one
                                                            // summary.
                                                            baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinGust = number;
                                                            onAppSettingChanged();
                                                        }
                                                    });
                                        }
                                    });
                            return false;
                        }
                    });

            // Second wind setting, using the same two-step speed-then-gust dialogs but reading and
            // writing windySymbolMinSpeed2 and windySymbolMinGust2.
            windySymbolMinSpeed2 = findPreference("windySymbolMinSpeed2");
            Tools.lockPreference(windySymbolMinSpeed2, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_wind_speed),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinSpeed2, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinSpeed2 = number;
                                            onAppSettingChanged();
                                            // Opened only after the second speed has been stored;
                                            // it prefills and updates windySymbolMinGust2, not the
                                            // first gust field.
                                            Tools.showGetNumberDialog(context,
                                                    context.getString(R.string.enter_wind_gust),
                                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinGust2, false, true,
                                                    new ListenerNumberResult() {
                                                        @Override
                                                        public void onNumberResult(float number) {
                                                            baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinGust2 = number;
                                                            onAppSettingChanged();
                                                        }
                                                    });
                                        }
                                    });
                            return false;
                        }
                    });

            // Upper intensity value for the light-rain symbol, entered as a plain float.
            lightRainMaxIntensity = findPreference("lightRainMaxIntensity");
            Tools.lockPreference(lightRainMaxIntensity, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The value entered is stored directly in the intensity field named below.
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.lightRainMaxIntensity, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.lightRainMaxIntensity = number;
                                            onAppSettingChanged();
                                        }
                                    });
                            return false;
                        }
                    });

            // Lower intensity value for the heavy-rain symbol; it is entered separately from the
            // light-rain value and nothing here checks one against the other.
            heavyRainMinIntensity = findPreference("heavyRainMinIntensity");
            Tools.lockPreference(heavyRainMinIntensity, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.heavyRainMinIntensity, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.heavyRainMinIntensity = number;
                                            onAppSettingChanged();
                                        }
                                    });
                            return false;
                        }
                    });

            // Upper intensity value for the light-snow symbol; it shares the rain volume unit text
            // with the rain settings in updateUI.
            lightSnowMaxIntensity = findPreference("lightSnowMaxIntensity");
            Tools.lockPreference(lightSnowMaxIntensity, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.lightSnowMaxIntensity, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.lightSnowMaxIntensity = number;
                                            onAppSettingChanged();
                                        }
                                    });
                            return false;
                        }
                    });

            // Lower intensity value for the heavy-snow symbol, the last preference looked up
            // before the summaries are filled in.
            heavySnowMinIntensity = findPreference("heavySnowMinIntensity");
            Tools.lockPreference(heavySnowMinIntensity, this, context, activity, baseSettingsData,
                    901, null,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.showGetNumberDialog(context,
                                    context.getString(R.string.enter_number),
                                    "" + baseSettingsData.mAppSettings.weatherSettingsHandler.heavySnowMinIntensity, false, true,
                                    new ListenerNumberResult() {
                                        @Override
                                        public void onNumberResult(float number) {
                                            baseSettingsData.mAppSettings.weatherSettingsHandler.heavySnowMinIntensity = number;
                                            onAppSettingChanged();
                                        }
                                    });
                            return false;
                        }
                    });

            // Called only after every preference field above has been assigned, because updateUI
            // calls setSummary on all of them.
            updateUI();
        }


        /**
         * Recomputes all thirteen summaries from the handler's current values; it reads each value
         * fresh, so calling it again after an edit reflects the new numbers.
         */
        @Override
        public void updateUI() {
            // unit is reused for three different unit codes: temperature, then wind speed, then
            // rain volume. Each code is turned into its text right after it is read and before the
            // variable is overwritten.
            int unit = baseSettingsData.mAppSettings.weatherSettingsHandler.temperatureUnit;
            // The temperature unit text is shared by the feels-like value and all four humidity
            // temperature summaries.
            String unitText = WeatherSettingsHandler.getTemperatureUnitText(unit);
            unit = baseSettingsData.mAppSettings.weatherSettingsHandler.windSpeedUnit;
            String windUnitText = WeatherSettingsHandler.getWindUnitText(unit);
            unit = baseSettingsData.mAppSettings.weatherSettingsHandler.rainVolumeUnit;
            String rainOrSnowIntensityUnitText = WeatherSettingsHandler.getRainOrSnowIntensityUnitText(unit);

            // String.format fills the resource's placeholders in the order given, so the argument
            // order (value, then unit text) must match the format string.
            feelsLikeMinDiff.setSummary(String.format(context.getString(R.string.show_feels_like),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.feelsLikeMinDiff, unitText));
            // show_windy takes four arguments in this order: speed, wind unit, gust, wind unit;
            // the same unit text is passed twice.
            windySymbolMinSpeed.setSummary(String.format(context.getString(R.string.show_windy),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinSpeed, windUnitText,
                    baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinGust, windUnitText));
            windySymbolMinSpeed2.setSummary(String.format(context.getString(R.string.show_windy),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinSpeed2, windUnitText,
                    baseSettingsData.mAppSettings.weatherSettingsHandler.windySymbolMinGust2, windUnitText));
            // The two humidity temperature summaries share one format string and differ only in
            // the value passed.
            humiditySymbolTempOrientation.setSummary(String.format(context.getString(R.string.show_humid_temp),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolTempOrientation, unitText));
            humiditySymbolTempOrientation2.setSummary(String.format(context.getString(R.string.show_humid_temp),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolTempOrientation2, unitText));
            // The start-temperature summaries also show the temperature unit text after the value.
            humiditySymbolTempStart.setSummary(String.format(context.getString(R.string.humid_start_temp),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolTempStart, unitText));
            humiditySymbol2TempStart.setSummary(String.format(context.getString(R.string.humid_start_temp),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbol2TempStart, unitText));
            // The relative humidity format gets only the value and no unit text, unlike the other
            // summaries.
            humiditySymbolMinRH.setSummary(String.format(context.getString(R.string.show_humid_rh),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolMinRH));
            humiditySymbolMinRH2.setSummary(String.format(context.getString(R.string.show_humid_rh),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.humiditySymbolMinRH2));

            // Rain and snow summaries use the below format for the light values and the above
            // format for the heavy ones, each followed by the rain volume unit text.
            lightRainMaxIntensity.setSummary(String.format(context.getString(R.string.show_symbol_below_intensity),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.lightRainMaxIntensity, rainOrSnowIntensityUnitText));
            heavyRainMinIntensity.setSummary(String.format(context.getString(R.string.show_symbol_above_intensity),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.heavyRainMinIntensity, rainOrSnowIntensityUnitText));
            // Snow reuses the rain format strings and unit text; only the values passed differ.
            lightSnowMaxIntensity.setSummary(String.format(context.getString(R.string.show_symbol_below_intensity),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.lightSnowMaxIntensity, rainOrSnowIntensityUnitText));
            heavySnowMinIntensity.setSummary(String.format(context.getString(R.string.show_symbol_above_intensity),
                    baseSettingsData.mAppSettings.weatherSettingsHandler.heavySnowMinIntensity, rainOrSnowIntensityUnitText));
        }
    }
}
