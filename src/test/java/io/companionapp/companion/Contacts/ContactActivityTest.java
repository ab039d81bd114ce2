/*
 * Robolectric tests for the contact picker. A fake contacts provider feeds fixed rows, and helpers
 * render the adapter's rows and tap tick boxes. The tests check sections, search, duplicate and
 * numberless contacts, and tick state shared between Recent and alphabetical rows. They also check
 * the route request and recent list written on finish. rows() and tick() build fresh row views on
 * each call, so they read whatever the adapter holds at that moment.
 */
package io.companionapp.companion.Contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import io.companionapp.companion.AppTest;
import io.companionapp.companion.Home;
import io.companionapp.companion.R;
import io.companionapp.stubs.BackendStub;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class ContactActivityTest extends AppTest {
    /**
     * The screen from the latest open(); every other helper reads from it.
     */
    private ContactActivity activity;

    /** The phone's contacts provider gives rows "has_number,name,number,photo_id"; then the screen opens. */
    private void open(String... rows) {
        // Registered before the activity is built, so queries made while it sets up already read
        // these rows.
        ShadowContentResolver.registerProviderInternal(Phone.CONTENT_URI.getAuthority(), new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[]{Phone.HAS_PHONE_NUMBER, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID});
                // Every query returns all rows, whatever its selection. split keeps an inner empty
                // field, so "0,Dee,,0" still fills four columns.
                for (String r : rows) c.addRow(r.split(","));
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
    }

    private ContactFragment fragment() {
        return (ContactFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contactFragment);
    }

    private ListView list() {
        return fragment().getListView();
    }

    /** Opens the action bar's search. */
    private MenuItem search() {
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill; the finish
        // view serves just as its anchor.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.finish)).getMenu();
        activity.onCreateOptionsMenu(menu);
        MenuItem search = menu.findItem(R.id.search_contacts);
        search.expandActionView();
        return search;
    }

    private View row(int position) {
        // A null convert view makes the adapter build a new view on each call.
        return list().getAdapter().getView(position, null, list());
    }

    /** The list as shown: "#X" for a separator, else the name. */
    private String rows() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View v = row(i);
            // Section separators are bare TextViews, while contact rows are read through their
            // txtName child.
            b.append(v instanceof TextView ? "#" + ((TextView) v).getText() : ((TextView) v.findViewById(R.id.txtName)).getText()).append(' ');
        }
        return b.toString().trim();
    }

    /** Taps the row's tick box; returns the friend bar ("-" when hidden). */
    private String tick(int position) {
        row(position).findViewById(R.id.checkBox).performClick();
        return (activity.findViewById(R.id.friend_list_bar).getVisibility() == View.VISIBLE ? "" : "-")
                + ((TextView) activity.findViewById(R.id.friend_list)).getText();
    }

    @Test
    public void listsSearchesTicksAndSendsTrip() throws Exception {
        signIn("5550100");
        prefs().edit().putString("origin_lat", "42.1").putString("origin_lon", "-83.2").putString("loc_lat", "42.3")
                .putString("loc_lon", "-83.4").putString("duration_long", "600").putString("arrival_time", "5:40")
                .putString("duration", "10 mins").putString("distance", "1.2 km").putInt("transportation_mode", 6)
                .putString("recent_contact[0]", "Cy").putString("recent_contact[1]", "Bob").apply();
        // Bob appears twice, Dee has no number and ben is lower case. The expected list keeps one
        // Bob, drops Dee, sorts ben before Bob under B, and fills Recent in recent_contact order.
        open("1,Bob,5550102,0", "1,Ann,5550101,0", "1,Cy,5550103,0", "1,Bob,5550102,0", "0,Dee,,0", "1,Al,5550104,0", "1,ben,5550105,0");
        assertEquals("#Recent Cy Bob #A Al Ann #B ben Bob #C Cy", rows());

        MenuItem search = search();
        ((SearchView) search.getActionView()).setQuery("Bo", false);
        // While searching, only the matching section is shown, so Bob sits at position 1.
        assertEquals("#B Bob", rows());
        assertEquals("Bob", tick(1));
        search.collapseActionView();
        // The positions are now 0 #Recent, 1 Cy, 2 Bob, 3 #A, 4 Al, 5 Ann, 6 #B, 7 ben, 8 Bob, 9
        // #C and 10 Cy. The Bob ticked during search is also ticked in Recent.
        assertEquals("#Recent Cy Bob #A Al Ann #B ben Bob #C Cy", rows());
        assertTrue(((CheckBox) row(2).findViewById(R.id.checkBox)).isChecked());
        assertEquals("Bob, Cy", tick(1));
        assertEquals("Bob, Cy, Ann", tick(5));
        // Cy at 10 is the same contact as Cy at 1, so this tap unticks Cy; names stay in the order
        // they were ticked.
        assertEquals("Bob, Ann", tick(10));
        assertEquals("Ann", tick(8));
        // Unticking the last name hides the bar and empties its text.
        assertEquals("-", tick(5));
        tick(5);
        // Ann is ticked again first, then Cy, giving "Ann, Cy".
        assertEquals("Ann, Cy", tick(10));

        activity.findViewById(R.id.finish).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(1, home.getIntExtra("mode", 0));
        waitFor(() -> prefs().getString("slug", null) != null);
        BackendStub.Route route = backend.route(Integer.parseInt(prefs().getString("route_id", "")));
        assertEquals(prefs().getString("slug", ""), route.slug);
        // Only the ticked Ann and Cy are sent, with the numbers from the provider rows.
        assertEquals("Ann 5550101, Cy 5550103", route.contacts.stream().map(c -> c.name() + " " + c.phone()).collect(Collectors.joining(", ")));
        // The stored prefs map onto route fields: origin and loc coordinates, duration_long as
        // travel_time, "5:40" plus " arrival", duration and distance joined by a space, and
        // transportation_mode 6 as "driving".
        assertEquals("{longitude_start=-83.2, latitude_start=42.1, longitude_end=-83.4, latitude_end=42.3, travel_time=600, "
                + "arrival_text=5:40 arrival, time_distance_text=10 mins 1.2 km, mode=driving}", route.fields.toString());
        // The sent names go to the front of the recent list and the old entries follow without
        // repeats, so old Cy, Bob plus sent Ann, Cy give Ann, Cy, Bob.
        assertEquals("Ann Cy Bob", prefs().getString("recent_contact[0]", "") + " " + prefs().getString("recent_contact[1]", "")
                + " " + prefs().getString("recent_contact[2]", ""));
    }

    @Test
    public void listSkipsGoneRecent() {
        prefs().edit().putString("recent_contact[0]", "Zed").putString("recent_contact[1]", "Cy").apply();
        open("1,Al,1,0", "1,Cy,2,0");
        // Zed is not in the phone book, so Recent keeps only Cy.
        assertEquals("#Recent Cy #A Al #C Cy", rows());
    }

    @Test
    public void emptyPhoneBookSearches() {
        open();
        MenuItem search = search();
        ((SearchView) search.getActionView()).setQuery("Bo", false);
        search.collapseActionView();
        // With no contact rows, no section headers show either, and searching then collapsing
        // leaves the list empty.
        assertEquals("", rows());
        assertTrue(fragment().getContacts().isEmpty());
    }

    @Test
    public void failedRequestShowsToast() throws Exception {
        signIn("5550200");
        open("1,Ann,5550101,0");
        // Ann is ticked so the finish click has a contact to send; the expected toast is
        // contact_request_error.
        tick(1);
        toastWhenBackendDown(() -> activity.findViewById(R.id.finish).performClick(),
                activity.getString(R.string.contact_request_error));
    }
}
