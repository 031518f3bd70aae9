// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not on Maven Central): the key under
// which an ad request carries the AdMob network extras, e.g. "npa" for non-personalized ads.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
