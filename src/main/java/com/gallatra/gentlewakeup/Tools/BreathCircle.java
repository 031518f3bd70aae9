package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The quick-sleep breathing circle: a filled circle whose radius follows the breath percentage
 * (0 = breathed out, 100 = breathed in) inside a ring of the full size.
 */
public class BreathCircle extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile int percentage;

    public BreathCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(0x80A5D6A7);
        fillPaint.setColor(0x60A5D6A7);
    }

    /** Sets the breath state 0..100; may be called from any thread. */
    public void setPercentage(int percentage) {
        this.percentage = Math.max(0, Math.min(100, percentage));
        postInvalidate();
    }

    public int getPercentage() {
        return percentage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float max = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, max, ringPaint);
        // A breathed-out circle keeps a fifth of the size, so it never vanishes.
        canvas.drawCircle(cx, cy, max * (0.2f + 0.8f * percentage / 100f), fillPaint);
    }
}
