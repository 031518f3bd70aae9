/*
 * Click handler for the single-feature row. A tap logs a show event for the fragment's
 * productIDWithDiscounts, then passes that id, the billing client, the activity and the in-app
 * listings to Tools.purchase. When a discount applies, the discount id is the one that gets
 * bought.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.List;

class UnlockFunctionClickListener implements Preference.OnPreferenceClickListener {
    final SkuDetailsLoadedListener skuListener;
    final List listInApp;

    UnlockFunctionClickListener(SkuDetailsLoadedListener skuListener, List listInApp) {
        this.skuListener = skuListener;
        this.listInApp = listInApp;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Tools.logInstallDaysAndProductId(skuListener.productsListener.fragment.context,  "my_google_purchase_show",
                Tools.productIDForFirebaseEvent(skuListener.productsListener.fragment.productIDWithDiscounts), skuListener.productsListener.fragment.eventLogger);
        Tools.purchase(skuListener.productsListener.fragment.bp, skuListener.productsListener.fragment.activity, skuListener.productsListener.fragment.productIDWithDiscounts, listInApp);
        return true;
    }
}
