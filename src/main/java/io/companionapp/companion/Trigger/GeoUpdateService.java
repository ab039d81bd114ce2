package io.companionapp.companion.Trigger;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import io.companionapp.companion.AsyncCallback;
import io.companionapp.companion.Companion;
import io.companionapp.companion.DatabaseManager;

/**
 * Reports the user's last known position to the backend whenever the phone's cell location
 * changes: the app's own, else the phone's last GPS or network fix.
 */
public class GeoUpdateService extends PhoneStateListener {
    private Context context;

    public GeoUpdateService(Context context) {
        this.context = context;
    }

    @Override
    public void onCellLocationChanged(CellLocation cellLocation) {
        Location location = ((Companion) context.getApplicationContext()).getLocation();
        if (location == null) {
            // Right after a boot the app holds no position yet: use the phone's last fix.
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) return;
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "");
        new DatabaseManager(token, "geoUpdate", new AsyncCallback() {
            @Override
            public void onTaskCompleted(String result) {
            }
        }).execute(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
    }
}
