/*
 * Builds the priced purchase rows once both listing queries have returned; the in-app listings
 * arrive as the callback argument, and the subscription listings come from ProductsLoadedListener.
 * It adds the single-feature category, a bundle category and two subscription rows to the
 * fragment's screen, and stores them in the fragment's fields. Rows are priced through
 * setPurchaseDetails and get click listeners that reach back through this object to the fragment's
 * billing client. Bundles with fewer than two locked products are skipped, and the bundle category
 * is dropped if no bundle remains.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.BundleInfo;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.List;

class SkuDetailsLoadedListener implements SkuDetailsResponseListener {
    final ProductsLoadedListener productsListener;
    /**
     * Subscription listings from the previous query; the monthly and yearly rows are priced from
     * it, and their click listeners buy from it.
     */
    final List listSubs;

    SkuDetailsLoadedListener(ProductsLoadedListener productsListener, List listSubs) {
        this.productsListener = productsListener;
        this.listSubs = listSubs;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The single-feature row is only added when a feature was passed to the screen; its
            // click listener gets the in-app listings.
            if (productsListener.fragment.noShowSingleFeature == false) {
                productsListener.fragment.functionOnlyCategory = new PreferenceCategory(productsListener.fragment.context);
                productsListener.fragment.functionOnlyCategory.setTitle(R.string.purchase_function_only);
                // Order 2 here and order 3 for the bundle category put the single-feature category
                // before the bundle category.
                productsListener.fragment.functionOnlyCategory.setOrder(2);
                productsListener.fragment.getPreferenceScreen().addPreference(productsListener.fragment.functionOnlyCategory);
                productsListener.fragment.unlockFunctionOnly = new Preference(productsListener.fragment.context);
                productsListener.fragment.unlockFunctionOnly.setIcon(R.drawable.unlock);
                productsListener.fragment.functionOnlyCategory.addPreference(productsListener.fragment.unlockFunctionOnly);
                productsListener.fragment.unlockFunctionOnly.setTitle(productsListener.fragment.baseSettingsData.mInAppInfo.title);
                productsListener.fragment.unlockFunctionOnly.setOnPreferenceClickListener(new UnlockFunctionClickListener(this, list));
            }

            productsListener.fragment.purchaseBundleCategory = new PreferenceCategory((productsListener.fragment.context));
            productsListener.fragment.purchaseBundleCategory.setTitle(R.string.purchase_bundle);
            productsListener.fragment.purchaseBundleCategory.setOrder(3);
            productsListener.fragment.getPreferenceScreen().addPreference(productsListener.fragment.purchaseBundleCategory);

            // The subscription rows go into the existing "allFeatures" category from the layout,
            // with monthly (order 1) before yearly (order 2).
            productsListener.fragment.allFeaturesCategory = (PreferenceCategory) productsListener.fragment.findPreference("allFeatures");
            productsListener.fragment.unlockAllFutureMonthly = new Preference(productsListener.fragment.context);
            productsListener.fragment.unlockAllFutureMonthly.setTitle(R.string.updates_included);
            productsListener.fragment.unlockAllFutureMonthly.setIcon(R.drawable.unlock);
            productsListener.fragment.unlockAllFutureMonthly.setSummary(R.string.always_latest_premium);
            productsListener.fragment.unlockAllFutureMonthly.setOrder(1);
            productsListener.fragment.allFeaturesCategory.addPreference(productsListener.fragment.unlockAllFutureMonthly);
            productsListener.fragment.unlockAllFutureMonthly.setOnPreferenceClickListener(new MonthlyClickListener(this));
            productsListener.fragment.unlockAllFutureYearly = new Preference(productsListener.fragment.context);
            productsListener.fragment.unlockAllFutureYearly.setTitle(R.string.updates_included);
            productsListener.fragment.unlockAllFutureYearly.setIcon(R.drawable.unlock);
            productsListener.fragment.unlockAllFutureYearly.setSummary(R.string.always_latest_premium);
            productsListener.fragment.unlockAllFutureYearly.setOrder(2);
            productsListener.fragment.allFeaturesCategory.addPreference(productsListener.fragment.unlockAllFutureYearly);
            productsListener.fragment.unlockAllFutureYearly.setOnPreferenceClickListener(new YearlyClickListener(this));

            // the product details contain the price of the products
            if (productsListener.fragment.unlockFunctionOnly != null)
                productsListener.fragment.setPurchaseDetails(productsListener.fragment.unlockFunctionOnly, productsListener.fragment.productIDWithDiscounts, list);

            // The subscription rows are priced from listSubs, the single-feature row above from
            // the in-app list; the yearly row uses the fixed product id that YearlyClickListener
            // also buys.
            productsListener.fragment.setPurchaseDetails(productsListener.fragment.unlockAllFutureMonthly, productsListener.fragment.
                    baseSettingsData.mAppSettings.SUBSCIPTION_FREE_UPDATES_MONTHLY.productId, this.listSubs);
            productsListener.fragment.setPurchaseDetails(productsListener.fragment.unlockAllFutureYearly, "gentlewakeup.subscription.auto_discount", this.listSubs);

            boolean anyBundlePossible = false;
            // Without a single feature every bundle is considered; with one, only bundles
            // containing that product, with its discount part removed, are considered.
            for (BundleInfo bundle: productsListener.fragment.baseSettingsData.mAppSettings.ALL_BUNDLES) {
                String productIDWithoutDiscount = productsListener.fragment.baseSettingsData.mAppSettings.removeAnyDiscountID(productsListener.fragment.productIDWithDiscounts);
                if (productsListener.fragment.noShowSingleFeature == false &&
                        productsListener.fragment.baseSettingsData.mAppSettings.containedInBundle(bundle, productIDWithoutDiscount) == false)
                    continue;


                // Counts bundle products not yet unlocked without a trial, so a product unlocked
                // only by the three-day trial still counts as locked.
                int unlockedWhenStartingCounter = 0;
                for (InAppInfo ii: bundle.bundleProducts) {
                    if (productsListener.fragment.baseSettingsData.mAppSettings.isUnlockedWithoutTrial(ii.productId,
                            Tools.getSettings((productsListener.fragment.context))) == false)
                        unlockedWhenStartingCounter++;
                }

                // Example: in a bundle of three where two are already unlocked, one product is
                // locked and the bundle is skipped; with two or more locked products the row is
                // shown.
                if (unlockedWhenStartingCounter > 1) {
                    // create preference
                    Preference bundlePreference = new Preference(productsListener.fragment.context);
                    bundlePreference.setTitle(bundle.title);
                    bundlePreference.setIcon(R.drawable.unlock);
                    bundlePreference.setSummary(productsListener.fragment.listOfBundleProducts(bundle.bundleProducts, true));
                    productsListener.fragment.setPurchaseDetails(bundlePreference, bundle.productId, list);
                    // The bundle is passed as the listener's InAppInfo, so a tap buys
                    // bundle.productId with the in-app listings.
                    bundlePreference.setOnPreferenceClickListener(new BundleClickListener(this, bundle, list));
                    productsListener.fragment.purchaseBundleCategory.addPreference(bundlePreference);
                    anyBundlePossible = true;
                }
            }
            // Removes the bundle category, added empty earlier, when no bundle qualified.
            if (anyBundlePossible == false)
                productsListener.fragment.getPreferenceScreen().removePreference(productsListener.fragment.purchaseBundleCategory);
        }
    }
}
