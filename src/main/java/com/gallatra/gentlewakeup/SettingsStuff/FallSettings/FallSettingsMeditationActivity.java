/*
 * Builds the screen for the meditation part of the fall-asleep settings: start and end timing
 * lists, start and final volume sliders, an autostart switch and an article link, all backed by
 * baseFallSettingsData.fallSettingsHandler. The activity creates the fragment and then gives it a
 * SoundManager. The fragment uses that manager only from listeners and onAbort, never during its
 * own onCreate. Clicking a volume slider starts a preview sound at the stored volume, dragging
 * adjusts the volume live, and committing a value stops the preview. Going back, destroying the
 * activity or aborting the fragment also stops playback.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

@SuppressWarnings("deprecation")
public class FallSettingsMeditationActivity extends BaseFallSettingsActivity {
    /**
     * Kept so that the activity's back and destroy handlers can reach the fragment's SoundManager.
     */
    FallMeditationFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is stored and added in one expression; its soundManager stays null until
        // the next line.
        addFallSettingsFragment(prefFragment = new FallMeditationFragment(), savedInstanceState);
        prefFragment.soundManager = new SoundManager(this);
    }

    @Override
    public void onBackPressed()
    {
        // Stops any preview before the default back handling runs.
        prefFragment.soundManager.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Also when the screen goes without the back key, so no preview outlives it.
        prefFragment.soundManager.stopPlayingForDestroy();
        super.onDestroy();
    }

    /**
     * Preference fragment for the meditation settings; it takes drag events from both volume
     * sliders through SliderChangeListener and plays previews through soundManager.
     */
    @SuppressWarnings("deprecation")
    public static class FallMeditationFragment extends BaseFallSettingsFragment implements SliderChangeListener
    {
        ListPreference fallMeditationStartMinutes;
        ListPreference fallMeditationEndMinutesFromDuration;
        SliderPreference fallMeditationFinalVolume;
        SliderPreference fallMeditationStartVolume;
        SwitchPreference fallMeditationAutostart;

        /**
         * Set by the hosting activity right after the fragment is added, and shared by both
         * sliders, onProgressChanged and onAbort.
         */
        public SoundManager soundManager;

        public FallMeditationFragment ()
        {
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Inflate the preferences from an XML resource
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_meditation);

            fallMeditationStartMinutes = (ListPreference)findPreference("fallMeditationStartMinutes");
            // Minutes are stored as text because list entries are strings, and the listener parses
            // them back with Integer.valueOf; a non-numeric entry value would throw there.
            fallMeditationStartMinutes.setValue(String.valueOf(baseFallSettingsData.fallSettingsHandler.fallMeditationStartMinutes));
            // The change listener goes through Tools.lockPreference rather than being set
            // directly.
            Tools.lockPreference(fallMeditationStartMinutes,this,context,activity,baseSettingsData,901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseFallSettingsData.fallSettingsHandler.fallMeditationStartMinutes = Integer.valueOf((String) newValue);
                    onFallSettingChanged();
                    return true;
                }
            },null);

            fallMeditationEndMinutesFromDuration = (ListPreference)findPreference("fallMeditationEndMinutesFromDuration");
            fallMeditationEndMinutesFromDuration.setValue(String.valueOf(baseFallSettingsData.fallSettingsHandler.fallMeditationEndMinutesFromDuration));
            Tools.lockPreference(fallMeditationEndMinutesFromDuration,this,context,activity,baseSettingsData,901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseFallSettingsData.fallSettingsHandler.fallMeditationEndMinutesFromDuration = Integer.valueOf((String) newValue);
                    onFallSettingChanged();
                    return true;
                }
            },null);

            fallMeditationFinalVolume = (SliderPreference)findPreference("fallMeditationFinalVolume");
            fallMeditationFinalVolume.setValue(baseFallSettingsData.fallSettingsHandler.fallMeditationFinalVolume);
            fallMeditationFinalVolume.sliderChangeListener = this;
            fallMeditationFinalVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Plays the "sleep" raw resource on the music stream at the stored final
                    // volume rather than the slider's position, and forwards the app's
                    // soundUseSystemVolume setting; the same resource is passed twice.
                    soundManager.start(baseFallSettingsData.fallSettingsHandler.fallMeditationFinalVolume, true, baseSettingsData.mAppSettings.soundUseSystemVolume, false, Tools.getRawResource(context,"sleep"), null, Tools.getRawResource(context,"sleep"), AudioManager.STREAM_MUSIC, true);
                    return true;
                }
            });
            fallMeditationFinalVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseFallSettingsData.fallSettingsHandler.fallMeditationFinalVolume = (Float)newValue;
                    // Stops the preview once the new volume is committed, before the change is
                    // reported.
                    soundManager.stop();
                    onFallSettingChanged();
                    return true;
                }
            });

            fallMeditationStartVolume = (SliderPreference)findPreference("fallMeditationStartVolume");
            fallMeditationStartVolume.setValue(baseFallSettingsData.fallSettingsHandler.fallMeditationStartVolume);
            fallMeditationStartVolume.sliderChangeListener = this;
            fallMeditationStartVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same preview as the final volume, but with the "relax" resource and the
                    // stored start volume.
                    soundManager.start(baseFallSettingsData.fallSettingsHandler.fallMeditationStartVolume, true, baseSettingsData.mAppSettings.soundUseSystemVolume, false, Tools.getRawResource(context,"relax"), null, Tools.getRawResource(context,"relax"), AudioManager.STREAM_MUSIC, true);
                    return true;
                }
            });
            fallMeditationStartVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseFallSettingsData.fallSettingsHandler.fallMeditationStartVolume = (Float)newValue;
                    soundManager.stop();
                    onFallSettingChanged();
                    return true;
                }
            });

            fallMeditationAutostart = (SwitchPreference)findPreference("fallMeditationAutostart");
            fallMeditationAutostart.setChecked(baseFallSettingsData.fallSettingsHandler.fallMeditationAutostart);
            // The else covers only the listener call: the switch is seeded either way, but when
            // Tools.isSeperateApp is true it is removed from the screen and gets no listener.
            if (Tools.isSeperateApp()) Tools.removePreference(this,fallMeditationAutostart); else
                fallMeditationAutostart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseFallSettingsData.fallSettingsHandler.fallMeditationAutostart = (Boolean) newValue;
                    // Turning meditation autostart on clears fallQuickAutostart, so this switch
                    // never leaves both on; turning it off leaves fallQuickAutostart as it was.
                    if (baseFallSettingsData.fallSettingsHandler.fallMeditationAutostart)
                        baseFallSettingsData.fallSettingsHandler.fallQuickAutostart = false;
                    onFallSettingChanged();
                    return true;
                }
            });

            Preference pfMeditationReadArticle = findPreference("article");
            pfMeditationReadArticle.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Logs the read under the tag "lull" before opening the fixed article page.
                    Tools.logReadArticle(context,"lull");
                    Tools.openURL(context, "http://articles.example/how-to-fall-asleep-faster");
                    return true;
                }
            });

            // Runs last because updateUI reads all four list and slider fields assigned above.
            updateUI();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View slider) {
            // Progress is a fraction passed straight to the shared SoundManager, so dragging
            // either slider changes the volume of whatever preview is playing.
            soundManager.setVolume(progress);
        }

        @Override
        public void onAbort()
        {
            // Stops any running preview when the fragment is aborted.
            soundManager.stop();
        }

        @Override
        public void updateUI() {
            // Only summaries are set here; nothing in this fragment disables these items.
            fallMeditationStartMinutes.setSummary(String.format(context.getString(R.string.decrement_gently_time), Tools.formatRelStartTime(context, baseFallSettingsData.fallSettingsHandler.fallMeditationStartMinutes)));
            fallMeditationEndMinutesFromDuration.setSummary(String.format(context.getString(R.string.reach_final_time), Tools.formatRelEndTime(context, baseFallSettingsData.fallSettingsHandler.fallMeditationEndMinutesFromDuration)));
            // Shown as a whole percent: a volume of 0.8 gives 80.0, which prints as "80 %".
            fallMeditationFinalVolume.setSummary(String.format("%.0f %%",100.0*baseFallSettingsData.fallSettingsHandler.fallMeditationFinalVolume));
            fallMeditationStartVolume.setSummary(String.format("%.0f %%",100.0*baseFallSettingsData.fallSettingsHandler.fallMeditationStartVolume));
        }

    }
}
