/*
 * Text view that measures as usual, then widens its measured width in proportion to its text size
 * and keeps the measured height.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewCurvedFont extends AppCompatTextView {


    public TextViewCurvedFont(Context context) {
        super(context);
    }

    public TextViewCurvedFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewCurvedFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The extra width is one eighth of the text size in pixels, truncated: a 48 px text size
        // adds 6 px, and a 20 px one adds 2.
        setMeasuredDimension(getMeasuredWidth() + (int)(getTextSize()/8), getMeasuredHeight());
    }
}
