/*
 * Drives the sleep timer, power nap, night clock, lamp and general settings screens under
 * Robolectric and checks what ends up in storage. Each test opens a screen from the main settings
 * and captures the intent it starts for a result. It builds the next activity from that intent and
 * hands the result intents back by hand. stored() then reloads a fresh AppSettings from
 * SharedPreferences, so assertions see only persisted values. The click and change helpers call
 * preference listeners directly, and change returns the listener's verdict, so false means a
 * refused edit.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.preference.Preference;

import org.robolectric.RuntimeEnvironment;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmEasyActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsLightActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsMeditationActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsQuickActivity;
import com.gallatra.gentlewakeup.SettingsStuff.FallSettings.FallSettingsSoundActivity;
import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.HashSet;

/** The screens of the sleep timer, power nap, night clock and the general settings. */
@RunWith(RobolectricTestRunner.class)
public class SleepScreensTest {
    /**
     * Reset by setUp before every test.
     */
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Makes the shadow system report overlay drawing and exact alarms as allowed during every
        // test.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** The settings as the main screen loads them. */
    AppSettings stored() {
        // A new AppSettings read from SharedPreferences, never the objects the screens edited in
        // memory.
        AppSettings appSettings = new AppSettings(context);
        appSettings.getSettings(Tools.getSettings(context));
        return appSettings;
    }

    void unlock(String productId) {
        // commit() writes synchronously, so a screen opened next sees the product as bought.
        Tools.getSettings(context).edit().putBoolean(AppSettings.PREF_BOUGHT + productId, true).commit();
    }

