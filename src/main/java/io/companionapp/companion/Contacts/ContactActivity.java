package io.companionapp.companion.Contacts;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import io.companionapp.companion.AsyncCallback;
import io.companionapp.companion.Companion;
import io.companionapp.companion.DatabaseManager;
import io.companionapp.companion.Home;
import io.companionapp.companion.R;

import java.util.ArrayList;

/**
 * Contact Activity -
 * Handles all contact fragment related actions and requests.
 */
public class ContactActivity extends FragmentActivity {
    /**
     * Also bounds how many recent slots ContactFragment reads back.
     */
    public static final int MAX_RECENT_CONTACTS = 3;

    private ContactFragment contactFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        contactFragment = (ContactFragment)getSupportFragmentManager().findFragmentById(R.id.contactFragment);        //Get ContactFragment
    }

    @Override
    protected void onResume(){
        super.onResume();
        ((Companion)this.getApplication()).setScreenData("Where Friends");
    }

    /**
     * Called when the options menu is created.
     * Works to inflate menu xml, setup search bar, and search functionalities.
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contact, menu);

        /* Setup search bar to be used */
        //Fetch search manager
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        //Get menu item for search
        final MenuItem searchMenuItem = menu.findItem(R.id.search_contacts);
        //Setup action bar search listeners
        final SearchView searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            //Invoke contactFragment setSearching as true
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                contactFragment.setSearching(true);
                return true;
            }

            @Override
            //Invoke contatFragment setSearching as false
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                contactFragment.setSearching(false);
                return true;
            }
        });
        //Setup actual search functionality
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled; filtering already happens on every
                // text change.
                return true;
            }

            //When search query changes, give words to contact filter in contact fragment
            @Override
            public boolean onQueryTextChange(String query) {
                contactFragment.filter(query);
                return true;
            }
        });

        //Collapse when the search field loses focus
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Collapsing fires onMenuItemActionCollapse, which rebuilds the full contact
                    // list.
                    searchMenuItem.collapseActionView();
                }
            }
        });


        return true;
    }


    /**
     * Manages what happens when icons in action menu are clicked.
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        // Handle the back button being touched
        int id = item.getItemId();

        if(id == android.R.id.home){
            Intent i = new Intent(this,Home.class);
            startActivity(i);
        }
        else{
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    /* General comment about submitCompanions:
    *
    * We send over the following info in this order:
    *  Origin (lon, lat), Destination (lon, lat), duration_long, arrival time, duration, distance, transport mode
    *  Following those are the comapnions added to the trip
    *  */

    /**
     * Called when finish button is clicked.
     * Saves the selected friends as recent contacts, sends the trip details and
     * selected friends to the server and returns to the Home activity.
     * @param view
     */
    public void submitCompanions(View view){

        ArrayList<Contact> contacts;
        contacts = contactFragment.getContacts();
        // Eight fixed trip fields come first, then one name and number pair per selected contact.
        // Two contacts give 8 + 2*2 = 12 entries, with the pairs at 8-9 and 10-11.
        String[] info = new String[contacts.size()*2+8];
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Recent contacts are saved before the request is sent, so they are kept even when the
        // server call fails.
        saveRecentContacts(contacts, sharedPref);

        // Index order is what counts, not assignment order: origin lon, origin lat, destination
        // lon and destination lat go to 0 to 3. A missing key sends an empty string.
        info[3] = sharedPref.getString("loc_lat", "");
        info[2] = sharedPref.getString("loc_lon", "");
        info[1] = sharedPref.getString("origin_lat", "");
        info[0] = sharedPref.getString("origin_lon", "");
        info[4] = sharedPref.getString("duration_long", "");
        info[5] = sharedPref.getString("arrival_time", "N/A") + " arrival";
        info[6] = sharedPref.getString("duration", "N/A") + " " + sharedPref.getString("distance", "N/A");
        // Only DRIVING is sent as driving; any other value, including the WALKING default when the
        // key is absent, is sent as walking.
        if(sharedPref.getInt("transportation_mode", Companion.WALKING) == Companion.DRIVING)
            info[7] = "driving";
        else
            info[7] = "walking";

        //Setup information for submission
        for(int i = 8; i < info.length - 1; i += 2){
            info[i] = contacts.get((i-8)/2).getName();
            info[i+1] = contacts.get((i-8)/2).getNumber();
        }

        //Submit database query for submission
        DatabaseQuery dq = new DatabaseQuery(sharedPref);
        dq.execute(info);

        // Home is started without waiting for the server reply; the callback stores route_id and
        // slug later.
        Intent i = new Intent(this,Home.class);
        i.putExtra("mode",Companion.NAV);
        startActivity(i);
    }

    /**
     * Keeps up to MAX_RECENT_CONTACTS names in slots recent_contact[0..2], newest first. Current
     * selections take the first slots, then earlier names not already written fill the rest, so
     * saved [A, B, C] and selected [B, D] become [B, D, A].
     */
    private void saveRecentContacts(ArrayList<Contact> contacts, SharedPreferences pref) {
        ArrayList<String> previouslySaved = new ArrayList<>();
        ArrayList<String> newlySaved = new ArrayList<>();
        int numRecent = 0;

        if (contacts.size() > MAX_RECENT_CONTACTS) {
            numRecent = MAX_RECENT_CONTACTS;
        } else {
            numRecent = contacts.size();
        }

        // Make a list of the previously saved recent contacts, with the most recent
        // contact listed first
        for (int i = 0; i < MAX_RECENT_CONTACTS; ++i) {
            // Reading stops at the first empty slot, so slots are always written contiguously from
            // 0.
            String sc = pref.getString("recent_contact[" + i + "]", "N/A");
            if (sc == null || sc.equals("N/A")) {
                break;
            } else {
                previouslySaved.add(sc);
            }
        }

        //Save the contacts being retrieved to preferences
        SharedPreferences.Editor editor = pref.edit();

        for (int i = 0; i < numRecent; ++i) {
            String name = contacts.get(i).getName();
            editor.putString("recent_contact[" + i + "]", name);
            newlySaved.add(name);
        }

        //Fill the remaining slots with previously saved contacts
        for (int currIndex = 0; numRecent < MAX_RECENT_CONTACTS &&
                currIndex < previouslySaved.size(); ++currIndex) {
            // Names are compared exactly, so two names differing only in case are both kept.
            if (!newlySaved.contains(previouslySaved.get(currIndex))) {
                editor.putString("recent_contact[" + numRecent + "]", previouslySaved.get(currIndex));
                numRecent++;
            }
        }

        editor.apply();
    }

    /**
     * DatabaseQuery -
     * container for async task used to manage data transfer
     */
    private class DatabaseQuery extends AsyncTask<String, Void, String> {
        private SharedPreferences sharedPreferences;

        public DatabaseQuery(SharedPreferences sharedPreferences){
            this.sharedPreferences = sharedPreferences;
        }

        @Override
        protected String doInBackground(String... params) {
            /* Send data to the database manager for processing */

            DatabaseManager dm = new DatabaseManager(sharedPreferences.getString("token",""), "contacts", new AsyncCallback() {
                @Override
                public void onTaskCompleted(String response) {

                    //Check for error
                    if(response == null){
                        //Error getting route from server
                        Toast.makeText(getApplicationContext(), R.string.contact_request_error, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                     try{
                         // The reply holds the route id before the first "~" and the slug between
                         // that and the first "`"; "12~ab`" gives route_id "12" and slug "ab". If
                         // either marker is missing, substring throws and the catch below logs it
                         // without storing anything.
                         String route_id = response.substring(0, response.indexOf("~"));         //Get the route id
                         String slug = response.substring(response.indexOf("~") + 1, response.indexOf("`"));           //Get the slug

                         //Store the route id and slug in shared preferences
                         SharedPreferences.Editor editor = sharedPreferences.edit();
                         editor.putString("route_id", route_id);
                         editor.putString("slug", slug);
                         editor.apply();
                        ((Companion)getApplication()).setTrackerData("Trips","Trip_contacts_set","trip_contacts",(long)contactFragment.getContacts().size());
                     }
                     catch(Exception e) {
                         Log.e("Companion", "ContactActivity error: " + e.getLocalizedMessage());
                     }

                    }
                }
            });

            dm.execute(params);

            // The result is unused; the reply is handled in the DatabaseManager callback.
            return null;
        }

    }
}
