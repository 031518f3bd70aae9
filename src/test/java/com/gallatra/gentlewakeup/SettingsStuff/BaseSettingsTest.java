/*
 * Drives the settings screens under Robolectric as a user would: it opens a sub-screen from its
 * row, clicks locked and unlocked rows, presses back and delivers each result to the screen that
 * started it. State passes between screens through intents written by the toIntent methods of
 * BaseSettingsData and BaseAlarmSettingsData and read with fromIntent. Saved values are checked by
 * loading fresh objects from the shared preferences. Results are handed over by hand with
 * receiveResult, because Robolectric only records activities that are started.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.SeekBar;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmChooseActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettings;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.SoundSettingsActivity;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.BaseAlarmSettingsData;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.alarm.AlarmManagement;

import net.lantavik.android.preference.SliderPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BaseSettingsTest {
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** The main settings screen as the main screen opens it. */
    AppSettingsActivity openMainSettings() {
        // Loads from the stored preferences, so the screen starts from whatever earlier steps of
        // the same test saved.
        AppSettings appSettings = new AppSettings(context);
        appSettings.getSettings(Tools.getSettings(context));
        AlarmManagement alarmManagement = new AlarmManagement();
        alarmManagement.init(context);
        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = appSettings;
        data.mAlarmManagement = alarmManagement;
        Intent intent = new Intent(context, AppSettingsActivity.class);
        data.toIntent(intent);
        // setup() runs the activity through create, start and resume, so its preference fragment
        // exists when this returns.
        return Robolectric.buildActivity(AppSettingsActivity.class, intent).setup().get();
    }

    /** Opens the lamp screen from the main settings, as its row does. */
    ShadowActivity.IntentForResult openLampFrom(AppSettingsActivity main) {
        Preference lampRow = main.mPrefFragment.findPreference("lampSettings");
        lampRow.performClick(main.mPrefFragment.getPreferenceScreen());
        // The lamp screen is not launched; the request is only recorded, and the caller builds the
        // screen from its intent.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    void clickRow(BaseSettingsActivity screen, Preference row) {
        row.performClick(screen.mPrefFragment.getPreferenceScreen());
        // Runs work posted to the main looper, such as showing a dialog, before the test checks
        // the outcome.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lockedRowOpensPremiumAndKeepsTheSettingUntilUnlocked() {
        AppSettingsActivity main = openMainSettings();
        ShadowActivity.IntentForResult lampRequest = openLampFrom(main);
        LampSettingsActivity lamp = Robolectric.buildActivity(LampSettingsActivity.class, lampRequest.intent).setup().get();
        SliderPreference lightAlpha = (SliderPreference) lamp.mPrefFragment.findPreference("lightAlpha");
        // Kept to show that refused changes leave the value alone.
        float before = lamp.mPrefFragment.baseSettingsData.mAppSettings.lightAlpha;

        clickRow(lamp, lightAlpha);
        ShadowActivity.IntentForResult premium = shadowOf(lamp).getNextStartedActivityForResult();
        // While locked, the row starts the premium screen for a result instead of opening its
        // slider dialog.
        assertEquals(901, premium.requestCode);
        assertEquals(PremiumPreferenceActivity.class.getName(), premium.intent.getComponent().getClassName());
        assertFalse(lightAlpha.getDialog() != null && lightAlpha.getDialog().isShowing());
        // A change that arrives through the listener is refused too: it returns false and opens
        // the premium screen again.
        assertFalse(lightAlpha.getOnPreferenceChangeListener().onPreferenceChange(lightAlpha, 0.3f));
        assertNotNull(shadowOf(lamp).getNextStartedActivityForResult());
        assertEquals(before, lamp.mPrefFragment.baseSettingsData.mAppSettings.lightAlpha, 0);

        // bought on the premium screen
        Tools.getSettings(context).edit().putBoolean(
                AppSettings.PREF_BOUGHT + lamp.mPrefFragment.baseSettingsData.mAppSettings.PRODUCT_SOFT_LIGHT.productId, true).commit();
        // The premium screen answers with RESULT_CANCELED. The row must still count as unlocked
        // afterwards, since the purchase flag is already in the preferences.
        shadowOf(lamp).receiveResult(premium.intent, Activity.RESULT_CANCELED, null);

        clickRow(lamp, lightAlpha);
        // Once unlocked, the click opens the dialog and starts no activity.
        assertNull(shadowOf(lamp).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) lightAlpha.getDialog();
        assertTrue(dialog.isShowing());
        ((SeekBar) lightAlpha.view.findViewById(net.lantavik.android.preference.R.id.slider_preference_seekbar)).setProgress(30);
        // Progress 30 is expected to store 0.3 once the positive button is clicked and the posted
        // work has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0.3f, lamp.mPrefFragment.baseSettingsData.mAppSettings.lightAlpha, 0.001f);
        // the preview's hold on the device brightness ends with it
        assertFalse(((LampSettingsActivity.LampFragment) lamp.mPrefFragment).brightnessManager.brightnessIsControlled());

        // saved, and handed back to the main settings on back
        lamp.onBackPressed();
        assertTrue(lamp.isFinishing());
        // Reads back through a fresh object to prove the value reached the preferences, not only
        // the screen's copy.
        AppSettings stored = new AppSettings(context);
        stored.getSettings(Tools.getSettings(context));
        assertEquals(0.3f, stored.lightAlpha, 0.001f);
        // Passes the lamp screen's result code and intent by hand to the main screen, which must
        // take the changed settings from them.
        shadowOf(main).receiveResult(lampRequest.intent, shadowOf(lamp).getResultCode(), shadowOf(lamp).getResultIntent());
        assertEquals(0.3f, main.mPrefFragment.baseSettingsData.mAppSettings.lightAlpha, 0.001f);
    }

    @Test
    public void removePreferenceFindsRowsInCategories() {
        AppSettingsActivity main = openMainSettings();
        // "settings" is a category that holds the lamp row, so removal has to search inside groups
        // and not just the top level of the screen.
        PreferenceGroup settings = (PreferenceGroup) main.mPrefFragment.findPreference("settings");
        // the main screen removes these rows of its about category
        assertNull(main.mPrefFragment.findPreference("weatherIOS"));
        assertNull(main.mPrefFragment.findPreference("getGentleWakeup"));
        Preference lamp = main.mPrefFragment.findPreference("lampSettings");
        int rows = settings.getPreferenceCount();

        Tools.removePreference(main.mPrefFragment, lamp);
        assertNull(main.mPrefFragment.findPreference("lampSettings"));
        // Only the lamp row goes, so the category's count drops by exactly one.
        assertEquals(rows - 1, settings.getPreferenceCount());
        // A null row must be accepted without an exception.
        Tools.removePreference(main.mPrefFragment, null);
    }

    Intent alarmChooseIntent() {
        // Uses a fresh AppSettings that is not loaded from the preferences, with the alarm product
        // as the screen's in-app info.
        AppSettings appSettings = new AppSettings(context);
        AlarmManagement alarmManagement = new AlarmManagement();
        alarmManagement.init(context);
        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = appSettings;
        data.mAlarmManagement = alarmManagement;
        data.mInAppInfo = appSettings.PRODUCT_ALARM;
        Intent intent = new Intent(context, AlarmChooseActivity.class);
        data.toIntent(intent);
        // An empty alarm data object goes into the same intent, after the settings data.
        new BaseAlarmSettingsData().toIntent(intent);
        return intent;
    }

    /** The sound screen of an alarm keeps its category change, and its editor takes it back. */
    @Test
    public void alarmSubScreenChangeIsStoredAndReadBackIntoTheAlarm() {
        AlarmManagement alarmManagement = new AlarmManagement();
        alarmManagement.init(context);
        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = new AppSettings(context);
        data.mAlarmManagement = alarmManagement;
        data.mInAppInfo = data.mAppSettings.PRODUCT_ALARM;
        BaseAlarmSettingsData alarm = new BaseAlarmSettingsData();
        // Relies on init leaving at least one alarm in the list; the index travels along with the
        // alarm.
        alarm.mAlarmSettings = alarmManagement.alarmSettingsList.get(0);
        alarm.mAlarmSettingsIndex = 0;
        Intent intent = new Intent(context, AlarmSettingsActivity.class);
        data.toIntent(intent);
        alarm.toIntent(intent);
        AlarmSettingsActivity editor = Robolectric.buildActivity(AlarmSettingsActivity.class, intent).setup().get();

        clickRow(editor, editor.mPrefFragment.findPreference("soundSettings"));
        ShadowActivity.IntentForResult soundRequest = shadowOf(editor).getNextStartedActivityForResult();
        SoundSettingsActivity sound = Robolectric.buildActivity(SoundSettingsActivity.class, soundRequest.intent).setup().get();
        Preference category = sound.mPrefFragment.findPreference("soundCategory0");
        // The listener accepts the new category by returning true.
        assertTrue(category.getOnPreferenceChangeListener().onPreferenceChange(category, "soundHomeSleep"));

        AlarmManagement stored = new AlarmManagement();
        // A fresh object loaded from the preferences shows the change was saved at once, before
        // the sound screen is left.
        stored.getSettings(Tools.getSettings(context), context);
        assertEquals("soundHomeSleep", stored.alarmSettingsList.get(0).soundProviderHandler[0].soundCategory);

        sound.onBackPressed();
        // Hands the sound screen's result back to the editor by hand, as with the lamp screen.
        shadowOf(editor).receiveResult(soundRequest.intent, shadowOf(sound).getResultCode(), shadowOf(sound).getResultIntent());
        BaseAlarmSettingsData edited = ((BaseAlarmSettingsFragment) editor.mPrefFragment).baseAlarmSettingsData;
        assertEquals("soundHomeSleep", edited.mAlarmSettings.soundProviderHandler[0].soundCategory);
        editor.onBackPressed();
        BaseSettingsData back = new BaseSettingsData();
        // The editor's result intent carries the whole alarm list, and its first alarm must have
        // the new category.
        back.fromIntent(shadowOf(editor).getResultIntent(), context);
        assertEquals("soundHomeSleep", back.mAlarmManagement.alarmSettingsList.get(0).soundProviderHandler[0].soundCategory);
    }

    /** The chooser gets its vibrator after adding its fragment, also when it is recreated. */
    @Test
    public void chooserWorksAfterRecreationAndHandsBackItsPick() {
        ActivityController<AlarmChooseActivity> controller = Robolectric.buildActivity(AlarmChooseActivity.class, alarmChooseIntent()).setup();
        // recreate() replaces the activity with a new instance, and the fragment must belong to
        // that new instance.
        controller.recreate();
        AlarmChooseActivity chooser = controller.get();
        assertSame(chooser, chooser.mPrefFragment.getActivity());

        // Clicking a preset row picks it at once: the chooser finishes with RESULT_OK and an alarm
        // built from that preset.
        clickRow(chooser, chooser.mPrefFragment.findPreference("wakeup_sun_only"));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        BaseAlarmSettingsData picked = new BaseAlarmSettingsData();
        picked.fromIntent(shadowOf(chooser).getResultIntent());
        AlarmSettings alarm = picked.mAlarmSettings;
        assertFalse(alarm.soundActive);
        assertTrue(alarm.lightActive);
        // The row's key becomes the alarm's icon file name.
        assertEquals("wakeup_sun_only", alarm.iconFile);
    }

    @Test
    public void backOfAChooserCancels() {
        AlarmChooseActivity chooser = Robolectric.buildActivity(AlarmChooseActivity.class, alarmChooseIntent()).setup().get();
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }
}