    static void click(Preference preference) {
        // Calls the click listener directly instead of performClick; the preference must have a
        // listener set.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    static boolean change(Preference preference, Object value) {
        // Returns the listener's verdict: false means the new value was refused and not applied.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /** Opens the main settings and taps the row; returns the intent of the screen it opens. */
    Intent openFromMainSettings(String key) {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        click(settings.mPrefFragment.findPreference(key));
        // The rows start their screens for a result; only the intent is returned, and results are
        // delivered by hand.
        return shadowOf(settings).getNextStartedActivityForResult().intent;
    }

    @Test
    public void sleepTimerPresetChosenIsStored() {
        Intent easyIntent = openFromMainSettings("sleepTimerSettings");
        SleepTimerEasyActivity easy = Robolectric.buildActivity(SleepTimerEasyActivity.class, easyIntent).setup().get();
        click(easy.mPrefFragment.findPreference("change"));
        Intent chooserIntent = shadowOf(easy).getNextStartedActivityForResult().intent;
        SleepTimerChooseActivity chooser = Robolectric.buildActivity(SleepTimerChooseActivity.class, chooserIntent).setup().get();
        click(chooser.mPrefFragment.findPreference("sleep_timer_beach"));
        // Picking a preset finishes the chooser at once, with its result intent already set.
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result to the easy screen, as the framework would on return.
        shadowOf(easy).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        AppSettings appSettings = stored();
        assertEquals("waves", appSettings.sleepTimerFallSettingsHandler.soundProviderHandler.soundName);
        assertEquals("sleep_timer_beach", appSettings.sleepTimerFallSettingsHandler.iconFile);
        // Choosing a preset also sets the chooseSleepTimer flag.
        assertTrue(Tools.getSettings(context).getBoolean("chooseSleepTimer", false));
    }

    /** The intent as another activity gets it: through a parcel, so no object is shared. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 after writing, or createFromParcel would start at
        // the end of the data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Main settings, the easy screen, its full settings: each hands the edited data back. */
    @Test
    public void sleepTimerSettingsLastThroughTheEasyScreen() {
        AppSettingsActivity main = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        click(main.mPrefFragment.findPreference("sleepTimerSettings"));
        Intent easyIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Each screen gets a parcelled copy, so edits reach the main screen only through the
        // result intents handed back below.
        SleepTimerEasyActivity easy = Robolectric.buildActivity(SleepTimerEasyActivity.class, parcelled(easyIntent)).setup().get();
        click(easy.mPrefFragment.findPreference("settings"));
        Intent settingsIntent = shadowOf(easy).getNextStartedActivityForResult().intent;
        SleepTimerSettingsActivity settings = Robolectric.buildActivity(SleepTimerSettingsActivity.class, parcelled(settingsIntent)).setup().get();
        // Each change is accepted, so it is applied to the settings screen's data.
        assertTrue(change(settings.mPrefFragment.findPreference("fallText"), "Sleep well"));
        assertTrue(change(settings.mPrefFragment.findPreference("sleepTimerWhenFinished"), "returnMain"));
        settings.onBackPressed();
        // The settings screen's result, copied through a parcel, is what carries the new text and
        // action back to the easy screen.
        shadowOf(easy).receiveResult(settingsIntent, Activity.RESULT_OK, parcelled(shadowOf(settings).getResultIntent()));
        easy.onBackPressed();
        // The easy screen's own result code is passed on, not an assumed RESULT_OK.
        shadowOf(main).receiveResult(easyIntent, shadowOf(easy).getResultCode(), parcelled(shadowOf(easy).getResultIntent()));

        AppSettings appSettings = stored();
        assertEquals("Sleep well", appSettings.sleepTimerFallSettingsHandler.fallText);
        assertEquals("returnMain", appSettings.sleepTimerWhenFinished);
    }

    @Test
    public void powerNapDurationAndWakeupAlarmAreKept() {
        // The power nap product is unlocked first, because a locked duration change is refused, as
        // the next test shows.
        unlock(new AppSettings(context).PRODUCT_POWER_NAP.productId);
        Intent easyIntent = openFromMainSettings("powerNapSettings");
        PowerNapEasyActivity easy = Robolectric.buildActivity(PowerNapEasyActivity.class, easyIntent).setup().get();
        click(easy.mPrefFragment.findPreference("settings"));
        Intent settingsIntent = shadowOf(easy).getNextStartedActivityForResult().intent;
        PowerNapSettingsActivity settings = Robolectric.buildActivity(PowerNapSettingsActivity.class, settingsIntent).setup().get();
        assertTrue(change(settings.mPrefFragment.findPreference("powerNapDuration"), "30"));

        // the wake-up alarm: its editor, there another preset
        click(settings.mPrefFragment.findPreference("powerNapWakeupSettings"));
        Intent alarmIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        AlarmEasyActivity alarm = Robolectric.buildActivity(AlarmEasyActivity.class, alarmIntent).setup().get();
        // The wake-up alarm editor opened from power nap has no time category.
        assertTrue(alarm.mPrefFragment.findPreference("timeCategory") == null);
        click(alarm.mPrefFragment.findPreference("change"));
        Intent chooserIntent = shadowOf(alarm).getNextStartedActivityForResult().intent;
        AlarmChooseActivity chooser = Robolectric.buildActivity(AlarmChooseActivity.class, chooserIntent).setup().get();
        click(chooser.mPrefFragment.findPreference("wakeup_sun_only"));
        // The chooser's result goes straight to the fragment's onActivityResult with request code
        // 4, bypassing the activity's result routing.
        alarm.mPrefFragment.onActivityResult(4, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        alarm.onBackPressed();
        settings.mPrefFragment.onActivityResult(1, Activity.RESULT_OK, shadowOf(alarm).getResultIntent());

        AppSettings appSettings = stored();
        assertEquals(30, appSettings.powerNapFallSettingsHandler.fallDuration);
        // The chosen preset leaves the wake-up alarm's sound off.
        assertFalse(appSettings.powerNapWakeupSettings.soundActive);
        assertEquals("wakeup_sun_only", appSettings.powerNapWakeupSettings.iconFile);
    }

    @Test
    public void lockedPowerNapDurationOpensPremium() {
        Intent easyIntent = openFromMainSettings("powerNapSettings");
        PowerNapEasyActivity easy = Robolectric.buildActivity(PowerNapEasyActivity.class, easyIntent).setup().get();
        click(easy.mPrefFragment.findPreference("settings"));
        Intent settingsIntent = shadowOf(easy).getNextStartedActivityForResult().intent;
        PowerNapSettingsActivity settings = Robolectric.buildActivity(PowerNapSettingsActivity.class, settingsIntent).setup().get();
        // While power nap is locked the change is refused, the premium screen is started, and the
        // stored duration stays at 20.
        assertFalse(change(settings.mPrefFragment.findPreference("powerNapDuration"), "30"));
        assertEquals(PremiumPreferenceActivity.class.getName(),
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(20, stored().powerNapFallSettingsHandler.fallDuration);
    }

    @Test
    public void nightModeSettingIsKept() {
        Intent easyIntent = openFromMainSettings("nightModeSettings");
        NightModeEasyActivity easy = Robolectric.buildActivity(NightModeEasyActivity.class, easyIntent).setup().get();
        click(easy.mPrefFragment.findPreference("settings"));
        Intent settingsIntent = shadowOf(easy).getNextStartedActivityForResult().intent;
        NightModeSettingsActivity settings = Robolectric.buildActivity(NightModeSettingsActivity.class, settingsIntent).setup().get();
        assertTrue(change(settings.mPrefFragment.findPreference("nightModeWrapText"), true));
        // The clock info row takes a set of keys, as a multi-select value.
        assertTrue(change(settings.mPrefFragment.findPreference("clockInfo"), new HashSet<>(Arrays.asList("showTime", "showSeconds"))));
        settings.onBackPressed();

        AppSettings appSettings = stored();
        assertTrue(appSettings.nightModeHandler.nightModeWrapText);
        assertEquals(new HashSet<>(Arrays.asList("showTime", "showSeconds")), appSettings.nightModeHandler.nightModeClockInfoHandler.getHashSet());
        // Leaving the settings screen sets RESULT_OK alongside the stored values.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void sleepTimerSettingsOpenTheFallSubScreensAndTakeTheirChanges() {
        Intent easyIntent = openFromMainSettings("sleepTimerSettings");
        SleepTimerEasyActivity easy = Robolectric.buildActivity(SleepTimerEasyActivity.class, easyIntent).setup().get();
        click(easy.mPrefFragment.findPreference("settings"));
        Intent settingsIntent = shadowOf(easy).getNextStartedActivityForResult().intent;
        SleepTimerSettingsActivity settings = Robolectric.buildActivity(SleepTimerSettingsActivity.class, settingsIntent).setup().get();
        // Parallel arrays: row i must open screens[i], so both must have the same length and
        // order.
        String[] rows = {"sleepTimerLightSettings", "sleepTimerSoundSettings", "sleepTimerQuickSettings", "sleepTimerMeditationSettings"};
        Class<?>[] screens = {FallSettingsLightActivity.class, FallSettingsSoundActivity.class, FallSettingsQuickActivity.class,
                FallSettingsMeditationActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(settings.mPrefFragment.findPreference(rows[i]));
            Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The array holds Class<?>, so building the activity needs this unchecked cast.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], intent).setup().get();
            // Only the light screen changes something; the other screens are opened and closed
            // unchanged.
            if (i == 0)
                change(((BaseSettingsActivity) screen).mPrefFragment.findPreference("fallLightActive"), false);
            screen.onBackPressed();
            // Each sub-screen's result is handed to the fragment with request code 0.
            settings.mPrefFragment.onActivityResult(0, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        }
        assertFalse(stored().sleepTimerFallSettingsHandler.fallLightActive);
        // The light row's summary then shows the "no" string.
        assertEquals(context.getString(R.string.no), settings.mPrefFragment.findPreference("sleepTimerLightSettings").getSummary().toString());
    }

    @Test
    public void powerNapAndNightClockPresetsAreStoredAndTheLampOpens() {
        PowerNapEasyActivity powerNap = Robolectric.buildActivity(PowerNapEasyActivity.class, openFromMainSettings("powerNapSettings")).setup().get();
        click(powerNap.mPrefFragment.findPreference("change"));
        Intent intent = shadowOf(powerNap).getNextStartedActivityForResult().intent;
        PowerNapChooseActivity powerNapChooser = Robolectric.buildActivity(PowerNapChooseActivity.class, intent).setup().get();
        // No result is handed back here, yet the checks below find the presets stored, so picking
        // a preset persists it by itself.
        click(powerNapChooser.mPrefFragment.findPreference("power_nap_sun_only"));

        NightModeEasyActivity nightMode = Robolectric.buildActivity(NightModeEasyActivity.class, openFromMainSettings("nightModeSettings")).setup().get();
        click(nightMode.mPrefFragment.findPreference("change"));
        intent = shadowOf(nightMode).getNextStartedActivityForResult().intent;
        NightModeChooseActivity nightModeChooser = Robolectric.buildActivity(NightModeChooseActivity.class, intent).setup().get();
        click(nightModeChooser.mPrefFragment.findPreference("night_clock_white_noise"));

        AppSettings appSettings = stored();
        assertEquals("power_nap_sun_only", appSettings.powerNapFallSettingsHandler.iconFile);
        assertFalse(appSettings.powerNapWakeupSettings.soundActive);
        assertEquals("night_clock_white_noise", appSettings.nightModeHandler.iconFile);
        assertEquals("whitenoise", appSettings.nightModeHandler.nightModeSoundProviderHandler.soundName);

        LampSettingsActivity lamp = Robolectric.buildActivity(LampSettingsActivity.class, openFromMainSettings("lampSettings")).setup().get();
        // The lamp row shows lightAlpha as a whole percentage; for example, 0.5 gives "50 %".
        assertEquals(String.format("%.0f %%", appSettings.lightAlpha * 100), lamp.mPrefFragment.findPreference("lightAlpha").getSummary().toString());
    }

    /** General settings are reached from the main settings, for the no-ads product. */
    GeneralSettingsActivity openGeneralSettings() {
        Intent intent = openFromMainSettings("generalSettings");
        // Checks that the generalSettings row opens GeneralSettingsActivity.
        assertEquals(GeneralSettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GeneralSettingsActivity.class, intent).setup().get();
    }

    @Test
    public void emptyChoiceOfStopActionsIsRefused() {
        // The alarm product is unlocked before the general settings screen is opened.
        unlock(new AppSettings(context).PRODUCT_ALARM.productId);
        GeneralSettingsActivity general = openGeneralSettings();
        // Stored value taken before the edit, to show later that it is unchanged.
        HashSet<String> before = stored().alarmOffBy;
        // An empty set of stop actions is refused.
        assertFalse(change(general.mPrefFragment.findPreference("alarmOffBy"), new HashSet<String>()));

        assertEquals(context.getString(R.string.select_one_option),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // The stored stop actions are the same as before the refused edit.
        assertEquals(before, stored().alarmOffBy);
    }
}
