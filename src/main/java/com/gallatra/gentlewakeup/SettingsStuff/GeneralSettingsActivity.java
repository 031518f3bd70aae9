/*
 * Builds the general settings screen: the activity adds GeneralSettingsFragment and then gives it
 * a BrightnessManager that is created from, and saved back to, the instance state bundle. The
 * fragment's onCreate loads pref_general and copies each value from baseSettingsData.mAppSettings
 * into its preference. It removes preferences that do not apply to the current app variant and
 * wires listeners that write changes back into mAppSettings, followed by onAppSettingChanged.
 * Slider listeners preview a value as a grey row background or a view alpha, and when
 * lightUseBrightness is set they also drive device brightness through the BrightnessManager.
 * updateUI, called at the end of onCreate, rebuilds the summaries from the stored settings.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.HardwareManager.BrightnessManager;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLight;
import com.gallatra.gentlewakeup.HardwareManager.Flashlight.FlashLightInfo;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.ListenerNumberResult;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import net.lantavik.android.preference.SliderChangeListener;
import net.lantavik.android.preference.SliderPreference;

/**
 * Settings screen for general options. It hosts GeneralSettingsFragment and gives it the
 * BrightnessManager that its slider listeners use to preview device brightness.
 */
public class GeneralSettingsActivity extends BaseSettingsActivity {
    // fragment
    GeneralSettingsFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class runs first so that addSettingsFragment can use whatever state it sets up.
        super.onCreate(savedInstanceState);

        // Fragment
        prefFragment = new GeneralSettingsFragment();
        // The fragment's onCreate never reads brightnessManager; only its slider listeners do, and
        // they fire on user input. Assigning the manager after adding the fragment is therefore
        // enough for those listeners.
        addSettingsFragment(prefFragment, savedInstanceState);

