package com.gallatra.gentlewakeup.Tools;

import android.content.Context;

class Tools$16
implements ListenerSelection {
    final Context val$context;
    final ListenerDecision val$onPromotionShown;

    Tools$16(Context context, ListenerDecision listenerDecision) {
        this.val$context = context;
        this.val$onPromotionShown = listenerDecision;
    }

    /**
     * Only selection -1 starts the share. The listener gets true for any selection, including a
     * dismissal.
     */
    @Override
    public void onSelection(int selection) {
        if (selection == -1) {
            Tools.shareWeatherProofIOS(this.val$context);
        }
        if (this.val$onPromotionShown != null) {
            this.val$onPromotionShown.onDecided(true);
        }
    }
}
