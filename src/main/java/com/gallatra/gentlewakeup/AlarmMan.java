/*
 * Broadcast receiver that only passes its context and itself to
 * Tools.startAppFromBroadcastReceiver whenever it receives a broadcast.
 */
package com.gallatra.gentlewakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallatra.gentlewakeup.Tools.Tools;

public class AlarmMan extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Tools.startAppFromBroadcastReceiver(context, this);
    }
}
