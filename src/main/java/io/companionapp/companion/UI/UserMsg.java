/*
 * Builds and shows the app's dialogs and turns the user's answers into trip and safety state
 * changes. Most methods build a padded TextView as the dialog body, then attach button listeners.
 * A listener may send a DatabaseManager request with the stored token and route_id, and may also
 * report the state through sendParse when a location is known. Listeners also write the user's
 * status to the "connectionMethod" preference and switch the screen state through the Mode object
 * the caller passes in. Some paths cast the context to Activity or Home, so those methods need
 * such a context.
 */
package io.companionapp.companion.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import io.companionapp.companion.AsyncCallback;
import io.companionapp.companion.Companion;
import io.companionapp.companion.Custom.CircleProgress;
import io.companionapp.companion.DatabaseManager;
import io.companionapp.companion.Home;
import io.companionapp.companion.Onboarding.Onboarding;
import io.companionapp.companion.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every dialog is built from the context given to the constructor, so that context must be able to
 * show windows. areYouOK needs it to be an Activity, and the trip-ending paths need it to be a
 * Home.
 */
public class UserMsg {
    /*
    Class that creates AlertDialogs to communicate with user
     */

    private Context context;
    /**
     * Default shared preferences, read when a listener fires rather than when the dialog is built.
     * A value changed between showing a dialog and pressing a button is therefore the one sent.
     */
    private SharedPreferences sharedPref;
    /**
     * Seconds left in the areYouOK countdown. It is an instance field so the TimerTask can
     * decrement it. A second areYouOK call on the same UserMsg resets the counter that both timers
     * read.
     */
    private int timerValue;

