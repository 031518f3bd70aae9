package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundPlaylist;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the fragments of the settings screens. context, activity and baseSettingsData are set
 * from the screen's intent before the subclass's onCreate code runs.
 */
public class BaseSettingsFragment extends PreferenceFragment {
    public Context context;
    public BaseSettingsActivity activity;
    public BaseSettingsData baseSettingsData = new BaseSettingsData();

    /** Refreshes the rows of the locked preferences (see Tools.lockPreference) after an unlock. */
    public ArrayList<Runnable> lockedPreferences = new ArrayList<Runnable>();

    /** Reads the screen's data from its intent. Subclasses read their own data as well. */
    public void readData(BaseSettingsActivity settingsActivity) {
        activity = settingsActivity;
        context = settingsActivity;
        baseSettingsData.fromIntent(settingsActivity.getIntent(), settingsActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null)
            readData((BaseSettingsActivity) getActivity());
    }

    /** Shows the current data. */
    public void updateUI() {
    }

    /**
     * Keeps the edited data as the screen's result: written into the screen's intent, which is
     * handed back to the opener.
     */
    public void keepResult() {
        Intent intent = activity.getIntent();
        activity.putData(intent);
        activity.setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Saves the app settings (openers that reload them from the preferences see the change), keeps
     * the result and refreshes.
     */
    public void onAppSettingChanged() {
        Tools.saveAppSettings(context, baseSettingsData.mAppSettings);
        keepResult();
        updateUI();
    }

    /** Opens a sub-screen with this screen's data; its result comes back to this fragment. */
    public void openSubSettings(int requestCode, Class<?> class_) {
        Intent intent = new Intent(context, class_);
        baseSettingsData.toIntent(intent);
        startActivityForResult(intent, requestCode);
    }

    /** Opens a sub-screen with the given data; its result goes to the activity. */
    public static void openSubSettings(Activity activity, BaseSettingsData baseSettingsData, int requestCode, Class<?> class_) {
        Intent intent = new Intent(activity, class_);
        baseSettingsData.toIntent(intent);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A choose screen's pick: the app settings are saved and the data handed back, and the screen
     * closes. iconFile is the key of the pick, which subclasses store as its icon.
     */
    public boolean chosen(String iconFile) {
        Tools.saveAppSettings(context, baseSettingsData.mAppSettings);
        keepResult();
        activity.finish();
        return true;
    }

    /** Remembers that the user has chosen once (the main screen then skips the choose screen). */
    public void putChooseValue(String key) {
        SharedPreferences.Editor editor = Tools.getSettings(context).edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * 900 and 901 are the premium screen: after it, the locked rows show whether they are unlocked
     * now and the screen takes the settings it returns. Any other sub-screen hands back its whole
     * data (keepResult): this screen takes it, keeps it as its own result and hands it on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 900 || requestCode == 901) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("appSettings"))
                baseSettingsData.mAppSettings = (AppSettings) data.getSerializableExtra("appSettings");
            for (Runnable lockedPreference : lockedPreferences)
                lockedPreference.run();
            updateUI();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("appSettings")) {
            baseSettingsData.fromIntent(data, context);
            onAppSettingChanged();
        }
    }

    /** The row of the key; a row this screen does not have is a detached one, so callers can wire it. */
    public Preference findPreferenceAndCheckRemoveForQuickOrMeditation(String key) {
        Preference preference = findPreference(key);
        if (preference == null) {
            preference = new Preference(context);
            preference.setKey(key);
        }
        return preference;
    }

    /** The premium screen for the screen's product; its result comes back to this fragment. */
    void openPremium(int requestCode) {
        Intent intent = new Intent(context, PremiumPreferenceActivity.class);
        baseSettingsData.toIntent(intent);
        startActivityForResult(intent, requestCode);
    }

    /**
     * A choose screen's list of the sounds of a category: a pick (after the sound's own menu, such
     * as a file choice) becomes the handler's sound in that category and is chosen with the list's
     * key. A premium sound while the product is locked opens the premium screen instead.
     */
    public void soundSelectFromCategory(final SoundProviderHandler soundProviderHandler, final ListPreference listPreference,
                                        final String category) {
        if (listPreference == null)
            return;
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        Tools.setAllSoundsForArrayList(context, activity, false, category, names, values);
        ArrayList<String> shownNames = new ArrayList<String>();
        ArrayList<String> shownValues = new ArrayList<String>();
        Tools.addPremiumNoteAndPlaylistToSoundNamesArrayList(baseSettingsData, names.toArray(new CharSequence[0]),
                values.toArray(new CharSequence[0]), shownNames, shownValues, false, context);
        listPreference.setEntries(shownNames.toArray(new CharSequence[0]));
        listPreference.setEntryValues(shownValues.toArray(new CharSequence[0]));
        listPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            final SoundProvider soundProvider = Tools.getFinalSoundProvider(context, soundProviderHandler, (String) newValue, listPreference);
            soundProvider.onMenuAction(activity, context, activity, () -> {
                if (soundProvider.getType() != SoundProviderHandler.SoundProviderType.EXTERN
                        && Tools.isPremiumMelody(soundProvider.soundName, true)
                        && !Tools.isUnlocked(context, baseSettingsData, baseSettingsData.mInAppInfo)) {
                    openPremium(901);
                } else {
                    soundProviderHandler.setSoundProvider(soundProvider);
                    soundProviderHandler.soundCategory = category;
                    chosen(listPreference.getKey());
                }
            });
            return false;
        });
    }

    /** The row of a playlist preset, titled with the playlist's stored name when the user renamed it. */
    public Preference findPreferenceSelectFromPlaylist(String key, String playlistId) {
        Preference preference = findPreferenceAndCheckRemoveForQuickOrMeditation(key);
        CharSequence title = preference.getTitle();
        SoundPlaylist playlist = new SoundPlaylist(playlistId, title == null ? "" : title.toString(), context);
        if (playlist.name != null && !playlist.name.isEmpty())
            preference.setTitle(playlist.name);
        return preference;
    }

    /** A purchase made on this screen: see handleUnacknowledgedPurchases. */
    public void handleOnPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases, BillingClient bp,
                                         FirebaseAnalytics eventLogger) {
        Tools.debugLogger.addLog("InApp", "onPurchasesUpdated " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            handleUnacknowledgedPurchases(purchases, bp, eventLogger);
    }

    /**
     * Records the bought purchases as unlocked, acknowledges those not acknowledged yet (the store
     * refunds them otherwise), logs new ones and shows the unlocked rows.
     */
    public void handleUnacknowledgedPurchases(List<Purchase> purchases, BillingClient bp, FirebaseAnalytics eventLogger) {
        if (purchases == null)
            return;
        boolean newUnlock = false;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            if (Tools.recordPurchase(context, purchase)) {
                newUnlock = true;
                for (String sku : purchase.getSkus())
                    Tools.logInstallDaysAndProductId(context, "my_purchase", Tools.productIDForFirebaseEvent(sku), eventLogger);
            }
            if (!purchase.isAcknowledged() && bp != null) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                bp.acknowledgePurchase(params, result ->
                        Tools.debugLogger.addLog("InApp", "acknowledged " + purchase.getSkus() + ": " + result.getResponseCode()));
            }
        }
        if (newUnlock) {
            for (Runnable lockedPreference : lockedPreferences)
                lockedPreference.run();
            keepResult();
            updateUI();
        }
    }
}
