/*
 * Click handler for one bundle row on the premium screen. A tap logs a show event for the bundle's
 * product id. It then passes that id, the fragment's billing client and activity, and the in-app
 * listings the row was built with to Tools.purchase. It reaches the fragment through the
 * SkuDetailsLoadedListener and ProductsLoadedListener chain.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;

import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.OnPreferenceClickListenerInApp;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.List;

class BundleClickListener extends OnPreferenceClickListenerInApp {
    final SkuDetailsLoadedListener skuListener;
    /**
     * In-app listing details from the in-app query, the same list used to price this bundle row.
     */
    final List listInApp;

    BundleClickListener(SkuDetailsLoadedListener skuListener, InAppInfo inAppInfo, List listInApp) {
        super(inAppInfo);
        this.skuListener = skuListener;
        this.listInApp = listInApp;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Tools.logInstallDaysAndProductId(skuListener.productsListener.fragment.context,  "my_google_purchase_show",
                Tools.productIDForFirebaseEvent(inAppInfo.productId), skuListener.productsListener.fragment.eventLogger);
        Tools.purchase(skuListener.productsListener.fragment.bp, skuListener.productsListener.fragment.activity, inAppInfo.productId, this.listInApp);
        return true;
    }
}
