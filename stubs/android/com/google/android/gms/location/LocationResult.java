/*
 * Stand-in for the fused location provider, which lives in the Google Play services app: a plain
 * stand-in over android.location.LocationManager's GPS provider.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    static LocationResult of(Location location) {
        return new LocationResult(Collections.singletonList(location));
    }
}
