/*
 * Ads for one screen. initializeAds must come first; it stores the activity and the settings the
 * other calls use. An interstitial is loaded ahead and kept until showAdIfNeeded finds it due: ads
 * allowed, the screen started between interstitialOnStart and interstitialOnStop, and at least
 * MIN_INTERSTITIAL_INTERVAL_MS since any screen last closed one. After it closes or fails to show,
 * the next one is loaded and the caller's continuation runs. The banner is built once and follows
 * the screen's pause, resume and destroy.
 */
package com.gallatra.gentlewakeup.Tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.gallatra.gentlewakeup.BuildConfig;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * The ads of one screen: an interstitial loaded ahead and shown when due, and an adaptive banner.
 * Requests are non-personalized unless the user agreed to personalized ads.
 */
public class AdManager {

    /** Preference set by Tools.checkPersonalizedAdsMessage. */
    public static final String PERSONALIZED_ADS = "personalizedAds";
    /** At most one interstitial in this time, over all screens. */
    static final long MIN_INTERSTITIAL_INTERVAL_MS = 3 * 60 * 1000;

    /**
     * Static, so the interval holds across all AdManager instances; it starts at 0, so the first
     * interstitial is not held back.
     */
    static long lastInterstitialShownTime;

    private Activity activity;
    private SharedPreferences settings;
    private InterstitialAd interstitialAd;
    /**
     * Keeps a second load from starting while one is in flight.
     */
    private boolean loading;
    private boolean started;
    private AdView bannerAdView;

    public void initializeAds(Activity activity, SharedPreferences settings) {
        this.activity = activity;
        this.settings = settings;
        MobileAds.initialize(activity);
    }

    AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // No settings, or no stored consent, counts as no consent, and the request gets the "npa"
        // extra for non-personalized ads.
        if (settings == null || !settings.getBoolean(PERSONALIZED_ADS, false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /** Loads an interstitial unless one is loaded or loading (needs initializeAds first). */
    public void getInterstialAdWithUnit() {
        // Before initializeAds there is no activity, so nothing is loaded.
        if (activity == null || interstitialAd != null || loading) return;
        loading = true;
        InterstitialAd.load(activity, BuildConfig.INTERSTITIAL_AD_UNIT_ID, buildRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                loading = false;
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loading = false;
                Tools.debugLogger.addLog("ads", "interstitial not loaded: " + error.getMessage());
            }
        });
    }

    /** Makes sure an interstitial is on its way when ads are allowed. */
    public void checkNewAdNeeded(boolean adsAllowed) {
        if (adsAllowed) getInterstialAdWithUnit();
    }

    public void interstitialOnStart() {
        started = true;
    }

    public void interstitialOnStop() {
        started = false;
    }

    boolean interstitialDue(boolean adsAllowed) {
        return adsAllowed && started && interstitialAd != null
                && System.currentTimeMillis() - lastInterstitialShownTime >= MIN_INTERSTITIAL_INTERVAL_MS;
    }

    /**
     * Shows the interstitial if one is due and calls after once it is closed; otherwise calls
     * after at once.
     */
    public void showAdIfNeeded(boolean adsAllowed, final ListenerEvent after) {
        if (!interstitialDue(adsAllowed)) {
            // Not due: still makes sure an ad is loading, then continues at once.
            checkNewAdNeeded(adsAllowed);
            if (after != null) after.onEvent();
            return;
        }
        InterstitialAd ad = interstitialAd;
        // Cleared before showing, so this ad cannot be shown twice and getInterstialAdWithUnit can
        // load the next one.
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The interval counts from closing; a failed show does not set it, so the next
                // loaded ad may be shown straight away.
                lastInterstitialShownTime = System.currentTimeMillis();
                getInterstialAdWithUnit();
                if (after != null) after.onEvent();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                getInterstialAdWithUnit();
                if (after != null) after.onEvent();
            }
        });
        ad.show(activity);
    }

    /** The banner of this screen, across the display's width; made and requested once. */
    public AdView getBannerAdView(Context context, WindowManager windowManager) {
        if (bannerAdView == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            bannerAdView = new AdView(context);
            bannerAdView.setAdUnitId(BuildConfig.BANNER_AD_UNIT_ID);
            // Width in dp is pixels divided by density, e.g. 1080 px at density 3 gives a 360 dp
            // wide banner.
            bannerAdView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (metrics.widthPixels / metrics.density)));
            bannerAdView.loadAd(buildRequest());
        }
        return bannerAdView;
    }

    public void bannerOnPause() {
        if (bannerAdView != null) bannerAdView.pause();
    }

    public void bannerOnResume() {
        if (bannerAdView != null) bannerAdView.resume();
    }

    public void bannerOnDestroy() {
        if (bannerAdView != null) bannerAdView.destroy();
        // Cleared, so the next getBannerAdView builds and requests a new banner.
        bannerAdView = null;
    }
}
