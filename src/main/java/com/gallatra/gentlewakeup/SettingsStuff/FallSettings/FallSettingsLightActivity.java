/*
 * Builds the screen for the light part of the fall-asleep settings: a switch, two timing lists and
 * two brightness sliders, all backed by fields of baseFallSettingsData.fallSettingsHandler. In
 * onCreate each preference is seeded from its handler field. Its change listener then writes the
 * accepted value back to that field and calls onFallSettingChanged. updateUI derives summaries and
 * enabled state from the same fields, and the switch gates the other four items. The sliders
 * preview their level as a grey background: on click from the stored value, and while dragging
 * from the live progress.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

public class FallSettingsLightActivity extends BaseFallSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole screen lives in the fragment; the activity only hands it and the saved state
        // to addFallSettingsFragment.
        addFallSettingsFragment(new FallLightFragment(), savedInstanceState);
    }

    /**
     * Preference fragment for the light settings; it also receives drag events from both sliders
     * through SliderChangeListener.
     */
    @SuppressWarnings("deprecation")
    public static class FallLightFragment extends BaseFallSettingsFragment implements SliderChangeListener
    {
        /**
         * Its checked state decides in updateUI whether the other four preferences are enabled.
         */
        SwitchPreference fallLightActive;
        ListPreference fallLightStartMinutes;
        ListPreference fallLightEndMinutesFromDuration;
        SliderPreference fallLightFinalAlpha;
        SliderPreference fallLightStartAlpha;

        public FallLightFragment ()
        {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Inflate the preferences from an XML resource
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_fall_light);

            fallLightActive = (SwitchPreference)findPreference("fallLightActive");
            // Seeded from the handler; every listener below returns true, so the widget keeps the
            // value the user chose.
            fallLightActive.setChecked(baseFallSettingsData.fallSettingsHandler.fallLightActive);
            fallLightActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseFallSettingsData.fallSettingsHandler.fallLightActive = (Boolean) newValue;
                    onFallSettingChanged();
                    return true;
                }
            });

            fallLightStartMinutes = (ListPreference)findPreference("fallLightStartMinutes");
            // List entries are strings, so the stored minutes go in as text and come back through
            // Integer.valueOf; an entry value that is not a number would throw there.
            fallLightStartMinutes.setValue(String.valueOf(baseFallSettingsData.fallSettingsHandler.fallLightStartMinutes));
            // Instead of being set directly, the change listener is handed to Tools.lockPreference
            // along with the fragment, context, activity and settings data.
            Tools.lockPreference(fallLightStartMinutes,this,context,activity,baseSettingsData,901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseFallSettingsData.fallSettingsHandler.fallLightStartMinutes = Integer.valueOf((String) newValue);
                    onFallSettingChanged();
                    return true;
                }
            },null);

            fallLightEndMinutesFromDuration = (ListPreference)findPreference("fallLightEndMinutesFromDuration");
            fallLightEndMinutesFromDuration.setValue(String.valueOf(baseFallSettingsData.fallSettingsHandler.fallLightEndMinutesFromDuration));
            Tools.lockPreference(fallLightEndMinutesFromDuration,this,context,activity,baseSettingsData,901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseFallSettingsData.fallSettingsHandler.fallLightEndMinutesFromDuration = Integer.valueOf((String) newValue);
                    onFallSettingChanged();
                    return true;
                }
            },null);

            fallLightFinalAlpha = (SliderPreference)findPreference("fallLightFinalAlpha");
            fallLightFinalAlpha.setValue(baseFallSettingsData.fallSettingsHandler.fallLightFinalAlpha);
            // Registers this fragment so that dragging the slider reaches onProgressChanged.
            fallLightFinalAlpha.sliderChangeListener = this;
            fallLightFinalAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Maps the stored fraction to a grey level, and the cast truncates: 0.5 gives
                    // 127.5 and then 127, a mid grey, while 1.0 gives 255, white.
                    int c = (int)(255.0*baseFallSettingsData.fallSettingsHandler.fallLightFinalAlpha);
                    fallLightFinalAlpha.view.setBackgroundColor(Color.rgb(c, c, c));
                    return true;
                }
            });
            fallLightFinalAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The slider reports a Float, stored unchanged as the fraction used by the
                    // grey preview and the percent summary.
                    baseFallSettingsData.fallSettingsHandler.fallLightFinalAlpha = (Float)newValue;
                    onFallSettingChanged();
                    return true;
                }
            });

            fallLightStartAlpha = (SliderPreference)findPreference("fallLightStartAlpha");
            fallLightStartAlpha.setValue(baseFallSettingsData.fallSettingsHandler.fallLightStartAlpha);
            fallLightStartAlpha.sliderChangeListener = this;
            fallLightStartAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    int c = (int)(255.0*baseFallSettingsData.fallSettingsHandler.fallLightStartAlpha);
                    fallLightStartAlpha.view.setBackgroundColor(Color.rgb(c, c, c));
                    return true;
                }
            });
            fallLightStartAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseFallSettingsData.fallSettingsHandler.fallLightStartAlpha = (Float)newValue;
                    onFallSettingChanged();
                    return true;
                }
            });

            // Must come after every field above is assigned, since updateUI dereferences all four
            // list and slider fields.
            updateUI();
        }

        @Override
        public void onAbort()
        {

        }
        @Override
        public void updateUI() {
            // Each item below is enabled only while the switch field is true, so turning the light
            // off greys them out once updateUI runs.
            fallLightStartMinutes.setEnabled(baseFallSettingsData.fallSettingsHandler.fallLightActive);
            // Tools.formatRelStartTime turns the minutes into readable text, which is inserted
            // into the string resource's format.
            fallLightStartMinutes.setSummary(String.format(context.getString(R.string.decrement_gently_time), Tools.formatRelStartTime(context, baseFallSettingsData.fallSettingsHandler.fallLightStartMinutes)));

            fallLightEndMinutesFromDuration.setEnabled(baseFallSettingsData.fallSettingsHandler.fallLightActive);
            fallLightEndMinutesFromDuration.setSummary(String.format(context.getString(R.string.reach_final_time), Tools.formatRelEndTime(context, baseFallSettingsData.fallSettingsHandler.fallLightEndMinutesFromDuration)));

            fallLightFinalAlpha.setEnabled(baseFallSettingsData.fallSettingsHandler.fallLightActive);
            // Shown as a whole percent: 0.25 gives 25.0, and "%.0f %%" prints "25 %", the doubled
            // sign being a literal percent.
            fallLightFinalAlpha.setSummary(String.format("%.0f %%", 100 * baseFallSettingsData.fallSettingsHandler.fallLightFinalAlpha));

            fallLightStartAlpha.setEnabled(baseFallSettingsData.fallSettingsHandler.fallLightActive);
            fallLightStartAlpha.setSummary(String.format("%.0f %%", 100 * baseFallSettingsData.fallSettingsHandler.fallLightStartAlpha));
        }

        /**
         * Shared by both sliders; the slider view passed in is the one being dragged, so each
         * slider colours only itself.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View slider) {
            // Same grey mapping while dragging, but from the live slider progress, before it is
            // saved. 1.0 gives white and 0.0 gives black.
            int c = (int)(255.0*progress);
            slider.setBackgroundColor(Color.rgb(c, c, c));
        }
    }
}
