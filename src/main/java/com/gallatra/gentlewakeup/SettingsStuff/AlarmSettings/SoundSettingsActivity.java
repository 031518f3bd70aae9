/*
 * Builds the alarm sound settings screen: the activity hosts a preference fragment and gives it a
 * SoundManager used only for preview playback. The fragment's onCreate loads each preference from
 * the alarm settings, then attaches listeners that write each change back into
 * baseAlarmSettingsData.mAlarmSettings and call onAlarmSettingChanged. Sound source and category
 * are set per slot, one per entry of soundProviderHandler, and picking a source starts a preview
 * once the provider's menu step completes. The activity stops any preview on back and on destroy,
 * and the volume sliders drive the preview volume live.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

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
 * Settings screen for the alarm sound.
 */
public class SoundSettingsActivity extends BaseAlarmSettingsActivity {
    static final int RESULT_SELECT = 1;

    SoundFragment prefFragment;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The fragment is kept in a field so the back and destroy handlers can reach its sound
        // manager.
        prefFragment = new SoundFragment();
        addAlarmSettingsFragment(prefFragment,savedInstanceState); //instantiate the preference fragment
        // Assigning after addAlarmSettingsFragment works because the fragment only dereferences
        // soundManager inside listener callbacks, never while building its preferences.
        prefFragment.soundManager = new SoundManager(this);//give the fragment a sound manager for the test sound
    }

    @Override
    public void onBackPressed() {
        // The preview is stopped before the activity finishes so it does not keep playing over the
        // previous screen.
        prefFragment.soundManager.stop();//stop the test sound
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Also when the screen goes without the back key, so no preview outlives it.
        prefFragment.soundManager.stopPlayingForDestroy();
        super.onDestroy();
    }

    //preference fragment
    public static class SoundFragment extends BaseAlarmSettingsFragment implements SliderChangeListener {

        SwitchPreference soundActive;//wake me up with a sound
        ListPreference soundStartMinutes;//when to start the sound
        ListPreference soundRampDurationMinutes;//how long to ramp it up
        /**
         * Both arrays are indexed by slot and sized from soundProviderHandler, so slot i's
         * provider, category and handler share the same index.
         */
        ListPreference[] soundProviders;//sound provider per slot
        ListPreference[] soundCategories; //sound category per slot
        SliderPreference soundFinalVolume;//final volume
        SliderPreference soundSnoozeVolume;//volume for snooze
        SwitchPreference soundForceSpeakers;//force speaker
        SwitchPreference soundChangeFinal;//different sound for final or not

        public SoundManager soundManager;
        int storedUserVolume = 0;
        int maxVolume = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The preference tree must be inflated before any findPreference call below, or those
            // lookups have nothing to find.
            addPreferencesFromResource(R.xml.pref_sound);

            //create Array for sound Provider choice
            soundProviders = new ListPreference[baseAlarmSettingsData.mAlarmSettings.soundProviderHandler.length];
            soundCategories = new ListPreference[baseAlarmSettingsData.mAlarmSettings.soundProviderHandler.length];

            soundActive = (SwitchPreference) findPreference("soundActive");
            // Each control is first set from the stored alarm settings so the screen opens showing
            // the saved values.
            soundActive.setChecked(baseAlarmSettingsData.mAlarmSettings.soundActive);
            soundActive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.soundActive = (boolean) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });
            soundStartMinutes = (ListPreference) findPreference("soundStartMinutes");
            soundStartMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.soundStartMinutes));
            // Instead of being set directly, this change listener is handed to
            // Tools.lockPreference together with the fragment, activity and app settings.
            Tools.lockPreference(soundStartMinutes, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // ListPreference values are strings, so the chosen entry is parsed back to
                    // minutes, for example "30" becomes 30.
                    baseAlarmSettingsData.mAlarmSettings.soundStartMinutes = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            },null);
            soundRampDurationMinutes = (ListPreference) findPreference("soundRampDurationMinutes");
            soundRampDurationMinutes.setValue(String.valueOf(baseAlarmSettingsData.mAlarmSettings.soundRampDurationMinutes));
            soundRampDurationMinutes.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.soundRampDurationMinutes = Integer.valueOf((String) newValue);
                    onAlarmSettingChanged();
                    return true;
                }
            });

            for (int i=0;i<baseAlarmSettingsData.mAlarmSettings.soundProviderHandler.length;i++) {

                // Preference keys are built from the slot index, so slot 0 uses "soundProvider0"
                // and "soundCategory0".
                soundProviders[i] = (ListPreference) findPreference("soundProvider"+String.valueOf(i));
                soundCategories[i] = (ListPreference) findPreference("soundCategory"+String.valueOf(i));
                if (Tools.isSeperateApp()) {//separate app: remove the provider preferences from the ui
                    Tools.removePreference(this,soundProviders[i]);
                    Tools.removePreference(this,soundCategories[i]);
                } else {//normal code

                    // This branch runs only when the preferences stay on screen, so the category
                    // value and listeners are attached only then.
                    soundCategories[i].setValue(baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[i].soundCategory);
                    soundCategories[i].setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            // The outer loop variable i keeps changing and cannot be captured by
                            // this anonymous listener, so the slot is recovered by comparing the
                            // preference with each array entry.
                            int i = -1;
                            for (int j = 0; j < baseAlarmSettingsData.mAlarmSettings.soundProviderHandler.length; j++) {
                                if (preference.equals(soundCategories[j])) {
                                    i = j;
                                }
                            }
                            baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[i].soundCategory = (String) newValue;
                            // A new category changes which sounds the slot offers, so the slot's
                            // source list is rebuilt right after the category is stored.
                            updateSoundNameListView(i);
                            onAlarmSettingChanged();
                            return true;
                        }
                    });
                    // The source list is filled from the stored category before the change
                    // listener is attached.
                    updateSoundNameListView(i);
                    setSoundNameOnPreferenceChangeListener(i);
                }


            }
            soundFinalVolume = (SliderPreference) findPreference("soundFinalVolume");
            soundFinalVolume.setValue(baseAlarmSettingsData.mAlarmSettings.soundFinalVolume);
            // Registering the fragment as slider listener routes drag progress to
            // onProgressChanged and a cancelled drag to onAbort.
            soundFinalVolume.sliderChangeListener = this;
            soundFinalVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.soundFinalVolume = (float) newValue;
                    // A committed value ends the preview; the new volume is already stored in the
                    // line above.
                    soundManager.stop();//stop the test sound
                    onAlarmSettingChanged();
                    return true;
                }
            });
            soundFinalVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    //play test sound
                    Boolean fadeoutOnly = true;
                    // Clicking the slider plays a preview at the stored final volume with slot 0's
                    // sound provider and the alarm's audio stream, so the user hears the volume
                    // before the alarm rings.
                    soundManager.startSound(context,baseAlarmSettingsData.mAlarmSettings.soundFinalVolume,true,baseSettingsData.mAppSettings.soundUseSystemVolume,baseSettingsData.mAppSettings.soundUseSystemVolume,baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[0].getSoundProvider(context),baseAlarmSettingsData.mAlarmSettings.getAudioStream(),fadeoutOnly);
                    return true;
                }
            });

            soundSnoozeVolume = (SliderPreference) findPreference("soundSnoozeVolume");
            soundSnoozeVolume.setValue(baseAlarmSettingsData.mAlarmSettings.soundSnoozeVolume);
            soundSnoozeVolume.sliderChangeListener = this;
            soundSnoozeVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.soundSnoozeVolume = (float) newValue;
                    // As with the final volume, committing the snooze volume stops the running
                    // preview.
                    soundManager.stop();//stop the test sound
                    onAlarmSettingChanged();
                    return true;
                }
            });
            soundSnoozeVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    //play test sound
                    Boolean fadeoutOnly = true;
                    // Same preview as for the final volume, but at the snooze volume, still using
                    // slot 0's provider.
                    soundManager.startSound(context,baseAlarmSettingsData.mAlarmSettings.soundSnoozeVolume,true,baseSettingsData.mAppSettings.soundUseSystemVolume,baseSettingsData.mAppSettings.soundUseSystemVolume,baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[0].getSoundProvider(context),baseAlarmSettingsData.mAlarmSettings.getAudioStream(),fadeoutOnly);
                    return true;
                }
            });

            soundForceSpeakers = (SwitchPreference) findPreference("soundForceSpeakers");
            soundForceSpeakers.setChecked(baseAlarmSettingsData.mAlarmSettings.soundForceSpeakers);
            soundForceSpeakers.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.soundForceSpeakers = (boolean) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            });

            soundChangeFinal = (SwitchPreference) findPreference("soundChangeFinal");
            soundChangeFinal.setChecked(baseAlarmSettingsData.mAlarmSettings.soundChangeFinal);
            Tools.lockPreference(soundChangeFinal, this, context, activity, baseSettingsData, 901, new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseAlarmSettingsData.mAlarmSettings.soundChangeFinal = (boolean) newValue;
                    onAlarmSettingChanged();
                    return true;
                }
            },null);

            // Runs once after all controls are loaded so their enabled state and summaries match
            // the stored settings from the start.
            updateUI();
        }


        /**
         * The slot index is passed in, but the listener still looks the slot up by comparing the
         * preference against soundProviders.
         */
        void setSoundNameOnPreferenceChangeListener(final int i){
            soundProviders[i].setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int num = -1;
                    // Scans every slot and keeps the last index whose preference matches the one
                    // that fired.
                    for(int j =0;j<baseAlarmSettingsData.mAlarmSettings.soundProviderHandler.length;j++)if(preference.equals(soundProviders[j]))num=j;


                    soundManager.stop();//stop the test sound while the provider changes
                    // The string chosen in the list is resolved to a SoundProvider for this slot's
                    // handler before the provider runs its menu action.
                    final SoundProvider finalSoundProvider = Tools.getFinalSoundProvider(context, baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[num], (String) newValue, soundProviders[num]);
                    // Copied into a final local so the anonymous SoundProviderListener below can
                    // capture the slot index.
                    final int fIndex = num;

                    // The follow-up work runs inside onMenuActionFinished, so it waits until the
                    // provider reports that its menu action is done.
                    finalSoundProvider.onMenuAction(activity,context,activity, new SoundProviderListener() {
                        @Override
                        public void onMenuActionFinished() {

                            //start the test sound again
                            if (baseAlarmSettingsData.mAlarmSettings.soundChangeFinal || fIndex != 1)
                                soundManager.startSound(context, 0.5f, false, false,false, finalSoundProvider, AudioManager.STREAM_MUSIC,true);//with the chosen provider
                            else
                                soundManager.startSound(context,0.5f,false,false,false,baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[0].getSoundProvider(context),AudioManager.STREAM_MUSIC,true);//otherwise with the first provider

                            //update the provider preference
                            Tools.soundProviderMenuActionFinished(context,baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[fIndex],finalSoundProvider,activity,soundProviders[fIndex],activity.mPrefFragment,baseSettingsData,true,"soundNaturalWakeup");

                            onAlarmSettingChanged();
                        }
                    });
                    // Returning false tells the framework not to apply the new value itself; the
                    // value is set in onMenuActionFinished instead.
                    return false;
                }
            });
        }

        /**
         * Delegates to Tools to refill slot i's source list from that slot's handler, using the
         * app settings and the fixed key "soundNaturalWakeup".
         */
        public void updateSoundNameListView(final int i){
            Tools.updateSoundNameListView(context,baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[i], soundProviders[i],activity,baseSettingsData,true,"soundNaturalWakeup");
       }


        @Override
        public void updateUI() {

            // Every sound control is enabled only while sound is active, so turning soundActive
            // off greys out the whole section.
            soundStartMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            soundStartMinutes.setSummary(String.format(context.getString(R.string.increment_gently_time), Tools.formatRelWakeupTime(context,baseAlarmSettingsData.mAlarmSettings.soundStartMinutes)));
            soundRampDurationMinutes.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            // The ramp summary is built from both the start time and the ramp duration, so it
            // depends on two stored values.
            soundRampDurationMinutes.setSummary(Tools.updateRiseDurationSummary(context,baseAlarmSettingsData.mAlarmSettings.soundStartMinutes,baseAlarmSettingsData.mAlarmSettings.soundRampDurationMinutes));
            // Only slots 0 and 1 are refreshed here, by index.
            updateUISoundName(0);
            updateUISoundName(1);
            soundFinalVolume.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            // The stored volume is a fraction shown as a whole percent, so 0.75 gives "75 %"; "%%"
            // prints the literal percent sign.
            soundFinalVolume.setSummary(String.format("%.0f %%",100.0*baseAlarmSettingsData.mAlarmSettings.soundFinalVolume));
            soundSnoozeVolume.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            soundSnoozeVolume.setSummary(String.format("%.0f %%",100.0*baseAlarmSettingsData.mAlarmSettings.soundSnoozeVolume));
            soundForceSpeakers.setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive);
            // Re-applies the stored checked state on each refresh, not just at creation.
            soundForceSpeakers.setChecked(baseAlarmSettingsData.mAlarmSettings.soundForceSpeakers);
        }
        void updateUISoundName(final int i){
            //the second slot is only editable if the final sound differs
            soundProviders[i].setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive && (i!=1 || baseAlarmSettingsData.mAlarmSettings.soundChangeFinal));
            // The summary shows the resolved provider's display name, and
            // Tools.soundProviderGetDisplayNameErrorCheck produces the text whether or not the
            // name resolves.
            final SoundProvider soundProvider = baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[i].getSoundProvider(context);
            soundProviders[i].setSummary(Tools.soundProviderGetDisplayNameErrorCheck(context,soundProvider));

            soundCategories[i].setEnabled(baseAlarmSettingsData.mAlarmSettings.soundActive && (i != 1 || baseAlarmSettingsData.mAlarmSettings.soundChangeFinal));
            // The stored category value is mapped to the entry label the list shows, so the
            // summary reads like the menu.
            soundCategories[i].setSummary(Tools.entryForValue(baseAlarmSettingsData.mAlarmSettings.soundProviderHandler[i].soundCategory, soundCategories[i]));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View instigator) {
            // The slider's progress goes straight to the preview's volume while dragging; the
            // stored setting changes only when the preference change listener fires.
            soundManager.setVolume(progress);
        }

        @Override
        public void onAbort() {
            // A cancelled slider drag ends the preview without touching the stored volume.
            soundManager.stop();
        }

    }//end fragment

}//end activity
