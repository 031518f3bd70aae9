/*
 * Shows a short power nap screen whose "change" entry opens a chooser and whose "settings" entry
 * opens the full power nap settings. When the chooser returns, the activity loads the chosen
 * settings into the shared settings data and plays a preview of the fall sound, or stops any
 * preview. The preview is stopped on back press and on destroy.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

public class PowerNapEasyActivity extends BaseSettingsActivity {

    PowerNapEasyFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefFragment = new PowerNapEasyFragment();
        addSettingsFragment(prefFragment, savedInstanceState);
        // The fragment holds the sound manager, but only the activity starts and stops it, in
        // onActivityResult, onBackPressed and onDestroy.
        prefFragment.soundManager = new SoundManager(this);
    }

    public static class PowerNapEasyFragment extends BaseSettingsFragment {

        Preference change;
        public SoundManager soundManager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_power_nap_easy);

            change = findPreference("change");
            change.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openSubSettings(activity, baseSettingsData, CHOOSE_POWER_NAP_SETTINGS, PowerNapChooseActivity.class);
                    return true;
                }
            });

            Preference settings = findPreference("settings");
            settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openSubSettings(SHOW_APP_SETTINGS, PowerNapSettingsActivity.class);
                    return true;
                }
            });

            updateUI();
        }

        public static final int SHOW_APP_SETTINGS = 0;

        @Override
        public void updateUI() {

            // Resolves the drawable id from the fall handler's icon file name, so the "change"
            // entry shows the icon of the current choice.
            int icon = Tools.getDrawableResource(context, baseSettingsData.mAppSettings.powerNapFallSettingsHandler.iconFile);
            change.setIcon(icon);
        }

    }

    /**
     * It must stay different from SHOW_APP_SETTINGS (0).
     */
    static final int CHOOSE_POWER_NAP_SETTINGS = 6;


    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the chooser is handled here; other request codes and
        // cancelled results go to the base class.
        if (requestCode == CHOOSE_POWER_NAP_SETTINGS && resultCode == RESULT_OK) {
            mPrefFragment.baseSettingsData.fromIntent(data, this);
            mPrefFragment.onAppSettingChanged();

            // The preview plays only when the fall sound is on and neither quick nor meditation
            // autostart is set; in every other case a running preview is stopped.
            if ( mPrefFragment.baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallSoundActive && !mPrefFragment.baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallQuickAutostart && !mPrefFragment.baseSettingsData.mAppSettings.powerNapFallSettingsHandler.fallMeditationAutostart) {
                // Plays on the music stream at half volume.
                prefFragment.soundManager.startSound(this, 0.5F, false, false, false, mPrefFragment.baseSettingsData.mAppSettings.powerNapFallSettingsHandler.soundProviderHandler.getSoundProvider(this), AudioManager.STREAM_MUSIC, true);
            } else {
                prefFragment.soundManager.stop();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs on both branches, so the icon is refreshed after any result.
        mPrefFragment.updateUI();
    }

    @Override
    public void onBackPressed() {
        // Stops the preview before the screen leaves.
        prefFragment.soundManager.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Also when the screen goes without the back key, so no preview outlives it.
        prefFragment.soundManager.stopPlayingForDestroy();
        super.onDestroy();
    }

}
