/*
 * Lets the user pick a power-nap preset from a preference screen. The fragment starts with a
 * fall-asleep handler set to waves and a fresh wakeup AlarmSettings. Each preference's click
 * listener changes some fields of these two objects, such as the sound, light and sound flags,
 * autostart, duration or volume, and then calls chosen with a key. chosen stores the key as the
 * icon, puts both objects into the shared app settings, records the "choosePowerNap" choice and
 * returns the base class result. Back goes through superOnBackPressed instead of the base
 * activity's onBackPressed override.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundPlaylist;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderListener;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsHandler;
import com.gallatra.gentlewakeup.Tools.Tools;

public class PowerNapChooseActivity extends BaseSettingsActivity {

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        addSettingsFragment(new PowerNapChooseFragment(), savedInstanceState);
    }

	public void onBackPressed() {
        super.superOnBackPressed();
	}

	public static class PowerNapChooseFragment extends BaseSettingsFragment {
        /**
         * Listeners change only some fields of these two objects, so every other field keeps its
         * initial value or the value set by an earlier click in the same fragment.
         */
        FallSettingsHandler powerNapFallSettingsHandler;
        AlarmSettings powerNapWakeupSettings = new AlarmSettings();

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_choose_power_nap);

            // The default fall sound is the same as the ocean preset's: "waves", with entry 1 of
            // soundNaturalSleepEntries as its display name.
            powerNapFallSettingsHandler = new FallSettingsHandler("waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "power_nap_birds" );

            findPreferenceAndCheckRemoveForQuickOrMeditation("power_nap_birds").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Birds preset: only the fall sound changes to "owl" with entry 0 as its name;
                    // the wakeup settings stay untouched.
                    powerNapFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "owl", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            findPreferenceAndCheckRemoveForQuickOrMeditation("power_nap_ocean").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Ocean sets the same waves sound for both phases: the fall handler and wakeup
                    // slot 0.
                    powerNapFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    powerNapWakeupSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            findPreferenceAndCheckRemoveForQuickOrMeditation("power_nap_white_noise").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // White noise takes its display name from the home sleep list, not from the
                    // nature list used by the other presets.
                    powerNapFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "whitenoise", context.getResources().getStringArray(R.array.soundHomeSleepEntries)[1], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            findPreferenceAndCheckRemoveForQuickOrMeditation("power_nap_sun_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Sun only turns off sound in both phases and leaves the light flags as
                        // they are.
                        powerNapFallSettingsHandler.fallSoundActive = false;
                        powerNapWakeupSettings.soundActive = false;
                        return chosen(preference.getKey());
                    }
            });

            findPreferenceAndCheckRemoveForQuickOrMeditation("power_nap_birds_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Birds only is the reverse of sun only: it keeps an owl fall sound and turns
                    // off light in both phases.
                    powerNapFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "owl", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "soundAll");
                    powerNapFallSettingsHandler.fallLightActive = false;

                    powerNapWakeupSettings.lightActive = false;

                    return chosen(preference.getKey());
                }
            });

            findPreferenceAndCheckRemoveForQuickOrMeditation("timer_ocean_waves_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Turns off light in both phases and sets waves for both, so only sound
                    // remains.
                    powerNapFallSettingsHandler.fallLightActive = false;
                    powerNapWakeupSettings.lightActive = false;
                    powerNapFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN,"waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    powerNapWakeupSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN,"waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            final Preference meditation = findPreference("power_nap_meditation");
            // In the separate app build the meditation preset is removed; otherwise it enables
            // meditation autostart and sets the wakeup sound to "wakeup" (entry 2 of
            // soundMeditationEntries).
            if (Tools.isSeperateApp()) {
                Tools.removePreference(this, meditation);
            } else {
                meditation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        powerNapFallSettingsHandler.fallMeditationAutostart = true;
                        powerNapWakeupSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "wakeup", context.getResources().getStringArray(R.array.soundMeditationEntries)[2], "soundAll");
                        // Also sets the wakeup sound's final volume to 0.5 and its ramp to 1
                        // minute.
                        powerNapWakeupSettings.soundFinalVolume = 0.5f;
                        powerNapWakeupSettings.soundRampDurationMinutes = 1;
                        return chosen(preference.getKey());
                    }
                });
            }

            final Preference quick = findPreference("power_nap_sleep_aid");
            // The sleep-aid preset follows the same rule: it is removed in the separate app build
            // and otherwise only enables quick autostart.
            if (Tools.isSeperateApp()) {
                Tools.removePreference(this, quick);
            } else {
                quick.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        powerNapFallSettingsHandler.fallQuickAutostart = true;
                        return chosen(preference.getKey());
                    }
                });
            }

            // Each call receives the handler object held at this moment; a listener that later
            // assigns a new handler to the field does not change the object these calls were
            // given.
            soundSelectFromCategory(powerNapFallSettingsHandler.soundProviderHandler, (ListPreference) findPreference("power_nap_deep_nature_sounds"), "soundNaturalSleep");
            soundSelectFromCategory(powerNapFallSettingsHandler.soundProviderHandler, (ListPreference) findPreference("power_nap_home_sounds"), "soundHomeSleep");
            soundSelectFromCategory(powerNapFallSettingsHandler.soundProviderHandler, (ListPreference) findPreference("power_nap_travel_sounds"), "soundTravelingSleep");
            soundSelectFromCategory(powerNapFallSettingsHandler.soundProviderHandler, (ListPreference) findPreference("power_nap_instrumental_sounds"), "soundInstrumentalWakeup");
            soundSelectFromCategory(powerNapFallSettingsHandler.soundProviderHandler, (ListPreference) findPreference("power_nap_own_sounds"), "soundCustom");

            // Locked behind the premium screen (request code 901); when available, the click sets
            // a 15 minute fall duration without changing the sound.
            Tools.lockPreferenceWithImageFromKeyname(findPreference("power_nap_quick"), this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    powerNapFallSettingsHandler.fallDuration = 15;
                    return chosen(preference.getKey());
                }
            });

            // Each playlist preset binds a fixed playlist key, uses the preference title as
            // display name and reports the shared key "power_nap_playlist", so every playlist
            // preset gets the same icon key.
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("power_nap_playlist_natural_sounds", "playlist7"),
                    this, context, activity, baseSettingsData, 901, "power_nap_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    powerNapFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist7", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("power_nap_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("power_nap_playlist_deep_sounds_nature", "playlist4"),
                    this, context, activity, baseSettingsData, 901, "power_nap_playlist_l", null, new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            powerNapFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist4", preference.getTitle().toString(), "soundPlaylist");
                            return chosen("power_nap_playlist");
                        }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("power_nap_playlist_instrumental_sounds", "playlist3"),
                    this, context, activity, baseSettingsData, 901, "power_nap_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    powerNapFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist3", preference.getTitle().toString(), "soundPlaylist");
                    // Only the instrumental playlist is also used for the wakeup phase.
                    powerNapWakeupSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist3", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("power_nap_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("power_nap_playlist_home_journey_sounds", "playlist9"),
                    this, context, activity, baseSettingsData, 901, "power_nap_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    powerNapFallSettingsHandler.soundProviderHandler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist9", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("power_nap_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("power_nap_playlist_custom_sounds", "playlist11"),
                    this, context, activity, baseSettingsData, 901, "power_nap_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The custom playlist first runs its own menu action; the preset is only
                    // chosen in the callback after that action finishes.
                    final SoundProvider finalSoundProvider = new SoundPlaylist("playlist11", preference.getTitle().toString(), context);
                    finalSoundProvider.onMenuAction(activity, context, activity, new SoundProviderListener() {
                        @Override
                        public void onMenuActionFinished() {
                            // Changes the handler currently held instead of replacing it; it takes
                            // the playlist's type, name and display name.
                            powerNapFallSettingsHandler.soundProviderHandler.setSoundProvider(finalSoundProvider);
                            powerNapFallSettingsHandler.soundProviderHandler.soundCategory = "soundPlaylist";
                            chosen("power_nap_playlist");
                        }
                    });
                    // Returns false because the choice completes later in the callback, whose
                    // chosen result is discarded.
                    return false;
                }
            });
            // Runs after all lock calls above, once every locked preference has been set up.
            Tools.removePremiumTextFromCategory(this, context, baseSettingsData);

            updateUI();
        }

        public boolean chosen(String preferenceKey) {
                // Assigns references, not copies: the app settings hold the same two objects the
                // fragment's listeners change.
                powerNapFallSettingsHandler.iconFile = preferenceKey;
                baseSettingsData.mAppSettings.powerNapFallSettingsHandler = powerNapFallSettingsHandler;
                baseSettingsData.mAppSettings.powerNapWakeupSettings = powerNapWakeupSettings;
                putChooseValue("choosePowerNap");
                // The listeners return this base class result as their click result.
                return super.chosen(preferenceKey);
        }

        public void updateUI() {}
    }
}
