/*
 * Builds the lamp settings screen in the same way as the general one: the activity adds
 * LampFragment and then gives it a BrightnessManager built from, and saved to, the instance state
 * bundle. The fragment has a single lightAlpha slider. Dragging previews the level as a grey row
 * background and, when lightUseBrightness is set, as device brightness. A click stores and takes
 * over the current brightness, an abort restores it, and a saved change writes lightAlpha and
 * lightBrightness and then releases control.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

public class LampSettingsActivity extends BaseSettingsActivity {
    // fragment
    LampFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment
        prefFragment = new LampFragment();
        // The manager is assigned after the fragment is added; LampFragment uses it only inside
        // its slider listeners.
        addSettingsFragment(prefFragment, savedInstanceState);

        // brightness manager
        prefFragment.brightnessManager = new BrightnessManager(getContentResolver(), this, savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the manager's state in the bundle that onCreate passes back to the
        // BrightnessManager constructor.
        prefFragment.brightnessManager.saveInstanceData(outState);
    }

    public static class LampFragment extends BaseSettingsFragment {
        SliderPreference lightAlpha;
        public BrightnessManager brightnessManager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_lamp);

            // Light alpha
            lightAlpha = (SliderPreference) findPreference("lightAlpha");
            lightAlpha.setMinDisplayPercent(0.1f);
            lightAlpha.setValue(baseSettingsData.mAppSettings.lightAlpha);
            lightAlpha.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View v) {
                    // set background to notify user for alpha
                    int grey = (int) (progress * 255.0);
                    v.setBackgroundColor(Color.rgb(grey,grey,grey));
                    if(baseSettingsData.mAppSettings.lightUseBrightness)
                        brightnessManager.setBrightness(grey);
                }

                @Override
                public void onAbort() {
                    if(baseSettingsData.mAppSettings.lightUseBrightness) {
                        // reset brightness to original and release control over device's brightness
                        brightnessManager.setBrightness(brightnessManager.getStoredBrightness());
                        brightnessManager.uncontrolBrightness();
                    }
                }
            };
            lightAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // notify user with grey background
                    int grey = (int) (baseSettingsData.mAppSettings.lightAlpha * 255.0);
                    lightAlpha.view.setBackgroundColor(Color.rgb(grey,grey,grey));
                    // take control over device's brightness to set it to user selected brightness
                    if(baseSettingsData.mAppSettings.lightUseBrightness) {
                        // Called before setBrightness, so whatever it records is taken before the
                        // saved lamp level is applied. That recorded value is what onAbort later
                        // restores.
                        brightnessManager.storeAndControlBrightness();
                        brightnessManager.setBrightness(baseSettingsData.mAppSettings.lightBrightness);
                    }
                    return true;
                }
            });
            // The change listener is installed through Tools.lockPreference rather than set
            // directly on the preference.
            Tools.lockPreference(lightAlpha,this,context,activity,baseSettingsData,901,new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.lightAlpha = (Float) newValue;
                    // lightBrightness is the rounded 0–255 level, for example 0.5 gives 128, while
                    // the preview truncates to 127.
                    baseSettingsData.mAppSettings.lightBrightness = (int)Math.round(((Float) newValue) * 255.0);
                    if(baseSettingsData.mAppSettings.lightUseBrightness) brightnessManager.uncontrolBrightness();
                    onAppSettingChanged();
                    return true;
                }
            },null);

            updateUI();
        }

        @Override
        public void updateUI() {
            // Shows the stored fraction as a whole percentage, for example 0.8 as "80 %".
            lightAlpha.setSummary(String.format("%.0f %%", baseSettingsData.mAppSettings.lightAlpha * 100));
        }
    }
}
