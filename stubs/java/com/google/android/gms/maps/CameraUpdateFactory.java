// Stand-in for Google Play services' CameraUpdateFactory: builds plain target/zoom camera updates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom); }

    public static CameraUpdate newLatLng(LatLng latLng) { return new CameraUpdate(latLng, Float.NaN); }

    private CameraUpdateFactory() {}
}
