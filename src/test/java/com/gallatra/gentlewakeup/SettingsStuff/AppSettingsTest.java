/*
 * Checks that app settings survive a save to the shared preferences and a load into a fresh
 * object, including nested handlers and an array of handlers. It also checks that the loaded
 * object keeps its values after passing through an Intent extra. A second test drives the unlock
 * rules through preference keys alone: a trial with an end date, a bought bundle and a
 * subscription. Both tests read and write the one preferences object held in prefs.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The app settings: stored and read back with their handlers, sent as an extra, and the unlock state. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the same store that Tools.saveAppSettings writes to, so a fresh AppSettings can read
     * back what was saved.
     */
    SharedPreferences prefs = Tools.getSettings(context);

    @Test
    public void settingsAndHandlersSurviveSaveAndLoadAndTheIntent() {
        AppSettings settings = new AppSettings(context);
        settings.alarmOffBy = new HashSet<>(Arrays.asList("shake_device", "volume_button"));
        settings.infoAlpha = 0.25f;
        settings.skipTimeStamp = 1234567890123L;
        settings.clockInfoHandler.setHasSet(new HashSet<>(Arrays.asList("showTime", "showSeconds")));
        settings.nightModeHandler.nightModeZoom = 0.6f;
        settings.nightModeHandler.nightModeSoundProviderHandler.soundName = "whitenoise";
        settings.weatherSettingsHandler.clothSettingsHandler[1].jacketMaxTemp = 11.5f;
        settings.workoutHandler.workoutRemindHour = 7;
        settings.sleepTimerFallSettingsHandler.fallDuration = 45;
        settings.sleepTimerFallSettingsHandler.soundProviderHandler.soundName = "rain";
        settings.powerNapWakeupSettings.soundFinalVolume = 0.4f;
        Tools.saveAppSettings(context, settings);

        // Uses a new object rather than the saved one, so every asserted value must come from the
        // preferences.
        AppSettings loaded = new AppSettings(context);
        loaded.getSettings(prefs);
        assertEquals(settings.alarmOffBy, loaded.alarmOffBy);
        assertEquals(0.25f, loaded.infoAlpha, 0);
        assertEquals(1234567890123L, loaded.skipTimeStamp);
        assertEquals(new HashSet<>(Arrays.asList("showTime", "showSeconds")), loaded.clockInfoHandler.getHashSet());
        assertEquals(0.6f, loaded.nightModeHandler.nightModeZoom, 0);
        assertEquals("whitenoise", loaded.nightModeHandler.nightModeSoundProviderHandler.soundName);
        assertEquals(11.5f, loaded.weatherSettingsHandler.clothSettingsHandler[1].jacketMaxTemp, 0);
        // Slot 0 was not changed, so it must equal a new object's default. This shows the change
        // to slot 1 was kept apart from slot 0.
        assertEquals(new AppSettings(context).weatherSettingsHandler.clothSettingsHandler[0].jacketMaxTemp,
                loaded.weatherSettingsHandler.clothSettingsHandler[0].jacketMaxTemp, 0);
        assertEquals(7, loaded.workoutHandler.workoutRemindHour);
        assertEquals(45, loaded.sleepTimerFallSettingsHandler.fallDuration);
        // each nested sound keeps its own keys
        assertEquals("rain", loaded.sleepTimerFallSettingsHandler.soundProviderHandler.soundName);
        // The power nap sound was never set, so it keeps its expected "waves" instead of picking
        // up "rain" from the sleep timer's sound.
        assertEquals("waves", loaded.powerNapFallSettingsHandler.soundProviderHandler.soundName);
        assertEquals(0.4f, loaded.powerNapWakeupSettings.soundFinalVolume, 0);

        Intent intent = new Intent().putExtra("appSettings", loaded);
        AppSettings sent = (AppSettings) intent.getSerializableExtra("appSettings");
        assertEquals(0.6f, sent.nightModeHandler.nightModeZoom, 0);
        assertEquals(loaded.PRODUCT_WEATHER.productId, sent.PRODUCT_WEATHER.productId);
    }

    @Test
    public void productsAreLockedUnlessBoughtOrOnTrial() {
        AppSettings settings = new AppSettings(context);
        for (com.gallatra.gentlewakeup.Tools.InAppInfo product : settings.ALL_PRODUCTS)
            assertFalse(product.productId, settings.isUnlocked(product.productId, prefs));
        // With nothing unlocked, the feature names come back as null.
        assertNull(settings.getUnlockedFeatureNames(context));

        String weather = settings.PRODUCT_WEATHER.productId;
        // The unlock is made through the discount form of the id, yet the plain product id counts
        // as unlocked for the three days.
        Tools.unlockForDays(settings.addDiscountID(weather), 3, context, settings, false);
        assertTrue(settings.isUnlocked(weather, prefs));
        // A trial unlock is not a purchase, so the check that ignores trials stays false.
        assertFalse(settings.isUnlockedWithoutTrial(weather, prefs));
        assertEquals(settings.PRODUCT_WEATHER.title, settings.getUnlockedFeatureNames(context));
        // the trial has ended
        prefs.edit().putLong(AppSettings.PREF_END_DATE + weather, System.currentTimeMillis() - 1000).commit();
        assertFalse(settings.isUnlocked(weather, prefs));

        // a bought bundle unlocks what it holds, and only that
        prefs.edit().putBoolean(AppSettings.PREF_BOUGHT + "gentlewakeup.bundle.sleep", true).commit();
        assertTrue(settings.isUnlocked(settings.PRODUCT_NIGHT_MODE.productId, prefs));
        assertFalse(settings.isUnlocked(weather, prefs));
        // a running subscription unlocks everything
        prefs.edit().putBoolean(AppSettings.PREF_BOUGHT + settings.SUBSCIPTION_FREE_UPDATES_MONTHLY.productId, true).commit();
        assertTrue(settings.isUnlocked(weather, prefs));
    }
}
