// Stand-in for Google Play services' LocationServices: the fused provider hands on to LocationManager's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api<Void> API = new Api<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        // gms listener -> the android listener registered for it
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Override public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            removeLocationUpdates(client, listener); // a new request replaces the old one
            android.location.LocationListener forward = listener::onLocationChanged;
            listeners.put(listener, forward);
            // Fixes always arrive on the main looper in this stub, unlike Play services, which
            // calls back on the looper of the thread that made the request.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, forward, Looper.getMainLooper());
        }

        @Override public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) manager(client).removeUpdates(forward);
        }
    };

    private LocationServices() {}
}
