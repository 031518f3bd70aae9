/*
 * Click handler for the monthly "updates included" subscription row: a tap logs a show event, then
 * hands the monthly subscription product id from the app settings, with the subscription listings
 * held by SkuDetailsLoadedListener, to Tools.purchase.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

import com.gallatra.gentlewakeup.Tools.Tools;

class MonthlyClickListener implements Preference.OnPreferenceClickListener {
    final SkuDetailsLoadedListener skuListener;

    MonthlyClickListener(SkuDetailsLoadedListener skuListener) {
        this.skuListener = skuListener;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Tools.logInstallDaysAndProductId(skuListener.productsListener.fragment.context,  "my_google_purchase_show",
                Tools.productIDForFirebaseEvent(skuListener.productsListener.fragment.baseSettingsData.mAppSettings.SUBSCIPTION_FREE_UPDATES_MONTHLY.productId), skuListener.productsListener.fragment.eventLogger);
        // The subscription listings (listSubs) are passed here, unlike the bundle and
        // single-feature rows, which pass the in-app listings.
        Tools.purchase(skuListener.productsListener.fragment.bp, skuListener.productsListener.fragment.activity, skuListener.productsListener.fragment.baseSettingsData.mAppSettings.SUBSCIPTION_FREE_UPDATES_MONTHLY.productId, skuListener.listSubs);
        return true;
    }
}
