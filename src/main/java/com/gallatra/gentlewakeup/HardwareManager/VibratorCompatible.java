package com.gallatra.gentlewakeup.HardwareManager;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** The device vibrator, through VibrationEffect where the platform has it. */
public class VibratorCompatible {

    private final Vibrator vibrator;

    private VibratorCompatible(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    public static VibratorCompatible getFromSystemService(Context context) {
        return new VibratorCompatible((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    public boolean hasVibrator() {
        return vibrator != null && vibrator.hasVibrator();
    }

    public void vibrate(long milliseconds) {
        if (!hasVibrator() || milliseconds <= 0) return;
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    /** pattern: off/on durations in ms, starting with an off time; repeat: index to repeat from, -1 for once. */
    public void vibrate(long[] pattern, int repeat) {
        if (!hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        } else {
            vibrator.vibrate(pattern, repeat);
        }
    }
}
