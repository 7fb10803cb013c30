/*
 * Stand-in for the fused location provider, which lives in the Google Play services app: a plain
 * stand-in over android.location.LocationManager's GPS provider.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
