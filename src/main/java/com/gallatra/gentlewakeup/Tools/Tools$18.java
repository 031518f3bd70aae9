package com.gallatra.gentlewakeup.Tools;

import android.content.Context;

class Tools$18
implements ListenerSelection {
    final Context val$context;
    final ListenerDecision val$onPromotionShown;

    Tools$18(Context context, ListenerDecision listenerDecision) {
        this.val$context = context;
        this.val$onPromotionShown = listenerDecision;
    }

    /**
     * Only selection -1 launches the free version. The listener is told true whatever was
     * selected.
     */
    @Override
    public void onSelection(int selection) {
        if (selection == -1) {
            Tools.launchFreeVersion(this.val$context);
        }
        if (this.val$onPromotionShown != null) {
            this.val$onPromotionShown.onDecided(true);
        }
    }
}
