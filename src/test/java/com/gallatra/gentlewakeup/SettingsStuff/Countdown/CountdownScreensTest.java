/*
 * Tests the countdown screens end to end. The edit screen changes the text and date and saves them
 * under the key suffix passed in the intent. The share row builds a link that the choose screen
 * reads back into an equal countdown, and a link whose text was altered is refused with a message.
 * The list screen marks countdowns outside their visibility window as inactive until the mode is
 * set to all. Each screen starts from an intent built by intentFor, and results are read with
 * BaseCountdownData.fromIntent.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AppSettings;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Editing a countdown, sharing it as a link and reading the link back. */
@RunWith(RobolectricTestRunner.class)
public class CountdownScreensTest {

    Context context = RuntimeEnvironment.getApplication();

    Intent intentFor(Class<?> screen, CountdownSettings countdown, String postFix) {
        // AppSettings come from the stored preferences, and the countdown product is the screen's
        // in-app info.
        BaseSettingsData settingsData = new BaseSettingsData();
        settingsData.mAppSettings = new AppSettings(context);
        settingsData.mAppSettings.getSettings(Tools.getSettings(context));
        settingsData.mInAppInfo = settingsData.mAppSettings.PRODUCT_COUNTDOWNS;
        BaseCountdownData countdownData = new BaseCountdownData();
        countdownData.countdownSettings = countdown;
        // The post fix names the preference key suffix the screen saves under.
        // editedTextAndDateAreShownAndSaved reads it back with the same "countdownListIndex0".
        countdownData.countdownPostFix = postFix;
        Intent intent = new Intent(context, screen);
        settingsData.toIntent(intent);
        countdownData.toIntent(intent);
        return intent;
    }

    static void click(Preference preference) {
        // Calls the click listener directly instead of performClick, then runs posted main-looper
        // work so that dialogs and started activities appear.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    CountdownEasyActivity editHoliday() {
        CountdownEasyActivity easy = Robolectric.buildActivity(CountdownEasyActivity.class,
                intentFor(CountdownEasyActivity.class, new CountdownSettings(""), "countdownListIndex0")).setup().get();
        EditTextPreference text = (EditTextPreference) easy.prefFragment.findPreference("countdownText");
        // Feeds the new text to the change listener, as the preference does when its dialog is
        // confirmed.
        text.getOnPreferenceChangeListener().onPreferenceChange(text, "Holiday");

        click(easy.prefFragment.findPreference("countdownDate"));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are 0-based; this is 14 July 2031.
        dialog.updateDate(2031, Calendar.JULY, 14);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return easy;
    }

    @Test
    public void editedTextAndDateAreShownAndSaved() {
        CountdownEasyActivity easy = editHoliday();
        CountdownSettings saved = new CountdownSettings("");
        // Loads under the same post fix the screen was given, so this checks the saved copy rather
        // than the screen's object.
        saved.getSettings(Tools.getSettings(context), "countdownListIndex0");
        assertEquals("Holiday", saved.countdownText);
        Calendar now = Calendar.getInstance();
        // No repeat is set and the chosen day is in the future, so the target is that day itself.
        Calendar target = saved.getTargetTimeWithRepeat(now);
        assertEquals(2031, target.get(Calendar.YEAR));
        assertEquals(Calendar.JULY, target.get(Calendar.MONTH));
        assertEquals(14, target.get(Calendar.DAY_OF_MONTH));
        assertEquals("Holiday", easy.prefFragment.findPreference("countdownText").getSummary());
        assertEquals(saved.getDateString(context, now), easy.prefFragment.findPreference("countdownDate").getSummary());
    }

    /** Shares the edited countdown as a link, as the share row does; returns the shared link. */
    String sharedLink(CountdownEasyActivity easy) {
        click(easy.prefFragment.findPreference("shareCountdownLink"));
        Intent chooser = shadowOf(easy).getNextStartedActivity();
        // The share goes through a chooser, which wraps the send intent in EXTRA_INTENT; the link
        // is the last line of its text.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        return text.substring(text.lastIndexOf('\n') + 1);
    }

