/*
 * Shows a menu of ready-made alarm presets and turns the one the user picks into the alarm being
 * edited. The activity creates a single AlarmChooseFragment and gives it the device vibrator. The
 * fragment keeps one AlarmSettings object. Most click listeners change a few of its fields and
 * then call chosen(). chosen() records the preset key as the icon, stores the settings in the
 * shared alarm data and writes that data into the activity's intent. Presets that need more input
 * (copying an alarm, picking an app, the custom playlist) call chosen() only from their own dialog
 * or callback.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.gallatra.gentlewakeup.HardwareManager.VibratorCompatible;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundPlaylist;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderListener;
import com.gallatra.gentlewakeup.Tools.ListenerEvent;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;

public class AlarmChooseActivity extends BaseAlarmSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment's onCreate reads its vibrator field when it decides whether to offer the
        // vibration-only preset, so the field below has to be set before the framework runs that
        // callback.
        AlarmChooseFragment mAlarmChooseFragment = new AlarmChooseFragment();
        addAlarmSettingsFragment(mAlarmChooseFragment, savedInstanceState);
        mAlarmChooseFragment.vibrator = VibratorCompatible.getFromSystemService(this);

    }

    /**
     * Each preset click listener returns the result of chosen(). The exceptions are listeners
     * whose choice finishes later in a dialog or callback: they return false and call chosen()
     * themselves once the user has answered.
     */
    public static class AlarmChooseFragment extends BaseAlarmSettingsFragment {

        /**
         * Set by the activity after the fragment is added; it is dereferenced without a null check
         * in onCreate.
         */
        public VibratorCompatible vibrator;
        /**
         * The alarm being built. It starts as a fresh AlarmSettings set up by init(context) in
         * onCreate. The copy preset replaces the whole object rather than changing its fields.
         */
        AlarmSettings alarmSettings = new AlarmSettings();

        /**
         * Empty because this screen only offers one-shot choices and shows no values that could go
         * stale.
         */
        @Override
        public void updateUI() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_choose_alarm);
            alarmSettings.init(context);
            // The nature preset keeps the sound provider that init() set up and only stamps its
            // key.
            findPreference("wakeup_nature").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return chosen(preference.getKey());
                }
            });
            findPreference("wakeup_beach").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The display name is read by index from the sleep-sounds entry array, so
                    // reordering that array changes which title is stored with the waves sound.
                    alarmSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "waves", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[1], "soundAll");
                    return chosen(preference.getKey());
                }
            });
            findPreference("wakeup_rain").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "rain", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[3], "soundAll");
                    return chosen(preference.getKey());
                }
            });
            findPreference("wakeup_owl").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "owl", context.getResources().getStringArray(R.array.soundNaturalSleepEntries)[0], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            Preference wakeup_motivational_music = findPreference("wakeup_motivational_music");
            // Removed entirely in the separate-app build, so any code that looks this preference
            // up again later has to cope with it being gone.
            if (Tools.isSeperateApp()) {
                Tools.removePreference(this, wakeup_motivational_music);
            } else {
                wakeup_motivational_music.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        alarmSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "melody", context.getResources().getStringArray(R.array.soundInstrumentalWakeupEntries)[0], "soundAll");
                        return chosen(preference.getKey());
                    }
                });
            }
            // The light-only preset: sound and vibration are turned off and light is left as
            // init() set it.
            findPreference("wakeup_sun_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.soundActive = false;
                    alarmSettings.vibrationActive = false;
                    return chosen(preference.getKey());
                }
            });
            // The sound-only preset mirrors the one above: light and vibration are off and sound
            // is left on.
            findPreference("wakeup_sound_only").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.lightActive = false;
                    alarmSettings.vibrationActive = false;
                    return chosen(preference.getKey());
                }
            });

            Preference wakeup_copy = findPreference("wakeup_copy");
            // Copying is only offered when at least one alarm exists and this is not the
            // separate-app build; otherwise the preference is removed. This also keeps the dialog
            // from ever being built with an empty list.
            if (baseSettingsData.mAlarmManagement.alarmSettingsList.size() != 0 && !Tools.isSeperateApp()) {
                wakeup_copy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        final ArrayList<AlarmSettings> sortedList = baseSettingsData.mAlarmManagement.getSortedList();
                        CharSequence[] alarmTitles = new CharSequence[sortedList.size()];
                        for (int i = 0; i < sortedList.size(); i++) {
                            AlarmSettings tmpAlarm = sortedList.get(i);
                            String title = Tools.getAlarmTitleString(context, tmpAlarm, baseSettingsData.mAppSettings);
                            // A repeating alarm gets its repeat description on a second line, so
                            // each dialog item shows a two-line title.
                            if (!tmpAlarm.noRepeat())
                                title = title + "\n" + Tools.getRepeatString(context, tmpAlarm);
                            alarmTitles[i] = title;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.make_selection);

                        builder.setItems(alarmTitles, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen alarm's clone replaces alarmSettings. chosen() is
                                // then given the clone's own iconFile, so the copied alarm keeps
                                // its original icon instead of the key of this preference.
                                alarmSettings = sortedList.get(which).cloneForNewAlarm();
                                chosen(alarmSettings.iconFile);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // False because nothing is chosen yet; the choice happens in the dialog's
                        // onClick.
                        return false;
                    }
                });
            } else {
                Tools.removePreference(this, wakeup_copy);
            }

            // Each of the four list preferences is tied to a sound category. All of them receive
            // the same slot-0 handler object that alarmSettings holds at this point.
            soundSelectFromCategory(alarmSettings.soundProviderHandler[0], (ListPreference) findPreference("wakeup_high_nature_sounds"), "soundNaturalWakeup");
            soundSelectFromCategory(alarmSettings.soundProviderHandler[0], (ListPreference) findPreference("wakeup_deep_nature_sounds"), "soundNaturalSleep");
            soundSelectFromCategory(alarmSettings.soundProviderHandler[0], (ListPreference) findPreference("wakeup_instrumental_sounds"), "soundInstrumentalWakeup");
            soundSelectFromCategory(alarmSettings.soundProviderHandler[0], (ListPreference) findPreference("wakeup_own"), "soundCustom");

            // This click listener is passed to Tools.lockPreferenceWithImageFromKeyname instead of
            // being set directly; the other presets wrapped this way follow the same pattern.
            Tools.lockPreferenceWithImageFromKeyname(findPreference("wakeup_meditation"), this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.INTERN, "wakeup", context.getResources().getStringArray(R.array.soundMeditationEntries)[2], "soundAll");
                    return chosen(preference.getKey());
                }
            });

            Tools.lockPreferenceWithImageFromKeyname(findPreference("wakeup_final_sound"), this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.soundChangeFinal = true;
                    return chosen(preference.getKey());
                }
            });
            Tools.lockPreferenceWithImageFromKeyname(findPreference("wakeup_pulsed"), this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.lightFinalPulse = true;
                    return chosen(preference.getKey());
                }
            });
            Tools.lockPreferenceWithImageFromKeyname(findPreference("wakeup_timing"), this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Light and sound get the same start offset of -5 minutes, while vibration
                    // gets 0, so vibration starts at a different offset from the other two.
                    alarmSettings.lightStartMinutes = -5;
                    alarmSettings.soundStartMinutes = -5;
                    alarmSettings.vibrationStartMinutes = 0;
                    return chosen(preference.getKey());
                }
            });

            Preference wakeup_vibration_only = findPreference("wakeup_vibration_only");
            // Devices without a vibrator do not get the vibration-only preset at all.
            if (!vibrator.hasVibrator()) {
                Tools.removePreference(this, wakeup_vibration_only);
            } else {
                Tools.lockPreferenceWithImageFromKeyname(wakeup_vibration_only, this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        alarmSettings.lightActive = false;
                        alarmSettings.soundActive = false;
                        // Along with switching off light and sound, vibration gets its own start
                        // offset of -2 minutes.
                        alarmSettings.vibrationStartMinutes = -2;

                        return chosen(preference.getKey());
                    }
                });
            }

            Tools.lockPreferenceWithImageFromKeyname(findPreference("wakeup_start_app"), this, context, activity, baseSettingsData, 901, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The app picker reports back through the listener, and chosen() runs only
                    // then; returning false keeps the click from counting as a finished choice.
                    Tools.selectStartApp(context, alarmSettings, new ListenerEvent() {
                        @Override
                        public void onEvent() {
                            chosen(preference.getKey());
                        }
                    });
                    return false;
                }
            });

            // Each playlist preset is looked up by its preference key together with a playlist id.
            // Its click stores a PLAYLIST handler built from that id and the preference's title.
            // All playlist presets pass the shared key "wakeup_playlist" to chosen(), so they all
            // end up with the same icon.
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("wakeup_playlist_natural_sounds", "playlist4"), this, context, activity, baseSettingsData, 901, "wakeup_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist4", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("wakeup_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("wakeup_playlist_instrumental_sounds", "playlist3"), this, context, activity, baseSettingsData, 901, "wakeup_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist3", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("wakeup_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("wakeup_playlist_nature_instrumental", "playlist8"), this, context, activity, baseSettingsData, 901, "wakeup_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist8", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("wakeup_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("wakeup_playlist_water_sounds", "playlist10"), this, context, activity, baseSettingsData, 901, "wakeup_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    alarmSettings.soundProviderHandler[0] = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist10", preference.getTitle().toString(), "soundPlaylist");
                    return chosen("wakeup_playlist");
                }
            });
            Tools.lockPreferenceWithImage(findPreferenceSelectFromPlaylist("wakeup_playlist_custom_sounds", "playlist11"), this, context, activity, baseSettingsData, 901, "wakeup_playlist_l", null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The custom playlist runs its own menu first. Only when that menu finishes
                    // are the provider and the "soundPlaylist" category set on the existing slot-0
                    // handler and chosen() called; until then the click returns false.
                    final SoundProvider finalSoundProvider = new SoundPlaylist("playlist11", preference.getTitle().toString(), context);
                    finalSoundProvider.onMenuAction(activity, context, activity, new SoundProviderListener() {
                        @Override
                        public void onMenuActionFinished() {
                            alarmSettings.soundProviderHandler[0].setSoundProvider(finalSoundProvider);
                            alarmSettings.soundProviderHandler[0].soundCategory = "soundPlaylist";
                            chosen("wakeup_playlist");
                        }
                    });
                    return false;
                }
            });

            Tools.removePremiumTextFromCategory(this, context, baseSettingsData);
            updateUI();
        }

        @Override
        public boolean chosen(String value) {
            // The preset key doubles as the icon name. The settings are then saved into the
            // activity's intent before the base class handles the choice, so whatever the base
            // class does next already sees the finished alarm in the intent.
            alarmSettings.iconFile = value;
            baseAlarmSettingsData.mAlarmSettings = alarmSettings;
            baseAlarmSettingsData.toIntent(activity.getIntent());
            return super.chosen(value);
        }
    }

    @Override
    public void onBackPressed() {
        // Calls the base activity's superOnBackPressed rather than its own onBackPressed handling.
        super.superOnBackPressed();
    }
}
