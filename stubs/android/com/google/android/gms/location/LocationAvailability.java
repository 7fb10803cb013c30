/*
 * Stand-in for the fused location provider, which lives in the Google Play services app: a plain
 * stand-in over android.location.LocationManager's GPS provider.
 */
package com.google.android.gms.location;

public final class LocationAvailability {

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }
}
