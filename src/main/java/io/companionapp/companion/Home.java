/*
 * Shows the map and trip controls and keeps them in step with the app's stored state. onCreate
 * starts location updates, binds BackgroundTasks for a Messenger and asks for the map. showState
 * runs once both the map is ready and the activity is resumed, whichever comes last, and acts on
 * what the launching Intent asks for. Dragging the picker pin stores a destination estimate in
 * shared preferences. The watching methods send slugs to BackgroundTasks, which draws back through
 * setCompanionPin and displayCompanionRoute from other threads.
 */
package io.companionapp.companion;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import io.companionapp.companion.Contacts.ContactActivity;
import io.companionapp.companion.Trigger.ReceiveNotifications;
import io.companionapp.companion.UI.Mode;
import io.companionapp.companion.UI.UserMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the map, the transport bar and the alert buttons. Mode switches its look, and
 * BackgroundTasks (bound through its Messenger) feeds it locations.
 */
public class Home extends Activity implements ReceiveNotifications, OnMapReadyCallback {
    /**
     * Null until onMapReady, and each method that draws on it checks for that first.
     */
    public GoogleMap map;
    /**
     * The draggable pin for choosing a destination. It is null in NAV mode, after putNavMarkers,
     * and after putCompanionMarkers clears the map.
     */
    public Marker locPicker;
    /**
     * Set only while this activity is resumed. onPause clears it only if it still points here, so
     * a newer registration is not wiped.
     */
    public static ReceiveNotifications notificationReceiver;

