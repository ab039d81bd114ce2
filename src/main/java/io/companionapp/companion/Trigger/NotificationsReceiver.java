/*
 * Customises the Parse push receiver in two places. Opening a notification starts Home with the
 * push's alert text, an optional route id and a push type derived from the alert. Receiving a push
 * refetches the companion list using the stored token and records the outcome in default shared
 * preferences. After that fetch completes, Home.notificationReceiver, when non-null, gets
 * notificationReceived().
 */
package io.companionapp.companion.Trigger;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.parse.ParsePushBroadcastReceiver;

import io.companionapp.companion.AsyncCallback;
import io.companionapp.companion.DatabaseManager;
import io.companionapp.companion.Home;
import io.companionapp.companion.R;

import org.json.JSONObject;

/**
 * Uses Parse's push notification service.
 */
public class NotificationsReceiver extends ParsePushBroadcastReceiver {
    public static final String PARSE_DATA_KEY = "com.parse.Data";

    private SharedPreferences sharedPref;

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        return super.getNotification(context, intent);
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        Intent i = new Intent(context.getApplicationContext(), Home.class);
        // setFlags replaces all flags, so NEW_TASK must be added afterwards rather than set.
        i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // JSONObject.getString throws when "alert" is missing, which jumps to the catch with
            // only the extras added so far.
            JSONObject json = new JSONObject(intent.getExtras().getString(PARSE_DATA_KEY));
            i.putExtra("push_message", json.getString("alert"));

            if (json.has("route_id"))
                i.putExtra("push_routeID", json.getString("route_id"));

            // An alert containing "requested that you be" is tagged "confirmation"; every other
            // alert is tagged "message".
            if (json.getString("alert").contains("requested that you be"))
                i.putExtra("push_type", "confirmation");
            else
                i.putExtra("push_type", "message");
        }
        catch(Exception e) {
            Log.e("Companion", e.getMessage());
        }
        // Home is started even when parsing failed.
        context.startActivity(i);
    }

    @Override
    protected void onPushReceive(final Context context, Intent intent) {
        super.onPushReceive(context, intent);

        // Stored in the field so the asynchronous callback below can reach the same preferences.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Notification received... get new list of companions.
        Log.i("Companion", "Push received: " +  intent.getExtras().getString(PARSE_DATA_KEY));

        try {
            // With no stored token an empty string is sent.
            DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "retrieve", new AsyncCallback() {
                @Override
                public void onTaskCompleted(String retrievedCompanions) {
                    // A null result only shows a toast and leaves both preferences as they were.
                    if (retrievedCompanions == null) {
                        Toast.makeText(context.getApplicationContext(), R.string.generic_request_error, Toast.LENGTH_LONG).show();
                    } else if (!retrievedCompanions.equals("error")) {
                        sharedPref.edit().putBoolean("hasCompanions", true).apply();
                        // On "error" only hasCompanions becomes false, and any earlier
                        // active_companions string is kept.
                        sharedPref.edit().putString("active_companions", retrievedCompanions).apply();
                    } else {
                        sharedPref.edit().putBoolean("hasCompanions", false).apply();
                    }

                    // notify Home if it has registered a receiver
                    if (Home.notificationReceiver != null) {
                        Home.notificationReceiver.notificationReceived();
                    }
                }
            });
            // Exceptions thrown while building or starting the request are only printed, and no
            // preference changes.
            dm.execute();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
