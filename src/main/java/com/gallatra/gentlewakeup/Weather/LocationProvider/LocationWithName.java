package com.gallatra.gentlewakeup.Weather.LocationProvider;

import android.content.SharedPreferences;
import android.location.Location;

/**
 * A location with the name shown for it. The source ("CitySearch", or the provider of a detected
 * location) is the Location's provider.
 */
public class LocationWithName {
    public Location location;
    public String locationDisplayName = "";

    public LocationWithName(String source) {
        location = new Location(source);
    }

    /** The location stored under key, or null when none was stored. */
    public static LocationWithName loadLocation(SharedPreferences settings, String key) {
        if (!settings.contains(key + "Latitude"))
            return null;
        LocationWithName loc = new LocationWithName(settings.getString(key + "Source", ""));
        loc.location.setLatitude(Double.parseDouble(settings.getString(key + "Latitude", "0")));
        loc.location.setLongitude(Double.parseDouble(settings.getString(key + "Longitude", "0")));
        loc.location.setTime(settings.getLong(key + "Time", 0));
        loc.locationDisplayName = settings.getString(key + "Name", "");
        return loc;
    }

    public void saveLocation(SharedPreferences settings, String key) {
        settings.edit()
                .putString(key + "Source", location.getProvider())
                .putString(key + "Latitude", String.valueOf(location.getLatitude()))
                .putString(key + "Longitude", String.valueOf(location.getLongitude()))
                .putLong(key + "Time", location.getTime())
                .putString(key + "Name", locationDisplayName)
                .apply();
    }
}
