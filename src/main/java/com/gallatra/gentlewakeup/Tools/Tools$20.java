package com.gallatra.gentlewakeup.Tools;

import android.content.Context;

class Tools$20
implements ListenerSelection {
    final Context val$context;
    final ListenerDecision val$onPromotionShown;

    Tools$20(Context context, ListenerDecision listenerDecision) {
        this.val$context = context;
        this.val$onPromotionShown = listenerDecision;
    }

    /**
     * Only selection -1 opens the articles. The listener is told true for every selection.
     */
    @Override
    public void onSelection(int selection) {
        if (selection == -1) {
            Tools.readArticles(this.val$context);
        }
        if (this.val$onPromotionShown != null) {
            this.val$onPromotionShown.onDecided(true);
        }
    }
}
