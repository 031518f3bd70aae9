package com.gallatra.gentlewakeup.Weather.LocationProvider;

/**
 * Gets the answer of a location request: the location, or null when none could be found.
 */
public interface LocationResponse {
    void locationResponse(LocationWithName loc);
}
