package io.companionapp.companion.Trigger;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import io.companionapp.companion.AsyncCallback;
import io.companionapp.companion.Companion;
import io.companionapp.companion.DatabaseManager;

/**
 * Reports the user's last known position to the backend whenever the phone's cell location
 * changes.
 */
public class GeoUpdateService extends PhoneStateListener {
    private Context context;

    public GeoUpdateService(Context context) {
        this.context = context;
    }

    @Override
    public void onCellLocationChanged(CellLocation cellLocation) {
        Location location = ((Companion) context.getApplicationContext()).getLocation();
        if (location == null) return;
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("token", "");
        new DatabaseManager(token, "geoUpdate", new AsyncCallback() {
            @Override
            public void onTaskCompleted(String result) {
            }
        }).execute(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
    }
}
