/*
 * Checks that BrightnessManager takes over the screen brightness and keeps the user's system
 * value. Setting a level writes the window brightness and keeps the system value for later. The
 * state saved in a Bundle lets a new manager continue as before. Releasing control hands
 * brightness back to the system setting.
 */
package com.gallatra.gentlewakeup.HardwareManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrightnessManagerTest {

    @Test
    public void userBrightnessIsStoredAndComesBackAfterControl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver resolver = activity.getContentResolver();
        // The user's own system brightness, on the 0 to 255 scale.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        // A null Bundle means a fresh start with no saved state.
        BrightnessManager manager = new BrightnessManager(resolver, activity, null);

        manager.setBrightness(200);
        // Runs tasks posted to the main looper before anything is asserted.
        ShadowLooper.idleMainLooper();
        assertTrue(manager.brightnessIsControlled());
        assertEquals(200, manager.getBrightness());
        assertEquals(100, manager.getStoredBrightness());
        // The window value is a 0 to 1 fraction, so 200 becomes 200 / 255, about 0.784.
        assertEquals(200 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);

        // a recreated screen goes on with the saved state
        Bundle state = new Bundle();
        manager.saveInstanceData(state);
        // A new manager built from the saved Bundle stands for the recreated screen.
        manager = new BrightnessManager(resolver, activity, state);
        assertTrue(manager.brightnessIsControlled());
        assertEquals(100, manager.getStoredBrightness());

        manager.uncontrolBrightness();
        ShadowLooper.idleMainLooper();
        assertFalse(manager.brightnessIsControlled());
        assertEquals(100, manager.getBrightness());
        // BRIGHTNESS_OVERRIDE_NONE (-1) means the window no longer sets its own brightness and
        // follows the system setting.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0.001);
    }
}
