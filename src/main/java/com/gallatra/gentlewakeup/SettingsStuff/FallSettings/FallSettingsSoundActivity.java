/*
 * Presents the fall-asleep sound preferences and writes each change straight into the shared fall
 * settings handler, then calls onFallSettingChanged. The activity creates the fragment, attaches
 * it through addFallSettingsFragment and then gives it a SoundManager, which the fragment's
 * listeners read when the user acts. Clicking a volume slider starts a preview, dragging reports
 * progress through SliderChangeListener to adjust its volume, and committing or aborting stops it.
 * updateUI derives enabled state and summaries from the handler, with the active switch gating
 * every other row.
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
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderListener;
import com.gallatra.gentlewakeup.Tools.Tools;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

/**
 * Settings screen for the sound of the fall asleep settings.
 */
public class FallSettingsSoundActivity extends BaseFallSettingsActivity {

    /**
     * Kept so the back and destroy handling can reach the fragment's sound manager.
     */
    FallSoundFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefFragment = new FallSoundFragment();
        addFallSettingsFragment(prefFragment, savedInstanceState);
        // Assigned after the fragment is attached; onBackPressed and onDestroy dereference
        // prefFragment.soundManager, so this must run before either.
        prefFragment.soundManager = new SoundManager(this);
    }

    @Override
    public void onBackPressed() {
        // Stops a running preview before the normal back handling closes the screen.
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
     * Fragment holding the fall sound preferences; previews the sound while volume sliders are moved.
     */
    public static class FallSoundFragment
            extends BaseFallSettingsFragment
            implements SliderChangeListener {

        SwitchPreference fallSoundActive;

        ListPreference fallSoundStartMinutes;
        ListPreference fallSoundEndMinutesFromDuration;
        ListPreference fallSoundProvider;
        ListPreference fallSoundCategory;

        SliderPreference fallSoundStartVolume;
        SliderPreference fallSoundFinalVolume;

        /**
         * Set by the owning activity rather than by the fragment itself; shared by the slider
         * previews, the provider preview and every stop call.
         */
        public SoundManager soundManager;

        int storedUserVolume = 0;
        int maxVolume = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_fall_sound);

            {
                // Both fields are reassigned from the preference hierarchy further down by
                // findPreference.
                fallSoundProvider = new ListPreference(context);
                fallSoundCategory = new ListPreference(context);
            }

            fallSoundActive = (SwitchPreference) findPreference("fallSoundActive");
            {
                // The switch is seeded from the handler, not from its stored preference, so the
                // handler stays the value the listener writes back to.
                fallSoundActive.setChecked(baseFallSettingsData.fallSettingsHandler.fallSoundActive);
                fallSoundActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // A SwitchPreference delivers its new state as a Boolean.
                        baseFallSettingsData.fallSettingsHandler.fallSoundActive = (Boolean) newValue;
                        onFallSettingChanged();
                        return true;
                    }
                });
            }

            fallSoundStartMinutes = (ListPreference) findPreference("fallSoundStartMinutes");
            {
                // List values are strings, so the int is written as text, e.g. 15 becomes "15",
                // and parsed back with Integer.valueOf in the listener.
                fallSoundStartMinutes.setValue(String.valueOf(baseFallSettingsData.fallSettingsHandler.fallSoundStartMinutes));
                Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Integer.valueOf throws NumberFormatException on a non-numeric entry
                        // value, so the list entries must be integer strings.
                        baseFallSettingsData.fallSettingsHandler.fallSoundStartMinutes = Integer.valueOf((String) newValue);
                        onFallSettingChanged();
                        return true;
                    }
                };

                ListPreference primaryPreference = fallSoundStartMinutes;
                // The change listener is handed to Tools.lockPreference instead of being set here,
                // so whether and how it gets attached is decided there.
                Tools.lockPreference(primaryPreference, this, context, activity, baseSettingsData, 901, onPreferenceChangeListener, null);
            }

            fallSoundEndMinutesFromDuration = (ListPreference) findPreference("fallSoundEndMinutesFromDuration");
            {
                fallSoundEndMinutesFromDuration.setValue(String.valueOf(baseFallSettingsData.fallSettingsHandler.fallSoundEndMinutesFromDuration));
                Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseFallSettingsData.fallSettingsHandler.fallSoundEndMinutesFromDuration = Integer.valueOf((String) newValue);
                        onFallSettingChanged();
                        return true;
                    }
                };

                ListPreference primaryPreference = fallSoundEndMinutesFromDuration;
                // Same handling as the start minutes row, with its own listener.
                Tools.lockPreference(primaryPreference, this, context, activity, baseSettingsData, 901, onPreferenceChangeListener, null);
            }

            fallSoundProvider = (ListPreference) findPreference("fallSoundProvider");
            fallSoundCategory = (ListPreference) findPreference("fallSoundCategory");

            {
                // When Tools.isSeperateApp() is true the category row is removed and gets no
                // listener, but the field still holds the object that updateUI later updates.
                if (Tools.isSeperateApp()) {
                    Tools.removePreference(this, this.fallSoundCategory);
                } else {
                    this.fallSoundCategory.setValue(baseFallSettingsData.fallSettingsHandler.soundProviderHandler.soundCategory);
                    this.fallSoundCategory.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            baseFallSettingsData.fallSettingsHandler.soundProviderHandler.soundCategory = (String) newValue;
                            // The provider list is rebuilt from the new category value just stored
                            // on the handler, before listeners are notified.
                            updateSoundNameListView();
                            onFallSettingChanged();
                            return true;
                        }
                    });
                }
            }

            {
                // Sound selection
                if (Tools.isSeperateApp()) {
                    Tools.removePreference(this, this.fallSoundProvider);
                } else {
                    // The provider list is filled before its change listener is attached.
                    updateSoundNameListView();
                    setSoundNameOnPreferenceChangeListener();
                }
            }

            fallSoundFinalVolume = (SliderPreference) findPreference("fallSoundFinalVolume");
            {
                // Volumes are fractions; updateUI turns them into percentages, e.g. 0.35 shows as
                // "35 %".
                fallSoundFinalVolume.setValue(baseFallSettingsData.fallSettingsHandler.fallSoundFinalVolume);
                // Registering the fragment routes drag progress to onProgressChanged and aborts to
                // onAbort.
                fallSoundFinalVolume.sliderChangeListener = this;

                fallSoundFinalVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseFallSettingsData.fallSettingsHandler.fallSoundFinalVolume = (Float) newValue;

                        // A committed value ends the preview; the new volume is already stored in
                        // the handler by then.
                        soundManager.stop();
                        onFallSettingChanged();
                        return true;
                    }
                });

                fallSoundFinalVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The preview uses the stored final volume, not the slider's uncommitted
                        // position, and plays the handler's current provider on STREAM_MUSIC;
                        // dragging then changes its level through setVolume.
                        soundManager.startSound(context, baseFallSettingsData.fallSettingsHandler.fallSoundFinalVolume, true, baseSettingsData.mAppSettings.soundUseSystemVolume, false, baseFallSettingsData.fallSettingsHandler.soundProviderHandler.getSoundProvider(context), AudioManager.STREAM_MUSIC, true);
                        return true;
                    }
                });
            }

            fallSoundStartVolume = (SliderPreference) findPreference("fallSoundStartVolume");
            {
                fallSoundStartVolume.setValue(baseFallSettingsData.fallSettingsHandler.fallSoundStartVolume);
                fallSoundStartVolume.sliderChangeListener = this;

                fallSoundStartVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseFallSettingsData.fallSettingsHandler.fallSoundStartVolume = (Float) newValue;

                        soundManager.stop();
                        onFallSettingChanged();
                        return true;
                    }
                });

                fallSoundStartVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Same preview as the final volume slider, started at the stored start
                        // volume.
                        soundManager.startSound(context, baseFallSettingsData.fallSettingsHandler.fallSoundStartVolume, true, baseSettingsData.mAppSettings.soundUseSystemVolume, false, baseFallSettingsData.fallSettingsHandler.soundProviderHandler.getSoundProvider(context), AudioManager.STREAM_MUSIC, true);
                        return true;
                    }
                });

            }

            updateUI();
        }

        void setSoundNameOnPreferenceChangeListener() {
            fallSoundProvider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Any running preview is stopped before the provider is switched.
                    soundManager.stop();

                    // Menu Action
                    final SoundProvider soundProvider;
                    {
                        // Tools.getFinalSoundProvider turns the chosen list value into a
                        // SoundProvider, using the handler and the list preference.
                        soundProvider = Tools.getFinalSoundProvider(context, baseFallSettingsData.fallSettingsHandler.soundProviderHandler, (String) newValue, fallSoundProvider);
                    }

                    // The rest happens only when the provider reports onMenuActionFinished: a
                    // preview at a fixed 0.5 volume, then Tools.soundProviderMenuActionFinished
                    // with the chosen provider, then the change notification.
                    soundProvider.onMenuAction(activity, context, activity, new SoundProviderListener() {
                        @Override
                        public void onMenuActionFinished() {
                            soundManager.startSound(context, 0.5f, false, false, false, soundProvider, AudioManager.STREAM_MUSIC, true);
                            Tools.soundProviderMenuActionFinished(context, baseFallSettingsData.fallSettingsHandler.soundProviderHandler, soundProvider, activity, fallSoundProvider, activity.mPrefFragment, baseSettingsData, false, "soundNaturalSleep");
                            onFallSettingChanged();
                        }
                    });

                    // Returning false tells the framework not to store newValue in the
                    // ListPreference; the selection is applied through the callback above instead.
                    return false;
                }
            });
        }

        public void updateSoundNameListView() {
            // Delegates to Tools with this fragment's handler, list and the "soundNaturalSleep"
            // key, so the category listener and onCreate share one refresh path.
            Tools.updateSoundNameListView(context, baseFallSettingsData.fallSettingsHandler.soundProviderHandler, fallSoundProvider, activity, baseSettingsData, false, "soundNaturalSleep");
        }

        @Override
        public void updateUI() {

            // Every row except the switch is enabled only while fall sound is active; their values
            // stay stored when it is off.
            fallSoundStartMinutes.setEnabled(baseFallSettingsData.fallSettingsHandler.fallSoundActive);
            // The formatted relative start time is inserted into the resource pattern through
            // String.format.
            fallSoundStartMinutes.setSummary(String.format(context.getString(R.string.decrement_gently_time), Tools.formatRelStartTime(context, baseFallSettingsData.fallSettingsHandler.fallSoundStartMinutes)));

            fallSoundEndMinutesFromDuration.setEnabled(baseFallSettingsData.fallSettingsHandler.fallSoundActive);
            fallSoundEndMinutesFromDuration.setSummary(String.format(context.getString(R.string.reach_final_time), Tools.formatRelEndTime(context, baseFallSettingsData.fallSettingsHandler.fallSoundEndMinutesFromDuration)));

            fallSoundProvider.setEnabled(baseFallSettingsData.fallSettingsHandler.fallSoundActive);
            // The summary comes from the provider the handler resolves now, passed through Tools'
            // error-checking display name helper.
            fallSoundProvider.setSummary(Tools.soundProviderGetDisplayNameErrorCheck(context, baseFallSettingsData.fallSettingsHandler.soundProviderHandler.getSoundProvider(context)));

            fallSoundCategory.setEnabled(baseFallSettingsData.fallSettingsHandler.fallSoundActive);
            // Shows the list entry label that matches the stored category value instead of the raw
            // value.
            fallSoundCategory.setSummary(Tools.entryForValue(baseFallSettingsData.fallSettingsHandler.soundProviderHandler.soundCategory, fallSoundCategory));

            fallSoundFinalVolume.setEnabled(baseFallSettingsData.fallSettingsHandler.fallSoundActive);
            // "%.0f" rounds to whole percent and "%%" prints a literal sign, e.g. 0.666 gives 66.6
            // and then "67 %"; the default locale formats the number.
            fallSoundFinalVolume.setSummary(String.format("%.0f %%", 100.0 * baseFallSettingsData.fallSettingsHandler.fallSoundFinalVolume));

            fallSoundStartVolume.setEnabled(baseFallSettingsData.fallSettingsHandler.fallSoundActive);
            fallSoundStartVolume.setSummary(String.format("%.0f %%", 100.0 * baseFallSettingsData.fallSettingsHandler.fallSoundStartVolume));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
            // Drag progress only sets the player volume; the stored setting changes when the
            // preference change listener fires.
            soundManager.setVolume(progress);
        }

        @Override
        public void onAbort() {
            // An aborted slider change ends the preview without touching the stored volume.
            soundManager.stop();
        }
    }
}
