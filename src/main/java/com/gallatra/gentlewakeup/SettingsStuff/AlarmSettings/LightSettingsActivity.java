/*
 * Lets the user edit the light settings of one alarm. A preference fragment loads the screen
 * layout, fills each control from the alarm's stored values, and on every change writes the new
 * value back before calling onAlarmSettingChanged. The activity creates the fragment and then
 * gives it a BrightnessManager, so that dragging or tapping a slider can preview that level on the
 * real screen brightness when the app-wide lightUseBrightness option is on. Flashlight controls
 * are shown only when the device reports flash-capable cameras, and updateUI sets each control's
 * enabled state and summary from the same alarm data.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLightInfo;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

public class LightSettingsActivity extends BaseAlarmSettingsActivity
{
    LightFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefFragment = new LightFragment();
        addAlarmSettingsFragment(prefFragment, savedInstanceState);
        // The fragment's slider listeners read this field without checking for null, so it must be
        // assigned before any of them can fire. The same savedInstanceState is passed in so that
        // state written by saveInstanceData below can be read back after the activity is
        // recreated.
        prefFragment.brightnessManager = new BrightnessManager(getContentResolver(), this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // This pairs with the constructor call in onCreate: whatever the manager writes here comes
        // back to it through savedInstanceState.
        prefFragment.brightnessManager.saveInstanceData(outState);
    }

    /**
     * Also registered as the live listener of the three brightness sliders, so drag progress and
     * aborts from each of them reach onProgressChanged and onAbort.
     */
    public static class LightFragment extends BaseAlarmSettingsFragment implements SliderChangeListener
    {
        public BrightnessManager brightnessManager;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_light);

            /*                                  General                                             */
            lightActive = (SwitchPreference) findPreference("lightActive");

            // Each control is first set to the alarm's current value and only then given a
            // listener. The handlers all follow one pattern: store the value in mAlarmSettings,
            // call onAlarmSettingChanged, and return true so the preference keeps the new value.
            lightActive.setChecked(baseAlarmSettingsData.mAlarmSettings.lightActive);
            lightActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    baseAlarmSettingsData.mAlarmSettings.lightActive = (boolean)newValue;

                    onAlarmSettingChanged();

                    return true;
                }
            });


            lightStartMinutes = (ListPreference) findPreference("lightStartMinutes");

            lightStartMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.lightStartMinutes));
            // This listener is not attached directly but passed through Tools.lockPreference. The
            // same call, with 901 and a null last argument, is also used for
            // lightRampDurationMinutes and lightFinalPulse.
            Tools.lockPreference(lightStartMinutes, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // ListPreference values are strings, so they are parsed back to int here. A
                    // value that is not a number would make Integer.valueOf throw
                    // NumberFormatException.
                    baseAlarmSettingsData.mAlarmSettings.lightStartMinutes = Integer.valueOf((String)newValue);

                    onAlarmSettingChanged();

                    return true;
                }

            }, null);


            lightRampDurationMinutes = (ListPreference) findPreference("lightRampDurationMinutes");

            lightRampDurationMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.lightRampDurationMinutes));
            Tools.lockPreference(lightRampDurationMinutes, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    baseAlarmSettingsData.mAlarmSettings.lightRampDurationMinutes = Integer.valueOf((String)newValue);

                    onAlarmSettingChanged();

                    return true;
                }

            }, null);


            // Slider values are fractions from 0 to 1. updateUI multiplies them by 100 to show a
            // percentage, and they are scaled to the 0–255 brightness range below.
            lightFinalAlpha = (SliderPreference) findPreference("lightFinalAlpha");

            lightFinalAlpha.setValue(baseAlarmSettingsData.mAlarmSettings.lightFinalAlpha);
            lightFinalAlpha.sliderChangeListener = this;
            lightFinalAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    baseAlarmSettingsData.mAlarmSettings.lightFinalAlpha = (float)newValue;
                    // The 0–255 brightness is derived from the alpha and stored next to it. For
                    // example, an alpha of 0.5 gives Math.round(127.5) = 128, and 1.0 gives 255.
                    baseAlarmSettingsData.mAlarmSettings.lightFinalBrightness = (int) Math.round(255.0 * baseAlarmSettingsData.mAlarmSettings.lightFinalAlpha);

                    // Once a value is committed, any brightness preview started by a click is
                    // ended by releasing control.
                    if (baseSettingsData.mAppSettings.lightUseBrightness) brightnessManager.uncontrolBrightness();

                    onAlarmSettingChanged();

                    return true;
                }
            });
            lightFinalAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The gray level is truncated rather than rounded, so an alpha of 0.5 paints
                    // gray 127 while the stored lightFinalBrightness is 128.
                    int b = (int) (255.0 * baseAlarmSettingsData.mAlarmSettings.lightFinalAlpha);
                    lightFinalAlpha.view.setBackgroundColor(Color.rgb(b, b, b));

                    if (baseSettingsData.mAppSettings.lightUseBrightness)
                    {
                        // storeAndControlBrightness must come before setBrightness. The level it
                        // stores is the one onAbort reads back through getStoredBrightness to undo
                        // the preview.
                        brightnessManager.storeAndControlBrightness();
                        brightnessManager.setBrightness(baseAlarmSettingsData.mAlarmSettings.lightFinalBrightness);
                    }

                    return true;
                }
            });


            FlashLight flashlight = FlashLight.getFlashLightInstance(context);
            lightUseFlashlight = (SwitchPreference) findPreference("lightUseFlashlight");
            // With no flash-capable camera the switch is removed from the screen and the field is
            // set to null. updateUI checks for that null before touching it.
            if (flashlight.flashSupportingCameras.size() > 0)
            {
                lightUseFlashlight.setChecked(baseAlarmSettingsData.mAlarmSettings.lightUseFlashlight);
                lightUseFlashlight.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        baseAlarmSettingsData.mAlarmSettings.lightUseFlashlight = (boolean) newValue;

                        onAlarmSettingChanged();

                        return true;
                    }
                });
            }
            else
            {
                getPreferenceScreen().removePreference(lightUseFlashlight);
                lightUseFlashlight = null;
            }

            flashLightCameraId = (ListPreference) findPreference("flashLightCameraId");
            // The camera picker only appears when there are at least two flash cameras. With
            // exactly one, the switch stays but the picker is removed, and the stored
            // flashLightCameraId is left unchanged.
            if (flashlight.flashSupportingCameras.size() > 1)
            {
                ArrayList<String> lightNames = new ArrayList<>();
                ArrayList<String> lightids = new ArrayList<>();
                // Names and ids are added in the same loop, so the entry at index i always labels
                // the id at index i, which setEntries and setEntryValues rely on.
                for (FlashLightInfo f : flashlight.flashSupportingCameras)
                {
                    lightNames.add(f.cameraName);
                    lightids.add(f.cameraId);
                }
                flashLightCameraId.setEntries(lightNames.toArray(new CharSequence[lightNames.size()]));
                flashLightCameraId.setEntryValues(lightids.toArray(new CharSequence[lightids.size()]));
                // The stored value is a camera id, not a display name. updateUI maps it back to
                // its name for the summary.
                flashLightCameraId.setValue(baseAlarmSettingsData.mAlarmSettings.flashLightCameraId);
                flashLightCameraId.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        baseAlarmSettingsData.mAlarmSettings.flashLightCameraId = (String) newValue;

                        onAlarmSettingChanged();

                        return true;
                    }
                });
            }
            else
            {
                getPreferenceScreen().removePreference(flashLightCameraId);
                flashLightCameraId = null;
            }

            /*                                  Snooze Light                                        */
            snoozeAlpha = (SliderPreference) findPreference("snoozeAlpha");

            snoozeAlpha.setValue(baseAlarmSettingsData.mAlarmSettings.snoozeAlpha);
            snoozeAlpha.sliderChangeListener = this;
            snoozeAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    baseAlarmSettingsData.mAlarmSettings.snoozeAlpha = (float)newValue;
                    // This uses the same alpha-to-0..255 rounding as lightFinalAlpha, for example
                    // 0.2 → Math.round(51.0) = 51.
                    baseAlarmSettingsData.mAlarmSettings.snoozeBrightness = (int) Math.round(255.0 * baseAlarmSettingsData.mAlarmSettings.snoozeAlpha);

                    if (baseSettingsData.mAppSettings.lightUseBrightness) brightnessManager.uncontrolBrightness();

                    onAlarmSettingChanged();

                    return true;
                }
            });
            snoozeAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    int b = (int) (255.0 * baseAlarmSettingsData.mAlarmSettings.snoozeAlpha);
                    // This click handler previews the snooze level the same way the final-alpha
                    // handler does, using the stored snoozeBrightness for the screen.
                    snoozeAlpha.view.setBackgroundColor(Color.rgb(b, b, b));

                    if (baseSettingsData.mAppSettings.lightUseBrightness)
                    {
                        brightnessManager.storeAndControlBrightness();
                        brightnessManager.setBrightness(baseAlarmSettingsData.mAlarmSettings.snoozeBrightness);
                    }

                    return true;
                }
            });


            /*                                  Gentle Light                                        */
            lightStartAlpha = (SliderPreference) findPreference("lightStartAlpha");

            lightStartAlpha.setValue(baseAlarmSettingsData.mAlarmSettings.lightStartAlpha);
            lightStartAlpha.sliderChangeListener = this;
            lightStartAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    baseAlarmSettingsData.mAlarmSettings.lightStartAlpha = (float)newValue;
                    // Same conversion as the other two sliders, for example 0.1 → Math.round(25.5)
                    // = 26.
                    baseAlarmSettingsData.mAlarmSettings.lightStartBrightness = (int) Math.round(255.0 * baseAlarmSettingsData.mAlarmSettings.lightStartAlpha);

                    if (baseSettingsData.mAppSettings.lightUseBrightness) brightnessManager.uncontrolBrightness();

                    onAlarmSettingChanged();

                    return true;
                }
            });
            lightStartAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    int b = (int) (255.0 * baseAlarmSettingsData.mAlarmSettings.lightStartAlpha);
                    // A tap on the start slider previews the starting brightness of the gentle
                    // ramp.
                    lightStartAlpha.view.setBackgroundColor(Color.rgb(b, b, b));

                    if (baseSettingsData.mAppSettings.lightUseBrightness)
                    {
                        brightnessManager.storeAndControlBrightness();
                        brightnessManager.setBrightness(baseAlarmSettingsData.mAlarmSettings.lightStartBrightness);
                    }

                    return true;
                }
            });


            lightFinalPulse = (SwitchPreference) findPreference("lightFinalPulse");

            lightFinalPulse.setChecked(baseAlarmSettingsData.mAlarmSettings.lightFinalPulse);
            Tools.lockPreference(lightFinalPulse, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    baseAlarmSettingsData.mAlarmSettings.lightFinalPulse = (boolean)newValue;

                    onAlarmSettingChanged();

                    return true;
                }

            }, null);


            // This runs once after every control has been loaded, so enabled states and summaries
            // match the stored alarm before the user edits anything.
            updateUI();
        }

        /**
         * Everything is recomputed from mAlarmSettings. Every control except lightActive itself is
         * enabled only while lightActive is on. The flashlight controls are skipped when they were
         * removed in onCreate.
         */
        @Override
        public void updateUI()
        {
            /*                          General                                                     */
            lightStartMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            // The start time is formatted by Tools.formatRelWakeupTime from the number of minutes
            // and inserted into the increment_gently_time string.
            lightStartMinutes.setSummary(String.format(context.getString(R.string.increment_gently_time), Tools.formatRelWakeupTime(context, baseAlarmSettingsData.mAlarmSettings.lightStartMinutes)));

            lightRampDurationMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            // The ramp summary depends on both the start minutes and the duration, so changing
            // either list updates it.
            lightRampDurationMinutes.setSummary(Tools.updateRiseDurationSummary(context, baseAlarmSettingsData.mAlarmSettings.lightStartMinutes, baseAlarmSettingsData.mAlarmSettings.lightRampDurationMinutes));

            lightFinalAlpha.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            // An alpha of 0.35 gives 35.0, which "%.0f %%" shows as "35 %".
            lightFinalAlpha.setSummary(String.format("%.0f %%", baseAlarmSettingsData.mAlarmSettings.lightFinalAlpha * 100));

            snoozeAlpha.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            snoozeAlpha.setSummary(String.format("%.0f %%", baseAlarmSettingsData.mAlarmSettings.snoozeAlpha * 100));

            if (lightUseFlashlight != null)
            {
                lightUseFlashlight.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            }

            if (flashLightCameraId != null)
            {
                // The camera picker also needs lightUseFlashlight to be on, because choosing a
                // camera only matters when the flashlight is used.
                flashLightCameraId.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive && baseAlarmSettingsData.mAlarmSettings.lightUseFlashlight);
                // The summary shows the camera name whose entry value equals the stored id, looked
                // up by Tools.entryForValue.
                flashLightCameraId.setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.flashLightCameraId, flashLightCameraId.getEntries(), flashLightCameraId.getEntryValues()));
            }

            lightStartAlpha.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
            lightStartAlpha.setSummary(String.format("%.0f %%", baseAlarmSettingsData.mAlarmSettings.lightStartAlpha * 100));

            lightFinalPulse.setEnabled(baseAlarmSettingsData.mAlarmSettings.lightActive);
        }

        /**
         * Called while a slider is dragged, with value in the 0–1 range. The gray level and the
         * brightness are both truncated: a value of 0.8 gives 204, which is used for the
         * background and, if enabled, the screen.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, float value, boolean fromUser, View view)
        {
            int b = (int) (255.0 * value);
            view.setBackgroundColor(Color.rgb(b, b, b));

            // Only setBrightness is called here, with no store step. Restoring after an abort uses
            // whatever brightness a prior storeAndControlBrightness saved.
            if (baseSettingsData.mAppSettings.lightUseBrightness) brightnessManager.setBrightness(b);
        }

        /**
         * Restores the brightness saved before the preview and then gives up control. The order
         * matters: releasing control first would skip the restore.
         */
        @Override
        public void onAbort()
        {
            if (baseSettingsData.mAppSettings.lightUseBrightness)
            {
                brightnessManager.setBrightness(brightnessManager.getStoredBrightness());
                brightnessManager.uncontrolBrightness();
            }
        }

        //PREFERENCES
        SwitchPreference lightActive;

        ListPreference lightStartMinutes;

        ListPreference lightRampDurationMinutes;

        SliderPreference lightFinalAlpha;

        /**
         * The two flashlight fields become null in onCreate when their preference is removed. Code
         * that uses them must check for null, as updateUI does.
         */
        SwitchPreference lightUseFlashlight;

        ListPreference flashLightCameraId;

        SliderPreference snoozeAlpha;

        SliderPreference lightStartAlpha;

        SwitchPreference lightFinalPulse;
    }
}
