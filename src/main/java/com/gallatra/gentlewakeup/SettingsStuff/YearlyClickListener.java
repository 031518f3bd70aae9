/*
 * Click handler for the yearly subscription row. A tap logs a show event and passes the fixed id
 * "gentlewakeup.subscription.auto_discount" with the subscription listings to Tools.purchase. The
 * same literal prices the row in SkuDetailsLoadedListener, so both must change together.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

import com.gallatra.gentlewakeup.Tools.Tools;

class YearlyClickListener implements Preference.OnPreferenceClickListener {
    final SkuDetailsLoadedListener skuListener;

    YearlyClickListener(SkuDetailsLoadedListener skuListener) {
        this.skuListener = skuListener;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Tools.logInstallDaysAndProductId(skuListener.productsListener.fragment.context,  "my_google_purchase_show",
                Tools.productIDForFirebaseEvent("gentlewakeup.subscription.auto_discount"), skuListener.productsListener.fragment.eventLogger);
        Tools.purchase(skuListener.productsListener.fragment.bp, skuListener.productsListener.fragment.activity, "gentlewakeup.subscription.auto_discount", skuListener.listSubs);
        return true;
    }
}