    /**
     * Caches the default SharedPreferences for the context, so every method below reads the same
     * preference store.
     */
    public UserMsg(Context context) {
        this.context = context;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Shows a server message. Only a type equal to "confirmation" gets Yes/No buttons, and every
     * other type gets a single Dismiss button. type must be non-null, because equals is called on
     * it.
     */
    public void showPush(String message, String type, final String routeID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView msg = new TextView(context);

        // read message
        msg.setText(message);

        // message appearance
        msg.setTextSize(18);
        // Text size 18, a line-spacing multiplier of 1.2 and 20dp padding form the body style that
        // most dialogs below repeat.
        msg.setLineSpacing(0, 1.2f);
        // Padding is given in dp and converted, so the margin has the same physical size on
        // screens of any density.
        int pad = dpToPixel(20);
        msg.setPadding(pad, pad, pad, pad);

        // The title is a literal string rather than a resource, so it is not translated.
        builder.setTitle("Companion Notification");
        builder.setView(msg);

        // check the type of push notification
        if (type.equals("confirmation")) {

            // push requires confirmation
            builder.setPositiveButton(context.getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        // Yes sends a "confirm" request with the user's stored id and the routeID
                        // captured from the push. The response is ignored.
                        public void onClick(DialogInterface dialog, int id) {

                            // confirmed
                            DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "confirm", new AsyncCallback() {
                                @Override
                                public void onTaskCompleted(String response) {
                                    // don't need to do anything
                                }
                            });
                            // execute takes the user id first and the route id second.
                            dm.execute(sharedPref.getString("id", ""), routeID);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                // No sends nothing; the dialog only closes.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
        } else {

            // no confirmation necessary
            builder.setNeutralButton(context.getString(R.string.dismiss),
                    new DialogInterface.OnClickListener() {
                        // The Dismiss button only closes the dialog.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
        }

        // The builder is created and shown in one step, so every call shows a new dialog.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // lets the user pick which active companion to follow
    public void showCompanions() {
        // instantiate Mode class in order to use companionMode()
        final Mode mode = new Mode(context);

        // The names keep the same order as the stored JSON array, so a list position doubles as
        // the array index used later.
        ArrayList<String> names = new ArrayList<>();

        // If the stored value is absent, is not a JSON array, or has an entry without user.name,
        // the catch shows a toast and no dialog opens.
        try {
            // The "active_companions" preference is expected to hold a JSON array of objects, each
            // with a "user" object that has a "name".
            JSONArray data = new JSONArray(sharedPref.getString("active_companions", ""));

            // Every entry must have a name. One bad entry aborts the whole list and shows the
            // error toast instead of skipping that entry.
            for (int i = 0; i < data.length(); i++) {
                // collect the name of each companion's user
                names.add(((JSONObject) data.get(i)).getJSONObject("user").getString("name"));
            }

        } catch (Exception e) {
            // Any failure while reading the names ends the method here, so no dialog is shown.
            Toast t = Toast.makeText(context, R.string.contact_retrieve_error, Toast.LENGTH_LONG);
            t.show();
            // With zero names, neither branch below runs, and the method ends without any
            // feedback.
            return;
        }

        // if the list has at least one entry
        if (names.size() >= 1) {
            // A single companion is followed without asking, and the method returns before any
            // dialog is built.
            if (names.size() == 1) {
                // there is only one companion, follow it directly
                try {
                    // The preference is parsed again to get the full JSON object, because names
                    // holds only the strings.
                    JSONArray activeCompanions = new JSONArray(sharedPref.getString("active_companions", ""));
                    // For a single companion, companionMode gets the name at index 0 and the JSON
                    // object at index 0.
                    mode.companionMode(names.get(0), activeCompanions.getJSONObject(0));
                    // This return skips the chooser dialog only when companionMode ran without a
                    // JSONException.
                    return;
                } catch (JSONException e) {
                    // If the second parse fails, the error is logged and control falls through.
                    // The chooser dialog is then shown even for one companion.
                    Log.e("Companion", e.getMessage());
                }
            }
            // create dialog to ask user which companion they wish to follow
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Layout for dialog using ListView
            LinearLayout ll = new LinearLayout(context);

            // ListView is created:
            ListView lv = new ListView(context);
            // The ListView sits inside a LinearLayout wrapper, which becomes the dialog's custom
            // view.
            ll.addView(lv);

            // ListView settings
            lv.setMinimumHeight(60);
            // These padding and minimum-height values are raw pixels, not converted through
            // dpToPixel, so their size varies with screen density.
            lv.setPadding(0, 20, 0, 20);
            // The list fills the dialog's width and is only as tall as its content.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // These layout params take effect because the parent is a LinearLayout.
            lv.setLayoutParams(lp);

            // The built-in simple_list_item_1 row shows each name as one line of text.
            ArrayAdapter arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names);
            // Row positions match the names list.
            lv.setAdapter(arrayAdapter);

            // finish creating dialog
            builder.setView(ll);
            // The title is hardcoded, like the push title.
            builder.setTitle("Current Companions:");
            // Cancel closes the chooser without following anyone.
            builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // dialog is final so the item listener can dismiss it after a pick.
            final AlertDialog dialog = builder.create();
            // The dialog is shown before the click listener is set. This is harmless, because
            // clicks are handled on the same UI thread after this method returns.
            dialog.show();

            // A tap follows the companion whose list position matches its index in the stored
            // array.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // position indexes both names and the freshly parsed array. These stay aligned
                // only while "active_companions" is unchanged since the list was built.
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // A parse failure is only printed, but the dialog is still dismissed below.
                    try {
                        // The preference is read again at tap time, so it holds the current stored
                        // array rather than a copy from when the dialog opened.
                        JSONArray activeCompanions = new JSONArray(sharedPref.getString("active_companions", ""));
                        // companionMode receives the tapped name and its JSON object.
                        mode.companionMode(names.get(position), activeCompanions.getJSONObject(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Dismissed whether or not companionMode succeeded.
                    dialog.dismiss();
                }
            });
        }
    }

    // state 2: alert mode -- when calling emergency authorities
    public void emergency(final Mode mode) {
        // The call button and message default to the standard texts. They are swapped below when
        // the stored "country_enum" is "0".
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView msg = new TextView(context);

        // This label is used when a country number is stored.
        String confirmButton = context.getResources().getString(R.string.call);
        msg.setText(context.getResources().getString(R.string.emergency_dialog));

        // When "country_enum" is missing, getString returns the default "0", so the alternate
        // texts are shown.
        if (sharedPref != null) {
            // "0" means no emergency number is known, and the alternate texts are shown instead.
            if (sharedPref.getString("country_enum", "0").equals("0")) {
                // The alternate label fits the case where the button places no call.
                confirmButton = context.getResources().getString(R.string.call_alt);
                msg.setText(context.getResources().getString(R.string.emergency_dialog_alt));
            }
        }

        // message appearance
        msg.setTextSize(18);
        // Same body styling as the other dialogs.
        msg.setLineSpacing(0, 1.2f);
        // 20dp is converted to pixels for the current screen.
        int pad = dpToPixel(20);
        msg.setPadding(pad, pad, pad, pad);

        // No title is set; the message view is the whole body.
        builder.setView(msg);
        // Confirming places the call if possible and then always escalates. Tracking, alertMode, a
        // "request" ping, an optional Parse report and the status_emergency status all run even
        // when no call is made.
        builder.setPositiveButton(confirmButton,
                new DialogInterface.OnClickListener() {
                    // Each step below runs even if no call is placed.
                    public void onClick(DialogInterface dialog, int id) {

                        // call the emergency number stored for the country
                        String uri = "tel:" + sharedPref.getString("country_enum", "0");
                        // ACTION_CALL dials the number directly instead of opening the dialer.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // The number comes from "country_enum"; for example, a stored value of 112
                        // gives the URI "tel:112".
                        intent.setData(Uri.parse(uri));

                        // The call Intent is built first but only started when a real number is
                        // stored.
                        if (sharedPref != null) {
                            // no call is placed when the number is "0"
                            if (!sharedPref.getString("country_enum", "0").equals("0")) {
                                // Started from the dialog's context.
                                context.startActivity(intent);
                            }
                        }

                        ((Companion) context.getApplicationContext())
                                .setTrackerData("Alert_mode", "Police_called", "Alert_mode_police", 0L);

                        // Change the state to the ALERT mode
                        mode.alertMode();

                        // The route id defaults to "0" here, while the other pings default to an
                        // empty string.
                        DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "ping", new AsyncCallback() {
                            // Nothing in the emergency path waits for the ping's reply.
                            @Override
                            public void onTaskCompleted(String response) {
                                // don't need to do anything
                            }
                        });
                        // state is REQUEST because person needs immediate help
                        dm.execute(sharedPref.getString("route_id", "0"), "request");

                        // also using parse
                        Location currentLocation = ((Companion) context.getApplicationContext()).getLocation();
                        // The Parse report is skipped when the app has no last known location yet.
                        // The server ping above is sent regardless.
                        if (currentLocation != null) {
                            // The state is reported as "emergency" with the stored user name,
                            // phone number and current coordinates.
                            dm.sendParse("emergency", sharedPref.getString("userName", ""), sharedPref.getString("phone_number", ""), currentLocation.getLatitude(), currentLocation.getLongitude());
                        }

                        // set user state to "emergency"
                        sharedPref.edit().putString("connectionMethod", "status_emergency").apply();
                    }
                }).setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel leaves the mode and status unchanged.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Created and shown right away.
        AlertDialog dialog = builder.create();
        // Nothing is sent until the user presses the call button.
        dialog.show();
    }

    // alert mode -- asks the user to confirm sending an alert
    public void alert() {
        // Two dialogs are involved. This one asks for confirmation, and the Yes handler opens a
        // second one to acknowledge that the alert was sent.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Body view for the confirmation question.
        TextView msg = new TextView(context);

        // create the content
        msg.setText(context.getResources().getString(R.string.alert_dialog));

        // message appearance
        msg.setTextSize(18);
        // Standard body style.
        msg.setLineSpacing(0, 1.2f);
        // 20dp padding.
        int pad = dpToPixel(20);
        msg.setPadding(pad, pad, pad, pad);

        // The TextView is the dialog's only content.
        builder.setView(msg);
        // when the dialog is confirmed
        builder.setPositiveButton(context.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    // Unlike emergency, this path does not call a Mode method. It marks the user
                    // as "status_nervous", starts the app's alert timeout and reports "nervous".
                    public void onClick(DialogInterface dialog, int id) {

                        // A "ping" request with an ignored response.
                        DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "ping", new AsyncCallback() {
                            // The callback is empty, so a failed ping is not shown to the user.
                            @Override
                            public void onTaskCompleted(String response) {
                                // don't need to do anything
                            }
                        });

                        // send a request to the server
                        dm.execute(sharedPref.getString("route_id", ""), "request");

                        ((Companion) context.getApplicationContext()).setTrackerData("Alert_mode", "Alert_mode_started", "Alert_mode_start", 0L);

                        // set state of user to "status_nervous"
                        sharedPref.edit().putString("connectionMethod", "status_nervous").apply();

                        ((Companion) context.getApplicationContext()).setAlertTimeout();

                        // also using parse
                        Location currentLocation = ((Companion) context.getApplicationContext()).getLocation();
                        // The Parse report is only sent when a location is available.
                        if (currentLocation != null) {
                            // The state is reported as "nervous" together with the current
                            // coordinates.
                            dm.sendParse("nervous", sharedPref.getString("userName", ""), sharedPref.getString("phone_number", ""), currentLocation.getLatitude(), currentLocation.getLongitude());
                        }

                        // This inner builder and TextView shadow the outer ones. They build a
                        // separate acknowledgement dialog, using the same context.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Body view for the acknowledgement.
                        TextView msg = new TextView(context);

                        // Confirms that the alert was sent.
                        msg.setText(context.getResources().getString(R.string.alert_confirm));
                        // message appearance
                        msg.setTextSize(18);
                        // Same styling as the outer dialog.
                        msg.setLineSpacing(0, 1.2f);
                        // 20dp padding.
                        int pad = dpToPixel(20);
                        // Same padding on all sides.
                        msg.setPadding(pad, pad, pad, pad);
                        // The acknowledgement has only this view and one button.
                        builder.setView(msg);

                        // The only button closes the acknowledgement and does nothing else.
                        builder.setPositiveButton(context.getResources().getString(R.string.dismiss),
                                new DialogInterface.OnClickListener() {
                                    // Empty handler.
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        // The acknowledgement opens only after the alert steps above have run.
                        builder.create().show();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            // Cancel sends nothing.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        // Shows the confirmation question.
        AlertDialog dialog = builder.create();
        // Nothing is sent until Yes is pressed.
        dialog.show();
    }

    // i'm okay button in dialog
    public void imOK(final Mode mode) {
        // The dialog has a single button. Dismissing it is what records the user as safe.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Body view.
        TextView msg = new TextView(context);

        // create the content
        msg.setText(context.getResources().getString(R.string.imok_dialog));

        // message appearance
        msg.setTextSize(18);
        // Standard styling.
        msg.setLineSpacing(0, 1.2f);
        // 20dp padding.
        int pad = dpToPixel(20);
        // Padding on all sides.
        msg.setPadding(pad, pad, pad, pad);
        // The only content.
        builder.setView(msg);

        // The Dismiss button returns the user to their previous mode and tells the server "ok".
        builder.setPositiveButton(context.getResources().getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    // Runs the steps in order: restore the mode, ping "ok", report "normal", then
                    // store status_normal.
                    public void onClick(DialogInterface dialog, int id) {
                        // A previous navigation mode returns to navMode. Every other value returns
                        // to normalMode.
                        int modeNum = mode.getPreviousMode();

                        // switch back to previous mode
                        if (modeNum == Companion.NAV) {
                            // Resumes navigation.
                            mode.navMode();
                        } else {
                            // Any other previous mode falls back to normal.
                            mode.normalMode();
                        }

                        // tell the server that the user is OK

                        DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "ping", new AsyncCallback() {
                            // The reply to the "ok" ping is ignored.
                            @Override
                            public void onTaskCompleted(String response) {
                                // don't need to do anything
                            }
                        });

                        // OK -> user is fine
                        dm.execute(sharedPref.getString("route_id", ""), "ok");

                        // also using parse
                        Location currentLocation = ((Companion) context.getApplicationContext()).getLocation();
                        // The Parse report is only sent with a known location.
                        if (currentLocation != null) {
                            // Reports "normal" with the current coordinates.
                            dm.sendParse("normal", sharedPref.getString("userName", ""), sharedPref.getString("phone_number", ""), currentLocation.getLatitude(), currentLocation.getLongitude());
                        }

                        // store the user's state
                        sharedPref.edit().putString("connectionMethod", "status_normal").apply();
                    }
                });
        // Builds the single-button dialog.
        AlertDialog dialog = builder.create();
        // Shown immediately.
        dialog.show();
    }

    /**
     * Tells the user that the stored auth token is unusable and sends them to onboarding.
     */
    public void corruptAuthToken() {

        // A non-cancelable dialog, so back and outside taps cannot close it; only OK does.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Body view.
        TextView msg = new TextView(context);

        // create the content
        msg.setText(context.getResources().getString(R.string.corrupt_token));

        // message appearance
        msg.setTextSize(18);
        // Standard styling.
        msg.setLineSpacing(0, 1.2f);
        // 20dp padding.
        int pad = dpToPixel(20);
        // Padding on all sides.
        msg.setPadding(pad, pad, pad, pad);
        // The only content.
        builder.setView(msg);

        // Without this line, the user could dismiss the dialog and stay on a screen that has no
        // valid token.
        builder.setCancelable(false);

        // OK opens the Onboarding activity.
        builder.setPositiveButton(context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    // The OK handler.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // onboard user
                        Intent intent = new Intent(((Companion) context.getApplicationContext()).getCurrentActivity(), Onboarding.class);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is
                        // not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The Intent's component comes from the current activity, while
                        // context.startActivity launches it.
                        context.startActivity(intent);
                    }
                });

        // Built with setCancelable(false).
        AlertDialog dialog = builder.create();
        // Shown at once.
        dialog.show();
    }

    /**
     * A single-button dialog telling the user that a verification was sent. It changes no state.
     */
    public void sentVerification() {

        // Plain builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Body view.
        TextView msg = new TextView(context);

        // create the content
        msg.setText(context.getResources().getString(R.string.sent_verification));

        // message appearance
        msg.setTextSize(18);
        // Standard styling.
        msg.setLineSpacing(0, 1.2f);
        // 20dp padding.
        int pad = dpToPixel(20);
        // Padding on all sides.
        msg.setPadding(pad, pad, pad, pad);
        // The only content.
        builder.setView(msg);

        // Dismiss only closes the dialog.
        builder.setPositiveButton(context.getResources().getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    // Empty handler.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                });

        // Built from the builder.
        AlertDialog dialog = builder.create();
        // Shown immediately.
        dialog.show();
    }

    /**
     * Asks the user to turn location on. OK opens the system location settings screen.
     */
    public void showLocationSettingsDialog() {

        // Builder for the location prompt.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Body view.
        TextView msg = new TextView(context);

        // create the content
        msg.setText(context.getString(R.string.need_location_enabled));

        // message appearance
        msg.setTextSize(18);
        // Standard line spacing.
        msg.setLineSpacing(0, 1.2f);
        // Padding is 15dp here rather than the 20dp used elsewhere.
        int pad = dpToPixel(15);
        // Padding on all sides.
        msg.setPadding(pad, pad, pad, pad);

        // The only content.
        builder.setView(msg);
        // OK leaves the app for the system settings. The app is not told whether location was
        // actually turned on.
        builder.setPositiveButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    // The settings screen is launched from the dialog's context.
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the system location source settings.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

        // does nothing if dismissed (can keep asking about this)
        builder.setNegativeButton(context.getString(R.string.not_now), null);
        // Not now and outside taps close the dialog with no action.
        AlertDialog dialog = builder.create();
        // Shown immediately.
        dialog.show();
    }

    // shown when the user has arrived; ends the trip on dismiss
    public void arrived(final Mode mode) {
        // Builder for the arrival dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView msg = new TextView(context);

        // Arrival message, with the same styling as the other dialogs.
        msg.setText(context.getResources().getString(R.string.arrival));
        // Text size 18.
        msg.setTextSize(18);
        // 1.2 line-spacing multiplier.
        msg.setLineSpacing(0, 1.2f);
        // 20dp padding.
        int pad = dpToPixel(20);
        // Padding on all sides.
        msg.setPadding(pad, pad, pad, pad);

        // The only content.
        builder.setView(msg);
        // Dismiss ends the trip on the server with force "false". The local cleanup waits for that
        // request's callback.
        builder.setPositiveButton(context.getResources().getString(R.string.dismiss),
                new DialogInterface.OnClickListener() {
                    // The steps run in the order request, reset route_id, then mode().
                    public void onClick(DialogInterface dialog, int id) {

                        // The callback casts the context to Home, so arrived needs a Home context.
                        DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "end", new AsyncCallback() {
                            // Cleanup runs on both success and failure; a null response only adds
                            // the error toast.
                            @Override
                            public void onTaskCompleted(String response) {
                                // ending the trip on the server failed
                                if (response == null) {
                                    // The application context is used for the toast, so it can
                                    // show even after the dialog is gone.
                                    Toast toast = Toast.makeText(context.getApplicationContext(), R.string.end_trip_error, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                // remove triggers (for beacons and geofences etc.)
                                ((Companion) context.getApplicationContext()).unregisterTriggers();

                                // remove all markers
                                if (((Home) context).map != null) {
                                    ((Home) context).map.clear();
                                }

                                // place a marker at the user's current location
                                if (((Companion) context.getApplicationContext()).getLocation() != null) {
                                    // This uses the location held by the app at callback time, not
                                    // at the moment the button was pressed.
                                    LatLng current = new LatLng(((Companion) context.getApplicationContext()).getLocation().getLatitude(), ((Companion) context.getApplicationContext()).getLocation().getLongitude());
                                    ((Home) context).locPicker = ((Home) context).map.addMarker(new MarkerOptions().position(current).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_default)));
                                }

                                // Normal mode is entered only after the server replies.
                                mode.normalMode();
                            }
                        });
                        // execute reads route_id before the next line resets it, so the request
                        // carries the route being ended.
                        dm.execute(sharedPref.getString("route_id", ""), "false");
                        // "0" marks that no route is active.
                        sharedPref.edit().putString("route_id", "0").apply();

                        // mode.mode() runs straight away. The callback below runs only when the
                        // "end" request completes, and then it clears triggers and markers and
                        // calls normalMode. Unlike endTripTask, this path leaves the alarms
                        // untouched.
                        mode.mode();
                    }
                });

        // Built from the builder.
        AlertDialog dialog = builder.create();
        // Shown immediately.
        dialog.show();
    }

    // asks the user whether they are OK and raises an alert if no answer comes in time
    public void areYouOK(final Mode mode) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);

        // should countdown for 15sec
        timerValue = 15;

        // custom dialog
        final Dialog dialog = new Dialog(context, R.style.AppTheme_NoAB);
        // A custom Dialog with no title bar, a translucent background and the are_you_ok layout.
        // It is used instead of an AlertDialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The app_fore_transparent color fills the window behind the layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.app_fore_transparent)));
        // The layout must contain the areYouOk_progress and areYouOk views used below.
        dialog.setContentView(R.layout.are_you_ok);
        // A touch outside closes the dialog, but only the areYouOk click cancels the timer. The
        // countdown keeps running after an outside tap.
        dialog.setCanceledOnTouchOutside(true);

        // everything is set up, now show the dialog
        dialog.show();

        // Timer runs its tasks on a background thread, so each tick posts its work to the UI
        // thread. This requires the context to be an Activity.
        final Timer mTimer = new Timer();
        // Each tick either shows the remaining seconds or, at zero, escalates to an alert.
        final TimerTask mTimerTask = new TimerTask() {
            // The background thread only forwards work to the UI thread.
            @Override
            public void run() {

                ((Activity) context).runOnUiThread(new Runnable() {
                    // UI updates and mode changes happen here on the main thread.
                    @Override
                    public void run() {
                        // Perform on UI thread
                        if (timerValue <= 0) {

                            // countdown finished, send a request ping
                            DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "ping", new AsyncCallback() {
                                // The ping's reply is ignored.
                                @Override
                                public void onTaskCompleted(String response) {
                                    // don't need to do anything
                                }
                            });
                            // A "request" ping is sent when nobody answered within the countdown.
                            dm.execute(sharedPref.getString("route_id", ""), "request");

                            // Cancelling inside the last tick stops further ticks, so the alert
                            // path runs only once per timer.
                            mTimer.purge();
                            // A cancelled Timer cannot be rescheduled; a new areYouOK call creates
                            // a new one.
                            mTimer.cancel();

                            // The dialog is closed before switching the screen to alert mode.
                            dialog.dismiss();

                            // Change the state to the ALERT mode
                            mode.alertMode();

                            // also using parse
                            Location currentLocation = ((Companion) context.getApplicationContext()).getLocation();
                            // The Parse report is only sent with a known location.
                            if (currentLocation != null) {
                                // The state is reported as "triggered_alert".
                                dm.sendParse("triggered_alert", sharedPref.getString("userName", ""), sharedPref.getString("phone_number", ""), currentLocation.getLatitude(), currentLocation.getLongitude());
                            }

                            // set user state to "triggered_alert"
                            sharedPref.edit().putString("connectionMethod", "status_triggered_alert").apply();

                        } else {
                            ((CircleProgress) dialog.findViewById(R.id.areYouOk_progress)).setProgress(timerValue);
                            // Trace: ticks at 0s to 14s show 15 down to 1. The tick at 15s sees 0
                            // and raises the alert, so the user has about 15 seconds.
                            timerValue--;
                        }
                    }
                });
            }
        };
        // The first run is immediate and then repeats every 1000 ms.
        mTimer.schedule(mTimerTask, 0, 1000);

