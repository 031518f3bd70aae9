/*
 * First step after billing setup: it receives the subscription listings and, if the query was OK,
 * starts the in-app listing query. It gives SkuDetailsLoadedListener the subscription list, so the
 * next step has both lists.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.List;

class ProductsLoadedListener implements SkuDetailsResponseListener {
    final PremiumPreferenceActivity.PremiumFragment fragment;

    ProductsLoadedListener(PremiumPreferenceActivity.PremiumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        // On any other response code the chain stops and no purchase rows are built.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Tools.getAllListingDetailsInApp(fragment.bp, fragment.baseSettingsData.mAppSettings, new SkuDetailsLoadedListener(this, list));
        }
    }
}
