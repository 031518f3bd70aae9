/*
 * Builds its row in code, not from a layout: a LinearLayout with padding on all sides, holding one
 * Button whose click listener is the one given to the constructor.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A row that holds one button with the given text. A prominent button (like an "add" button)
 * is shown bold in the middle of the row, the other ones at full width.
 */
public class ButtonPreference extends Preference {
    String text;
    final boolean prominent;
    final View.OnClickListener onClickListener;

    public ButtonPreference(Context context, String text, boolean prominent, View.OnClickListener onClickListener) {
        super(context);
        this.text = text;
        this.prominent = prominent;
        this.onClickListener = onClickListener;
        // Not selectable, so the row itself does not react to taps and only the button does; not
        // persistent, so nothing is stored under a key.
        setSelectable(false);
        setPersistent(false);
    }

    public void setText(String text) {
        this.text = text;
        // notifyChanged makes the list refresh this row, so the new text shows when the row's view
        // is built again.
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER);
        // 8 dp in pixels; for example, density 2.0 gives 16 px.
        int padding = Math.round(8 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(onClickListener);
        if (prominent) {
            button.setTypeface(Typeface.DEFAULT_BOLD);
            layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return layout;
    }
}