        // user confirmed being OK, stop the countdown
        dialog.findViewById(R.id.areYouOk).setOnClickListener(new View.OnClickListener() {
            // Stops the countdown without sending anything to the server and without changing the
            // mode.
            @Override
            public void onClick(View v) {
                // Removes cancelled tasks from the timer's queue.
                mTimer.purge();
                // After cancel, no further ticks are scheduled, so the alert path cannot start
                // later.
                mTimer.cancel();
                // Closes the countdown dialog.
                dialog.dismiss();
            }
        });
    }

    // end trip for user
    private void endTripTask(final Mode mode, String force) {
        // Unlike arrived, the local cleanup here runs at once, without waiting for the server. The
        // callback only reports a failure.
        DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "end", new AsyncCallback() {
            // A null response means the end request failed.
            @Override
            public void onTaskCompleted(String response) {
                // ending the trip on the server failed
                if (response == null) {
                    // The error is shown, but the local state has already been reset.
                    Toast toast = Toast.makeText(context, R.string.end_trip_error, Toast.LENGTH_LONG);
                    // Shown once per failed request.
                    toast.show();
                }
            }
        });
        // force is sent as the second argument: "true" from the confirmed dialog, "false"
        // otherwise. The current route_id is read before the reset below.
        dm.execute(sharedPref.getString("route_id", ""), force);

        // reset the stored route id
        sharedPref.edit().putString("route_id", "0").apply();

        // cancel all alarms associated with user route
        ((Companion) context.getApplicationContext()).cancelAlarm();

        // disable triggers because the user is back to normal mode
        ((Companion) context.getApplicationContext()).unregisterTriggers();

        // remove all markers
        if (((Home) context).map != null) {
            ((Home) context).map.clear();
        }

        // change mode to normal mode
        mode.normalMode();

        // The marker is placed after normalMode. The context must be a Home whose map is
        // available, because addMarker is called on it.
        if (((Companion) context.getApplicationContext()).getLocation() != null) {
            // place a marker to the user's current location
            LatLng current = new LatLng(((Companion) context.getApplicationContext()).getLocation().getLatitude(), ((Companion) context.getApplicationContext()).getLocation().getLongitude());
            ((Home) context).locPicker = ((Home) context).map.addMarker(new MarkerOptions().position(current).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_default)));
        }
    }

    // endTrip with an optional confirmation dialog
    public void endTrip(Boolean showDialog, final Mode mode) {
        // showDialog is unboxed, so it must be non-null.
        if (showDialog) {
            // confirmation is required
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Body view for the confirmation.
            TextView msg = new TextView(context);

            // Asks the user to confirm ending the trip.
            msg.setText(context.getResources().getString(R.string.endtrip_dialog));
            // Text size 18.
            msg.setTextSize(18);
            // 1.2 line-spacing multiplier.
            msg.setLineSpacing(0, 1.2f);
            // 20dp padding.
            int pad = dpToPixel(20);
            // Padding on all sides.
            msg.setPadding(pad, pad, pad, pad);

            // The only content.
            builder.setView(msg);

            // add Yes and Cancel buttons
            builder.setPositiveButton(context.getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        // A confirmed end sends force "true", and tracking runs after the local
                        // reset.
                        public void onClick(DialogInterface dialog, int id) {

                            // Runs the request and the local cleanup immediately.
                            endTripTask(mode, "true");

                            ((Companion) context.getApplicationContext()).setTrackerData("Trips", "End_pressed", "end_route", 0L);
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                // Cancel leaves the trip running.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

            // Built from the builder.
            AlertDialog dialog = builder.create();
            // Nothing happens until a button is pressed.
            dialog.show();

        } else {
            // confirmation not required, skip directly to endTripTask
            endTripTask(mode, "false");
        }
    }

    // convert dp units to px units
    private int dpToPixel(int dp) {
        // get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // convert the dp to pixels
        return (int) (dp * scale + 0.5f);
    }
}
