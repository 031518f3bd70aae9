package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.content.DialogInterface;

class WeatherProofPromotionListener
implements ListenerSelection {
    final Context context;
    final ListenerDecision onPromotionShown;

    WeatherProofPromotionListener(Context context, ListenerDecision onPromotionShown) {
        this.context = context;
        this.onPromotionShown = onPromotionShown;
    }

    /**
     * Only the positive button starts the share. The listener gets true for any selection, including a
     * dismissal.
     */
    @Override
    public void onSelection(int selection) {
        if (selection == DialogInterface.BUTTON_POSITIVE) {
            Tools.shareWeatherProofIOS(this.context);
        }
        if (this.onPromotionShown != null) {
            this.onPromotionShown.onDecided(true);
        }
    }
}
