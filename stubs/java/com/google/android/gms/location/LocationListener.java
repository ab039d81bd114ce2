// Stand-in for Google Play services' LocationListener: receives fixes forwarded from LocationManager's GPS provider.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
