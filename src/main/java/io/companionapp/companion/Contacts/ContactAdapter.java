package io.companionapp.companion.Contacts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import io.companionapp.companion.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

/**
 * ContactAdapter class.
 * Used to control the flow of Contacts from the fragment to the activity.
 * This is performed by extracting the contacts into views based off of layouts.
 * Currently, there are two layouts created; one for the separators between alphabetical sections
 * and one for the normal contacts.
 */
public class ContactAdapter extends ArrayAdapter<Contact> implements SectionIndexer{
    /**
     * Maps each section title to the list position of its separator row. Positions count
     * separators and contacts together, so every section adds one row before its contacts.
     */
    private HashMap<String, Integer> alphaIndexer;
    private ArrayList<Contact> results;
    private String[] sections;
    ArrayList<Contact> contacts = null;
    int layoutResourceId;
    Context context;

    private static final int ROW_VIEW_REGULAR = 0;
    private static final int ROW_VIEW_SEPARATOR = 1;
    private static final int ROW_VIEW_TYPE_COUNT = 2;

    /**
     * Contact Adapter main contructor.
     * Loops through listed contacts (all) and extracts sections by header letter.
     * This includes contacts with the same letter.
     * @param context
     * @param layoutResourceId Current XML layout signifying data read out from contacts.
     * @param rawContacts Raw contacts being listed by context.
     * @param results Results selected by user.
     * @param recent Names of recently selected contacts (for showing at top of list).
     */
    public ContactAdapter(Context context, int layoutResourceId, ArrayList<Contact> rawContacts,
                          ArrayList<Contact> results, ArrayList<String> recent) {
        super(context, layoutResourceId, rawContacts);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.results = results;

        // Sorts the caller's list in place. The duplicate check and binarySearchContacts below
        // both rely on this order; the search also assumes it matches a case-insensitive compare
        // of names.
        Collections.sort(rawContacts);
        contacts = new ArrayList<>();

        int numRecent = 0;
        if (recent != null) {
            numRecent = recent.size();
        }

        //Place recent contacts at the top
        for (int i = 0; i < numRecent; ++i) {
            // A recent contact is added here and again in its alphabetical section as the same
            // Contact object, so both rows share the checked state.
            int contactIndex = getContactIndex(recent.get(i), rawContacts);
            if (contactIndex != -1) {
                contacts.add(rawContacts.get(contactIndex));
            }
        }
        // Only recent names still on the phone get a row.
        numRecent = contacts.size();

        //Remove duplicate contacts from list
        if (!rawContacts.isEmpty()) {
            contacts.add(rawContacts.get(0));
        }

        // Only neighbours are compared, trimmed and lower-cased, so duplicates are dropped only
        // where the sort puts them next to each other. The first of each run is kept.
        for (int i = 1; i < rawContacts.size(); ++i) {
            if (!rawContacts.get(i).getName().trim().toLowerCase().equals(
                 rawContacts.get(i - 1).getName().trim().toLowerCase())) {
                contacts.add(rawContacts.get(i));
            }
        }

        //Set-up contacts with first letter
        alphaIndexer = new HashMap<String, Integer>();
        String prevSection = "";
        int sectionsAdded = 0;

        if (numRecent > 0) {
            sectionsAdded = 1;
        }
        // x + sectionsAdded is the separator's position. With two recent contacts, the Recent
        // separator is at 0, recent rows at 1-2 and the first letter separator at 2 + 1 = 3; if
        // the next letter starts at contact 5, its separator is at 5 + 2 = 7. Each section's
        // contacts must be contiguous, or a repeated section overwrites its earlier entry.
        for (int x = numRecent; x < contacts.size(); x++) {
            String section = contacts.get(x).getSection();
            if (!prevSection.equals(section)) {
                alphaIndexer.put(section, x + sectionsAdded);
                sectionsAdded += 1;
                prevSection = section;
            }
        }

        //Sort list to get in order by first letter
        Set<String> sectionLetters = alphaIndexer.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // getSectionForPosition scans sections in order, so this alphabetical order has to agree
        // with the order of the separator positions.
        Collections.sort(sectionList);

        //Add "recent" to side indexer on right-hand side
        if (numRecent > 0) {
            sectionList.add(0, "Recent");
        }

        //Transfer above into sections[]
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);