    /** Pastes the link into the choose screen's "get a shared countdown" dialog and presses OK. */
    CountdownChooseActivity enterLink(String link) {
        CountdownChooseActivity choose = Robolectric.buildActivity(CountdownChooseActivity.class,
                intentFor(CountdownChooseActivity.class, new CountdownSettings(""), "")).setup().get();
        click(choose.mPrefFragment.findPreference("get_shared_countdown"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(link);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return choose;
    }

    @Test
    public void aSharedLinkGivesTheSameCountdownAndATamperedOneIsRefused() {
        CountdownEasyActivity easy = editHoliday();
        // This is the fragment's live object, so changes made to it before sharing go into the
        // link.
        CountdownSettings original = easy.prefFragment.baseCountdownData.countdownSettings;
        original.wakeUpHour = 18;
        original.wakeUpMinute = 30;
        original.countdownRepeat = "yearly";
        original.addMemorial(CountdownSettings.MEMORIAL_every100day);
        String link = sharedLink(easy);

        CountdownChooseActivity choose = enterLink(link);
        // A valid link finishes the choose screen with its result at once.
        assertTrue(choose.isFinishing());
        BaseCountdownData result = new BaseCountdownData();
        result.fromIntent(shadowOf(choose).getResultIntent(), context);
        CountdownSettings copy = result.countdownSettings;
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        assertEquals("Holiday", copy.countdownText);
        assertEquals(original.getTargetTimeWithoutRepeat(), copy.getTargetTimeWithoutRepeat());
        assertEquals(original.countdownStyle, copy.countdownStyle);
        assertEquals("yearly", copy.countdownRepeat);
        assertEquals(original.countdownMemorial, copy.countdownMemorial);
        assertEquals(original.countdownMultiUnit, copy.countdownMultiUnit);

        // The shared link wraps the countdown link in its "link" query parameter; only the text
        // part of that inner link is changed.
        Uri inner = Uri.parse(Uri.parse(link).getQueryParameter("link"));
        // Wrapping again with createDynamicLink keeps the outer form valid, so the refusal must
        // come from the altered inner content.
        String tampered = Tools.createDynamicLink(Uri.parse(inner.toString().replace("te=Holiday", "te=Party")))
                .getUri().toString();
        // Clears the recorded dialogs so that the latest one belongs to the refused link, not to
        // the first entry.
        ShadowDialog.reset();
        CountdownChooseActivity refused = enterLink(tampered);
        // A refused link leaves the screen open and shows the invalid link message.
        assertFalse(refused.isFinishing());
        assertEquals(context.getString(R.string.countdown_link_invalid),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void theListMarksCountdownsOutsideTheModeAsInactive() {
        AppSettings appSettings = new AppSettings(context);
        appSettings.getSettings(Tools.getSettings(context));
        Calendar now = Calendar.getInstance();
        appSettings.countdownListHandler.countdownList.add(CountdownSettingsTest.countdownIn(now, 3, 0));
        // This one is visible only in the last two weeks but is sixty days away, so it is outside
        // its window now.
        appSettings.countdownListHandler.countdownList.add(
                CountdownSettingsTest.countdownIn(now, 60, CountdownSettings.MEMORIAL_last2Weeks));
        Tools.saveAppSettings(context, appSettings);
        Intent intent = new Intent(context, CountdownListActivity.class);
        BaseSettingsData settingsData = new BaseSettingsData();
        settingsData.mAppSettings = appSettings;
        settingsData.toIntent(intent);
        CountdownListActivity list = Robolectric.buildActivity(CountdownListActivity.class, intent).setup().get();

        String inactive = "(" + context.getString(R.string.inactive) + ")";
        assertFalse(list.prefFragment.getTextString(0).contains(inactive));
        assertTrue(list.prefFragment.getTextString(1).contains(inactive));

        // The mode button opens a choice dialog, and its first item is picked next.
        list.prefFragment.onExtraButtonClicked();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // all countdowns, always
        shadowOf(Looper.getMainLooper()).idle();
        // In that mode the same countdown loses its inactive mark, and the button shows the mode.
        assertFalse(list.prefFragment.getTextString(1).contains(inactive));
        assertEquals(context.getString(R.string.mode) + ": all", list.prefFragment.getExtraButtonText());
    }
}
