/*
 * Builds the premium purchase screen; the activity only hosts PremiumFragment. In onCreate the
 * fragment loads the preference layout, works out the product id to sell (with any discount id),
 * wires the trial, unlock-code, pro-version, list and restore rows, and then opens a billing
 * connection. When that connection reports OK, onBillingSetupFinished starts the subscription
 * query. Its ProductsLoadedListener runs the in-app query, and SkuDetailsLoadedListener builds the
 * priced rows, calling back into setPurchaseDetails and listOfBundleProducts. Fields such as bp,
 * eventLogger, productIDWithDiscounts and noShowSingleFeature are shared with those listener
 * classes, so onCreate must run before any of them.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.OnUnlockedListener;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PremiumPreferenceActivity extends BaseSettingsActivity {
    /**
     * Holds the fragment this activity added in onCreate.
     */
    PremiumFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is assigned and added in one step; savedInstanceState is passed on to
        // addSettingsFragment.
        addSettingsFragment(prefFragment = new PremiumFragment(), savedInstanceState);
    }

    /**
     * Acts as both the purchase listener and the connection listener of its own BillingClient, so
     * purchase results arrive here and a successful setup starts the listing queries.
     */
    public static class PremiumFragment extends BaseSettingsFragment implements PurchasesUpdatedListener, BillingClientStateListener {
        /**
         * Created at the end of onCreate; the click handlers and listener classes read it, and the
         * restore row checks isReady before using it.
         */
        BillingClient bp;
        FirebaseAnalytics eventLogger;
        /**
         * Product id of the feature this screen was opened for, replaced by its discount id when a
         * discount applies; stays empty when no single feature was passed in.
         */
        String productIDWithDiscounts = "";
        Preference proVersion;
        Preference unlockFunctionOnly;
        Preference unlockAllFutureMonthly;
        Preference unlockAllFutureYearly;
        PreferenceCategory allFeaturesCategory;
        PreferenceCategory functionOnlyCategory;
        PreferenceCategory purchaseBundleCategory;
        /**
         * True when no single feature was passed in; then the single-feature row and the three-day
         * trial are not offered, and every bundle is considered.
         */
        boolean noShowSingleFeature;
        ArrayList<String> testExtensionEntries;  // called entry in list: what user sees (for translations)
        ArrayList<String> testExtensionValues;  // called value in list: unique and language independent !!!

        /**
         * Shows a dialog with two steps for another store: the neutral button opens downloadURL,
         * and the positive button opens a mail draft whose subject and body name storeProductId.
         */
        public void alternativeStore(String msg, final String storeProductId,
                                     final String downloadURL) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage("Download the app again from " + storeProductId + " and receive a free unlock code for premium functions.");
            dialog.setCancelable(true);
            dialog.setNeutralButton("1." + "Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Tools.openURL(context, downloadURL);
                }
            });
            dialog.setPositiveButton("2." + context.getString(R.string.sendMail),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent email = new Intent(Intent.ACTION_VIEW);
                            // Subject and body are both built into one mailto URI, which is opened
                            // with ACTION_VIEW.
                            email.setData(Uri.parse("mailto:store@shop.example?subject=" +
                                    storeProductId +
                                    " unlock" + "&body=Hi, I have downloaded the app from "
                                    + storeProductId +
                                    " and would like to get a free unlock code for it."));
                            startActivity(email);
                        }
                    });
            dialog.create().show();
        }

        /**
         * Removes a value and the entry at the same index, keeping the two parallel lists aligned;
         * the value must be present, since indexOf returns -1 otherwise and remove(-1) throws.
         */
        void removeEntry(String value) {
            int index = testExtensionValues.indexOf(value);
            testExtensionEntries.remove(index);
            testExtensionValues.remove(index);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_premium);

            // mInAppInfo is null when the screen is opened without a specific feature; then the
            // title is left alone and the product id stays empty.
            if (baseSettingsData.mInAppInfo != null) {
                activity.setTitle(baseSettingsData.mInAppInfo.title + activity.getTitle());

                productIDWithDiscounts = baseSettingsData.mInAppInfo.productId;
            }
            // If the settings report a discount for the product, productIDWithDiscounts becomes
            // the id returned by addDiscountID, and that id is what gets logged, priced by the
            // single-feature row and purchased.
            if (baseSettingsData.mAppSettings.hasDiscount(productIDWithDiscounts,
                    Tools.getSettings(context)))
                productIDWithDiscounts = baseSettingsData.mAppSettings.addDiscountID(productIDWithDiscounts);


            // Obtain the FirebaseAnalytics instance.
            eventLogger = FirebaseAnalytics.getInstance(context);
            // Logs the view event with the product id, possibly the discount id, converted by
            // productIDForFirebaseEvent.
            Tools.logInstallDaysAndProductId(context, "my_view_purchase",
                    Tools.productIDForFirebaseEvent(productIDWithDiscounts), eventLogger);


            // prepare lists for extra payment
            testExtensionValues = new ArrayList<>(Arrays.asList(
                    getResources().getStringArray(R.array.testExtensionValues)));
            // Both lists are copied into ArrayLists because Arrays.asList returns a fixed-size
            // list that removeEntry could not shrink.
            testExtensionEntries = new ArrayList<>(Arrays.asList(
                    getResources().getStringArray(R.array.testExtensionEntries)));

            // remove store and translation entries that don't apply
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ko") == false)
                removeEntry("unlockByOneStore");
            // Each removal drops the matching entry from both lists, so the two resource arrays
            // must list the same items in the same order.
            if (Locale.getDefault().getLanguage().startsWith("zh_") == false)
                removeEntry("unlockByMiStore");
            if (Tools.translationHelpNeeded() == false)
                removeEntry("translation");

            // Group holding the three-day trial row; the whole group is removed from the screen
            // when the trial is not offered.
            PreferenceGroup testThreeDaysCategory = (PreferenceGroup) this.findPreference("testThreeDaysCategory");
            // Because showThreeDays starts with this flag and && short-circuits,
            // mInAppInfo.productId below is only read when mInAppInfo is not null.
            noShowSingleFeature = baseSettingsData.mInAppInfo == null;
            // offer "unlock for three days" only for a single feature other than no-ads, without discount and without an end date
            boolean showThreeDays = noShowSingleFeature == false &&
                    baseSettingsData.mAppSettings.removeAnyDiscountID(baseSettingsData.mInAppInfo.productId)
                            .equals(baseSettingsData.mAppSettings.PRODUCT_NOADS.productId) == false &&
                    baseSettingsData.mAppSettings.hasDiscount(productIDWithDiscounts, Tools.getSettings(context)) == false &&
                    baseSettingsData.mAppSettings.getEndDate(productIDWithDiscounts, Tools.getSettings(context)) <= 0;
            // Without the trial, the row is first taken out of its group here, and the group
            // itself is removed from the screen further down.
            if (showThreeDays == false)
                testThreeDaysCategory.removePreference(findPreference("unlockForThreeDays"));
            else {
                // Tapping the trial row asks for confirmation; only the positive button unlocks,
                // and the negative button just closes the dialog.
                this.findPreference("unlockForThreeDays").setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            public boolean onPreferenceClick(Preference preference) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                dialog.setMessage(R.string.unlock_function_3_days);
                                dialog.setPositiveButton(R.string.unlock_three_days,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Tools.logInstallDaysAndProductId(context, "my_unlock3",
                                                        Tools.productIDForFirebaseEvent(productIDWithDiscounts), eventLogger);
                                                // Unlocks the feature for 3 days, once: the trial
                                                // row goes from the screen.
                                                Tools.unlockForDays(productIDWithDiscounts, 3, context, baseSettingsData.mAppSettings, false);
                                                // Called right after the unlock, so the changed
                                                // settings are reported before the trial group is
                                                // removed.
                                                onAppSettingChanged();
                                                getPreferenceScreen().removePreference(testThreeDaysCategory);
                                            }
                                        });
                                dialog.setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                dialog.create().show();
                                return true;
                            }
                        });
            }

            // The unlock-code row hands the current product id, possibly the discount id, to
            // Tools.enterUnlockCode; its listener logs the settings and calls onAppSettingChanged
            // once unlocked.
            findPreference("unlock").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            Tools.enterUnlockCode(productIDWithDiscounts, context, baseSettingsData.mAppSettings,
                                    new OnUnlockedListener() {
                                        @Override
                                        public void onUnlocked() {
                                            Tools.debugLogger.addLog("", "onUnlocked: " + baseSettingsData.mAppSettings.toString());
                                            onAppSettingChanged();
                                        }
                                    });
                            return true;
                        }
                    });

            // Removes the whole trial group when the trial is not shown.
            if (showThreeDays == false)
                getPreferenceScreen().removePreference(testThreeDaysCategory);

            proVersion = findPreference("unlockByProVersion");
            proVersion.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {

                            // The event's parameter bundle comes from
                            // Tools.getBundleDaysSinceInstallation.
                            eventLogger.logEvent("my_launch_pro", Tools.getBundleDaysSinceInstallation(context));
                            Tools.launchProPageFromFreeVersion(context);
                            return true;
                        }
                    });

            findPreference("listPurchases").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            // A null result means nothing is unlocked and selects the "no features
                            // unlocked" message; otherwise the names follow the heading after a
                            // blank line.
                            String unlockedFeatures = baseSettingsData.mAppSettings.getUnlockedFeatureNames(context);
                            if (unlockedFeatures == null)
                                Tools.showMessage(context.getString(R.string.no_features_unlocked), context);
                            else
                                Tools.showMessage(context.getString(R.string.unlocked_features) + "\n\n" + unlockedFeatures, context);
                            return true;
                        }
                    });

            findPreference("restorePurchases").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {

                            // Without a ready billing connection the purchases cannot be
                            // retrieved either, which the user is told.
                            // checkForNewUnlocks returns true when purchases could not be fetched.
                            boolean error = !bp.isReady() || Tools.checkForNewUnlocks(bp,
                                    baseSettingsData.mAppSettings, context);
                            if (error)
                                Tools.showMessage(context.getString(R.string.could_not_retrieve_purchases), context);
                            else
                                Tools.showMessage(context.getString(R.string.no_new_purchases), context);

                            return true;
                        }
                    });

            // Created last, after all rows are wired; this fragment receives purchase updates and,
            // through startConnection, the setup result.
            bp = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().setListener(this).build();
            bp.startConnection(this);
        }


        /**
         * A dropped connection is not retried here; the priced rows are only ever built from
         * onBillingSetupFinished.
         */
        @Override
        public void onBillingServiceDisconnected() {
        }

        @Override
        public void updateUI() {
        }

        /**
         * Rewrites a row's title with its price from listDetails; for a discount id it also sets a
         * summary with the undiscounted price and the percentage. A product missing from
         * listDetails leaves the row unchanged.
         */
        void setPurchaseDetails(Preference p, String productId, List<SkuDetails> listDetails) {
            // if it is a discount id, display the discount value instead
            // - the original price and by which % it is reduced

            SkuDetails details = Tools.getListingDetails(productId, listDetails);

            // The undiscounted listing is looked up only for discount ids, by stripping the
            // discount part of the id.
            SkuDetails detailsDiscount = null;
            if (baseSettingsData.mAppSettings.hasDiscountID(productId))
                detailsDiscount = Tools.getListingDetails(
                        baseSettingsData.mAppSettings.removeAnyDiscountID(productId), listDetails);

            if (details != null) {
                String extra = "";
                // extra keeps the row's existing title, in quotes, after the price.
                if (p.getTitle() != null)
                    extra = " - \"" + p.getTitle().toString() + "\"";

                String newTitle = "";
                // Subscriptions always get the plain price with their period, even for a discount
                // id; only non-subscription discount ids take the discount branch.
                if (detailsDiscount == null || Tools.isSubscription(details)) {
                    if (Tools.isSubscription(details)) {
                        String details1 = " / " + details.getSubscriptionPeriod();
                        // Periods are ISO 8601 durations: P1M and P1Y become the localized month
                        // and year words, and any other period is shown as returned.
                        if (details.getSubscriptionPeriod().equalsIgnoreCase("P1M"))
                            details1 = " / " + context.getString(R.string.month);
                        else if (details.getSubscriptionPeriod().equalsIgnoreCase("P1Y"))
                            details1 = " / " + context.getString(R.string.year);
                        newTitle = details.getPrice() + details1 + extra;
                    } else
                        newTitle = details.getPrice() + extra;
                } else {
                    // we have discount. Then calculate the discount %.
                    newTitle = details.getPrice() + " - \"" + p.getTitle().toString() +
                            " (" + context.getString(R.string.discount) + ")\"";
                    String summary = detailsDiscount.getPrice() + " -> " + details.getPrice() + " = ";
                    double value = Tools.priceValue(detailsDiscount);
                    double newValue = Tools.priceValue(details);

                    // Example: an undiscounted price of 4.00 and a discounted price of 3.00 give
                    // (4.00 - 3.00) * 100 / 4.00 = 25, shown as "25% discount".
                    long percent = Math.round((value - newValue) * 100.0 / value);

                    summary += String.format("%d", percent) + "% " + context.getString(R.string.discount);
                    p.setSummary(summary);
                }
                // Reached in every branch where details exist, so the title is replaced even when
                // no summary is set.
                p.setTitle(newTitle);
            }


        }

        /**
         * Joins bundle product titles, with "+ " before the first and either a newline plus "+ "
         * or ", " before each later one; an empty list gives an empty string. Example: titles A
         * and B give "+ A\n+ B" with lineBreak and "+ A, B" without it.
         */
        String listOfBundleProducts(ArrayList<InAppInfo> bundleProducts, boolean lineBreak) {
            String allBundleProducts = "";
            for (InAppInfo ai : bundleProducts) {
                if (allBundleProducts.isEmpty() == false)
                    if (lineBreak)
                        allBundleProducts += "\n" + "+ ";
                    else
                        allBundleProducts += ", ";
                else
                    allBundleProducts += "+ ";
                allBundleProducts += ai.title;
            }
            return allBundleProducts;
        }

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // Purchase results are forwarded, with the billing client and the event logger, to the
            // inherited handleOnPurchasesUpdated.
            handleOnPurchasesUpdated(billingResult, list, bp, eventLogger);
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // Once connected, the purchase rows are built with their prices (ProductsLoadedListener).
            Tools.debugLogger.addLog("InApp", "onBillingSetupFinished");
            // Any response code other than OK leaves the screen without purchase rows.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                Tools.getAllListingDetailsSubs(bp, baseSettingsData.mAppSettings, new ProductsLoadedListener(this));
        }
    }
}
