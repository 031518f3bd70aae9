package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An ImageView that tells onDrawEvent each time it has drawn, e.g. that a new image is shown. */
public class ImageViewWithDrawEvent extends AppCompatImageView {

    public ListenerEvent onDrawEvent;

    public ImageViewWithDrawEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (onDrawEvent != null) onDrawEvent.onEvent();
    }
}
