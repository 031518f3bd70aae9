/*
 * Drives the night-mode settings screen under Robolectric and checks how a sound chosen in its two
 * lists reaches the night-mode SoundProviderHandler. setUp packs a BaseSettingsData into the start
 * intent, starts the activity, and keeps its fragment and the handler that fragment's settings
 * own. Each test calls pick on the category list before the provider list, because the category
 * decides which provider values exist. Built-in sounds are checked through their preview and the
 * premium gate, and own files through the result of the document picker.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundChoiceTest {

    /** What the list's dialog does with the value picked in it. */
    static void pick(ListPreference list, String value) {
        list.getOnPreferenceChangeListener().onPreferenceChange(list, value);
    }

    NightModeSettingsActivity activity;
    NightModeSettingsActivity.NightModeFragment fragment;
    SoundProviderHandler handler;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = new AppSettings(context);
        // Night mode's product is handed over as the in-app info, so its locked state is what the
        // premium pick at the end runs into.
        data.mInAppInfo = data.mAppSettings.PRODUCT_NIGHT_MODE;
        Intent intent = new Intent(context, NightModeSettingsActivity.class);
        data.toIntent(intent);
        activity = Robolectric.buildActivity(NightModeSettingsActivity.class, intent).setup().get();
        fragment = activity.prefFragment;
        // The handler is reached through the fragment's own settings, so the asserts see exactly
        // what the screen changed.
        handler = fragment.baseSettingsData.mAppSettings.nightModeHandler.nightModeSoundProviderHandler;
    }

    @Test
    public void providerChosenInTheNightModeListEndsUpInTheHandler() {
        // Choosing the natural-sleep category refills the provider list, here with the five values
        // asserted next.
        pick(fragment.nightModeSoundCategory, "soundNaturalSleep");
        assertEquals("[owl, waves, wind, rain, playlist11]", Arrays.toString(fragment.nightModeSoundProvider.getEntryValues()));

        // Every data source reports a 300 ms length with no preparation delay, so the preview
        // started by the pick can prepare and play once the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        pick(fragment.nightModeSoundProvider, "rain");
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.soundManager.isPlaying()); // the preview of the pick
        assertEquals(SoundProviderHandler.SoundProviderType.INTERN, handler.soundProviderType);
        assertEquals("rain", handler.soundName);
        assertEquals("Rain", handler.soundDisplayName);
        assertEquals("rain", fragment.nightModeSoundProvider.getValue());

        // a premium sound while night mode is locked: the premium screen opens, the handler keeps rain
        assertTrue(fragment.nightModeSoundProvider.getEntries()[2].toString().endsWith("(premium)"));
        // Drains any activity started earlier, so the next call returns the one the premium pick
        // starts.
        shadowOf(activity).getNextStartedActivity();
        pick(fragment.nightModeSoundProvider, "wind");
        assertEquals(PremiumPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("rain", handler.soundName);
    }

    @Test
    public void ownSoundFileComesFromTheDocumentPicker() {
        pick(fragment.nightModeSoundCategory, "soundCustom");
        // Picking "select" only opens the picker; the handler keeps its previous sound, waves,
        // until a result arrives.
        pick(fragment.nightModeSoundProvider, "select");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("waves", handler.soundName);

        Uri file = Uri.parse("content://media/external/audio/media/5");
        // Returns a content URI as the picker's result; after the looper idles the handler holds
        // it as an external sound, with the URI string as its name and the custom category.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        ShadowLooper.idleMainLooper();
        assertEquals(SoundProviderHandler.SoundProviderType.EXTERN, handler.soundProviderType);
        assertEquals(file.toString(), handler.soundName);
        assertEquals("soundCustom", handler.soundCategory);
    }
}
