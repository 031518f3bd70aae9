/*
 * Exercises the premium screen and the main settings' link rows under Robolectric, with billing
 * unavailable. setUp loads AppSettings from the app's SharedPreferences, and every check reads
 * unlock state back through AppSettings queries on that same object. openPremium builds
 * PremiumPreferenceActivity from a BaseSettingsData intent, as a locked row would. click taps a
 * preference and drains the main looper, and lastMessage reads the newest dialog. The tests cover
 * the three-day trial, a refused unlock code, the messages shown when the store is out of reach,
 * and price rows built from hand-made SkuDetails. They also check the view, share and feedback
 * intents.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.gallatra.gentlewakeup.BuildConfig;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.InAppInfo;
import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    Context context;
    SharedPreferences settings;
    AppSettings appSettings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        settings = Tools.getSettings(context);
        appSettings = new AppSettings(context);
        // Loads the stored values into appSettings before any test queries or passes it on.
        appSettings.getSettings(settings);
    }

    /** The premium screen as a locked row of the product opens it. */
    PremiumPreferenceActivity.PremiumFragment openPremium(InAppInfo product) {
        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = appSettings;
        data.mInAppInfo = product;
        Intent intent = new Intent(context, PremiumPreferenceActivity.class);
        data.toIntent(intent);
        PremiumPreferenceActivity screen = Robolectric.buildActivity(PremiumPreferenceActivity.class, intent).setup().get();
        // Runs the work posted during start-up, so the rows the fragment adds after creation exist
        // before it is inspected.
        ShadowLooper.idleMainLooper();
        // mPrefFragment is declared with a broader type; the cast gives access to the premium
        // fields the tests assert on.
        return (PremiumPreferenceActivity.PremiumFragment) screen.mPrefFragment;
    }

    void click(BaseSettingsFragment fragment, String key) {
        // performClick with the screen runs the preference's own click handling; draining the
        // looper lets the dialogs it opens appear.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    String lastMessage() {
        // Expects a dialog with a message to have been shown by the preceding click.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theTrialUnlocksItsFeatureForThreeDaysOnly() {
        String powerNap = appSettings.PRODUCT_POWER_NAP.productId;
        PremiumPreferenceActivity.PremiumFragment premium = openPremium(appSettings.PRODUCT_POWER_NAP);
        assertFalse(appSettings.isUnlocked(powerNap, settings));
        // Kept before the click because the row is removed from the screen once the trial starts,
        // and the later tap reuses this object.
        Preference trial = premium.findPreference("unlockForThreeDays");
        click(premium, "unlockForThreeDays");
        // The trial asks for confirmation; only the positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(premium.findPreference("unlockForThreeDays"));

        assertTrue(appSettings.isUnlocked(powerNap, settings));
        // A trial counts as unlocked but not as bought, and it unlocks no other product.
        assertFalse(appSettings.isUnlockedWithoutTrial(powerNap, settings));
        assertFalse(appSettings.isUnlocked(appSettings.PRODUCT_WEATHER.productId, settings));
        long left = appSettings.getEndDate(powerNap, settings) - System.currentTimeMillis();
        // The end must lie within one minute below three days from now. For example, if two
        // seconds passed since the tap, left is three days minus two seconds and passes.
        assertTrue(left > TimeUnit.DAYS.toMillis(3) - TimeUnit.MINUTES.toMillis(1) && left <= TimeUnit.DAYS.toMillis(3));
        assertTrue(premium.baseSettingsData.mAppSettings.getUnlockedFeatureNames(context).contains(appSettings.PRODUCT_POWER_NAP.title));

        // two days later, a tap on the row as it was does not move the end
        long end = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
        // Writes the end date directly under PREF_END_DATE plus the product id, one day ahead, to
        // mimic two of the three days having passed.
        settings.edit().putLong(AppSettings.PREF_END_DATE + powerNap, end).commit();
        trial.performClick(premium.getPreferenceScreen());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming again on the stale row leaves the stored end date as it was.
        assertEquals(end, appSettings.getEndDate(powerNap, settings));

        // a feature gets one trial, and no-ads none
        assertNull(openPremium(appSettings.PRODUCT_POWER_NAP).findPreference("unlockForThreeDays"));
        assertNull(openPremium(appSettings.PRODUCT_NOADS).findPreference("unlockForThreeDays"));
    }

    @Test
    public void anUnlockCodeIsRefused() {
        PremiumPreferenceActivity.PremiumFragment premium = openPremium(appSettings.PRODUCT_WEATHER);
        click(premium, "unlock");
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(codeDialog).getView()).setText("1234-5678");
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The refusal shows the unlock_code_wrong message, and the product stays locked.
        assertEquals(context.getString(R.string.unlock_code_wrong), lastMessage());
        assertFalse(appSettings.isUnlocked(appSettings.PRODUCT_WEATHER.productId, settings));
    }

    @Test
    public void withBillingUnavailableNothingIsOfferedAndRestoreSaysSo() {
        PremiumPreferenceActivity.PremiumFragment premium = openPremium(appSettings.PRODUCT_POWER_NAP);
        // Without a ready billing client no store details arrive, so the single-feature purchase
        // category is never created.
        assertFalse(premium.bp.isReady());
        assertNull(premium.functionOnlyCategory);
        click(premium, "restorePurchases");
        // Restore reports that purchases could not be retrieved, and the list of purchases reports
        // none unlocked.
        assertEquals(context.getString(R.string.could_not_retrieve_purchases), lastMessage());
        click(premium, "listPurchases");
        assertEquals(context.getString(R.string.no_features_unlocked), lastMessage());
    }

    SkuDetails details(String id, String type, String price, long micros, String period) throws Exception {
        // Builds SkuDetails from a JSON string. Prices are in micros, so 990000 is 0.99.
        // subscriptionPeriod is added only when a period is given, as for the "subs" entries.
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"EUR\",\"title\":\"t\""
                + (period == null ? "" : ",\"subscriptionPeriod\":\"" + period + "\"") + "}");
    }

    @Test
    public void theStoresDetailsBuildThePurchaseRowsWithTheirPrices() throws Exception {
        // The discount flag is set before the screen opens, so it offers the discounted id of the
        // sleep timer.
        settings.edit().putBoolean(AppSettings.PREF_DISCOUNT + appSettings.PRODUCT_SLEEP_TIMER.productId, true).commit();
        PremiumPreferenceActivity.PremiumFragment premium = openPremium(appSettings.PRODUCT_SLEEP_TIMER);
        List<SkuDetails> subs = Arrays.asList(
                details(appSettings.SUBSCIPTION_FREE_UPDATES_MONTHLY.productId, "subs", "0,99 €", 990000, "P1M"),
                details("gentlewakeup.subscription.auto_discount", "subs", "7,99 €", 7990000, "P1Y"));
        List<SkuDetails> inApp = Arrays.asList(
                details(appSettings.PRODUCT_SLEEP_TIMER.productId, "inapp", "2,00 €", 2000000, null),
                details(AppSettings.addDiscountID(appSettings.PRODUCT_SLEEP_TIMER.productId), "inapp", "1,50 €", 1500000, null),
                details("gentlewakeup.bundle.sleep", "inapp", "4,99 €", 4990000, null));
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Feeds the details straight to the listeners, as a billing callback would: the
        // subscriptions through the constructor and the in-app list as the response.
        new SkuDetailsLoadedListener(new ProductsLoadedListener(premium), subs).onSkuDetailsResponse(ok, inApp);

        // the discounted single feature: its price, the old one and the percentage
        assertEquals("1,50 € - \"" + appSettings.PRODUCT_SLEEP_TIMER.title + " (discount)\"", premium.unlockFunctionOnly.getTitle().toString());
        // The percentage follows from the two prices: (2.00 − 1.50) / 2.00 = 0.25, shown as 25%.
        assertEquals("2,00 € -> 1,50 € = 25% discount", premium.unlockFunctionOnly.getSummary().toString());
        assertTrue(premium.unlockAllFutureMonthly.getTitle().toString().startsWith("0,99 € / month"));
        assertTrue(premium.unlockAllFutureYearly.getTitle().toString().startsWith("7,99 € / year"));
        // the bundles holding the sleep timer; only the one with details gets a price
        PreferenceGroup bundles = premium.purchaseBundleCategory;
        // Two bundles contain the sleep timer; only the bundle given details, the first row,
        // carries a price.
        assertEquals(2, bundles.getPreferenceCount());
        assertTrue(bundles.getPreference(0).getTitle().toString().startsWith("4,99 €"));
        // buying with billing unavailable starts nothing and unlocks nothing
        premium.unlockFunctionOnly.performClick(premium.getPreferenceScreen());
        assertFalse(appSettings.isUnlocked(appSettings.PRODUCT_SLEEP_TIMER.productId, settings));
    }

    Intent next(BaseSettingsActivity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void theLinkRowsStartTheirIntentsAndFeedbackPreparesTheMail() {
        // With no product the screen still shows the link to the pro version.
        PremiumPreferenceActivity.PremiumFragment premium = openPremium(null);
        click(premium, "unlockByProVersion");
        Intent started = next(premium.activity);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(BuildConfig.PRO_LINK), started.getData());

        BaseSettingsData data = new BaseSettingsData();
        data.mAppSettings = appSettings;
        Intent intent = new Intent(context, AppSettingsActivity.class);
        data.toIntent(intent);
        // The main settings screen is built separately to reach its link and feedback rows.
        AppSettingsActivity main = Robolectric.buildActivity(AppSettingsActivity.class, intent).setup().get();
        click(main.mPrefFragment, "moreApps");
        assertEquals(Uri.parse(BuildConfig.MORE_APPS_LINK), next(main).getData());
        click(main.mPrefFragment, "fiveStarRating");
        assertEquals(Uri.parse(BuildConfig.RATE_LINK), next(main).getData());
        click(main.mPrefFragment, "share");
        // Share opens a chooser; the share intent itself travels in the chooser's EXTRA_INTENT.
        Intent share = next(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(BuildConfig.DOWNLOAD_LINK));

        click(main.mPrefFragment, "feedback");
        // Confirming the feedback dialog is what builds and starts the mail intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent mail = next(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(BuildConfig.VERSION_NAME));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android " + android.os.Build.VERSION.RELEASE));
        // With fresh preferences the mail body lists an alarm at 6:30 AM, every day, switched on.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nAlarms:\n6:30 AM, " + context.getString(R.string.every_day) + ", on\n"));
    }
}
