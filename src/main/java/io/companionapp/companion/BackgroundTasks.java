/*
 * Runs as a started and bound service that connects to Google Play location and
 * activity-recognition services, follows the device position and reports it over PubNub through a
 * ConnectionManager. onCreate reads the update interval and builds the client, and onStartCommand
 * connects it only when a location provider is enabled. onConnected then builds the location
 * request, seeds the shared location, creates the ConnectionManager and starts both kinds of
 * updates. onLocationChanged publishes each move of more than 4 metres and, in NAV mode, checks
 * for arrival and for leaving a corridor around the route. Bound clients send start and stop watch
 * messages through the Messenger, and companion positions and route history flow back to the Home
 * activity when it is in front.
 */
package io.companionapp.companion;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.companionapp.companion.Trigger.LocationIntentService;
import io.companionapp.companion.UI.Mode;

import java.util.ArrayList;

/**
 * BackgroundTasks manages the app's location services, Pubnub, and
 * all things internet related.
 * <p/>
 * It also asks the individual activities to update the UI when things change.
 */

public class BackgroundTasks extends Service implements
        GoogleApiClient.ConnectionCallbacks, LocationListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Message codes matched on msg.what in IncomingHandler; the sender puts the channel slug in
     * the message data under "slug".
     */
    static final int START_WATCHING_COMPANIONS_MSG = 0;
    static final int STOP_WATCHING_COMPANIONS_MSG = 1;
    /**
     * Built in onCreate and connected in onStartCommand; location and activity-recognition calls
     * on it are made only once onConnected has run.
     */
    public GoogleApiClient locationClient;
    /**
     * Stays null until onConnected, so changePriority and onDestroy use its null check to tell
     * whether updates were ever requested.
     */
    public LocationRequest locationRequest;
    /**
     * Static, so every instance shares the value assigned in the latest onCreate.
     */
    private static SharedPreferences sharedPref;
    final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Static so the static IncomingHandler can reach it; it stays null until onConnected, which is
     * why the handler checks it before each message.
     */
    private static ConnectionManager connectionManager;
    /**
     * In milliseconds: the "pref_update_freq" preference holds seconds as a string, so "5" becomes
     * 5000.
     */
    private int updateInterval;
    /**
     * Last accepted position, used as the baseline for the 4-metre filter in onLocationChanged.
     */
    private Location myLocation;
    /**
     * Starts true so the first fix outside the corridor raises a ping; it stays false while
     * outside, so the ping fires once per exit.
     */
    private boolean wasInsideGeofence = true;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out the Messenger's binder, so bound clients reach the service only
        // through messages to IncomingHandler.
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Companion", "Info - Background Tasks service started");
        // With no provider enabled the client is never connected, so no location work starts;
        // START_NOT_STICKY keeps the system from recreating the service after killing it.
        if(hasLocationAccess()) locationClient.connect();
        return START_NOT_STICKY;
    }
    private boolean hasLocationAccess(){
        // The secure setting holds the list of allowed providers; null or empty means none is
        // enabled.
        String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return (locationProviders != null && !locationProviders.equals(""));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Integer.parseInt throws NumberFormatException if the stored preference is not a whole
        // number.
        updateInterval = Integer.parseInt(sharedPref.getString("pref_update_freq", "5")) * 1000;
        locationClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationRequest is set only in onConnected, so this checks that updates were requested.
        // The PendingIntent is rebuilt with the same service class and request code 0 as in
        // onConnected, so it matches the registered one and removal works.
        if (locationClient != null && locationRequest != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(locationClient, PendingIntent.getService(
                    this, 0, new Intent(this, LocationIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT));
            if (locationClient.isConnected()) {
                locationClient.disconnect();
            }
        }
    }

    /**
     * Called from ConnectionManager's subscribe callback; the position reaches the map only while
     * Home is the current activity and is dropped otherwise.
     */
    public void sendCompanionLocation(LatLng latLng) {
        Activity currentActivity = ((Companion) getApplication()).getCurrentActivity();
        if (currentActivity instanceof Home) {
            ((Home) currentActivity).setCompanionPin(latLng);
        }
    }

    /**
     * Route history from ConnectionManager.channelHistory gets the same gating: only a current
     * Home activity draws it.
     */
    public void publishHistory(ArrayList<LatLng> history) {
        Activity currentActivity = ((Companion) getApplication()).getCurrentActivity();
        if (currentActivity instanceof Home) {
            ((Home) currentActivity).displayCompanionRoute(history);
        }
    }

    /**
     * Updates are removed and requested again so the new priority takes effect; before onConnected
     * the call does nothing.
     */
    public void changePriority(int priority) {
        if (locationClient != null && locationRequest != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            locationRequest.setPriority(priority);
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient,
                    locationRequest, this);
        }
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Log.i("Companion", "Info - connected to location services");

        // Built here rather than in onCreate, so it exists only once the client is connected.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(updateInterval);

        // Get last known recent location.
        myLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);

        // If no last location is available, catch the null reading, but don't display an error
        if(myLocation == null) {
            // A synthetic Location with fixed coordinates, so the shared location and the map code
            // below never get null.
            myLocation = new Location("");
            // Fallback coordinates
            myLocation.setLatitude(42.2912);
            myLocation.setLongitude(-83.7161);
        }
        ((Companion) getApplication()).setLocation(myLocation);
        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient,
                locationRequest, this);

        // Initialize pubnub connection.
        connectionManager = new ConnectionManager(sharedPref.getString("token", ""), this);

        // When Home is in front, the camera centres on the position at zoom 16. Outside NAV mode
        // the draggable picker marker is created, or moved back and reset to the default icon.
        Activity currentActivity = ((Companion) getApplication()).getCurrentActivity();
        if (currentActivity instanceof Home) {
            LatLng currentLoc = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            ((Home) currentActivity).map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc, 16));
            Mode appMode = new Mode(currentActivity);
            if (appMode.getMode() != Companion.NAV) {
                // Add map pin now the user location is available.
                if (((Home) currentActivity).locPicker == null) {
                    ((Home) currentActivity).locPicker =  ((Home) currentActivity).map.addMarker(new MarkerOptions()
                            .position(currentLoc)
                            .draggable(true)
                            .icon(BitmapDescriptorFactory.fromResource(
                                    R.drawable.marker_default)));
                } else {
                    ((Home) currentActivity).locPicker.setPosition(currentLoc);
                    ((Home) currentActivity).locPicker.setIcon(
                            BitmapDescriptorFactory.fromResource(R.drawable.marker_default));
                }
            }
        }

        //Start Activity Detection
        Intent locationIntent = new Intent(this, LocationIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent that onDestroy
        // rebuilds to remove these updates.
        PendingIntent pendingLocationIntent = PendingIntent.getService(this, 0, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Activity detections are requested every 1000 ms and delivered to LocationIntentService.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(locationClient, 1000, pendingLocationIntent);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // The channel this user publishes on; it falls back to the general channel when no slug is
        // stored.
        String slug = sharedPref.getString("slug", Companion.GEN_SLUG);

        // If the location didn't change by more than 4 meters we don't care
        if (myLocation != null && (myLocation.distanceTo(newLocation) <= 4)) return;

        // Report on the users status to pubnub
        myLocation = newLocation;
        ((Companion) getApplication()).setLocation(myLocation);
        // Coordinates go out as strings along with profile fields from preferences; "id" defaults
        // to "0", and connectionMethod carries the status that AlertAlarm in Companion resets.
        connectionManager.postUpdate(
                slug,
                Double.toString(myLocation.getLatitude()),
                Double.toString(myLocation.getLongitude()),
                sharedPref.getString("phone_number", ""),
                Integer.parseInt(sharedPref.getString("id", "0")),
                sharedPref.getString("userName", ""),
                sharedPref.getString("connectionMethod", "status_normal")
        );

        //check to see if user popped in or out of geofence.
        if (sharedPref.getInt("current_mode", Companion.NORMAL) == Companion.NAV) {
            // Destination and route midpoint are stored as strings; a missing value becomes 0.
            Location myDest = new Location("");
            myDest.setLongitude(Double.parseDouble(sharedPref.getString("loc_lon", "0")));
            myDest.setLatitude(Double.parseDouble(sharedPref.getString("loc_lat", "0")));
            Location middleLoc = new Location("");
            middleLoc.setLatitude(Double.parseDouble(sharedPref.getString("mid_lat", "0")));
            middleLoc.setLongitude(Double.parseDouble(sharedPref.getString("mid_lon", "0")));

            if (myLocation != null) {
                // Arrival means being within "pref_range" metres (default 30) of the destination:
                // triggers are removed, the alarm is cancelled and Home is brought forward in
                // NORMAL mode to show a message.
                if (myLocation.distanceTo(myDest) < sharedPref.getInt("pref_range", 30)) {
                    // destination reached
                    ((Companion)getApplication()).unregisterTriggers();
                    ((Companion) getApplication()).cancelAlarm();
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // Service context, not from an activity.
                    Intent i = new Intent(getApplicationContext(), Home.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("mode", Companion.NORMAL);
                    i.putExtra("display", "message");
                    startActivity(i);
                }
                else if (myLocation.distanceTo(middleLoc) > (middleLoc.distanceTo(myDest) + 100)) {
                    // outside the geofence
                    //ping user.
                    if (wasInsideGeofence) {
                        Intent i = new Intent(getApplicationContext(), Home.class);
                        i.putExtra("areYouOk", "ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    // Outside means farther from the midpoint than the midpoint is from the
                    // destination, plus 100 m. Example: midpoint 500 m from the destination and
                    // user 650 m from the midpoint gives 650 > 600, so outside. A fix inside sets
                    // the flag back to true in the else branch.
                    wasInsideGeofence = false;
                } else {
                    wasInsideGeofence = true;
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged; no reconnect is attempted, so location updates do not start.
        Log.e("Companion", "Error - connection to location services failed: " + connectionResult.toString());
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("Companion", "Debug - connection to location services suspended");
    }


    /**
     * Static, so it holds no reference to the service; it reaches ConnectionManager only through
     * the static field.
     */
    static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Joins the companion's channel for live positions, then fetches its history to
                // draw the route so far.
                case START_WATCHING_COMPANIONS_MSG: {
                    if (connectionManager != null) {
                        String slug = msg.getData().getString("slug", Companion.GEN_SLUG);
                        connectionManager.startWatchingCompanion(slug);
                        connectionManager.channelHistory(slug);
                    }
                    break;
                }
                // Leaves the slug in the message; ConnectionManager acts only if a watch is
                // active.
                case STOP_WATCHING_COMPANIONS_MSG: {
                    if (connectionManager != null) {
                        String slug = msg.getData().getString("slug", Companion.GEN_SLUG);
                        connectionManager.stopWatchingCompanion(slug);
                    }
                    break;
                }
                // Unknown codes go to the base Handler.
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
