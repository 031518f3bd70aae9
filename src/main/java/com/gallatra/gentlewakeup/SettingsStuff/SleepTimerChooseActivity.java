/*
 * Lets the user pick one sleep-timer preset from a preference screen and stores the matching
 * fall-asleep settings in the shared app settings. onCreate builds one FallSettingsHandler with
 * default values. It then attaches a click listener to each preset preference. Each listener
 * changes only the fields that preset differs in, such as the sound source, whether light or sound
 * is active, an autostart flag or the duration, and then calls chosen. chosen tags the handler
 * with the clicked key as its icon name, puts it into baseSettingsData.mAppSettings and records
 * the choice through putChooseValue. Presets that depend on the full app are removed when
 * Tools.isSeperateApp() is true.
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
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsHandler;
import com.gallatra.gentlewakeup.Tools.Tools;

public class SleepTimerChooseActivity extends BaseSettingsActivity {

    @Override
    public void onBackPressed() {
        // Calls the base class's superOnBackPressed helper rather than super.onBackPressed().
        super.superOnBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        addSettingsFragment(new SleepTimerChooseFragment(), savedInstanceState);
    }

    public static class SleepTimerChooseFragment extends BaseSettingsFragment {
        /**
         * One handler instance is built per fragment creation and shared by every listener.
         * Changes made by one click stay on it, because nothing resets it before chosen stores it.
         */
        FallSettingsHandler sleepTimerFallSettingsHandler;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_choose_sleep_timer);

            //Create a new Fall Settings Handler from the default values.
            sleepTimerFallSettingsHandler = new FallSettingsHandler("owl", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "sleep_timer_nature");

            findPreferenceAndCheckRemoveForQuickOrMeditation("sleep_timer_nature").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The nature preset leaves the handler exactly as onCreate built it, so only
                    // the icon key is added.
                    return chosen(preference.getKey());
                }
            });

            findPreferenceAndCheckRemoveForQuickOrMeditation("sleep_timer_beach").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The beach preset replaces the whole sound provider with the internal "waves"
                    // sound. Its title is entry 1 of soundNaturalSleepEntries and its category is
                    // "soundAll".
                    sleepTimerFallSettingsHandler.soundProviderHandler =
                            new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            findPreferenceAndCheckRemoveForQuickOrMeditation("sleep_timer_white_noise").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same shape as the beach preset, but with the "whitenoise" sound titled by
                    // entry 1 of soundHomeSleepEntries.
                    sleepTimerFallSettingsHandler.soundProviderHandler =
                            new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "whitenoise", context.getResources().getStringArray(R.array.soundHomeSleepEntries)[1], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            // The night-clock, meditation and sleep-aid presets are removed in the separate-app
            // build. Otherwise they get a listener, so their click behaviour exists only in the
            // full app.
            Preference nightClockPref = findPreference("sleep_timer_night_clock");
            if (Tools.isSeperateApp()) {
                Tools.removePreference(this, nightClockPref);
            } else{
                nightClockPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Unlike the other presets, this one writes to the app settings directly
                        // instead of to the fall handler. chosen still stores the handler
                        // unchanged apart from the icon.
                        baseSettingsData.mAppSettings.sleepTimerWhenFinished = "nightMode";
                        return chosen(preference.getKey());
                    }
                });
            }

            findPreferenceAndCheckRemoveForQuickOrMeditation("sleep_timer_sunset_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sound off while light stays on gives a light-only preset.
                    sleepTimerFallSettingsHandler.fallSoundActive = false;
                    return chosen(preference.getKey());
                }
            });

            findPreferenceAndCheckRemoveForQuickOrMeditation("sleep_timer_night_owl_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Light off while sound stays on gives a sound-only preset with the default
                    // provider.
                    sleepTimerFallSettingsHandler.fallLightActive = false;
                    return chosen(preference.getKey());
                }
            });

            findPreferenceAndCheckRemoveForQuickOrMeditation("sleep_timer_ocean_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Combines turning light off with the same "waves" provider the beach preset
                    // uses.
                    sleepTimerFallSettingsHandler.fallLightActive = false;
                    sleepTimerFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN,
                            "waves",
                            context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            Preference meditationStartPref = findPreference("sleep_timer_meditation");
            if (Tools.isSeperateApp()) {
                Tools.removePreference(this, meditationStartPref);
            } else {
                meditationStartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sleepTimerFallSettingsHandler.fallMeditationAutostart = true;
                        return chosen(preference.getKey());
                    }
                });
            }

            Preference quickStartPref = findPreference("sleep_timer_sleep_aid");
            if (Tools.isSeperateApp()) {
                Tools.removePreference(this, quickStartPref);
            } else {
                quickStartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sleepTimerFallSettingsHandler.fallQuickAutostart = true;
                        return chosen(preference.getKey());
                    }
                });
            }

            // Each call hands over the soundProviderHandler object that exists at this moment in
            // onCreate, together with one list preference and a category name.
            soundSelectFromCategory(sleepTimerFallSettingsHandler.soundProviderHandler, (ListPreference) findPreference("sleep_timer_deep_nature_sounds"), "soundNaturalSleep");
            soundSelectFromCategory(sleepTimerFallSettingsHandler.soundProviderHandler, (ListPreference) findPreference("sleep_timer_home_sounds"), "soundHomeSleep");
            soundSelectFromCategory(sleepTimerFallSettingsHandler.soundProviderHandler, (ListPreference) findPreference("sleep_timer_travel_sounds"), "soundTravelingSleep");
            soundSelectFromCategory(sleepTimerFallSettingsHandler.soundProviderHandler, (ListPreference) findPreference("sleep_timer_instrumental_sounds"), "soundInstrumentalWakeup");
            soundSelectFromCategory(sleepTimerFallSettingsHandler.soundProviderHandler, (ListPreference) findPreference("sleep_timer_own"), "soundCustom");

            // The long preset goes through Tools.lockPreferenceWithImageFromKeyname with the
            // listener passed in. It sets fallDuration to 60 and keeps every other default.
            Tools.lockPreferenceWithImageFromKeyname(findPreference("sleep_timer_long"), this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    sleepTimerFallSettingsHandler.fallDuration = 60;
                    return chosen(preference.getKey());
                }
            });

            // All five playlist presets pass "sleep_timer_playlist" to chosen instead of their own
            // key, so they share one icon name. Each one replaces the provider with a PLAYLIST
            // handler titled by the preference title.
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("sleep_timer_playlist_natural_sounds", "playlist7"), this, context, activity, baseSettingsData, 901, "sleep_timer_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    //Select this PlaylistSoundProvider
                    sleepTimerFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist7", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("sleep_timer_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("sleep_timer_playlist_deep_sounds_nature", "playlist4"), this, context, activity, baseSettingsData, 901, "sleep_timer_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    //Select this PlaylistSoundProvider
                    sleepTimerFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist4", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("sleep_timer_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("sleep_timer_playlist_instrumental_sounds", "playlist3"), this, context, activity, baseSettingsData, 901, "sleep_timer_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    //Select this PlaylistSoundProvider
                    sleepTimerFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist3", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("sleep_timer_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("sleep_timer_playlist_home_journey_sounds", "playlist9"), this, context, activity, baseSettingsData, 901, "sleep_timer_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    //Select this PlaylistSoundProvider
                    sleepTimerFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist9", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("sleep_timer_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("sleep_timer_playlist_custom_sounds", "playlist11"), this, context, activity, baseSettingsData, 901, "sleep_timer_playlist_l", null, new Preference.OnPreferenceClickListener() {
                // The custom playlist first opens the playlist's menu and returns false at once.
                // The selection happens only in onMenuActionFinished, where the new playlist is
                // set on the existing soundProviderHandler and chosen is called then.
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    //This is a playlist: it is possible to add, edit or remove sounds to it.

                    final SoundProvider finalSoundProvider = new SoundPlaylist("playlist11", preference.getTitle().toString(), context);
                    //Show the playlist menu; select the playlist once the menu action has finished.
                    finalSoundProvider.onMenuAction(activity, context, activity, new SoundProviderListener() {
                        @Override
                        public void onMenuActionFinished() {
                            sleepTimerFallSettingsHandler.soundProviderHandler.setSoundProvider(finalSoundProvider);
                            sleepTimerFallSettingsHandler.soundProviderHandler.soundCategory = "soundPlaylist";
                            chosen("sleep_timer_playlist");
                        }
                    });
                    return false;
                }
            });

            Tools.removePremiumTextFromCategory(this, context, baseSettingsData);

            // updateUI is empty here, so this call currently has no effect.
            updateUI();
        }

        @Override
        public void updateUI() {

        }

        @Override
        public boolean chosen(String iconFile) {
            // The preference key doubles as the icon name that SleepTimerEasyFragment.updateUI
            // later turns into a drawable. For example, clicking the beach preset stores
            // "sleep_timer_beach".
            sleepTimerFallSettingsHandler.iconFile = iconFile;
            baseSettingsData.mAppSettings.sleepTimerFallSettingsHandler = sleepTimerFallSettingsHandler;
            putChooseValue("chooseSleepTimer");
            // Whatever super.chosen returns becomes each click listener's return value.
            return super.chosen(iconFile);
        }
    }
}