        // brightness manager
        prefFragment.brightnessManager = new BrightnessManager(getContentResolver(), this, savedInstanceState);
    }

    /**
     * Passes the brightness manager's state into outState, the same bundle that onCreate later
     * hands to the BrightnessManager constructor when the activity is recreated.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // prefFragment is the instance created in onCreate, so the manager saved here is the one
        // the slider listeners have been driving.
        prefFragment.brightnessManager.saveInstanceData(outState);
    }

    public static class GeneralSettingsFragment extends BaseSettingsFragment {
        /**
         * Fields that are read again in updateUI or from inside listeners. flashLightCameraId is
         * null whenever that preference was removed.
         */
        SliderPreference infoAlpha, offAlpha, sliderMinAlpha;
        ListPreference flashLightCameraId;
        MultiSelectListPreference alarmOffBy, snoozeBy;
        SwitchPreference lightUseBrightness, soundUseSystemVolume, autoHideButtons;
        SwitchPreference osNotification, osNotificationSticky;
        SwitchPreference show24hours;
        Preference removeAds, batteryLowPercentage;
        public BrightnessManager brightnessManager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The preference tree must be inflated before any findPreference call below. Without
            // it, each lookup would return null and the casts and setters that follow would fail.
            addPreferencesFromResource(R.xml.pref_general);

            // When this flag is set, clockInfo, show24hours and sliderMinAlpha are removed from
            // the screen. Their values are still loaded first.
            boolean separateApp = Tools.seperateAppWithWakeupShowMainActivityAndNoClock();

            // clockInfo
            final MultiSelectListPreference clockInfo = (MultiSelectListPreference) findPreference("clockInfo");
            // The multi-select is filled from the clock info handler's current set before the
            // preference is possibly removed.
            clockInfo.setValues(baseSettingsData.mAppSettings.clockInfoHandler.getHashSet());
            if (separateApp) Tools.removePreference(this,clockInfo);
            else {
                // Returning true lets the preference accept newValue. The new set is also stored
                // in the handler and pushed to the widgets, so they redraw with the new clock
                // info.
                clockInfo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        HashSet<String> hashSet = (HashSet<String>) newValue;
                        baseSettingsData.mAppSettings.clockInfoHandler.setHasSet(hashSet);
                        onAppSettingChanged();
                        Tools.notifyWidgets(context);

                        return true;
                    }
                });
            }

            // Whether 24 hours should be shown after clock
            show24hours = (SwitchPreference) findPreference("show24hours");
            show24hours.setChecked(baseSettingsData.mAppSettings.show24hours);
            if (separateApp) Tools.removePreference(this,show24hours);
            else {
                show24hours.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The widgets are notified because this flag changes what they display,
                        // not just what the settings screen shows.
                        baseSettingsData.mAppSettings.show24hours = ((Boolean) newValue);
                        onAppSettingChanged();
                        Tools.notifyWidgets(context);
                        return true;
                    }
                });
            }

            // InfoAlpha
            infoAlpha = (SliderPreference) findPreference("infoAlpha");
            // The value is treated as a fraction: updateUI multiplies it by 100 for the summary,
            // so 0.25 is shown as "25 %".
            infoAlpha.setMinDisplayPercent(0.1f);
            infoAlpha.setValue(baseSettingsData.mAppSettings.infoAlpha);
            // Live preview while dragging: the row's own alpha follows the slider. Nothing is
            // stored until the change listener runs.
            infoAlpha.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View v) {
                    // set background to notify user for alpha
                    infoAlpha.view.setAlpha(progress);
                }

                @Override
                public void onAbort() {
                    // not supported
                }
            };
            // The new fraction replaces infoAlpha in the settings, and the widgets are told to
            // redraw with it.
            infoAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.infoAlpha = ((Float) newValue);
                    onAppSettingChanged();
                    Tools.notifyWidgets(context);

                    return true;
                }
            });
            // A click resets the row to the stored alpha, undoing any preview left on the view
            // from an earlier drag.
            infoAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // notify user with the stored alpha
                    infoAlpha.view.setAlpha(baseSettingsData.mAppSettings.infoAlpha);
                    return true;
                }
            });

            // OffAlpha
            offAlpha = (SliderPreference) findPreference("offAlpha");
            offAlpha.setMinDisplayPercent(0.1f);
            offAlpha.setValue(baseSettingsData.mAppSettings.offAlpha);
            // The preview converts the fraction to a grey level by truncation, for example 0.4 *
            // 255 = 102.0 gives 102, so 1.0 gives white and 0 gives black.
            offAlpha.sliderChangeListener = new SliderChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View v) {
                    // set background to notify user for alpha
                    int grey = (int) (progress * 255.0);
                    v.setBackgroundColor(Color.rgb(grey,grey,grey));
                    // lightUseBrightness is read from the settings on every slider move, so
                    // toggling it takes effect on the next drag. The same grey level is used as
                    // the device brightness.
                    if(baseSettingsData.mAppSettings.lightUseBrightness)
                        brightnessManager.setBrightness(grey);
                }

                // On abort, brightness is set back to the manager's stored value and control is
                // released. This only happens if brightness was being driven, which is the same
                // lightUseBrightness condition as in the preview.
                @Override
                public void onAbort() {
                    if(baseSettingsData.mAppSettings.lightUseBrightness) {
                        // reset brightness to original and release control over device's brightness
                        brightnessManager.setBrightness(brightnessManager.getStoredBrightness());
                        brightnessManager.uncontrolBrightness();
                    }
                }
            };
            offAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.offAlpha = ((Float) newValue);
                    // offBrightness is derived by rounding, not truncation. For example, 0.5 * 255
                    // = 127.5 gives 128 here, while the preview above showed 127. Math.round on a
                    // double returns a long, hence the int cast.
                    baseSettingsData.mAppSettings.offBrightness = (int)Math.round(((Float) newValue) * 255.0);
                    // Control taken during the preview is released once the value is saved.
                    if(baseSettingsData.mAppSettings.lightUseBrightness) brightnessManager.uncontrolBrightness();
                    onAppSettingChanged();
                    return true;
                }
            });
            // A click paints the row in the stored off level, converted to grey the same way as
            // the preview.
            offAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // notify user
                    int grey = (int) (baseSettingsData.mAppSettings.offAlpha * 255.0);
                    offAlpha.view.setBackgroundColor(Color.rgb(grey,grey,grey));
                    return true;
                }
            });

            // SliderMinAlpha
            sliderMinAlpha = (SliderPreference) findPreference("sliderMinAlpha");
            // Unlike the two alpha sliders above, no minimum display percent is set for this
            // slider.
            sliderMinAlpha.setValue(baseSettingsData.mAppSettings.sliderMinAlpha);
            if (separateApp) Tools.removePreference(this,sliderMinAlpha);
            else {
                sliderMinAlpha.sliderChangeListener = new SliderChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, float progress, boolean fromUser, View v) {
                        // Same fraction-to-grey preview as offAlpha. This one never touches device
                        // brightness.
                        int grey = (int) (progress * 255.0);
                        v.setBackgroundColor(Color.rgb(grey, grey, grey));
                    }

                    @Override
                    public void onAbort() {
                        // not supported
                    }
                };
                sliderMinAlpha.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseSettingsData.mAppSettings.sliderMinAlpha = ((Float) newValue);
                        onAppSettingChanged();
                        return true;
                    }
                });
                sliderMinAlpha.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        int grey = (int) (baseSettingsData.mAppSettings.sliderMinAlpha * 255.0);
                        sliderMinAlpha.view.setBackgroundColor(Color.rgb(grey, grey, grey));
                        return true;
                    }
                });
            }

            // Flash Light camera
            flashLightCameraId = (ListPreference) findPreference("flashLightCameraId");
            // The camera picker is only kept when more than one camera supports flash and this is
            // not the separate app. With one or no such camera, there is nothing to choose.
            FlashLight flashLight = FlashLight.getFlashLightInstance(context);
            if (flashLight.flashSupportingCameras.size() > 1 && !Tools.isSeperateApp()) {
                ArrayList<String> entries = new ArrayList<>();
                ArrayList<String> entryValues = new ArrayList<>();
                // entries and entryValues are filled in the same order, so the camera name at
                // index i labels the camera id at the same index.
                for (FlashLightInfo item : flashLight.flashSupportingCameras) {
                    entries.add(item.cameraName);
                    entryValues.add(item.cameraId);
                }
                flashLightCameraId.setEntries(entries.toArray(new CharSequence[entries.size()]));
                flashLightCameraId.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
                // If the stored id matches none of the entry values, no entry is shown as
                // selected.
                flashLightCameraId.setValue(baseSettingsData.mAppSettings.flashLightCameraId);
                flashLightCameraId.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseSettingsData.mAppSettings.flashLightCameraId = (String) newValue;
                        onAppSettingChanged();
                        return true;
                    }
                });
            }
            else {
                getPreferenceScreen().removePreference(flashLightCameraId);
                // updateUI checks this null before writing the summary, so the removed picker is
                // never touched again.
                flashLightCameraId = null;
            }

            // OS Notification
            osNotification = (SwitchPreference) findPreference("osNotification");
            osNotification.setChecked(baseSettingsData.mAppSettings.osNotification);
            // Only the flag is stored here; whether the sticky switch is enabled is decided from
            // this flag in updateUI.
            osNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.osNotification = (Boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            // OS Notificaion sticky
            osNotificationSticky = (SwitchPreference) findPreference("osNotificationSticky");
            osNotificationSticky.setChecked(baseSettingsData.mAppSettings.osNotificationSticky);
            osNotificationSticky.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.osNotificationSticky = (Boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            // AutoHideButtons
            autoHideButtons = (SwitchPreference) findPreference("autoHideButtons");
            autoHideButtons.setChecked(baseSettingsData.mAppSettings.autoHideButtons);
            autoHideButtons.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    baseSettingsData.mAppSettings.autoHideButtons = (Boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            // Brightness
            lightUseBrightness = (SwitchPreference) findPreference("lightUseBrightness");
            // In the separate app the switch is removed and its checked state is not loaded. The
            // change listener below is attached in both cases.
            if (Tools.isSeperateApp()) Tools.removePreference(this, lightUseBrightness);
            else {
                lightUseBrightness.setChecked(baseSettingsData.mAppSettings.lightUseBrightness);
            }
            lightUseBrightness.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Both slider listeners above read this flag when they run, so a change here
                    // switches brightness previewing on or off for later drags.
                    baseSettingsData.mAppSettings.lightUseBrightness = (boolean) newValue;
                    onAppSettingChanged();
                    return true;
                }
            });

            // use system volume for sound
            soundUseSystemVolume = (SwitchPreference) findPreference("soundUseSystemVolume");
            // Flavors without system volume drop this switch, and no listener is attached to it.
            if(Tools.flavorWithoutSystemVolume()) Tools.removePreference(this, soundUseSystemVolume);
            else {
                soundUseSystemVolume.setChecked(baseSettingsData.mAppSettings.soundUseSystemVolume);
                soundUseSystemVolume.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        baseSettingsData.mAppSettings.soundUseSystemVolume = (boolean) newValue;
                        onAppSettingChanged();
                        return true;
                    }
                });
            }

            // notification settings
            if (Tools.isSeperateApp()) {
                Tools.removePreference(this,findPreference("notification"));
            }

            // unlock instructions
            removeAds = findPreference("removeAds");
            // If the no-ads product is unlocked, the whole ad category is removed. Otherwise the
            // removeAds preference is passed to Tools.lockPreference with no change listener.
            if(baseSettingsData.mAppSettings.isUnlocked(baseSettingsData.mAppSettings.PRODUCT_NOADS.productId, Tools.getSettings(context))) {
                Preference pc = findPreference("adCategory");
                getPreferenceScreen().removePreference(pc);
            } else {
                Tools.lockPreference(removeAds,this,context,activity,baseSettingsData,901,null,null);
            }

            // battery low percentage
            batteryLowPercentage = findPreference("batteryLowPercentage");
            // The value is not edited through the preference itself: a click opens a number dialog
            // prefilled with the current percentage.
            batteryLowPercentage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.showGetNumberDialog(
                            context,
                            context.getString(R.string.enter_number),
                            String.valueOf(baseSettingsData.mAppSettings.batteryLowPercentage),
                            false,
                            false,
                            new ListenerNumberResult() {
                                @Override
                                public void onNumberResult(float result) {
                                    // The dialog returns a float, which is rounded to an int, for
                                    // example 14.6 gives 15. Math.round on a float already returns
                                    // an int.
                                    baseSettingsData.mAppSettings.batteryLowPercentage = Math.round(result);
                                    onAppSettingChanged();
                                }
                            }
                    );
                    // Returns false, so the click is not reported as handled by this listener.
                    return false;
                }
            });

            // alarm off by
            alarmOffBy = (MultiSelectListPreference) findPreference("alarmOffBy");
            alarmOffBy.setValues(baseSettingsData.mAppSettings.alarmOffBy);
            // The change listener is handed to Tools.lockPreference together with PRODUCT_ALARM
            // rather than set directly on the preference.
            Tools.lockPreference(alarmOffBy,this,context,activity,baseSettingsData,baseSettingsData.mAppSettings.PRODUCT_ALARM,901,new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    HashSet<String> hashSet = (HashSet<String>) newValue;
                    // An empty selection is refused: returning false keeps the previous set, so
                    // alarmOffBy is never stored empty.
                    if(hashSet.isEmpty()) {
                        Tools.showMessage(context.getString(R.string.select_one_option),context);
                        return false;
                    }
                    // The set passed in by the preference is stored as is.
                    baseSettingsData.mAppSettings.alarmOffBy = hashSet;
                    onAppSettingChanged();
                    return true;
                }
            },null);

            // snooze by
            snoozeBy = (MultiSelectListPreference) findPreference("snoozeBy");
            snoozeBy.setValues(baseSettingsData.mAppSettings.snoozeBy);
            Tools.lockPreference(snoozeBy,this,context,activity,baseSettingsData,baseSettingsData.mAppSettings.PRODUCT_ALARM,901,new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    HashSet<String> hashSet = (HashSet<String>) newValue;
                    // Same rule as alarmOffBy: snoozeBy always keeps at least one entry.
                    if(hashSet.isEmpty()) {
                        Tools.showMessage(context.getString(R.string.select_one_option),context);
                        return false;
                    }
                    baseSettingsData.mAppSettings.snoozeBy = hashSet;
                    onAppSettingChanged();
                    return true;
                }
            },null);

            // disabling methods
            if (Tools.isSeperateApp()) {
                Tools.removePreference(this,findPreference("disableMethods"));
            }

            // expert settings
            PreferenceCategory experts = (PreferenceCategory) findPreference("expertSettings");
            // The expert category is removed only when both conditions hold; if either one is
            // false, it stays on screen.
            if(Tools.isSeperateApp() && Tools.flavorWithoutSystemVolume()) Tools.removePreference(this,experts);

            // Runs after every preference has been loaded and wired, so the summaries match the
            // stored values.
            updateUI();
        }

        @Override
        public void updateUI() {
            // Each fraction is shown as a whole percentage: 0.35 * 100 is formatted with "%.0f" as
            // "35 %".
            infoAlpha.setSummary(String.format("%.0f %%", baseSettingsData.mAppSettings.infoAlpha * 100));
            offAlpha.setSummary(String.format("%.0f %%", baseSettingsData.mAppSettings.offAlpha * 100));
            sliderMinAlpha.setSummary(String.format("%.0f %%", baseSettingsData.mAppSettings.sliderMinAlpha * 100));

            // The summary is the fixed label, then a line break, then one of two texts chosen by
            // the current lightUseBrightness flag.
            String summary = context.getString(R.string.useDeviceBrightness) + ".\n";
            summary += (baseSettingsData.mAppSettings.lightUseBrightness ? context.getString(R.string.max_brightness_possible) : context.getString(R.string.only_current_brightness));
            lightUseBrightness.setSummary(summary);

            // The camera summary is the display name whose entry value equals the stored camera
            // id.
            if (flashLightCameraId != null)
                flashLightCameraId.setSummary(Tools.entryForValue(baseSettingsData.mAppSettings.flashLightCameraId, flashLightCameraId.getEntries(), flashLightCameraId.getEntryValues()));

            // The sticky switch is enabled only while OS notifications are on.
            osNotificationSticky.setEnabled(baseSettingsData.mAppSettings.osNotification);

            String summary2 = context.getString(R.string.useSystemVolume) + ".\n";
            // Built the same way as the brightness summary, with the text chosen by
            // soundUseSystemVolume.
            summary2 += (baseSettingsData.mAppSettings.soundUseSystemVolume ? context.getString(R.string.max_sound_possible) : context.getString(R.string.only_current_sound_possible));
            soundUseSystemVolume.setSummary(summary2);

            // The resource string is used as a format pattern with the stored int percentage as
            // its argument.
            batteryLowPercentage.setSummary(String.format(context.getString(R.string.switch_low_energy_alarm),baseSettingsData.mAppSettings.batteryLowPercentage));
            // Tools.entriesForMultiValues is given the stored value set together with the
            // preference, and its result becomes the summary.
            alarmOffBy.setSummary(Tools.entriesForMultiValues(baseSettingsData.mAppSettings.alarmOffBy,alarmOffBy));
            snoozeBy.setSummary(Tools.entriesForMultiValues(baseSettingsData.mAppSettings.snoozeBy,snoozeBy));
        }
    }
}
