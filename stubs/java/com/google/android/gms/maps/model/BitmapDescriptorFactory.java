// Stand-in for Google Play services' BitmapDescriptorFactory: makes descriptors that only record a resource id or hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;
    public static final float HUE_AZURE = 210f;

    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(resourceId, Float.NaN); }

    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(0, hue); }

    private BitmapDescriptorFactory() {}
}
