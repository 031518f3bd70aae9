package com.gallatra.gentlewakeup;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gallatra.workout";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "workoutFree";
  public static final int VERSION_CODE = 536;
  public static final String VERSION_NAME = "5.7.8";
  public static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final String DOWNLOAD_LINK = "https://play.google.com/store/apps/details?id=com.gallatra.workout";
  public static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";
  public static final String MORE_APPS_LINK = "market://search?q=pub:Sample Developer";
  public static final String PRO_LINK = "market://details?id=com.gallatra.gentlewakeuppro";
  public static final boolean PRO_VERSION = false;
  public static final String RATE_LINK = "market://details?id=com.gallatra.workout";
  public static final String STORE = "Play Store";
}