        // Added only after sectionList is copied from the key set, so "Recent" is not sorted among
        // the letters and stays first.
        if (numRecent > 0) {
            alphaIndexer.put("Recent", 0);
        }
    }

    //Constructor with empty results, used when only viewing contacts (no contacts already selected).
    public ContactAdapter(Context context, int layoutResourceId, ArrayList<Contact> contacts) {
        this(context, layoutResourceId, contacts, new ArrayList<Contact>(), null);
    }

    /**
     * Contact fragment getView method.
     * Main rendering engine for filtering contacts list.
     * Builds the view, filling in scroll bar for different letters and
     * populating list of contacts in each area with correct names and details.
     * Contains onClickListener to help consturct placement of selctions for contacts.
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (getItemViewType(position) == ROW_VIEW_SEPARATOR) {
            // Separator rows are always inflated fresh and only regular rows are recycled. Because
            // there are two view types, a recycled row here always carries a ContactHolder.
            row = ((Activity)context).getLayoutInflater().
                    inflate(R.layout.row_contact_separator, parent, false);

            TextView tv = (TextView)row.findViewById(R.id.separator_text);
            tv.setText(sections[getSectionForPosition(position)]);
        } else {
            ContactHolder holder = null;

            if(row == null) {
                //Get XML from layout
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new ContactHolder();
                holder.txtName = (TextView)row.findViewById(R.id.txtName);
                holder.checked = (CheckBox)row.findViewById(R.id.checkBox);
                row.setTag(holder);
            } else {
                holder = (ContactHolder)row.getTag();
            }

            //Adjust view accordingly
            int separatorOffset = getSectionForPosition(position) + 1;
            final Contact contact = contacts.get(position - separatorOffset);
            holder.txtName.setText(contact.getName());
            holder.checked.setChecked(contact.getChecked());
            // The branch is chosen by the state before the click, and the flag is flipped at the
            // end. The friend_list text mirrors results as "name, name, ...".
            holder.checked.setOnClickListener(new CheckBox.OnClickListener(){
                @Override
                public void onClick(View v){
                    TextView tv = (TextView)((Activity)context).findViewById(R.id.friend_list);
                    //Handles when already selected (now unselecting)
                    if(contact.getChecked()){
                        //Remove contact from results--unchecking an item
                        results.remove(results.indexOf(contact));
                        // A name at the start is removed with its trailing ", " when others
                        // follow; any later name is removed with its leading ", ".
                        if(tv.getText().toString().indexOf(contact.getName()) == 0){
                            //If is the very first contact added
                            if(tv.getText().toString().contains(",")){
                                //If comma separated require different formatting
                                tv.setText(tv.getText().toString().replace(contact.getName() + ", ",""));
                            }
                            else{
                                tv.setText(tv.getText().toString().replace(contact.getName(),""));
                            }
                        }
                        else{
                            //If not first, always includes a comma before name
                            tv.setText(tv.getText().toString().replace(", " + contact.getName(),""));
                        }

                        if(results.size() == 0){
                            //No contacts are currently selected--must hide friend section
                            LinearLayout bottomBar = (LinearLayout)((Activity)context).findViewById(R.id.friend_list_bar);
                            bottomBar.setVisibility(View.GONE);
                        }
                    }
                    //Not already selected
                    else{
                        if(results.size() == 0){
                            //First in selection, must make visible again
                            LinearLayout bottomBar = (LinearLayout)((Activity)context).findViewById(R.id.friend_list_bar);
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                        results.add(contact);
                        if(tv.getText().toString().length() == 0){
                            //No comma needed, is first contact
                            tv.append(contact.getName());
                        }
                        else{
                            tv.append(", " + contact.getName());
                        }
                        //Show list selections
                        final HorizontalScrollView hs = (HorizontalScrollView)((Activity)context).findViewById(R.id.friend_list_wrapper);
                        Handler h = new Handler();
                        // Delayed so the scroll runs after the appended name has been laid out and
                        // the right end has moved.
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hs.fullScroll(View.FOCUS_RIGHT);
                            }
                        },80);
                    }
                    contact.setChecked(!contact.getChecked());
                }
            });
        }

        return row;
    }

    /**
     * Getter method for obtaining results (selected) contacts from adapter.
     * @return
     */
    public ArrayList<Contact> getResults(){
        // Returns the live list; ContactFragment passes it to each new adapter so selections
        // survive filtering.
        return results;
    }

    static class ContactHolder{
        TextView txtName;
        CheckBox checked;
    }

    /* Performs a binary search on a list of Contact objects */
    private int getContactIndex(String name, ArrayList<Contact> contacts) {
        return binarySearchContacts(name, contacts, 0, contacts.size());
    }

    /**
     * Binary search for a contact by name; returns -1 if not found.
     * @param name
     * @param contacts
     * @param begin
     * @param end
     * @return
     */
    private int binarySearchContacts(String name, ArrayList<Contact> contacts,
                                     int begin, int end) {
        // Searches the half-open range [begin, end) for a case-insensitive match. An empty
        // range returns -1.
        if (begin >= end) {
            return -1;
        }
        int middle = (begin + end) / 2;
        int comparison = name.compareToIgnoreCase(contacts.get(middle).getName());

        if (comparison < 0) {
            return binarySearchContacts(name, contacts, begin, middle);
        } else if (comparison > 0) {
            return binarySearchContacts(name, contacts, middle + 1, end);
        } else {
            return middle;
        }
    }

    //Get position fro sectionmarks
    @Override
    public int getPositionForSection(int sectionIndex) {
        return alphaIndexer.get(sections[sectionIndex]);
    }

    //Get section corresponding to place
    @Override
    public int getSectionForPosition(int position) {
        // Returns the last section whose separator position is at or below position. With no
        // sections this returns -1.
        for (int i = 0; i < sections.length - 1; ++i) {
            if (position < alphaIndexer.get(sections[i + 1])) {
                return i;
            }
        }

        return sections.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    //Used to access correct number of view types
    @Override
    public int getViewTypeCount() {
        return ROW_VIEW_TYPE_COUNT;
    }

    //Determine separator by letter from view
    @Override
    public int getItemViewType(int position) {
        // Separator positions are exactly the map values; this check is linear in the number of
        // sections.
        if (alphaIndexer.containsValue(position)) {
            return ROW_VIEW_SEPARATOR;
        } else {
            return ROW_VIEW_REGULAR;
        }
    }

    //Separator rows are not enabled
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != ROW_VIEW_SEPARATOR;
    }

    @Override
    public int getCount() {
        // One extra row per section for its separator.
        return contacts.size() + sections.length;
    }
}
