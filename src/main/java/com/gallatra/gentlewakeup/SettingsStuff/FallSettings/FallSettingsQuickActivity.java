/*
 * Builds the quick fall-asleep settings screen. The activity hosts a preference fragment that
 * inflates pref_quicksleep and fills every control from baseFallSettingsData.fallSettingsHandler.
 * User edits are written back to that handler and reported through onFallSettingChanged or
 * onAppSettingChanged, and updateUI sets the summaries and enabled states. The two volume sliders
 * preview a breathing sound through a SoundManager, which the activity creates and hands to the
 * fragment after adding it. Dragging a slider changes the preview volume live, and committing a
 * value, aborting the drag or pressing back stops the sound.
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
import com.gallatra.gentlewakeup.Tools.ListenerNumberResult;
import com.gallatra.gentlewakeup.Tools.Tools;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

public class FallSettingsQuickActivity extends BaseFallSettingsActivity {

    /**
     * Kept as a field so onBackPressed can reach the fragment's soundManager.
     */
    FallQuickFragment prefFragment;

    /**
     * Implements SliderChangeListener so both volume sliders report drag progress and aborts back
     * to this fragment.
     */
    public static class FallQuickFragment extends BaseFallSettingsFragment implements SliderChangeListener {

        ListPreference fallQuickEndMinutesFromDuration;
        ListPreference fallQuickStartMinutes;
        Preference fallQuickEndBreathsPerMinute;
        Preference fallQuickStartBreathsPerMinute;

        SliderPreference fallQuickFinalVolume;
        SliderPreference fallQuickStartVolume;

        SwitchPreference fallQuickPlaySound;
        SwitchPreference fallQuickAutostart;
        SwitchPreference fallQuickSetup;

        /**
         * Set by the hosting activity after the fragment is added, not by the fragment itself. The
         * listeners below read it only on user clicks and slider events.
         */
        public SoundManager soundManager;

        @Override
        public void onCreate(Bundle savedInstance){
            super.onCreate(savedInstance);

            // The preference hierarchy must be inflated before any of the findPreference lookups
            // below, or they would find nothing.
            addPreferencesFromResource(R.xml.pref_quicksleep);

            fallQuickPlaySound = (SwitchPreference) findPreference("fallQuickPlaySound");
            fallQuickPlaySound.setChecked(baseFallSettingsData.fallSettingsHandler.fallQuickPlaySound);
            fallQuickPlaySound.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // SwitchPreference reports its new state as a Boolean, so the cast unboxes it
                    // straight into the handler.
                    baseFallSettingsData.fallSettingsHandler.fallQuickPlaySound = (boolean) newValue;
                    onFallSettingChanged();
                    return true;
                }
            });

            fallQuickStartMinutes = (ListPreference) findPreference("fallQuickStartMinutes");
            // ListPreference holds string values, so the stored int is shown as its decimal
            // string; the listener parses it back.
            fallQuickStartMinutes.setValue(String.valueOf(baseFallSettingsData.fallSettingsHandler.fallQuickStartMinutes));
            // The change listener is passed to Tools.lockPreference together with this fragment,
            // baseSettingsData and code 901, rather than being attached directly.
            Tools.lockPreference(fallQuickStartMinutes, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                    // The selected entry value is parsed as an int, for example "10" becomes 10. A
                    // non-numeric entry value would throw NumberFormatException here.
                    baseFallSettingsData.fallSettingsHandler.fallQuickStartMinutes = Integer.valueOf((String)newValue);
                    onFallSettingChanged();
                    return true;
                }
            }, null);

            fallQuickEndMinutesFromDuration = (ListPreference) findPreference("fallQuickEndMinutesFromDuration");
            fallQuickEndMinutesFromDuration.setValue(String.valueOf(baseFallSettingsData.fallSettingsHandler.fallQuickEndMinutesFromDuration));
            Tools.lockPreference(fallQuickEndMinutesFromDuration, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference p, Object newValue) {
                    baseFallSettingsData.fallSettingsHandler.fallQuickEndMinutesFromDuration = Integer.valueOf((String)newValue);
                    onFallSettingChanged();
                    return true;
                }
            }, null);

            fallQuickFinalVolume = (SliderPreference) findPreference("fallQuickFinalVolume");
            fallQuickFinalVolume.setValue(baseFallSettingsData.fallSettingsHandler.fallQuickFinalVolume);
            // Routes slider drag callbacks to onProgressChanged and onAbort below, which adjust or
            // stop the preview.
            fallQuickFinalVolume.sliderChangeListener=this;
            fallQuickFinalVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A click previews the breathin raw resource on STREAM_MUSIC at the currently
                    // stored final volume, passing along the app-wide soundUseSystemVolume
                    // setting.
                    soundManager.start(baseFallSettingsData.fallSettingsHandler.fallQuickFinalVolume, true,
                            baseSettingsData.mAppSettings.soundUseSystemVolume, false,
                            Tools.getRawResource(context,"breathin"), null,
                            Tools.getRawResource(context,"breathin"), AudioManager.STREAM_MUSIC, true);
                    return true;
                }
            });
            fallQuickFinalVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The volume is kept as a fraction, as the percent summary in updateUI shows.
                    // The preview is stopped once a value is committed.
                    baseFallSettingsData.fallSettingsHandler.fallQuickFinalVolume = (float) newValue;
                    soundManager.stop();
                    onFallSettingChanged();
                    return true;
                }
            });

            fallQuickStartVolume = (SliderPreference) findPreference("fallQuickStartVolume");
            fallQuickStartVolume.setValue(baseFallSettingsData.fallSettingsHandler.fallQuickStartVolume);
            fallQuickStartVolume.sliderChangeListener=this;
            fallQuickStartVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same preview as the final-volume slider, but played at the stored start
                    // volume.
                    soundManager.start(baseFallSettingsData.fallSettingsHandler.fallQuickStartVolume, true,
                            baseSettingsData.mAppSettings.soundUseSystemVolume, false,
                            Tools.getRawResource(context,"breathin"), null,
                            Tools.getRawResource(context,"breathin"), AudioManager.STREAM_MUSIC, true);
                    return true;
                }
            });
            fallQuickStartVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Commits the start volume and ends any running preview.
                    baseFallSettingsData.fallSettingsHandler.fallQuickStartVolume = (float) newValue;
                    soundManager.stop();
                    onFallSettingChanged();
                    return true;
                }
            });

            // A plain Preference with no stored value of its own; the breath rate is edited only
            // through the number dialog.
            fallQuickStartBreathsPerMinute = findPreference("fallQuickStartBreathsPerMinute");
            fallQuickStartBreathsPerMinute.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog opens prefilled with the current breaths per minute, and its
                    // listener receives the entered number as a float.
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(baseFallSettingsData.fallSettingsHandler.fallQuickStartBreathsPerMinute),
                            false, false, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float res) {
                            // Clamps to at least 1 and then rounds to an int: 0.3 gives 1, 12.6
                            // gives 13. Unlike the other handlers, this one reports through
                            // onAppSettingChanged.
                            baseFallSettingsData.fallSettingsHandler.fallQuickStartBreathsPerMinute = Math.round(Math.max(1,res));
                            onAppSettingChanged();
                        }
                    });
                    // Returning false leaves the click unmarked as handled; the dialog is already
                    // showing at this point.
                    return false;
                }
            });

            fallQuickEndBreathsPerMinute = findPreference("fallQuickEndBreathsPerMinute");
            fallQuickEndBreathsPerMinute.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(context, context.getString(R.string.enter_number),
                            String.valueOf(baseFallSettingsData.fallSettingsHandler.fallQuickEndBreathsPerMinute),
                            false, false, new ListenerNumberResult() {
                        @Override
                        public void onNumberResult(float res) {
                            // Same clamp and rounding as the start rate: an entry of 0 is stored
                            // as 1.
                            baseFallSettingsData.fallSettingsHandler.fallQuickEndBreathsPerMinute = Math.round(Math.max(1,res));
                            onAppSettingChanged();
                        }
                    });
                    return false;
                }
            });

            fallQuickAutostart = (SwitchPreference) findPreference("fallQuickAutostart");
            fallQuickAutostart.setChecked(baseFallSettingsData.fallSettingsHandler.fallQuickAutostart);
            // When Tools.isSeperateApp() is true, the switch is removed and its change listener is
            // never attached.
            if(Tools.isSeperateApp()){
                Tools.removePreference(this, fallQuickAutostart);
            }
            else{
                fallQuickAutostart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseFallSettingsData.fallSettingsHandler.fallQuickAutostart = (boolean) newValue;
                        // Turning quick autostart on clears fallMeditationAutostart, so the two
                        // cannot both be on. Turning it off leaves the meditation flag as it is.
                        if(baseFallSettingsData.fallSettingsHandler.fallQuickAutostart){
                            baseFallSettingsData.fallSettingsHandler.fallMeditationAutostart = false;
                        }
                        onFallSettingChanged();
                        return true;
                    }
                });
            }

            fallQuickSetup = (SwitchPreference) findPreference("fallQuickSetup");
            fallQuickSetup.setChecked(baseFallSettingsData.fallSettingsHandler.fallQuickSetup);
            // Same separate-app removal rule as the autostart switch.
            if(Tools.isSeperateApp()){
                Tools.removePreference(this, fallQuickSetup);
            }
            else {
                fallQuickSetup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseFallSettingsData.fallSettingsHandler.fallQuickSetup = (boolean) newValue;
                        onFallSettingChanged();
                        return true;
                    }
                });
            }

            // The article entry logs a read under "sleepaid" before opening the article in a
            // browser.
            findPreference("article").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.logReadArticle(context,"sleepaid");
                    Tools.openURL(context, "http://articles.example/sleep-aid");
                    return true;
                }
            });

            // Runs once after every preference has been looked up, so the summaries and enabled
            // states match the stored values when the screen first appears.
            updateUI();
        }

        @Override
        public void updateUI(){
            // The timing and volume controls are enabled only while sound playback is on. The
            // breaths-per-minute entries stay editable either way.
            fallQuickStartMinutes.setEnabled(baseFallSettingsData.fallSettingsHandler.fallQuickPlaySound);
            // The start offset in minutes is turned into text by Tools.formatRelStartTime and
            // placed in the decrement_gently_time template.
            fallQuickStartMinutes.setSummary(String.format(context.getString(R.string.decrement_gently_time),
                    Tools.formatRelStartTime(context,baseFallSettingsData.fallSettingsHandler.fallQuickStartMinutes)));

            fallQuickEndMinutesFromDuration.setEnabled(baseFallSettingsData.fallSettingsHandler.fallQuickPlaySound);
            fallQuickEndMinutesFromDuration.setSummary(String.format(context.getString(R.string.reach_final_time),
                    Tools.formatRelEndTime(context,baseFallSettingsData.fallSettingsHandler.fallQuickEndMinutesFromDuration)));

            // %d needs an integer, which the breath-rate fields hold because the dialog handlers
            // round before storing.
            fallQuickStartBreathsPerMinute.setSummary(String.format("%d %s",baseFallSettingsData.fallSettingsHandler.fallQuickStartBreathsPerMinute, context.getString(R.string.breaths_per_minute)));

            fallQuickEndBreathsPerMinute.setSummary(String.format("%d %s",baseFallSettingsData.fallSettingsHandler.fallQuickEndBreathsPerMinute, context.getString(R.string.breaths_per_minute)));

            fallQuickFinalVolume.setEnabled(baseFallSettingsData.fallSettingsHandler.fallQuickPlaySound);
            // Shown as a whole percent: 0.25 times 100 gives "25 %", and %% prints the literal
            // percent sign.
            fallQuickFinalVolume.setSummary(String.format("%.0f %%", baseFallSettingsData.fallSettingsHandler.fallQuickFinalVolume*100d));

            fallQuickStartVolume.setEnabled(baseFallSettingsData.fallSettingsHandler.fallQuickPlaySound);
            fallQuickStartVolume.setSummary(String.format("%.0f %%", baseFallSettingsData.fallSettingsHandler.fallQuickStartVolume*100d));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, float currentVolumeSliderValue, boolean fromUser, View view) {
            // Changes only the playing preview's volume while dragging. The handler value is
            // stored by the change listener once the slider commits.
            soundManager.setVolume(currentVolumeSliderValue);
        }

        @Override
        public void onAbort() {
            // An aborted drag stops the preview without storing anything.
            soundManager.stop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is created and added first, and then given a SoundManager bound to this
        // activity. This order works because the fragment uses the manager only on later user
        // interaction.
        prefFragment = new FallQuickFragment();
        addFallSettingsFragment(prefFragment, savedInstanceState);
        prefFragment.soundManager = new SoundManager(this);
    }

    @Override
    public void onBackPressed() {
        // Stops any preview before leaving, so the sound does not keep playing after the screen
        // closes.
        prefFragment.soundManager.stop();
        super.onBackPressed();
    }
}
