/*
 * Stand-in for the Google Maps SDK, which needs the Google Play services app (a host) to draw
 * anything: a plain renderer stand-in that keeps the map's markers and camera and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
