/*
 * An Android settings screen for night mode: the activity adds a preference fragment, then gives
 * it a brightness manager and a sound manager through its public fields. The fragment binds each
 * preference to a field of baseSettingsData.mAppSettings.nightModeHandler. It loads the stored
 * value first, and its change listener writes the new value back and calls onAppSettingChanged.
 * updateUI uses the light and sound switches to enable or disable the dependent preferences and to
 * format their summaries. A sound preview runs across several callbacks: a click on the volume
 * slider starts it, dragging changes its volume, and committing, aborting, changing the provider
 * or pressing back stops it.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderListener;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.HashSet;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

public class NightModeSettingsActivity extends BaseSettingsActivity {

    /**
     * Kept so the activity's later lifecycle callbacks (saving state, back press) can reach the
     * managers the fragment holds.
     */
    NightModeFragment prefFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefFragment = new NightModeFragment();
        // The managers are set only after the fragment is added. This works because the fragment's
        // onCreate uses soundManager only inside listener bodies that run on user interaction, and
        // never uses brightnessManager.
        addSettingsFragment(prefFragment, savedInstanceState);
        // Receives savedInstanceState so it can restore what saveInstanceData wrote in
        // onSaveInstanceState below; the two calls must stay paired.
        prefFragment.brightnessManager = new BrightnessManager(getContentResolver(), this, savedInstanceState);
        prefFragment.soundManager = new SoundManager(this);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Relies on prefFragment and its brightnessManager both being set in onCreate; neither is
        // null-checked.
        prefFragment.brightnessManager.saveInstanceData(savedInstanceState);
    }


    @Override
    public void onBackPressed() {
        // Stops any running preview before the screen closes, so playback does not outlive the
        // settings page.
        prefFragment.soundManager.stop();
        super.onBackPressed();
    }


    /**
     * Serves as its own SliderChangeListener only for the volume slider (assigned further down).
     * The two alpha sliders use anonymous listeners instead, so the interface methods here act
     * only on sound.
     */
    public static class NightModeFragment extends BaseSettingsFragment implements SliderChangeListener {
        MultiSelectListPreference clockInfo;
        SliderPreference infoAlphaNightMode;
        SliderPreference infoAlphaNightModeMoon;
        SwitchPreference nightModeScreenSaver;
        SliderPreference nightModeZoom;
        SwitchPreference nightModeSoundActive;
        ListPreference nightModeSoundProvider;
        ListPreference nightModeSoundCategory;
        SwitchPreference nightModeLightActive;
        SliderPreference nightModeSoundVolume;
        SwitchPreference chargingAdvices;
        SwitchPreference nightModeWrapText;

        /**
         * Public and assigned by the hosting activity after construction, so they stay null until
         * NightModeSettingsActivity.onCreate sets them.
         */
        public BrightnessManager brightnessManager;
        public SoundManager soundManager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_night_mode);

            clockInfo = (MultiSelectListPreference) findPreference("clockInfo");
            // The selection is loaded from the clock-info handler as a set; the listener below
            // stores the whole new set with setHasSet rather than applying single changes.
            clockInfo.setValues(baseSettingsData.mAppSettings.nightModeHandler.nightModeClockInfoHandler.getHashSet());
            clockInfo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    HashSet<String> values = (HashSet<String>) newValue;
                    baseSettingsData.mAppSettings.nightModeHandler.nightModeClockInfoHandler.setHasSet(values);
                    onAppSettingChanged();
                    return true;
                }
            });

            infoAlphaNightMode = (SliderPreference) findPreference("infoAlphaNightMode");
            infoAlphaNightMode.setMinDisplayPercent(0.01f);
            infoAlphaNightMode.setValue(baseSettingsData.mAppSettings.nightModeHandler.infoAlphaNightMode);
            // Live preview while dragging: the slider's progress is applied directly as the alpha
            // of the preference's own view. The stored setting is not touched until the change
            // listener runs.
            infoAlphaNightMode.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                    infoAlphaNightMode.view.setAlpha(progress);
                }

                @Override
                public void onAbort() {
                }
            };
            // A click resets the view's alpha to the stored value, so a preview left over from an
            // earlier drag does not stay visible.
            infoAlphaNightMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    infoAlphaNightMode.view.setAlpha(baseSettingsData.mAppSettings.nightModeHandler.infoAlphaNightMode);
                    return true;
                }
            });
            // The write-back listener is passed to Tools.lockPreference instead of being set
            // directly. Its body casts the new value to float and stores it as the night-mode info
            // alpha.
            Tools.lockPreference(infoAlphaNightMode, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.nightModeHandler.infoAlphaNightMode = (float) newValue;
                    onAppSettingChanged();
                    return true;
                }
            }, null);

            // Uses the same pattern as infoAlphaNightMode: load the value, preview alpha while
            // dragging, reset on click, and store through Tools.lockPreference. It differs only in
            // the minimum display percent and the handler field it writes.
            infoAlphaNightModeMoon = (SliderPreference) findPreference("infoAlphaNightModeMoon");
            infoAlphaNightModeMoon.setMinDisplayPercent(0.05f);
            infoAlphaNightModeMoon.setValue(baseSettingsData.mAppSettings.nightModeHandler.infoAlphaNightModeMoon);
            infoAlphaNightModeMoon.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
                    infoAlphaNightModeMoon.view.setAlpha(progress);
                }

                @Override
                public void onAbort() {
                }
            };
            infoAlphaNightModeMoon.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    infoAlphaNightModeMoon.view.setAlpha(baseSettingsData.mAppSettings.nightModeHandler.infoAlphaNightModeMoon);
                    return true;
                }
            });
            Tools.lockPreference(infoAlphaNightModeMoon, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.nightModeHandler.infoAlphaNightModeMoon = (float) newValue;
                    onAppSettingChanged();
                    return true;
                }
            }, null);

            nightModeScreenSaver = (SwitchPreference) findPreference("nightModeScreenSaver");
            nightModeScreenSaver.setChecked(baseSettingsData.mAppSettings.nightModeHandler.nightModeScreenSaver);
            nightModeScreenSaver.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.nightModeHandler.nightModeScreenSaver = (boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            // Has no live-preview listener. Its value is shown as a percentage here and also feeds
            // the screen saver summary in updateUI.
            nightModeZoom = (SliderPreference) findPreference("nightModeZoom");
            nightModeZoom.setValue(baseSettingsData.mAppSettings.nightModeHandler.nightModeZoom);
            Tools.lockPreference(nightModeZoom, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.nightModeHandler.nightModeZoom = (float) newValue;
                    onAppSettingChanged();
                    return true;
                }
            }, null);

            nightModeSoundActive = (SwitchPreference) findPreference("nightModeSoundActive");
            nightModeSoundActive.setChecked(baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundActive);
            nightModeSoundActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundActive = (boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            nightModeSoundCategory = (ListPreference) findPreference("nightModeSoundCategory");
            // In the separate-app build the category preference is removed from the screen. The
            // field still holds the removed object, and updateUI continues to call it.
            if (Tools.isSeperateApp())
                Tools.removePreference(this, nightModeSoundCategory);
            else {
                // The ListPreference holds string values, so the stored soundCategory is passed
                // through String.valueOf before it is selected.
                nightModeSoundCategory.setValue(String.valueOf(baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundProviderHandler.soundCategory));
                nightModeSoundCategory.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundProviderHandler.soundCategory = (String) newValue;
                        // Runs after the new category is stored, so the provider list is rebuilt
                        // from the updated handler.
                        updateSoundNameListView();
                        onAppSettingChanged();
                        return true;
                    }
                });
            }

            // The provider list is filled and its listener attached only outside the separate-app
            // build. The field is still looked up in both branches because updateUI uses it.
            if (Tools.isSeperateApp()){
                nightModeSoundProvider = (ListPreference) findPreference("nightModeSoundProvider");
                Tools.removePreference(this, nightModeSoundProvider);
            } else {
                nightModeSoundProvider = (ListPreference) findPreference("nightModeSoundProvider");
                updateSoundNameListView();
                setSoundNameOnPreferenceChangeListener();
            }

            nightModeSoundVolume = (SliderPreference) findPreference("nightModeSoundVolume");
            nightModeSoundVolume.setValue(baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundVolume);
            // Slider drag events go to this fragment's onProgressChanged and onAbort, which change
            // the preview volume or stop the preview.
            nightModeSoundVolume.sliderChangeListener = this;
            nightModeSoundVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clicking the volume preference starts a preview on STREAM_MUSIC at the
                    // stored volume, using the provider currently stored in the night-mode sound
                    // handler and the global soundUseSystemVolume setting.
                    soundManager.startSound(context, baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundVolume, true, baseSettingsData.mAppSettings.soundUseSystemVolume, false, baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundProviderHandler.getSoundProvider(context), AudioManager.STREAM_MUSIC, true);
                    return true;
                }
            });
            nightModeSoundVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                //fires on new value. aka after slider motion
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stores the committed volume and then stops the preview, so a preview started
                    // by the click ends once the user releases the slider.
                    baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundVolume = (float) newValue;
                    soundManager.stop();
                    onAppSettingChanged();
                    return true;
                }
            });

            chargingAdvices = (SwitchPreference) findPreference("chargingAdvices");
            chargingAdvices.setChecked(baseSettingsData.mAppSettings.nightModeHandler.chargingAdvices);
            chargingAdvices.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.nightModeHandler.chargingAdvices = (boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            nightModeWrapText = (SwitchPreference) findPreference("nightModeWrapText");
            nightModeWrapText.setChecked(baseSettingsData.mAppSettings.nightModeHandler.nightModeWrapText);
            nightModeWrapText.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.nightModeHandler.nightModeWrapText = (boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });


            // Tapping this entry records that the sleep article was read and then opens it in an
            // external viewer through Tools.openURL.
            Preference article = findPreference("article");
            article.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.logReadArticle(context, "sleep");
                    Tools.openURL(context, "http://app.example/articles/how-to-better-sleep-through-the-night/");
                    return true;
                }
            });

            // Its preference key is "lightActive", not the field name. The value it stores
            // controls which display options updateUI enables.
            nightModeLightActive = (SwitchPreference) findPreference("lightActive");
            nightModeLightActive.setChecked(baseSettingsData.mAppSettings.nightModeHandler.nightModeLightActive);
            nightModeLightActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.nightModeHandler.nightModeLightActive = (boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });


            // Must come last: updateUI dereferences every preference field, so all the
            // findPreference calls above have to run first.
            updateUI();
        }


        /**
         * Handles a provider choice in steps. It stops the preview, resolves the chosen entry to a
         * SoundProvider, and runs that provider's menu action. Only when the action reports it has
         * finished does it play the result at a fixed half volume, apply the choice through
         * Tools.soundProviderMenuActionFinished and notify the settings change.
         */
        void setSoundNameOnPreferenceChangeListener() {
            nightModeSoundProvider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stops the old preview first, so two sounds never play at once when a new
                    // provider starts in the callback.
                    soundManager.stop();

                    final SoundProvider finalSoundProvider = Tools.getFinalSoundProvider(context, baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundProviderHandler, (String) newValue, nightModeSoundProvider);
                    finalSoundProvider.onMenuAction(activity, context, activity, new SoundProviderListener() {
                        @Override
                        public void onMenuActionFinished() {
                            // The preview volume here is fixed at 0.5f and does not use the stored
                            // nightModeSoundVolume.
                            soundManager.startSound(context, 0.5f, false, false, false, finalSoundProvider, AudioManager.STREAM_MUSIC, true);

                            Tools.soundProviderMenuActionFinished(context, baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundProviderHandler, finalSoundProvider, activity, nightModeSoundProvider, activity.mPrefFragment, baseSettingsData, true, "soundNaturalSleep");
                            onAppSettingChanged();

                        }
                    });

                    // the value is applied once the provider's menu action has finished
                    return false;
                }
            });
        }


        /**
         * Delegates list filling to Tools, using the night-mode sound handler and the
         * "soundNaturalSleep" key. It is called at startup and again whenever the category
         * changes.
         */
        public void updateSoundNameListView() {
            Tools.updateSoundNameListView(context, baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundProviderHandler, nightModeSoundProvider, activity, baseSettingsData, true, "soundNaturalSleep");
        }




        /**
         * The light switch gates the display options: both alphas, screen saver, zoom, clock info,
         * text wrap and charging advices. The sound switch gates provider, category and volume.
         * Summaries format fractions as whole percentages; for example an alpha of 0.35 gives "35
         * %", with "%%" producing the literal percent sign.
         */
        @Override
        public void updateUI() {
            infoAlphaNightMode.setEnabled(baseSettingsData.mAppSettings.nightModeHandler.nightModeLightActive);
            infoAlphaNightMode.setSummary(String.format("%.0f %%", 100f * (baseSettingsData.mAppSettings.nightModeHandler.infoAlphaNightMode)));
            infoAlphaNightModeMoon.setEnabled(baseSettingsData.mAppSettings.nightModeHandler.nightModeLightActive);
            infoAlphaNightModeMoon.setSummary(String.format("%.0f %%", 100f * (baseSettingsData.mAppSettings.nightModeHandler.infoAlphaNightModeMoon)));
            nightModeScreenSaver.setEnabled(baseSettingsData.mAppSettings.nightModeHandler.nightModeLightActive);
            // Passes the remainder of the zoom to the move_clock_oled format string. For example,
            // a zoom of 0.8 shows 80 % on the zoom row and gives 100 - 80 = 20 here.
            nightModeScreenSaver.setSummary(String.format(context.getString(R.string.move_clock_oled), 100f-  100f * baseSettingsData.mAppSettings.nightModeHandler.nightModeZoom));
            nightModeZoom.setEnabled(baseSettingsData.mAppSettings.nightModeHandler.nightModeLightActive);
            nightModeZoom.setSummary(String.format("%.0f %%", 100f * (baseSettingsData.mAppSettings.nightModeHandler.nightModeZoom)));

            nightModeSoundProvider.setEnabled(baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundActive);
            // Tools.soundProviderGetDisplayNameErrorCheck produces the provider's display name for
            // the summary, which is recomputed on every updateUI.
            nightModeSoundProvider.setSummary(Tools.soundProviderGetDisplayNameErrorCheck(context, baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundProviderHandler.getSoundProvider(context)));
            nightModeSoundCategory.setEnabled(baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundActive);
            // Shows the entry label matching the stored category value, not the raw value string.
            nightModeSoundCategory.setSummary(Tools.entryForValue(baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundProviderHandler.soundCategory, nightModeSoundCategory));

            nightModeSoundVolume.setEnabled(baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundActive);
            // Multiplies by the double 100.0 rather than 100f, so the float volume is widened to
            // double before formatting; 0.5 gives "50 %".
            nightModeSoundVolume.setSummary(String.format("%.0f %%", 100.0 * (baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundVolume)));
            clockInfo.setEnabled(baseSettingsData.mAppSettings.nightModeHandler.nightModeLightActive);
            nightModeWrapText.setEnabled(baseSettingsData.mAppSettings.nightModeHandler.nightModeLightActive);
            chargingAdvices.setEnabled(baseSettingsData.mAppSettings.nightModeHandler.nightModeLightActive);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View view) {
            // Called repeatedly while the volume slider is dragged, so the running preview follows
            // the thumb before the value is committed.
            soundManager.setVolume(progress);
        }

        @Override
        public void onAbort() {
            // Stops the preview when a drag is aborted; the stored volume is left unchanged
            // because no change listener fires.
            soundManager.stop();
        }
    }
}
