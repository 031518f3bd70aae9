/*
 * Shows the current night mode and lets the user change it. The fragment opens
 * NightModeChooseActivity for a result; when it returns OK, the activity reloads the settings from
 * the result intent, then plays the chosen sound as a preview or stops it. The activity creates
 * the fragment's SoundManager and uses it for both the preview and stopping it, and the back key
 * stops it before leaving. After every result, the change preference's icon is refreshed from the
 * handler's icon name.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

public class NightModeEasyActivity extends BaseSettingsActivity {

    /**
     * Request code for the night mode chooser. Only this code together with RESULT_OK is handled
     * here; all other results go to the base class.
     */
    static final int CHOOSE_NIGHT_MODE_SETTINGS = 7;

    /**
     * Kept as the concrete fragment type so that soundManager can be reached.
     */
    NightModeEasyFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(prefFragment = new NightModeEasyFragment(), savedInstanceState);
        prefFragment.soundManager = new SoundManager(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOOSE_NIGHT_MODE_SETTINGS && resultCode == RESULT_OK)
        {
            mPrefFragment.baseSettingsData.fromIntent(data, this);
            mPrefFragment.onAppSettingChanged();
            // Previews at half volume (0.5f) on the music stream when the new mode has sound;
            // otherwise any playing preview is stopped.
            if (mPrefFragment.baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundActive)
                prefFragment.soundManager.startSound(this, 0.5f, false, false, false,
                        mPrefFragment.baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundProviderHandler.getSoundProvider(this),
                        AudioManager.STREAM_MUSIC, true);
            else
                prefFragment.soundManager.stop();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs for every result, including other request codes, so the icon follows the current
        // settings.
        mPrefFragment.updateUI();
    }

    @Override
    public void onBackPressed() {
        // Stops first so the preview does not keep playing after the screen closes.
        prefFragment.soundManager.stop();
        super.onBackPressed();
    }



    public static class NightModeEasyFragment extends BaseSettingsFragment
    {
        /**
         * Request code for NightModeSettingsActivity; its result is not handled by this class's
         * own branch.
         */
        public static final int SHOW_APP_SETTINGS = 0;

        public SoundManager soundManager;

        Preference change;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_night_mode_easy);
            change = findPreference("change");
            change.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openSubSettings(activity, baseSettingsData, CHOOSE_NIGHT_MODE_SETTINGS, NightModeChooseActivity.class);
                    return true;
                }
            });
            findPreference("settings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openSubSettings(SHOW_APP_SETTINGS, NightModeSettingsActivity.class);
                    return true;
                }
            });
            findPreference("article").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.logReadArticle(context, "sleep");
                    Tools.openURL(context, "http://publisher.example/app/articles/how-to-better-sleep-through-the-night/");
                    return true;
                }
            });

            updateUI();
        }

        @Override
        public void updateUI()
        {
            // iconFile holds a preference key set by the chooser, e.g. night_clock_ocean or
            // night_clock_playlist, which is resolved to a drawable by name.
            change.setIcon(Tools.getDrawableResource(context, baseSettingsData.mAppSettings.nightModeHandler.iconFile));
        }
    }
}
