/*
 * Measures and places children in rows in two passes. onMeasure adds up widths to find the wrapped
 * size, and onLayout repeats the same wrapping with the measured sizes to place each row, centred.
 * GONE children take no space in either pass.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new line when a child does not fit; each
 * line is centred.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // An unspecified width gives no limit, so every child stays on one line.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int lineWidth = 0, lineHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The lineWidth > 0 check puts a child wider than the line on a row of its own, with
            // no empty row before it.
            if (!unbounded && lineWidth > 0 && lineWidth + w > maxWidth) {
                height += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += w;
            lineHeight = Math.max(lineHeight, h);
            width = Math.max(width, lineWidth);
        }
        // The last row's height is added here, because inside the loop only a wrap adds a row's
        // height.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        width += getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        int lineStart = 0;
        while (lineStart < getChildCount()) {
            int lineWidth = 0, lineHeight = 0, lineEnd = lineStart;
            for (; lineEnd < getChildCount(); lineEnd++) {
                View child = getChildAt(lineEnd);
                if (child.getVisibility() == GONE)
                    continue;
                // This must wrap exactly as onMeasure does; for example, maxWidth 300 and widths
                // 120, 120 and 120 give a row of two and a row of one.
                if (lineWidth > 0 && lineWidth + child.getMeasuredWidth() > maxWidth)
                    break;
                lineWidth += child.getMeasuredWidth();
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
            // For example, maxWidth 300 and a line of 240 start 30 px in. A line wider than
            // maxWidth starts at the left padding.
            int x = getPaddingLeft() + Math.max(0, (maxWidth - lineWidth) / 2);
            for (int i = lineStart; i < lineEnd; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE)
                    continue;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth();
            }
            y += lineHeight;
            lineStart = lineEnd;
        }
    }
}
