package io.companionapp.companion.Trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import io.companionapp.companion.AppTest;
import io.companionapp.companion.DatabaseManager;
import io.companionapp.companion.Home;
import io.companionapp.companion.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotificationsTest extends AppTest {
    /** The owner starts a trip with the contact as companion; returns the route id. */
    private static int trip(String ownerToken, String contactPhone) throws Exception {
        // execute runs the request, and get blocks for at most 10 seconds, throwing
        // TimeoutException if no result comes. The callback is empty because only the returned
        // text is needed.
        String r = new DatabaseManager(ownerToken, "contacts", x -> { }).execute("4.3", "52.1", "4.4", "52.2", "900",
                "5:00", "15 mins 2 km", "walking", "Bob", contactPhone).get(10, TimeUnit.SECONDS);
        // The result starts with the route id, followed by '~'. For example "17~..." yields 17,
        // while a result without '~' makes substring throw.
        return Integer.parseInt(r.substring(0, r.indexOf('~')));
    }

    @Test
    public void pushRefetchesCompanionsAndTellsHome() throws Exception {
        // signIn returns the token that is later passed to trip as the owner's; me signs in after
        // the owner.
        String owner = signIn("+15550002001"), me = "+15550002002";
        signIn(me);
        Home home = launchHome(new Intent(app(), Home.class));
        // Setting hasCompanions true first makes the trip-less push observable: the flag must drop
        // to false.
        prefs().edit().putBoolean("hasCompanions", true).apply();
        push("RECEIVE", "{\"alert\":\"Trip over\"}");
        waitFor(() -> !prefs().getBoolean("hasCompanions", true));
        int route = trip(owner, me);
        push("RECEIVE", "{\"alert\":\"Bob started a trip\"}");
        waitFor(() -> prefs().getBoolean("hasCompanions", false));
        // After the trip exists, the refetch stores the route's slug in active_companions, shows
        // the companions menu item and puts exactly one view in companion_holder.
        assertTrue(prefs().getString("active_companions", "").contains(backend.route(route).slug));
        Menu menu = shadowOf(home).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_companions).isVisible());
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.companion_holder)).getChildCount());
    }

    @Test
    public void openedPushShowsMessageAndYesConfirms() throws Exception {
        String owner = signIn("+15550003001"), me = "+15550003002";
        signIn(me);
        int route = trip(owner, me);
        String text = "Bob requested that you be his companion";
        // route_id goes into the JSON as a string. Because it is there, the started intent's
        // push_type is "confirmation".
        push("OPEN", "{\"alert\":\"" + text + "\",\"route_id\":\"" + route + "\"}");
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals("confirmation", opened.getStringExtra("push_type"));
        // The recorded intent is launched by hand, so Home itself shows the dialog whose TextView
        // carries the alert text.
        launchHome(opened);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text, ((TextView) shadowOf(dialog).getView()).getText().toString());
        confirmDialog();
        // Confirming adds the signed-in user's backend id to the route's confirmed list.
        waitFor(() -> backend.route(route).confirmed.contains(backend.user(me).id));
        // Without route_id the push becomes a "message" and carries no push_routeID extra.
        push("OPEN", "{\"alert\":\"Bob arrived\"}");
        opened = shadowOf(app()).getNextStartedActivity();
        assertEquals("message", opened.getStringExtra("push_type"));
        assertFalse(opened.hasExtra("push_routeID"));
    }

    @Test
    public void alertEmergencyAndOkReportToParse() throws Exception {
        String phone = "+15550004001";
        signIn(phone);
        prefs().edit().putString("country_enum", "0").apply();
        fix(52.1, 4.3);
        Home home = launchHome(new Intent(app(), Home.class));
        // n counts reports already present, so every check is relative to what earlier work left
        // in parse.
        int n = parse.reports().size();
        int[] buttons = {R.id.alert, R.id.emergency, R.id.im_ok};
        for (int i = 0; i < 3; i++) {
            home.findViewById(buttons[i]).performClick();
            confirmDialog();
            // want is copied out of i, which is not effectively final, for the lambda; i = 0 waits
            // for n + 1 reports.
            int want = n + i + 1;
            waitFor(() -> parse.reports().size() == want);
        }
        List<Object> types = new ArrayList<>();
        // Only the three new reports are read. fix(52.1, 4.3) shows up as lat 52.1 and long 4.3,
        // so fix takes latitude first.
        for (Map<String, Object> r : parse.reports().subList(n, n + 3)) {
            types.add(r.get("type"));
            assertEquals("Ann", r.get("name"));
            assertEquals(phone, r.get("phone"));
            assertEquals(52.1, ((Number) r.get("lat")).doubleValue(), 1e-9);
            assertEquals(4.3, ((Number) r.get("long")).doubleValue(), 1e-9);
        }
        assertEquals(List.of("nervous", "emergency", "normal"), types);
    }
}