    private SharedPreferences sharedPref;
    private Mode mode;
    private UserMsg userMsg;
    /**
     * Null until the service connects and again after it disconnects.
     */
    private Messenger backgroundTasks;
    private boolean resumed;
    private Marker destinationMarker;
    private Marker companionPin;
    private Polyline companionRoute;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            backgroundTasks = new Messenger(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backgroundTasks = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mode = new Mode(this);
        userMsg = new UserMsg(this);

        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        ((Companion) getApplication()).startLocationUpdates();
        // BIND_AUTO_CREATE creates BackgroundTasks if it is not running. onDestroy releases the
        // binding.
        bindService(new Intent(this, BackgroundTasks.class), connection, BIND_AUTO_CREATE);

        // A null or empty list of allowed providers means location is off, so the user gets a
        // dialog pointing to the settings.
        String providers = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (providers == null || providers.isEmpty()) {
            userMsg.showLocationSettingsDialog();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Only the picker pin sets a destination; no other marker this class adds is
                // draggable.
                if (marker.equals(locPicker)) setDestination(marker.getPosition());
            }
        });
        Location location = ((Companion) getApplication()).getLocation();
        if (location != null) {
            LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
            // Opened again while BackgroundTasks runs: centre on the user as its onConnected does.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(here, 16));
            // In NAV mode the destination is already chosen, so no picker pin is added.
            if (mode.getMode() != Companion.NAV) {
                locPicker = map.addMarker(new MarkerOptions().position(here).draggable(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_default)));
            }
        }
        // If onResume came first, it skipped showState for lack of a map, so it runs here.
        if (resumed) showState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the newest Intent so the next showState acts on its extras instead of the old
        // ones.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        ((Companion) getApplication()).setCurrentActivity(this);
        notificationReceiver = this;
        // When the map is not ready yet, onMapReady runs showState instead.
        if (map != null) showState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        Companion app = (Companion) getApplication();
        if (app.getCurrentActivity() == this) app.setCurrentActivity(null);
        if (notificationReceiver == this) notificationReceiver = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
    }

    /**
     * Restores the stored mode, then acts once on what the Intent asks for.
     */
    private void showState() {
        Intent intent = getIntent();
        // A mode extra overrides the mode; without one, Mode's current mode is just redrawn.
        if (intent.hasExtra("mode")) {
            mode.setMode(intent.getIntExtra("mode", Companion.NORMAL));
        }
        mode.mode();
        mode.transportationMode();
        // Each extra is checked on its own, so one Intent can show several dialogs.
        if ("message".equals(intent.getStringExtra("display"))) {
            userMsg.arrived(mode);
        }
        if ("ping".equals(intent.getStringExtra("areYouOk"))) {
            userMsg.areYouOK(mode);
        }
        if (intent.hasExtra("push_message")) {
            userMsg.showPush(intent.getStringExtra("push_message"), intent.getStringExtra("push_type"),
                    intent.getStringExtra("push_routeID"));
        }
        // Swaps in a plain Intent so the next resume redraws the mode without showing the same
        // arrival, ping or push again.
        setIntent(new Intent(this, Home.class));
    }

    /**
     * The dropped pin becomes the destination. Distance is the straight line, and the duration
     * comes from the transport mode's usual speed.
     */
    private void setDestination(LatLng destination) {
        Location here = ((Companion) getApplication()).getLocation();
        // With no known position nothing is stored and the start button stays as it was.
        if (here == null) return;
        float[] meters = new float[1];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                destination.latitude, destination.longitude, meters);
        // Metres per second: walking 5 km/h, bus 20 km/h, driving 40 km/h.
        double speed = mode.getTransportationMode() == Companion.DRIVING ? 11.1
                : mode.getTransportationMode() == Companion.BUSSING ? 5.6 : 1.4;
        // For example, 1,000 m walking at 1.4 m/s gives 714 s. That is stored as duration_long
        // 714, duration "12 mins" (714 / 60 = 11.9, rounded) and distance "1.0 km", with
        // arrival_time set to now plus 714 s in h:mm form.
        long seconds = Math.round(meters[0] / speed);
        // mid_lat and mid_lon are plain averages of the two coordinates. Math.max keeps the shown
        // duration at least 1 min for trips under 30 s.
        sharedPref.edit()
                .putString("origin_lat", Double.toString(here.getLatitude()))
                .putString("origin_lon", Double.toString(here.getLongitude()))
                .putString("loc_lat", Double.toString(destination.latitude))
                .putString("loc_lon", Double.toString(destination.longitude))
                .putString("mid_lat", Double.toString((here.getLatitude() + destination.latitude) / 2))
                .putString("mid_lon", Double.toString((here.getLongitude() + destination.longitude) / 2))
                .putString("distance", String.format(Locale.US, "%.1f km", meters[0] / 1000))
                .putString("duration", Math.max(1, Math.round(seconds / 60.0)) + " mins")
                .putString("arrival_time", new SimpleDateFormat("h:mm", Locale.US)
                        .format(new Date(System.currentTimeMillis() + seconds * 1000)))
                .putString("duration_long", Long.toString(seconds))
                .apply();
        findViewById(R.id.start_trip).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // updateCompanionIcons rebuilds the menu, so these items follow the current mode and the
        // hasCompanions flag.
        menu.findItem(R.id.action_end_trip).setVisible(mode.getMode() == Companion.NAV);
        menu.findItem(R.id.action_companions).setVisible(sharedPref.getBoolean("hasCompanions", false));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_end_trip) {
            userMsg.endTrip(true, mode);
        } else if (id == R.id.action_companions) {
            userMsg.showCompanions();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void setWalkingMode(View v) {
        mode.setWalkingMode(v);
    }

    public void setBusingMode(View v) {
        mode.setBusingMode(v);
    }

    public void setDrivingMode(View v) {
        mode.setDrivingMode(v);
    }

    public void startTrip(View v) {
        startActivity(new Intent(this, ContactActivity.class));
    }

    public void alert(View v) {
        userMsg.alert();
    }

    public void emergency(View v) {
        userMsg.emergency(mode);
    }

    public void imOK(View v) {
        userMsg.imOK(mode);
    }

    /**
     * Dials the traveller whose trip is being watched.
     */
    public void callCompanion(View v) {
        try {
            // The trip whose slug equals watching_slug supplies user.phone_number. With no match,
            // nothing is dialled.
            JSONArray companions = new JSONArray(sharedPref.getString("active_companions", "[]"));
            for (int i = 0; i < companions.length(); i++) {
                JSONObject companion = companions.getJSONObject(i);
                if (companion.getString("slug").equals(sharedPref.getString("watching_slug", ""))) {
                    startActivity(new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + companion.getJSONObject("user").getString("phone_number"))));
                    return;
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing key is only logged, and no call is placed.
            Log.e("Companion", e.getMessage());
        }
    }

    public void setMapTraffic() {
        // Traffic is shown for bus and driving and hidden for walking.
        if (map != null) map.setTrafficEnabled(mode.getTransportationMode() != Companion.WALKING);
    }

    public void putNavMarkers() {
        if (map == null) return;
        // Navigation replaces the draggable picker with a fixed destination marker.
        if (locPicker != null) {
            locPicker.remove();
            locPicker = null;
        }
        // Removing the old destination marker first keeps only one on the map when this runs
        // again.
        if (destinationMarker != null) destinationMarker.remove();
        // If loc_lat and loc_lon were never stored, the marker lands at 0, 0.
        destinationMarker = map.addMarker(new MarkerOptions()
                .position(new LatLng(Double.parseDouble(sharedPref.getString("loc_lat", "0")),
                        Double.parseDouble(sharedPref.getString("loc_lon", "0"))))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_default)));
    }

    public void putCompanionMarkers(JSONObject companion) throws JSONException {
        if (map == null) return;
        // clear removes every marker and polyline, so the references below are nulled. Otherwise
        // later calls would remove or move objects no longer on the map.
        map.clear();
        locPicker = null;
        destinationMarker = null;
        companionPin = null;
        companionRoute = null;
        // Green marks the trip's start and the default icon its end. setCompanionPin adds the
        // traveller's live pin later.
        map.addMarker(new MarkerOptions()
                .position(new LatLng(companion.getDouble("latitude_start"), companion.getDouble("longitude_start")))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
        map.addMarker(new MarkerOptions()
                .position(new LatLng(companion.getDouble("latitude_end"), companion.getDouble("longitude_end")))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_default)));
    }

    /**
     * Moves the watched traveller's pin. PubNub calls this from its own threads, and the map is
     * changed on the main thread.
     */
    public void setCompanionPin(final LatLng position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (map == null) return;
                // The first position adds an azure marker and later ones move it, so one pin stays
                // per watched traveller.
                if (companionPin == null) {
                    companionPin = map.addMarker(new MarkerOptions().position(position)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
                } else {
                    companionPin.setPosition(position);
                }
            }
        });
    }

    public void displayCompanionRoute(final ArrayList<LatLng> history) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (map == null) return;
                // Each call replaces the whole route rather than extending it.
                if (companionRoute != null) companionRoute.remove();
                companionRoute = map.addPolyline(new PolylineOptions().addAll(history)
                        .color(getResources().getColor(R.color.app_fore)).width(8));
            }
        });
        // The last point of the history becomes the pin. An empty history draws an empty line and
        // leaves the pin unchanged.
        if (!history.isEmpty()) setCompanionPin(history.get(history.size() - 1));
    }

    /**
     * Asks BackgroundTasks to start or stop watching the traveller of the trip with this slug.
     */
    public void setCompanionWatching(String slug, boolean watch) {
        // Before the service connects, or after it disconnects, the request is dropped without
        // notice.
        if (backgroundTasks == null) return;
        // The message's what field picks start or stop, and the slug travels in its data Bundle.
        Message msg = Message.obtain(null, watch ? BackgroundTasks.START_WATCHING_COMPANIONS_MSG
                : BackgroundTasks.STOP_WATCHING_COMPANIONS_MSG);
        Bundle data = new Bundle();
        data.putString("slug", slug);
        msg.setData(data);
        try {
            backgroundTasks.send(msg);
        } catch (RemoteException e) {
            Log.e("Companion", e.getMessage());
        }
    }

    @Override
    public void notificationReceived() {
        updateCompanionIcons();
    }

    @Override
    public void updateCompanionIcons() {
        // Rebuilding the menu recomputes the End trip and companions items.
        invalidateOptionsMenu();
        mode.updateCompanions();
    }
}
