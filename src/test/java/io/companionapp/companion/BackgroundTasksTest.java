/*
 * Drives BackgroundTasks end to end through Home, checking what reaches the local PubNub server,
 * what the map shows and which activities start. start stores a user's identity, gives one GPS fix
 * and launches Home with the service bound, so each test begins centred on that fix. The tests
 * cover publishing the user's own moves, the navigation ping and arrival, and watching another
 * trip's channel with its history.
 */
package io.companionapp.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;

public class BackgroundTasksTest extends AppTest {

    /**
     * The slug is the channel this user's moves are published on. Each test uses its own so
     * messages do not mix.
     */
    private Home start(String slug) {
        prefs().edit().putString("slug", slug).putString("phone_number", "15550001").putString("id", "7")
                .putString("userName", "Ann").putString("token", "bg-token").apply();
        fix(51.5, -0.1);
        return launchHome(new Intent(app(), Home.class));
    }

    /**
     * Runs the main looper first so an activity started by a just-simulated fix is visible; null
     * means none was started.
     */
    private static Intent nextStarted() {
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void connectsAndPublishesMovesOverFourMetres() {
        Home home = start("bg-trip-a");
        LatLng here = new LatLng(51.5, -0.1);
        assertEquals(here, home.map.getCameraPosition().target);
        assertEquals(16f, home.map.getCameraPosition().zoom, 0);
        assertEquals(here, home.locPicker.getPosition());

        // The move of about 2 m is not published, so the trip channel holds only the 51.501 fix.
        // GEN_SLUG also receives it, tagged with user_id 7.
        fix(51.50002, -0.1); // about 2 m
        fix(51.501, -0.1);
        waitFor(() -> pubnub.messages("bg-trip-a").size() == 1 && pubnub.messages(Companion.GEN_SLUG).stream()
                .anyMatch(m -> m.contains("\"latitude\":\"51.501\"") && m.contains("\"user_id\":7")));
        String m = pubnub.messages("bg-trip-a").get(0);
        for (String s : new String[]{"\"latitude\":\"51.501\"", "\"longitude\":\"-0.1\"", "\"phone\":\"15550001\"",
                "\"name\":\"Ann\"", "\"status\":\"status_normal\""}) assertTrue(m, m.contains(s));
        assertEquals(51.501, ((Companion) app()).getLocation().getLatitude(), 0);
        // The stored token must not appear in any message on either channel.
        for (String c : new String[]{"bg-trip-a", Companion.GEN_SLUG})
            assertTrue(pubnub.messages(c).stream().noneMatch(x -> x.contains("bg-token")));

        // A change of accuracy keeps the updates coming.
        service.changePriority(LocationRequest.PRIORITY_LOW_POWER);
        fix(51.502, -0.1);
        idle();
        assertEquals(51.502, ((Companion) app()).getLocation().getLatitude(), 0);
    }

    @Test
    public void navigationPingsOnceOffCorridorAndEndsAtDestination() {
        prefs().edit().putInt("current_mode", Companion.NAV).putString("route_id", "5")
                .putString("loc_lat", "51.51").putString("loc_lon", "-0.1")
                .putString("mid_lat", "51.505").putString("mid_lon", "-0.1").putString("duration_long", "600").apply();
        start("bg-trip-n");
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Starting in NAV mode schedules an alarm, which arriving later cancels.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // Discards the activity started at launch so later checks see only those started by fixes.
        nextStarted();

        // The route's midpoint draws no ping. Moving 0.015° of longitude off the line sends one,
        // and moving further sends none, so the user is asked only once.
        fix(51.505, -0.1);
        assertNull(nextStarted());
        fix(51.5, -0.115);
        assertEquals("ping", nextStarted().getStringExtra("areYouOk"));
        fix(51.5, -0.12);
        assertNull(nextStarted());

        // A point 0.0001° of latitude (about 11 m) short of the destination counts as arrival.
        // Home opens with the arrival message and the alarm is gone.
        fix(51.5099, -0.1);
        Intent arrived = nextStarted();
        assertEquals("message", arrived.getStringExtra("display"));
        assertEquals(Home.class.getName(), arrived.getComponent().getClassName());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    private static void travel(String slug, double lat, double lon) {
        try {
            String msg = "{\"latitude\":\"" + lat + "\",\"longitude\":\"" + lon + "\"}";
            // Publishes straight to the server's HTTP publish path, as the traveller's phone
            // would.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + pubnub.port()
                    + "/publish/p/s/0/" + slug + "/0/" + URLEncoder.encode(msg, "UTF-8")).openConnection();
            assertEquals(200, c.getResponseCode());
            c.disconnect();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The traveller publishes until the watcher's companion pin (the last marker) shows it. */
    private static void travelUntilShown(Home home, String slug, double lat, double lon) {
        LatLng to = new LatLng(lat, lon);
        // The one-element array lets the lambda keep a poll counter. The position is sent again
        // every 25 polls in case the watcher was not yet subscribed when it went out.
        int[] n = {0};
        waitFor(() -> {
            if (n[0]++ % 25 == 0) travel(slug, lat, lon);
            List<Marker> ms = home.map.getMarkers();
            return to.equals(ms.get(ms.size() - 1).getPosition());
        });
    }

    @Test
    public void watchesCompanionLiveAndDrawsRouteHistory() {
        // Published before watching starts, these two points come back as the route history.
        travel("bg-trip-w", 51.52, -0.13);
        travel("bg-trip-w", 51.53, -0.14);
        Home home = start("bg-trip-me");
        home.setCompanionWatching("bg-trip-w", true);
        waitFor(() -> home.map.getPolylines().size() == 1);
        assertEquals(List.of(new LatLng(51.52, -0.13), new LatLng(51.53, -0.14)),
                home.map.getPolylines().get(0).getPoints());
        travelUntilShown(home, "bg-trip-w", 51.54, -0.15);

        // After switching channels, the route must hold only the new trip's single point, showing
        // the old history was replaced.
        home.setCompanionWatching("bg-trip-w", false);
        travel("bg-trip-v", 51.6, -0.2);
        home.setCompanionWatching("bg-trip-v", true);
        waitFor(() -> home.map.getPolylines().size() == 1
                && home.map.getPolylines().get(0).getPoints().equals(List.of(new LatLng(51.6, -0.2))));
        travelUntilShown(home, "bg-trip-v", 51.61, -0.21);
    }
}
