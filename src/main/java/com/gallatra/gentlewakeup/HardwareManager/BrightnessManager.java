package com.gallatra.gentlewakeup.HardwareManager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Screen brightness on a 0..255 scale. While controlled, the activity's window gets the set
 * brightness and, where the WRITE_SETTINGS grant allows it, the system brightness too (manual
 * mode). The user's brightness and mode are stored first and put back when control is released.
 */
public class BrightnessManager {

    private final ContentResolver contentResolver;
    private final Activity activity;
    private boolean controlled = false;
    private int storedBrightness = -1;
    private int storedMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    private int currentBrightness = -1;

    public BrightnessManager(ContentResolver contentResolver, Activity activity, Bundle savedInstanceState) {
        this.contentResolver = contentResolver;
        this.activity = activity;
        if (savedInstanceState != null) {
            controlled = savedInstanceState.getBoolean("brightnessControlled", false);
            storedBrightness = savedInstanceState.getInt("storedBrightness", -1);
            storedMode = savedInstanceState.getInt("storedBrightnessMode", storedMode);
            currentBrightness = savedInstanceState.getInt("currentBrightness", -1);
            if (controlled && currentBrightness >= 0) setBrightness(currentBrightness);
        }
    }

    public void saveInstanceData(Bundle outState) {
        outState.putBoolean("brightnessControlled", controlled);
        outState.putInt("storedBrightness", storedBrightness);
        outState.putInt("storedBrightnessMode", storedMode);
        outState.putInt("currentBrightness", currentBrightness);
    }

    /** True when the app may change the system brightness (the WRITE_SETTINGS grant). */
    public static boolean checkAllowed(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(context);
    }

    private int getSystemBrightness() {
        return Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128);
    }

    /** The brightness set while controlled, otherwise the system's. */
    public int getBrightness() {
        if (controlled && currentBrightness >= 0) return currentBrightness;
        return getSystemBrightness();
    }

    /** The user's brightness from before control was taken (the system's if none was stored). */
    public int getStoredBrightness() {
        return storedBrightness >= 0 ? storedBrightness : getSystemBrightness();
    }

    public boolean brightnessIsControlled() {
        return controlled;
    }

    public void storeAndControlBrightness() {
        if (!controlled) {
            storedBrightness = getSystemBrightness();
            storedMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            currentBrightness = storedBrightness;
        }
        controlBrightness();
    }

    public void controlBrightness() {
        controlled = true;
        if (checkAllowed(activity)) {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        if (currentBrightness >= 0) setBrightness(currentBrightness);
    }

    /** Hands the brightness back: the window follows the system again, which gets the stored values. */
    public void uncontrolBrightness() {
        controlled = false;
        if (checkAllowed(activity) && storedBrightness >= 0) {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, storedBrightness);
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, storedMode);
        }
        setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    /** brightness 0..255; takes control first (storing the user's) if needed. Callable from any thread. */
    public void setBrightness(int brightness) {
        if (!controlled) storeAndControlBrightness();
        currentBrightness = Math.max(0, Math.min(255, brightness));
        if (checkAllowed(activity)) {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, currentBrightness);
        }
        setWindowBrightness(currentBrightness / 255f);
    }

    private void setWindowBrightness(final float value) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = value;
            activity.getWindow().setAttributes(lp);
        });
    }
}
