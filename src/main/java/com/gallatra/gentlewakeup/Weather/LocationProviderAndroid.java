/*
 * Finds the device location for the weather and gives it a name. getLocation asks for the coarse
 * location permission. detect then takes the newest last known fix of the enabled providers. If
 * that fix is too old and a network or GPS provider is on, SingleUpdate waits for one fresh fix.
 * Every path except a denied permission ends in answer, which names the fix after a nearby city,
 * stores it on request and calls the LocationResponse once.
 */
package com.gallatra.gentlewakeup.Weather;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;


import com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.PermissionRequesterPackage.PermissionRequester;
import com.gallatra.gentlewakeup.Tools.Tools;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationResponse;
import com.gallatra.gentlewakeup.Weather.LocationProvider.LocationWithName;

import java.util.Locale;

/**
 * The device location through the LocationManager, after asking the location permission through
 * the PermissionRequester. A recent last known location answers at once, else the first update
 * within TIMEOUT_MS; without permission or location the answer is null.
 */
public class LocationProviderAndroid {
    /**
     * 30 minutes (30 * 60 * 1000 = 1,800,000 ms): a last known fix younger than this is used
     * without waiting for an update.
     */
    static final long MAX_AGE_MS = 30 * 60 * 1000;
    /**
     * 30 s after the update request, SingleUpdate gives up and answers with the older fix.
     */
    static final long TIMEOUT_MS = 30 * 1000;

    /**
     * Answers response with the location, named after the nearest city of the list. With save
     * the location becomes the stored weather location (key "Location").
     */
    public void getLocation(final LocationResponse response, Activity activity, final Context context,
                            PermissionRequester permissionRequester, final SharedPreferences settings, final boolean save) {
        // Only the coarse permission is asked for; a denial answers null without touching the
        // LocationManager.
        permissionRequester.askPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                granted -> {
                    if (granted)
                        detect(response, context, settings, save);
                    else
                        response.locationResponse(null);
                });
    }

    void detect(LocationResponse response, Context context, SharedPreferences settings, boolean save) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Among the enabled providers, the fix with the latest time wins, whatever its
            // accuracy.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
            // Provider for a fresh fix: network first, then GPS, and null when both are off.
            String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                    : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
            // With no usable provider, the stale fix, or null, is answered at once instead of
            // waiting. Example: best is 10 minutes old, and 600,000 < 1,800,000, so it is answered
            // directly; if it is 40 minutes old and network is on, the code waits for an update.
            if ((best != null && System.currentTimeMillis() - best.getTime() < MAX_AGE_MS) || provider == null) {
                answer(best, response, context, settings, save);
                return;
            }
            // best becomes the fallback that is answered if no update comes within TIMEOUT_MS.
            new SingleUpdate(locationManager, best, response, context, settings, save).request(provider);
        } catch (SecurityException e) {
            // Location calls throw SecurityException without permission, and the answer is then
            // null.
            answer(null, response, context, settings, save);
        }
    }

    static void answer(Location location, LocationResponse response, Context context, SharedPreferences settings, boolean save) {
        if (location == null) {
            response.locationResponse(null);
            return;
        }
        LocationWithName loc = new LocationWithName(location.getProvider());
        // Location.set copies every field of the fix, including the time that saveLocation stores.
        loc.location.set(location);
        // nearestCity reads the raw "city" list and may return null, which the checks below
        // handle.
        City city = WeatherInfo.nearestCity(location.getLatitude(), location.getLongitude(),
                context.getResources().openRawResource(Tools.getRawResource(context, "city")));
        float[] distance = new float[1];
        if (city != null)
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), city.lat, city.lon, distance);
        // The city name is used only within 50 km (distanceBetween gives metres). Otherwise the
        // coordinates are shown with two decimals and Locale.ROOT, so the separator is always a
        // dot, e.g. 48.1372, 11.5756 becomes "48.14, 11.58".
        loc.locationDisplayName = city != null && distance[0] < 50000 ? city.toString()
                : String.format(Locale.ROOT, "%.2f, %.2f", location.getLatitude(), location.getLongitude());
        // Stored under the prefix "Location", giving keys such as "LocationLatitude", which
        // loadLocation reads back with the same key.
        if (save)
            loc.saveLocation(settings, "Location");
        response.locationResponse(loc);
    }

    /** Waits for one location update; at the timeout it answers with the older location (or null). */
    static class SingleUpdate implements LocationListener, Runnable {
        final LocationManager locationManager;
        final Location fallback;
        final LocationResponse response;
        final Context context;
        final SharedPreferences settings;
        final boolean save;
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Makes finish answer only once: an update and the timeout can both arrive, and both run
         * on the main looper, so they never overlap.
         */
        boolean answered;

        SingleUpdate(LocationManager locationManager, Location fallback, LocationResponse response, Context context,
                     SharedPreferences settings, boolean save) {
            this.locationManager = locationManager;
            this.fallback = fallback;
            this.response = response;
            this.context = context;
            this.settings = settings;
            this.save = save;
        }

        void request(String provider) throws SecurityException {
            // A minTime and minDistance of 0 ask for the first fix as soon as possible; the
            // listener runs on the main looper.
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            // The timeout is posted after the request, so if the request throws, no timeout is
            // left pending.
            handler.postDelayed(this, TIMEOUT_MS);
        }

        void finish(Location location) {
            if (answered)
                return;
            answered = true;
            // Both the pending timeout and the listener are removed, so neither fires again after
            // the answer.
            handler.removeCallbacks(this);
            locationManager.removeUpdates(this);
            answer(location, response, context, settings, save);
        }

        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void run() {
            // At the timeout, the last known fix given to the constructor is answered; it may be
            // null.
            finish(fallback);
        }
    }
}
