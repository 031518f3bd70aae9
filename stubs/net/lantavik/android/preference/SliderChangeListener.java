/*
 * Stands in for SliderChangeListener of the net.lantavik.android.preference slider library, which
 * no package registry serves; written from the app's callers.
 */
package net.lantavik.android.preference;

import android.view.View;
import android.widget.SeekBar;

/** Told about a SliderPreference's dialog: each move of the slider, and a cancel. */
public interface SliderChangeListener {
    /** value is 0..1; view is the dialog's content, for a preview. */
    void onProgressChanged(SeekBar seekBar, float value, boolean fromUser, View view);

    void onAbort();
}
