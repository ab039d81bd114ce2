package io.companionapp.companion.UI;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.companionapp.companion.Companion;
import io.companionapp.companion.Custom.CircleImageView;
import io.companionapp.companion.Home;
import io.companionapp.companion.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains methods which alter the UI and application depending on the current context
 * of the application
 * e.g. If setting up or in navigation, display the relevant buttons onscreen for the
 * respective task
 *
 * Todo:
 * -- Use fragments to separate the modes and interconnect them
 * -- Further abstract the mode switching code.
 */
public class Mode {

    /**
     * Variable to determine if the app can utilize Material Design features
     */
    private boolean supportsMaterial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Reference to the Home activity
     */
    private Home homeActivity;

    /**
     * The application
     */
    private Companion companionApp;

    /**
     * Reference to the applications SharedPreference
     */
    private SharedPreferences sharedPref;

    /**
     * The app ActionBar
     */
    private ActionBar actionBar;

    /**
     * Array of circle bubbles to display onscreen
     * The bubbles represent the current companions
     */
    private ArrayList<CircleImageView> bubbles;

    /**
     * Constructor for the Mode class. If passed context is an instance of the Home class, behave
     * as the Home class, else don't
     * Setup classes attributes accordingly
     *
     * @param activity: The context/activity
     */
    public Mode(Context activity) {
        // The preferences are always set up, but the activity, application, action bar and bubble
        // list are filled only when the context is a Home. Only the preference getters and setters
        // work without one, and setMode(NAV) also needs the application whenever no alarm is stored
        // as set.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        if (activity instanceof Home) {
            homeActivity = (Home) activity;
            companionApp = ((Companion) homeActivity.getApplication());
            actionBar = homeActivity.getActionBar();
            bubbles = new ArrayList<>();
        }
    }

    /**
     * Set the UI for the appropriate mode
     * Each mode has their respective methods, to keep each method small, the appropriate method is
     * called from this "container" method, specifically named mode(). To display the appropriate mode,
     * simply call mode()
     */
    public void mode() {
        // Codes are 0 normal, 1 navigation, 2 alert and 3 companion. Any other stored value shows
        // normal mode, which then stores 0.
        int mode = getMode();
        switch (mode) {
            case Companion.NAV:
                navMode();
                break;
            case Companion.ALERT:
                alertMode();
                break;
            case Companion.COMPANION:
                try {
                    // Companion mode is rebuilt from the stored active_companions list. If parsing
                    // fails, the error is logged. In that case, or when no entry matches, no mode
                    // UI is applied and the stored mode stays 3.
                    JSONArray arrayLocations = new JSONArray(sharedPref.getString("active_companions", ""));
                    for (int i = 0; i < arrayLocations.length(); i++) {
                        // Each entry must be a JSON object with a "slug" string and a "user"
                        // object holding "name"; it is matched against the watched trip.
                        JSONObject obj = (JSONObject) arrayLocations.get(i);
                        if (obj.getString("slug").equals(
                                sharedPref.getString(
                                        "watching_slug",
                                        Companion.GEN_SLUG)
                        )) {
                            companionMode(obj.getJSONObject("user").getString("name"), obj);
                            // The first entry whose slug matches wins, so later duplicates are
                            // ignored.
                            break;
                        }
                    }
                } catch (JSONException e) {
                    Log.e("Companion", e.getMessage());
                }
                break;
            default:
                normalMode();
                break;
        }
    }

    /**
     * Set the application mode
     * If an user enters navigation and no alarm is set yet, the alarm is set
     * If the mode changes, save the change in the SharedPreferences
     *
     * @param current: The mode to switch to
     */
    public void setMode(int current) {
        // This method never writes alarmSet itself, so every call with NAV while alarmSet is false
        // calls setAlarm again.
        if (current == Companion.NAV && !sharedPref.getBoolean("alarmSet", false)) {
            companionApp.setAlarm();
        }
        // previous_mode is written only when the mode actually changes, so calling setMode with
        // the current mode keeps the earlier value. For example, 0 then 1 then 1 leaves
        // previous_mode at 0, not 1.
        if (sharedPref.getInt("current_mode", Companion.NORMAL) != current) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("previous_mode", sharedPref.getInt("current_mode", Companion.NORMAL));
            editor.putInt("current_mode", current);
            editor.apply();
        }
    }

    /**
     * Return the current mode
     * 0: Normal Mode
     * 1: Navigation Mode
     * 2: Alert Mode
     * 3: Companion Mode
     *
     * @return: Integer representing the current mode
     */
    public int getMode() {
        return sharedPref.getInt("current_mode", Companion.NORMAL);
    }

    /**
     * Return the the users previous mode
     *
     * @return: Integer representing the last mode the user was in
     */
    public int getPreviousMode() {
        return sharedPref.getInt("previous_mode", Companion.NORMAL);
    }

    /**
     * Set the Transportation Mode to the value of the passed integer
     *
     * @param value: Integer representing the transportation mode to set
     */
    public void setTransportationMode(int value) {
        sharedPref.edit().putInt("transportation_mode", value).apply();
    }

    /**
     * Returns a flag representing the current Transportation Mode
     *
     * @return: Integer representing the user's current Transportation Mode
     */
    public int getTransportationMode() {
        // An unset value means walking.
        return sharedPref.getInt("transportation_mode", Companion.WALKING);
    }

    /**
     * Set the "Alert Mode" for the main Home Activity
     * To abstract this out, simply write that this program is in "Alert Mode" and call the
     * "## Mode()" method to display
     */
    public void alertMode() {
        // The mode is stored before the options menu is invalidated, so any rebuild that reads
        // getMode sees the new value.
        setMode(Companion.ALERT);

        homeActivity.invalidateOptionsMenu();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(R.layout.custom_bar_alert);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(homeActivity.getResources().getColor(R.color.red)));
        // A transparent icon hides the launcher icon while in alert mode.
        actionBar.setIcon(new ColorDrawable(homeActivity.getResources().getColor(android.R.color.transparent)));
        actionBar.setTitle(homeActivity.getResources().getString(R.string.title_alert_mode));

        Button start_trip = (Button) homeActivity.findViewById(R.id.start_trip);
        start_trip.setVisibility(View.GONE);

        Button call = (Button) homeActivity.findViewById(R.id.call_companion);
        call.setVisibility(View.GONE);

        LinearLayout alert = (LinearLayout) homeActivity.findViewById(R.id.alert_container);
        alert.setVisibility(View.GONE);

        LinearLayout emergency = (LinearLayout) homeActivity.findViewById(R.id.emergency_container);
        emergency.setVisibility(View.VISIBLE);
        // A country_enum of "0", which is also the value when unset, clears the emergency icon
        // text and uses the alternative emergency label. The same check is repeated in normal and
        // navigation mode.
        if(sharedPref != null &&(sharedPref.getString("country_enum","0").equals("0"))){
            TextView emergencyIcon = (TextView)homeActivity.findViewById(R.id.emergency_icon);
            emergencyIcon.setText("");
            Button btnEmergency = (Button)homeActivity.findViewById(R.id.emergency);
            btnEmergency.setText(homeActivity.getResources().getString(R.string.emergency_alt));
        }

        LinearLayout ok = (LinearLayout) homeActivity.findViewById(R.id.im_ok_container);
        ok.setVisibility(View.VISIBLE);

        LinearLayout companion_holder = (LinearLayout) homeActivity.findViewById(R.id.companion_holder);
        companion_holder.setVisibility(View.GONE);

        // The opposite flag is cleared before the new one is added, so the two are never set
        // together. Alert is the only mode that goes fullscreen, and every other mode reverses
        // this pair.
        homeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        homeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Hide the transportation mode bar
        View tMode = homeActivity.findViewById(R.id.transportation_mode_bar);
        tMode.setVisibility(View.GONE);

        //Set the companion
        homeActivity.setCompanionWatching(sharedPref.getString("watching_slug", Companion.GEN_SLUG), false);
        if (supportsMaterial) {
            // setElevation exists only from Lollipop on. Alert, navigation and companion modes use
            // 4dp, and normal mode uses 0.
            actionBar.setElevation(dpToPixel(4));
        }
    }

    /**
     * Set the "Normal Mode" for the main Home Activity
     * To abstract this out, simply write that this program is in "Normal Mode" and call the
     * "## Mode()" method to display
     */
    public void normalMode() {
       setMode(Companion.NORMAL);

        homeActivity.invalidateOptionsMenu();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(homeActivity.getResources().getColor(R.color.app_fore)));
        actionBar.setIcon(homeActivity.getResources().getDrawable(R.mipmap.ic_launcher));
        actionBar.setTitle(homeActivity.getResources().getString(R.string.map_fragment));

        Button start_trip = (Button) homeActivity.findViewById(R.id.start_trip);
        start_trip.setVisibility(View.GONE);

        Button call = (Button) homeActivity.findViewById(R.id.call_companion);
        call.setVisibility(View.GONE);

        LinearLayout alert = (LinearLayout) homeActivity.findViewById(R.id.alert_container);
        alert.setVisibility(View.VISIBLE);

        LinearLayout emergency = (LinearLayout) homeActivity.findViewById(R.id.emergency_container);
        emergency.setVisibility(View.VISIBLE);
        if(sharedPref != null && (sharedPref.getString("country_enum","0").equals("0"))){
            TextView emergencyIcon = (TextView)homeActivity.findViewById(R.id.emergency_icon);
            emergencyIcon.setText("");
            Button btnEmergency = (Button)homeActivity.findViewById(R.id.emergency);
            btnEmergency.setText(homeActivity.getResources().getString(R.string.emergency_alt));
        }

        LinearLayout ok = (LinearLayout) homeActivity.findViewById(R.id.im_ok_container);
        ok.setVisibility(View.GONE);

        LinearLayout companion_holder = (LinearLayout) homeActivity.findViewById(R.id.companion_holder);
        companion_holder.setVisibility(View.GONE);

        homeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        homeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        //Show the transportation mode bar
        View tMode = homeActivity.findViewById(R.id.transportation_mode_bar);
        // Normal mode is the only mode that shows the transportation bar.
        tMode.setVisibility(View.VISIBLE);

        //Set the companion
        homeActivity.setCompanionWatching(sharedPref.getString("watching_slug", Companion.GEN_SLUG), false);
        if (supportsMaterial) {
            actionBar.setElevation(0);
        }
    }

    /**
     * Set the "Navigation Mode" for the main Home Activity
     * To abstract this out, simply write that this program is in "Navigation Mode" and call the
     * "## Mode()" method to display
     */
    public void navMode() {
        setMode(Companion.NAV);

        homeActivity.invalidateOptionsMenu();
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The custom bar must be set before getCustomView below, which looks up the distance and
        // duration text views inside this layout.
        actionBar.setCustomView(R.layout.custom_bar_nav);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(homeActivity.getResources().getColor(R.color.app_fore)));
        actionBar.setIcon(homeActivity.getResources().getDrawable(R.mipmap.ic_launcher));
        actionBar.setTitle(homeActivity.getResources().getString(R.string.map_fragment));

        Button start_trip = (Button) homeActivity.findViewById(R.id.start_trip);
        start_trip.setVisibility(View.GONE);

        Button call = (Button) homeActivity.findViewById(R.id.call_companion);
        call.setVisibility(View.GONE);

        LinearLayout alert = (LinearLayout) homeActivity.findViewById(R.id.alert_container);
        alert.setVisibility(View.VISIBLE);

        LinearLayout emergency = (LinearLayout) homeActivity.findViewById(R.id.emergency_container);
        emergency.setVisibility(View.VISIBLE);
        if(sharedPref != null &&(sharedPref.getString("country_enum","0").equals("0"))){
            TextView emergencyIcon = (TextView)homeActivity.findViewById(R.id.emergency_icon);
            emergencyIcon.setText("");
            Button btnEmergency = (Button)homeActivity.findViewById(R.id.emergency);
            btnEmergency.setText(homeActivity.getResources().getString(R.string.emergency_alt));
        }

        LinearLayout ok = (LinearLayout) homeActivity.findViewById(R.id.im_ok_container);
        ok.setVisibility(View.GONE);

        //Show the companion bubbles

        LinearLayout companion_holder = (LinearLayout) homeActivity.findViewById(R.id.companion_holder);
        companion_holder.setVisibility(View.VISIBLE);

        // Missing values show as "N/A". With duration "12 mins", distance "3.4 km" and arrival
        // "5:30", the bar reads "12 mins 3.4 km" and "5:30 arrival".
        String duration = sharedPref.getString("duration", "N/A");
        String distance = sharedPref.getString("distance", "N/A");
        String arrival_time = sharedPref.getString("arrival_time", "N/A");

        ((TextView) actionBar.getCustomView().findViewById(R.id.distance))
                .setText(duration + " " + distance);
        ((TextView) actionBar.getCustomView().findViewById(R.id.duration))
                .setText(arrival_time + " arrival");

        homeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        homeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        //Companion listening
        companionApp.registerTriggers();

        //Show the navigation markers
        homeActivity.putNavMarkers();

        //Hide the transportation mode bar
        View tMode = homeActivity.findViewById(R.id.transportation_mode_bar);
        tMode.setVisibility(View.GONE);

        //Set the companion
        homeActivity.setCompanionWatching(sharedPref.getString("watching_slug", Companion.GEN_SLUG), false);
        if (supportsMaterial) {
            actionBar.setElevation(dpToPixel(4));
        }
    }

    /**
     * Set the "Companion Mode" for the main Home Activity
     * To abstract this out, simply write that this program is in "Companion Mode" and call the
     * "## Mode()" method to display
     */
    public void companionMode(String name, JSONObject companion) {
        setMode(Companion.COMPANION);

        homeActivity.invalidateOptionsMenu();
        actionBar.setDisplayHomeAsUpEnabled(false);
        // This layout must be in place before the try block reads distance_companion and
        // duration_companion from the custom view.
        actionBar.setCustomView(R.layout.custom_bar_companion);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(homeActivity.getResources().getColor(R.color.app_fore)));
        actionBar.setIcon(homeActivity.getResources().getDrawable(R.mipmap.ic_launcher));
        actionBar.setTitle(homeActivity.getResources().getString(R.string.map_fragment));

        Button start_trip = (Button) homeActivity.findViewById(R.id.start_trip);
        start_trip.setVisibility(View.GONE);

        Button call = (Button) homeActivity.findViewById(R.id.call_companion);
        call.setVisibility(View.VISIBLE);
        call.setText("Call " + name);

        LinearLayout alert = (LinearLayout) homeActivity.findViewById(R.id.alert_container);
        alert.setVisibility(View.GONE);

        LinearLayout ok = (LinearLayout) homeActivity.findViewById(R.id.im_ok_container);
        ok.setVisibility(View.GONE);

        LinearLayout emergency = (LinearLayout) homeActivity.findViewById(R.id.emergency_container);
        emergency.setVisibility(View.GONE);

        LinearLayout companion_holder = (LinearLayout) homeActivity.findViewById(R.id.companion_holder);
        companion_holder.setVisibility(View.GONE);

        homeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        homeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        //Hide the transportation mode bar
        View tMode = homeActivity.findViewById(R.id.transportation_mode_bar);
        tMode.setVisibility(View.GONE);

        //Set the companion
        try {
            ((TextView) actionBar.getCustomView().findViewById(R.id.distance_companion))
                    .setText(companion.getString("time_distance_text"));
            ((TextView) actionBar.getCustomView().findViewById(R.id.duration_companion))
                    .setText(companion.getString("arrival_text"));
            homeActivity.putCompanionMarkers(companion);
            // The slug is stored so that later alert, normal and navigation modes pass the same
            // companion to setCompanionWatching. If a text field is missing, the exception skips
            // the markers, this write and the watching call, but the elevation is still applied.
            sharedPref.edit().putString("watching_slug", companion.getString("slug")).apply();
            //Set the companion whom the user is watching and display it on the map
            homeActivity.setCompanionWatching(companion.getString("slug"), true);
        } catch (JSONException e) {
            Log.e("Companion", e.getMessage());
        }
        if (supportsMaterial) {
            actionBar.setElevation(dpToPixel(4));
        }
    }

    /**
     * This restores the button highlight from the stored value. An unknown value shows walking,
     * and setWalkingMode then stores WALKING.
     */
    public void transportationMode() {
        switch (getTransportationMode()) {
            case Companion.BUSSING:
                setBusingMode(homeActivity.findViewById(R.id.bussing_button));
                break;
            case Companion.DRIVING:
                setDrivingMode(homeActivity.findViewById(R.id.driving_button));
                break;
            case Companion.WALKING:
            default:
                setWalkingMode(homeActivity.findViewById(R.id.walking_button));
                break;
        }
    }

    public void setWalkingMode(View v) {

        // The preference is written only when the value changes.
        if (getTransportationMode() != Companion.WALKING) {
            setTransportationMode(Companion.WALKING);
        }

        // v must be the walking ImageButton, because the other two are looked up by id.
        ImageButton walkingButton = (ImageButton) v;
        ImageButton bussingButton = (ImageButton) homeActivity.findViewById(R.id.bussing_button);
        ImageButton drivingButton = (ImageButton) homeActivity.findViewById(R.id.driving_button);

        walkingButton.setImageResource(R.drawable.ic_walking_opaque);
        bussingButton.setImageResource(R.drawable.ic_bussing);
        drivingButton.setImageResource(R.drawable.ic_driving);

        setBorder(walkingButton, true);
        setBorder(bussingButton, false);
        setBorder(drivingButton, false);

        // This runs after the new value is stored and all three buttons are restyled.
        homeActivity.setMapTraffic();
    }

    public void setBusingMode(View v) {

        // The preference is written only when the value changes.
        if (getTransportationMode() != Companion.BUSSING) {
            setTransportationMode(Companion.BUSSING);
        }

        ImageButton busingButton = (ImageButton) v;
        ImageButton walkingButton = (ImageButton) homeActivity.findViewById(R.id.walking_button);
        ImageButton drivingButton = (ImageButton) homeActivity.findViewById(R.id.driving_button);

        busingButton.setImageResource(R.drawable.ic_bussing_opaque);
        walkingButton.setImageResource(R.drawable.ic_walking);
        drivingButton.setImageResource(R.drawable.ic_driving);

        setBorder(walkingButton, false);
        setBorder(busingButton, true);
        setBorder(drivingButton, false);

        homeActivity.setMapTraffic();
    }

    public void setDrivingMode(View v) {

        // The preference is written only when the value changes.
        if (getTransportationMode() != Companion.DRIVING) {
            setTransportationMode(Companion.DRIVING);
        }

        ImageButton drivingButton = (ImageButton) v;
        ImageButton walkingButton = (ImageButton) homeActivity.findViewById(R.id.walking_button);
        ImageButton bussingButton = (ImageButton) homeActivity.findViewById(R.id.bussing_button);

        drivingButton.setImageResource(R.drawable.ic_driving_opaque);
        walkingButton.setImageResource(R.drawable.ic_walking);
        bussingButton.setImageResource(R.drawable.ic_bussing);

        setBorder(walkingButton, false);
        setBorder(bussingButton, false);
        setBorder(drivingButton, true);

        homeActivity.setMapTraffic();
    }

    private void setBorder(View v, boolean on) {
        // Width 0 with weight 0.33 gives the three buttons equal shares of the row. New params are
        // built on every call, so a margin left from an earlier selection is always reset.
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 0.33f
        );
        if (on) {
            // The selected button gets a 3dp bottom margin and 3dp top padding. At density 2.0
            // that is 6 px each.
            int sideLength = dpToPixel(3);
            llParams.setMargins(0, 0, 0, sideLength);
            v.setPadding(0, sideLength, 0, 0);
        } else {
            llParams.setMargins(0, 0, 0, 0);
            v.setPadding(0, 0, 0, 0);
        }
        v.setLayoutParams(llParams);
    }

    /**
     * This rounds to the nearest pixel. 4dp at density 1.5 gives 6.0 + 0.5, which is 6. 3dp at 1.5
     * gives 4.5 + 0.5, which is 5. It needs the application, so it requires a Home context.
     */
    private int dpToPixel(int dp) {
        float scale = companionApp.getResources().getDisplayMetrics().density;
        return (int) ((dp * scale) + 0.5f);
    }

    private void insertCompanionShield(LinearLayout ll) {
        CircleImageView img = new CircleImageView(homeActivity);
        img.setImageDrawable(homeActivity.getResources().getDrawable(R.drawable.ic_shield));
        // The shield bubble is at least 60dp square, with 7dp of padding on each side.
        img.setMinimumHeight(dpToPixel(60));
        img.setMinimumWidth(dpToPixel(60));
        img.changeMode(true);
        img.setPadding(dpToPixel(7), 0, dpToPixel(7), 0);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The view is kept in bubbles as well as added to the layout.
        bubbles.add(img);
        ll.addView(img);
    }

    public void updateCompanions() {
        LinearLayout ll = (LinearLayout) homeActivity.findViewById(R.id.companion_holder);
        // removeAllViewsInLayout does not request a layout itself, and the addView that follows
        // does.
        ll.removeAllViewsInLayout();
        bubbles.clear();
        insertCompanionShield(ll);
    }

    /**
     * This looks up a contact Data row by _ID and decodes its photo blob. It returns null when
     * there is no cursor, no row, no blob, or bytes that cannot be decoded.
     */
    private Bitmap queryContactImage(int imageDataRow) {

        Cursor c = homeActivity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                ContactsContract.CommonDataKinds.Photo.PHOTO
        }, ContactsContract.Data._ID + "=?", new String[]{
                Integer.toString(imageDataRow)
        }, null);


        byte[] imageBytes = null;
        if (c != null) {
            if (c.moveToFirst()) {
                imageBytes = c.getBlob(0);
            }
            // The cursor is closed before decoding, so it is released even when no row matched.
            c.close();
        }
        Bitmap bitmap = null;
        if (imageBytes != null) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }

        return bitmap;
    }

}
