/*
 * Stands in for SliderPreference of the net.lantavik.android.preference slider library, which no
 * package registry serves; written from the app's callers. It uses the layout
 * slider_preference_dialog and the ids of the library's R class.
 */
package net.lantavik.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference whose dialog sets a value 0..1 with a seek bar and shows it in percent. The dialog's
 * message is the preference's summary. OK delivers the value as a Float to the change listener;
 * cancel calls sliderChangeListener.onAbort().
 */
public class SliderPreference extends DialogPreference {
    /** The content of the open dialog (null before it opens), for a preview. */
    public View view;
    public SliderChangeListener sliderChangeListener;

    static final int STEPS = 100;
    float value = 0;
    float dialogValue;
    float minDisplayPercent = 0;
    CharSequence message;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
        message = a.getText(R.styleable.SliderPreference_android_summary);
        a.recycle();
        setDialogLayoutResource(R.layout.slider_preference_dialog);
    }

    public void setValue(float value) {
        this.value = Math.max(minDisplayPercent, Math.min(1, value));
    }

    public float getValue() {
        return value;
    }

    /** The lowest value the slider can be set to, 0..1. */
    public void setMinDisplayPercent(float minDisplayPercent) {
        this.minDisplayPercent = minDisplayPercent;
        setValue(value);
    }

    @Override
    protected View onCreateDialogView() {
        view = super.onCreateDialogView();
        return view;
    }

    @Override
    protected void onBindDialogView(View dialogView) {
        super.onBindDialogView(dialogView);
        dialogValue = value;
        TextView messageView = dialogView.findViewById(R.id.message);
        messageView.setText(message);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        final TextView percentage = dialogView.findViewById(R.id.percentage);
        SeekBar seekBar = dialogView.findViewById(R.id.slider_preference_seekbar);
        seekBar.setMax(STEPS);
        seekBar.setProgress(Math.round(value * STEPS));
        percentage.setText(percentText(value));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dialogValue = Math.max(minDisplayPercent, (float) progress / STEPS);
                percentage.setText(percentText(dialogValue));
                if (sliderChangeListener != null)
                    sliderChangeListener.onProgressChanged(seekBar, dialogValue, fromUser, view);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    static String percentText(float value) {
        return Math.round(value * 100) + " %";
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && callChangeListener(Float.valueOf(dialogValue))) {
            setValue(dialogValue);
            persistFloat(value);
        } else if (sliderChangeListener != null) {
            sliderChangeListener.onAbort();
        }
    }
}
