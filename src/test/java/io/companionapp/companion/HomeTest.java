/*
 * Robolectric tests of the Home map screen across the modes read from "current_mode": 0 normal
 * with a draggable pin, 1 navigation, 2 alert and 3 watching a companion. trip() signs in and
 * creates a route on the backend through DatabaseManager, then stores the trip prefs, so a test
 * can open Home straight into navigation. open() fixes the location at (42,-83) before each
 * launch. The tests drive buttons, dialogs, alarms, pushes and location fixes. They then check
 * views, prefs, scheduled alarms, sensor listeners and the route's "state" and "complete" fields
 * on the backend.
 */
package io.companionapp.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import io.companionapp.companion.Contacts.ContactActivity;
import io.companionapp.companion.Custom.CircleProgress;
import io.companionapp.companion.Trigger.AlarmReceiver;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {
    /**
     * The screen from the latest open() or launchHome(); the helpers read views and menus from it.
     */
    private Home home;

    private View v(int id) {
        return home.findViewById(id);
    }

    private int vis(int id) {
        return v(id).getVisibility();
    }

    private static int mode() {
        // -1 means no mode has been stored yet.
        return prefs().getInt("current_mode", -1);
    }

    private static String status() {
        return prefs().getString("connectionMethod", null);
    }

    private static void assertCall(String tel) {
        // Reads the app's next started activity, so it must follow the action that placed the
        // call, with no other activity start in between.
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(tel, call.getDataString());
    }

    private String text(int id) {
        // Trip texts live in the action bar's custom view, not in the main layout.
        return ((TextView) home.getActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        v(id).performClick();
        // idle() lets work posted by the click handler run before the test checks anything.
        idle();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<?> sensorListeners() {
        return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).getListeners();
    }

    private static Intent nav() {
        // Launching with this extra opens navigation mode, as the navigation test shows with mode
        // 1.
        return new Intent().putExtra("mode", Companion.NAV);
    }

    /** Signs in a traveller; a route (42,-83) -> (42.009,-83) with these name/phone contacts is stored as ContactActivity and a drag would. */
    private static int trip(String phone, String... contacts) throws Exception {
        String token = signIn(phone);
        // The first eight entries are start longitude and latitude, end longitude and latitude,
        // travel seconds, arrival text, time and distance text, and mode. Any contacts follow as
        // name, phone pairs.
        String[] info = new String[8 + contacts.length];
        System.arraycopy(new String[]{"-83.0", "42.0", "-83.0", "42.009", "715", "5:30 arrival", "12 mins 1.0 km", "4"}, 0, info, 0, 8);
        System.arraycopy(contacts, 0, info, 8, contacts.length);
        // The request runs off the test thread, and get waits up to ten seconds for its reply
        // string.
        String r = new DatabaseManager(token, "contacts", x -> { }).execute(info).get(10, TimeUnit.SECONDS);
        // The reply holds the route id before '~' and the slug between '~' and the backtick, so
        // "17~ab`…" gives route_id "17" and slug "ab". mid_lat is the midpoint of 42.0 and 42.009.
        prefs().edit().putString("route_id", r.substring(0, r.indexOf('~'))).putString("slug", r.substring(r.indexOf('~') + 1, r.indexOf('`')))
                .putString("loc_lat", "42.009").putString("loc_lon", "-83.0").putString("mid_lat", "42.0045").putString("mid_lon", "-83.0")
                .putString("duration", "12 mins").putString("distance", "1.0 km").putString("arrival_time", "5:30")
                .putString("duration_long", "715").apply();
        return Integer.parseInt(r.substring(0, r.indexOf('~')));
    }

    private static int traveller(String phone, String name, String watcher) throws Exception {
        int route = trip(phone, "Wendy", watcher);
        // Sends the traveller's name and gender under the stored user id; this name is what the
        // watcher later sees in the companion list, while the route lists the watcher's phone
        // under the name Wendy.
        new DatabaseManager(prefs().getString("token", ""), "gender", x -> { }).execute(prefs().getString("id", ""), name, "female").get(10, TimeUnit.SECONDS);
        return route;
    }

    private android.view.MenuItem item(int id) {
        // Reads the options menu that the shadow recorded for the current screen.
        return shadowOf(home).getOptionsMenu().findItem(id);
    }

    private static void state(int route, String type) {
        // The backend updates after the request returns, so this polls until the route's "state"
        // field matches.
        waitFor(() -> type.equals(backend.route(route).fields.get("state")));
    }

    private Home open(Intent intent) {
        // Set first so Home already has a location when it launches.
        fix(42.0, -83.0);
        return home = launchHome(intent);
    }

    @Test
    public void normalModeShowsPinAndBarsAndRestoresStoredMode() {
        open(new Intent());
        // With a location available, no dialog appears at launch.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(new LatLng(42.0, -83.0), home.locPicker.getPosition());
        assertTrue(home.locPicker.isDraggable() && home.map.getMarkers().contains(home.locPicker));
        for (int id : new int[]{R.id.transportation_mode_bar, R.id.alert_container, R.id.emergency_container}) {
            assertEquals(View.VISIBLE, v(id).getVisibility());
        }
        assertEquals(View.GONE, vis(R.id.im_ok_container));
        // A stored ALERT mode is restored on the next launch even without an intent extra.
        prefs().edit().putInt("current_mode", Companion.ALERT).apply();
        open(new Intent());
        assertEquals(new LatLng(42.0, -83.0), home.map.getCameraPosition().target);
        assertEquals(16f, home.map.getCameraPosition().zoom, 0);
        assertEquals(View.VISIBLE, vis(R.id.im_ok_container));
        assertEquals(View.GONE, vis(R.id.transportation_mode_bar));
        assertEquals(View.GONE, vis(R.id.alert_container));
    }

    @Test
    public void transportButtonsStoreModeRestyleAndSetTraffic() {
        open(new Intent());
        // The selected button gets this much top padding and bottom margin, which is 3 px at
        // density 1 and 6 px at density 2.
        int px = Math.round(3 * home.getResources().getDisplayMetrics().density);
        int[] ids = {R.id.walking_button, R.id.bussing_button, R.id.driving_button};
        // The buttons are clicked in the order bussing, driving, walking. The stored mode is 4
        // plus the index, so walking is 4, bussing 5 and driving 6, and traffic shows only for
        // bussing and driving.
        for (int i : new int[]{1, 2, 0}) {
            click(ids[i]);
            assertEquals(4 + i, prefs().getInt("transportation_mode", -1));
            assertEquals(i != 0, home.map.isTrafficEnabled());
            for (int j = 0; j < 3; j++) {
                View b = v(ids[j]);
                assertEquals(i == j ? px : 0, b.getPaddingTop());
                assertEquals(i == j ? px : 0, ((LinearLayout.LayoutParams) b.getLayoutParams()).bottomMargin);
            }
        }
    }

    @Test
    public void draggingThePinStoresTheTripAndStartOpensContacts() {
        open(new Intent());
        // The start button stays hidden until a destination has been picked.
        assertEquals(View.GONE, vis(R.id.start_trip));
        long before = System.currentTimeMillis();
        home.map.dragMarker(home.locPicker, new LatLng(42.009, -83.0));
        idle();
        String[][] expected = {{"origin_lat", "42.0"}, {"origin_lon", "-83.0"}, {"loc_lat", "42.009"}, {"loc_lon", "-83.0"},
                {"mid_lat", "42.0045"}, {"mid_lon", "-83.0"}, {"distance", "1.0 km"}, {"duration", "12 mins"}};
        for (String[] e : expected) assertEquals(e[0], e[1], prefs().getString(e[0], null));
        long seconds = Long.parseLong(prefs().getString("duration_long", "0"));
        // The travel time is computed, so the test checks only a range around the 715 s used
        // elsewhere.
        assertTrue(String.valueOf(seconds), seconds > 700 && seconds < 730);
        String arrival = prefs().getString("arrival_time", "");
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("h:mm", java.util.Locale.US);
        // The minute may change while the test runs, so arrival may match the time taken before or
        // after the drag.
        assertTrue(arrival, arrival.equals(f.format(before + seconds * 1000)) || arrival.equals(f.format(System.currentTimeMillis() + seconds * 1000)));
        assertEquals(View.VISIBLE, vis(R.id.start_trip));
        click(R.id.start_trip);
        assertEquals(ContactActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void navigationModeShowsTripArmsAlarmAndTriggers() throws Exception {
        trip("6171864010");
        long before = System.currentTimeMillis();
        open(nav());
        assertEquals(1, mode());
        assertEquals("12 mins 1.0 km", text(R.id.distance));
        assertEquals("5:30 arrival", text(R.id.duration));
        // Navigation shows no pin, and its single marker is the destination.
        assertNull(home.locPicker);
        List<Marker> markers = home.map.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(new LatLng(42.009, -83.0), markers.get(0).getPosition());
        assertEquals(View.GONE, vis(R.id.transportation_mode_bar));
        assertTrue(item(R.id.action_end_trip).isVisible());
        assertTrue(prefs().getBoolean("alarmSet", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // 1315000 ms is the 715 s trip plus 600 s, measured from before launch with 5 s of slack.
        assertTrue(Math.abs(alarm.triggerAtTime - before - 1315000) < 5000);
        // One sensor listener is registered for the trip, and ending the trip must remove it.
        assertEquals(1, sensorListeners().size());
    }

    @Test
    public void alertPingsNervousThenReturnsToNormalAfterHalfAnHour() throws Exception {
        int route = trip("6171864020");
        long before = System.currentTimeMillis();
        open(new Intent());
        click(R.id.alert);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the alert moves the backend route to "request".
        confirmDialog();
        state(route, "request");
        assertEquals("status_nervous", status());
        AlertDialog ack = ShadowAlertDialog.getLatestAlertDialog();
        // A second dialog, separate from the confirmation, must now be showing.
        assertNotSame(confirm, ack);
        assertTrue(ack.isShowing());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // 1800000 ms is thirty minutes after launch.
        assertTrue(Math.abs(alarm.triggerAtTime - before - 1800000) < 5000);
        // Sending the alarm's PendingIntent delivers it as if it had fired, and after idle the
        // status is back to normal.
        alarm.operation.send();
        idle();
        assertEquals("status_normal", status());
    }

    @Test
    public void emergencyCallsTheStoredNumberAndEntersAlertMode() throws Exception {
        int route = trip("6171864030");
        // country_enum holds the number that emergency dials.
        prefs().edit().putString("country_enum", "911").apply();
        open(new Intent());
        click(R.id.emergency);
        confirmDialog();
        assertCall("tel:911");
        assertEquals(2, mode());
        assertEquals(View.VISIBLE, vis(R.id.im_ok_container));
        state(route, "request");
        assertEquals("status_emergency", status());
    }

    @Test
    public void emergencyWithoutNumberThenImOkReturnsToNavigation() throws Exception {
        int route = trip("6171864040");
        open(nav());
        click(R.id.emergency);
        confirmDialog();
        // Without country_enum no call activity starts, yet the mode still switches to alert.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(2, mode());
        state(route, "request");
        click(R.id.im_ok);
        confirmDialog();
        assertEquals(1, mode());
        assertEquals(View.GONE, vis(R.id.im_ok_container));
        assertEquals("12 mins 1.0 km", text(R.id.distance));
        state(route, "ok");
        assertEquals("status_normal", status());
    }

    @Test
    public void endTripFromMenuEndsRouteAndResets() throws Exception {
        int route = trip("6171864050");
        open(nav());
        // A true return means Home handled the item, and the confirmation dialog appears after
        // idle.
        assertTrue(home.onOptionsItemSelected(item(R.id.action_end_trip)));
        idle();
        confirmDialog();
        waitFor(() -> "true".equals(backend.route(route).fields.get("complete")));
        // Ending resets route_id to "0", clears the alarm flag, cancels alarms, removes the sensor
        // listener, returns to mode 0 and puts the pin back at the current fix.
        assertEquals("0", prefs().getString("route_id", null));
        assertFalse(prefs().getBoolean("alarmSet", true));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(sensorListeners().isEmpty());
        assertEquals(0, mode());
        assertEquals(View.VISIBLE, vis(R.id.transportation_mode_bar));
        assertEquals(1, home.map.getMarkers().size());
        assertEquals(new LatLng(42.0, -83.0), home.locPicker.getPosition());
    }

    @Test
    public void arrivalDialogDismissEndsTheTrip() throws Exception {
        int route = trip("6171864060");
        open(nav());
        // A fix at the destination makes the app start an activity with display "message".
        // Robolectric only records that start, so the test launches Home with that intent itself.
        fix(42.009, -83.0);
        idle();
        Intent arrived = shadowOf(app()).getNextStartedActivity();
        assertEquals("message", arrived.getStringExtra("display"));
        home = launchHome(arrived);
        // Dismissing the arrival dialog ends the trip on the backend and resets the mode to 0.
        confirmDialog();
        waitFor(() -> "true".equals(backend.route(route).fields.get("complete")));
        waitFor(() -> mode() == 0);
        assertEquals("0", prefs().getString("route_id", null));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(sensorListeners().isEmpty());
    }

    @Test
    public void areYouOkTapStopsCountdownAndZeroRaisesAlert() throws Exception {
        int route = trip("6171864070");
        Home first = open(new Intent().putExtra("areYouOk", "ping"));
        Dialog d = ShadowDialog.getLatestDialog();
        // Waiting until the progress reads below 15 shows the countdown is running before the tap.
        waitFor(() -> ((CircleProgress) d.findViewById(R.id.areYouOk_progress)).getProgress() < 15);
        d.findViewById(R.id.areYouOk).performClick();
        idle();
        assertFalse(d.isShowing());
        open(new Intent().putExtra("areYouOk", "ping"));
        Dialog d2 = ShadowDialog.getLatestDialog();
        // The countdown runs on real time, so the loop idles and sleeps in 50 ms steps, for up to
        // 25 s, until the dialog closes.
        long end = System.currentTimeMillis() + 25000;
        while (d2.isShowing() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertFalse(d2.isShowing());
        state(route, "request");
        assertEquals(View.VISIBLE, vis(R.id.im_ok_container));
        assertEquals("status_triggered_alert", status());
        assertEquals(View.GONE, first.findViewById(R.id.im_ok_container).getVisibility());
    }

    @Test
    public void companionsFetchedAfterPushArePickedAndCalled() throws Exception {
        String watcher = "6171864082";
        traveller("6171864080", "Bob", watcher);
        signIn(watcher);
        open(new Intent());
        assertFalse(item(R.id.action_companions).isVisible());
        // The push only says a friend started a trip; the app then fetches companions and sets
        // hasCompanions.
        push("RECEIVE", "{\"alert\":\"A friend started a trip\"}");
        waitFor(() -> prefs().getBoolean("hasCompanions", false));
        assertTrue(item(R.id.action_companions).isVisible());
        home.onOptionsItemSelected(item(R.id.action_companions));
        idle();
        // With a single companion no list dialog appears, and Bob is picked directly.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Call Bob", ((TextView) v(R.id.call_companion)).getText().toString());
        // traveller() signs in as Cat, so the watcher must sign in again before the push.
        int route = traveller("6171864081", "Cat", watcher);
        signIn(watcher);
        push("RECEIVE", "{\"alert\":\"A friend started a trip\"}");
        waitFor(() -> prefs().getString("active_companions", "").contains("Cat"));
        home.onOptionsItemSelected(item(R.id.action_companions));
        idle();
        // The chooser's list is the first child of the dialog view; it holds both companions, with
        // Cat at position 1.
        ListView list = (ListView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Cat", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(3, mode());
        // Mode 3 follows Cat's route by its slug, and the two markers are that route's start and
        // end.
        assertEquals(backend.route(route).slug, prefs().getString("watching_slug", null));
        assertEquals("12 mins 1.0 km", text(R.id.distance_companion));
        assertEquals("5:30 arrival", text(R.id.duration_companion));
        assertEquals("Call Cat", ((TextView) v(R.id.call_companion)).getText().toString());
        assertEquals(View.VISIBLE, vis(R.id.call_companion));
        List<Marker> markers = home.map.getMarkers();
        assertEquals(new LatLng(42.0, -83.0), markers.get(0).getPosition());
        assertEquals(new LatLng(42.009, -83.0), markers.get(1).getPosition());
        click(R.id.call_companion);
        // The call goes to Cat's own phone.
        assertCall("tel:6171864081");
    }

    @Test
    public void failedEndAndUnreadableCompanionsShowToasts() throws Exception {
        trip("6171864090");
        // "expired" makes backend requests fail, and "{" is not a readable companion list.
        prefs().edit().putString("token", "expired").putBoolean("hasCompanions", true).putString("active_companions", "{").apply();
        open(nav());
        home.onOptionsItemSelected(item(R.id.action_end_trip));
        idle();
        confirmDialog();
        waitFor(() -> app().getString(R.string.end_trip_error).equals(ShadowToast.getTextOfLatestToast()));
        // route_id and mode are reset even though the backend refused to end the trip.
        assertEquals("0", prefs().getString("route_id", null));
        assertEquals(0, mode());
        home.onOptionsItemSelected(item(R.id.action_companions));
        idle();
        // The unreadable list only raises a toast and leaves the mode at 0.
        assertEquals(app().getString(R.string.contact_retrieve_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mode());
    }

    @Test
    public void locationOffAsksToOpenLocationSettings() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, Home asks to open the settings, and confirming starts the
        // location settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        home = launchHome(new Intent());
        confirmDialog();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }
}
