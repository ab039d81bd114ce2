package io.companionapp.companion.Contacts;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.view.View;

import io.companionapp.companion.R;

import java.util.ArrayList;

/**
 * ContactFragment class.
 * Controlls contact view and adapter modifications based off of
 * search status and results.
 * Most functionalities are contained in the contactAdapter class.
 */
public class ContactFragment extends ListFragment{
    private boolean isSearching;
    private ContactAdapter contactAdapter;
    private ArrayList<Contact> contacts;


    //Create new fragment
    @Override
    public void onCreate(Bundle savedInstanceState){
        isSearching = false;
        super.onCreate(savedInstanceState);
        retrieve();
    }

    /**
     * Get contacts for display.
     * This is accomplished through the use of a pointer observing each phonenumber
     * in phone contacts app (CommonDataKinds.CONTENT_URI).
     * This pointer is used to access the name, phonenumber, and other info specific for
     * this application of contact info.
     * Stored into adapter for display in fragment view.
     */
    private void retrieve(){
        //Get content; use fields
        ContentResolver contentResolver = getActivity().getContentResolver();
        // Phone.CONTENT_URI yields one row per phone number, so a contact with several numbers is
        // added several times. ContactAdapter drops the adjacent repeats by name.
        Cursor cur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        //Receive array list
        contacts = new ArrayList<Contact>();

        // With no rows, the list and its adapter stay empty.
        if(cur.getCount() > 0){
            while(cur.moveToNext()){
                //Fetch info about each contact
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1){
                    /**TODO: get photo to display */
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    String number = cur.getString(cur.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                    int photo_id = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                    Contact contact = new Contact(name,number);
                    contact.setPhotoId(photo_id);

                    contacts.add(contact);
                }
            }
        }
        //Set contacts to adapter array
        contactAdapter = new ContactAdapter(getActivity(), R.layout.row_contact, contacts, new ArrayList<Contact>(), recentContacts());
        //Set list to view to fetch from
        setListAdapter(contactAdapter);
        // The cursor is closed only after every row has been copied into Contact objects.
        cur.close();

    }

    //Get fields from contact adapter
    public ArrayList<Contact> getContacts(){
        return contactAdapter.getResults();
    }

    /**
     * Filter the results as search is performed.
     * Set the contactAdapter list to be filtered size.
     */
    public void filter(String filter){
        ArrayList<Contact> filtered = new ArrayList<Contact>();
        //Check each contact
        for(Contact contact: contacts){
            if(contact.getName().toLowerCase().contains(filter.toLowerCase()))
                filtered.add(contact);
        }
        //Set contacs to new filtered list
        contactAdapter = new ContactAdapter(getActivity(), R.layout.row_contact, filtered, contactAdapter.getResults(), null);
        setListAdapter(contactAdapter);
    }

    /**
     * Set whether the search bar is in use.
     * Affects listeners and scroll bar availability (inconsistent with searches).
     * @param status
     */
    public void setSearching(boolean status){
        isSearching = status;
        // Fast scroll is off while searching. On leaving search, the full list is rebuilt with the
        // Recent section and the current selections.
        if(!isSearching){
            //Show all contacts on list again
            getListView().setFastScrollEnabled(true);
            contactAdapter = new ContactAdapter(getActivity(), R.layout.row_contact, contacts, contactAdapter.getResults(), recentContacts());
            setListAdapter(contactAdapter);
        }
        else
            getListView().setFastScrollEnabled(false);
    }

    private ArrayList<String> recentContacts() {
        ArrayList<String> recentContacts = new ArrayList<>();
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Uses the same key format as ContactActivity.saveRecentContacts; reading stops at the
        // first missing slot.
        for (int i = 0; i < ContactActivity.MAX_RECENT_CONTACTS;  ++i) {
            String contactName = sharedPref.getString("recent_contact[" + i + "]", "N/A");
            if (contactName == null || contactName.equals("N/A")) {
                break;
            }
            recentContacts.add(contactName);
        }
        return recentContacts;
    }

    @Override
    public void onResume(){
        super.onResume();
        //Ensure proper listener and scroll bar
        if(!isSearching){
            getListView().setFastScrollEnabled(true);
            getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        }
    }
}
