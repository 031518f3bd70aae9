/*
 * Drives the playlist editor screen under Robolectric and checks what it saves. setUp builds the
 * activity from an intent that carries the alarm product's settings data and a playlist sound
 * provider handler. addSound and pick walk the add dialogs by their visible texts, and rowTexts
 * reads the list rows back. One test adds two sounds, renames the list, backs out and reloads the
 * playlist from storage. The other shows that a premium sound is refused until the alarm product's
 * bought flag is set.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundPlaylist;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayListActivityTest {

    /**
     * Rebuilt by setUp before every test, so no test sees another's activity or settings object.
     */
    Context context;
    AppSettings appSettings;
    PlayListActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        appSettings = new AppSettings(context);
        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = appSettings;
        // The same product whose PREF_BOUGHT flag the premium test writes to unlock locked sounds.
        data.mInAppInfo = appSettings.PRODUCT_ALARM;
        Intent intent = new Intent(context, PlayListActivity.class);
        data.toIntent(intent);
        // The handler's id and folder strings are the ones the first test passes to SoundPlaylist
        // to read the saved list back.
        intent.putExtra("soundProviderHandler", new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST,
                "playlist11", "Own", "soundPlaylist"));
        // setup() runs the full create/start/resume sequence, so prefFragment and its list exist
        // before any test touches them.
        activity = Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
    }

    /** "+" -> category dialog -> sound dialog, both picked by their shown names. */
    void addSound(int categoryEntry, String soundEntry) {
        activity.prefFragment.newItemRequested();
        // Category entries are string resources, so they are matched by their localized text, not
        // by a key.
        pick(context.getString(categoryEntry));
        pick(soundEntry);
        // Runs the work the clicks posted to the main looper, so the list holds the new row before
        // rowTexts or an assertion reads it.
        ShadowLooper.idleMainLooper();
    }

    void pick(String entry) {
        // Always acts on the newest dialog, so the category must be picked before the sound dialog
        // can be searched.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // The first item whose text begins with entry wins, so a short entry such as "Wind" picks
        // the earliest item starting with it. No match fails with the list of shown items.
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(entry)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        throw new AssertionError(entry + " not in " + Arrays.toString(items));
    }

    /** The texts the item rows (those with a remove button) show. */
    List<String> rowTexts() {
        ListView list = activity.prefFragment.getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter inflate a fresh row for each
            // position.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(android.R.id.title);
            // Rows without a remove button, or with a hidden title, are skipped, so only playlist
            // entries are collected.
            if (row.findViewById(android.R.id.button1) != null && title.getVisibility() == View.VISIBLE)
                texts.add(title.getText().toString());
        }
        return texts;
    }

    @Test
    public void editedPlaylistIsSavedAndReadBack() {
        addSound(R.string.deep_nature_sounds, "Ocean waves");
        addSound(R.string.home_sounds, "White noise");
        assertEquals("[Ocean waves, White noise]", rowTexts().toString());
        activity.prefFragment.setListName("Evening");
        // Leaving the screen is what saves the list; the checks below read storage rather than the
        // fragment's object.
        activity.onBackPressed();

        SoundPlaylist stored = new SoundPlaylist("playlist11", "Own", context);
        assertEquals("Evening", stored.name);
        assertEquals(2, stored.playList.size());
        // The stored sound names differ from the shown names, e.g. "Ocean waves" is kept as
        // "waves".
        assertEquals("waves", stored.playList.get(0).soundName);
        assertEquals("whitenoise", stored.playList.get(1).soundName);
        assertEquals(SoundProviderHandler.SoundProviderType.INTERN, stored.playList.get(1).getType());
    }

    @Test
    public void premiumMelodyIsOnlyAddedOnceItsProductIsUnlocked() {
        addSound(R.string.deep_nature_sounds, "Wind");
        // The locked sound is not added: the list stays empty and the premium screen is started
        // instead.
        assertEquals(0, activity.prefFragment.soundPlaylist.playList.size());
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumPreferenceActivity.class.getName(), premium.getComponent().getClassName());

        // commit() writes synchronously, so the second attempt sees the product as bought.
        Tools.getSettings(context).edit().putBoolean(AppSettings.PREF_BOUGHT + appSettings.PRODUCT_ALARM.productId, true).commit();
        addSound(R.string.deep_nature_sounds, "Wind");
        assertEquals(1, activity.prefFragment.soundPlaylist.playList.size());
        // getNextStartedActivity consumes each started intent, so null means the second add
        // started nothing new.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
