package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.content.DialogInterface;

class FreeVersionPromotionListener
implements ListenerSelection {
    final Context context;
    final ListenerDecision onPromotionShown;

    FreeVersionPromotionListener(Context context, ListenerDecision onPromotionShown) {
        this.context = context;
        this.onPromotionShown = onPromotionShown;
    }

    /**
     * Only the positive button launches the free version. The listener is told true whatever was
     * selected.
     */
    @Override
    public void onSelection(int selection) {
        if (selection == DialogInterface.BUTTON_POSITIVE) {
            Tools.launchFreeVersion(this.context);
        }
        if (this.onPromotionShown != null) {
            this.onPromotionShown.onDecided(true);
        }
    }
}
