/*
 * Lets the user pick a night mode preset. Each preference click fills a NightModeHandler owned by
 * the fragment with a sound source and light/sound flags. chosen then stores that handler into the
 * shared app settings and records the clicked key as its icon name. Simple presets replace the
 * handler's sound provider with a built-in sound, the list preferences select from sound
 * categories, and the playlist entries are registered through Tools.lockPreferenceWithImage. The
 * custom playlist entry is asynchronous: its menu action must finish before the choice is saved.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundPlaylist;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderListener;
import com.gallatra.gentlewakeup.Tools.Tools;

public class NightModeChooseActivity extends BaseSettingsActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSettingsFragment(new NightModeChooseFragment(), savedInstanceState);
    }


    /**
     * Calls superOnBackPressed rather than onBackPressed, so the base class's own onBackPressed
     * override is not run for this screen.
     */
    @Override
    public void onBackPressed() {
        super.superOnBackPressed();
    }





    public static class NightModeChooseFragment extends BaseSettingsFragment
    {

        /**
         * Edited in place by the click handlers and handed to the app settings as a whole in
         * chosen. It starts from NightModeHandler's defaults, so any flag a preset does not set
         * keeps its default value.
         */
        NightModeHandler nightModeHandler = new NightModeHandler();

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_choose_night_clock);

            findPreference("night_clock_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clock only: the sound is switched off and the sound provider is left as it
                    // was.
                    nightModeHandler.nightModeSoundActive = false;
                    return chosen(preference.getKey());
                }
            });

            findPreference("night_clock_ocean").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Built-in "waves" sound. The third argument is index 1 of the natural sleep
                    // entries array, so that array needs at least two entries or this throws
                    // ArrayIndexOutOfBoundsException.
                    nightModeHandler.nightModeSoundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "waves",
                            context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            findPreference("night_clock_white_noise").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same pattern as the ocean preset, with the "whitenoise" sound and index 1 of
                    // the home sleep entries array.
                    nightModeHandler.nightModeSoundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "whitenoise",
                            context.getResources().getStringArray(R.array.soundHomeSleepEntries)[1], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            findPreference("night_clock_ocean_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same sound as the ocean preset, but the light is turned off as well.
                    nightModeHandler.nightModeLightActive = false;
                    nightModeHandler.nightModeSoundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "waves",
                            context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            // Each call gets the SoundProviderHandler object held at this moment. If a preset
            // later replaces the field with a new handler, these list preferences keep working on
            // the earlier object.
            soundSelectFromCategory(nightModeHandler.nightModeSoundProviderHandler, (ListPreference) findPreference("night_clock_deep_nature_sounds"), "soundNaturalSleep");
            soundSelectFromCategory(nightModeHandler.nightModeSoundProviderHandler, (ListPreference) findPreference("night_clock_home_sounds"), "soundHomeSleep");
            soundSelectFromCategory(nightModeHandler.nightModeSoundProviderHandler, (ListPreference) findPreference("night_clock_travel_sounds"), "soundTravelingSleep");
            soundSelectFromCategory(nightModeHandler.nightModeSoundProviderHandler, (ListPreference) findPreference("night_clock_own_sounds"), "soundCustom");
            // Playlist entries are passed to Tools.lockPreferenceWithImage together with the click
            // listener to run. All three playlists save with the same icon key,
            // night_clock_playlist, rather than their own preference key.
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("night_clock_playlist_deep_sounds_nature", "playlist4"), this, context, activity,
                    baseSettingsData, 901, "night_clock_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            nightModeHandler.nightModeSoundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST,
                                    "playlist4", preference.getTitle().toString(), "soundPlaylist");
                            return chosen("night_clock_playlist");
                        }
                    });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("night_clock_playlist_home_journey_sounds", "playlist9"), this, context, activity,
                    baseSettingsData, 901, "night_clock_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            nightModeHandler.nightModeSoundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST,
                                    "playlist9", preference.getTitle().toString(), "soundPlaylist");
                            return chosen("night_clock_playlist");
                        }
                    });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("night_clock_playlist_custom_sounds", "playlist11"), this, context, activity,
                    baseSettingsData, 901, "night_clock_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The custom playlist needs the user to finish its menu action first,
                            // so the click returns false at once and saving happens in
                            // onMenuActionFinished. Unlike the other playlists, the existing
                            // handler is updated in place rather than replaced.
                            final SoundProvider finalSoundProvider = new SoundPlaylist("playlist11", preference.getTitle().toString(), context);
                            finalSoundProvider.onMenuAction(activity, context, activity, new SoundProviderListener() {
                                @Override
                                public void onMenuActionFinished() {
                                    nightModeHandler.nightModeSoundProviderHandler.setSoundProvider(finalSoundProvider);
                                    nightModeHandler.nightModeSoundProviderHandler.soundCategory = "soundPlaylist";
                                    chosen("night_clock_playlist");
                                }
                            });
                            return false;
                        }
                    });

            Tools.removePremiumTextFromCategory(this, context, baseSettingsData);

            updateUI();
        }

        @Override
        public boolean chosen(String iconFile) {
            nightModeHandler.iconFile = iconFile;
            baseSettingsData.mAppSettings.nightModeHandler = nightModeHandler;
            putChooseValue("chooseNightMode");
            return super.chosen(iconFile);
        }

        @Override
        public void updateUI() {
            // nothing to do
        }




    }
}
