/*
 * Receives a rendered countdown bitmap and the time its values change next.
 */
package com.gallatra.gentlewakeup.Tools;

import android.graphics.Bitmap;

public interface CountDownUIHandler {
    void setBitmap(int picId, Bitmap bitmap);

    void setNextTriggerTime(long time);
}
