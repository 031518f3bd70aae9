package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.content.DialogInterface;

class ArticlesPromotionListener
implements ListenerSelection {
    final Context context;
    final ListenerDecision onPromotionShown;

    ArticlesPromotionListener(Context context, ListenerDecision onPromotionShown) {
        this.context = context;
        this.onPromotionShown = onPromotionShown;
    }

    /**
     * Only the positive button opens the articles. The listener is told true for every selection.
     */
    @Override
    public void onSelection(int selection) {
        if (selection == DialogInterface.BUTTON_POSITIVE) {
            Tools.readArticles(this.context);
        }
        if (this.onPromotionShown != null) {
            this.onPromotionShown.onDecided(true);
        }
    }
}
