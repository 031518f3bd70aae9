/*
 * Shows the current sleep-timer preset and lets the user change it or open its detailed settings.
 * The fragment's "change" item starts SleepTimerChooseActivity with request code
 * CHOOSE_SLEEP_TIMER_SETTINGS. When that returns RESULT_OK, onActivityResult reloads the settings
 * from the result intent and either previews the chosen sound or stops playback. It then refreshes
 * the preset icon. The activity owns one SoundManager, which it hands to the fragment, and it
 * stops that manager on back and on destroy.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

public class SleepTimerEasyActivity extends BaseSettingsActivity {
    /**
     * Request codes for the two sub-screens. Only CHOOSE_SLEEP_TIMER_SETTINGS is handled here;
     * SHOW_FALL_SETTINGS results go to the superclass.
     */
    final static int SHOW_FALL_SETTINGS = 0;
    final static int CHOOSE_SLEEP_TIMER_SETTINGS = 5;

    SleepTimerEasyFragment prefFragment;

    //OnCreate is performed once the activity is launched.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        addSettingsFragment(prefFragment = new SleepTimerEasyFragment(), savedInstanceState);
        // The fragment does not create its own SoundManager. It is injected here right after the
        // fragment is created and added.
        prefFragment.soundManager = new SoundManager(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request code and RESULT_OK must match. For example, backing out of the chooser
        // returns a different result code, so the settings are not reloaded and the result goes to
        // super.
        if (requestCode == CHOOSE_SLEEP_TIMER_SETTINGS && resultCode == RESULT_OK) {
            mPrefFragment.baseSettingsData.fromIntent(data, this);
            mPrefFragment.onAppSettingChanged();
            //Play & handle sounds
            if (mPrefFragment.baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallSoundActive &&
                    !mPrefFragment.baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallQuickAutostart &&
                    !mPrefFragment.baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.fallMeditationAutostart) {
                prefFragment.soundManager.startSound(this, 0.5f, false, false, false, mPrefFragment.baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.soundProviderHandler.getSoundProvider(this), AudioManager.STREAM_MUSIC, true);
            } else {
                prefFragment.soundManager.stop();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs for every result, including ones passed to super, so the icon always reflects the
        // current settings.
        mPrefFragment.updateUI();
    }

    @Override
    public void onBackPressed() {
        // Stops any preview before leaving by the back key.
        prefFragment.soundManager.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Also when the screen goes without the back key, so no preview outlives it.
        prefFragment.soundManager.stopPlayingForDestroy();
        super.onDestroy();
    }

    public static class SleepTimerEasyFragment extends BaseSettingsFragment {

        Preference change;
        public final static int SHOW_APP_SETTINGS = 0;

        public SoundManager soundManager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sleep_timer_easy);

            change = findPreference("change");
            change.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The request code passed here is the one onActivityResult checks.
                    openSubSettings(activity, baseSettingsData, CHOOSE_SLEEP_TIMER_SETTINGS, SleepTimerChooseActivity.class);
                    return true;
                }
            });
            Preference settings = findPreference("settings");
            settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openSubSettings(SHOW_FALL_SETTINGS, SleepTimerSettingsActivity.class);
                    return true;
                }
            });
            Preference articlePref = findPreference("article");
            articlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.logReadArticle(context, "lull");
                    Tools.openURL(context, "http://vendor.example/app/articles/how-to-fall-asleep-faster");
                    return true;
                }
            });

            updateUI();
        }

        @Override
        public void updateUI() {
            // Uses the iconFile that SleepTimerChooseFragment.chosen set to the clicked preset's
            // key, so the icon follows the last preset chosen.
            change.setIcon(Tools.getDrawableResource(context, baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler.iconFile));
        }
    }
}
