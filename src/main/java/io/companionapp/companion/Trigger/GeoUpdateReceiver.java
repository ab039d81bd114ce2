/*
 * On each broadcast it creates a GeoUpdateService, which the listen call requires to be a
 * PhoneStateListener, and subscribes it to cell location changes.
 */
package io.companionapp.companion.Trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Registers a GeoUpdateService to listen for cell location changes.
 */
public class GeoUpdateReceiver extends BroadcastReceiver {

    TelephonyManager telephony;

    @Override
    public void onReceive(Context context, Intent intent) {
        GeoUpdateService phoneListener = new GeoUpdateService(context);
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each broadcast registers another new listener, and only the manager is kept in the
        // field.
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CELL_LOCATION);
    }
}
