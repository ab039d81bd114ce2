// Stand-in for Google Play services' BitmapDescriptor: holds the marker image's resource id or default-marker hue, no bitmap.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId; // 0 for a default marker
    final float hue;      // NaN for a resource

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
