/*
 * Replaces ViewPager's internal Scroller with a subclass whose startScroll overloads both use one
 * stored duration. The setter and getter read and write that duration on the installed scroller.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager whose animated page change (setCurrentItem(i, true)) takes setScrollDuration ms.
 */
public class ViewPagerCustomDuration extends ViewPager {

    private FixedDurationScroller scroller;

    public ViewPagerCustomDuration(Context context) {
        super(context);
        // Runs in both constructors, so scroller is non-null before setScrollDuration can be
        // called.
        installScroller();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /** ViewPager keeps its Scroller in a private field; it is replaced by one with a fixed duration. */
    private void installScroller() {
        scroller = new FixedDurationScroller(getContext());
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (Exception e) {
            // If reflection fails, the pager keeps its own scroller; setScrollDuration still
            // updates the field but no longer changes the animation.
            Tools.debugLogger.addException(e);
        }
    }

    public void setScrollDuration(int millis) {
        scroller.duration = millis;
    }

    public int getScrollDuration() {
        return scroller.duration;
    }

    static class FixedDurationScroller extends Scroller {
        /**
         * Milliseconds; 250 until setScrollDuration changes it.
         */
        int duration = 250;

        FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
            // Any duration the caller computes, such as one based on swipe distance, is replaced
            // by the stored value.
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }
}
