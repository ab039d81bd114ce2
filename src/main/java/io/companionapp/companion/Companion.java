/*
 * Application subclass created before any activity or service, holding state they share: the
 * activity in front, the last location from BackgroundTasks, the trigger receivers and the
 * check-in alarm. onCreate sets up Parse push, subscribing to a per-device channel once the
 * installation is saved, then Segment analytics and Facebook, and prepares the Intent that start
 * and stop location updates use for BackgroundTasks. The mode and transport constants are compared
 * with values stored in preferences across the app. sendPushToken sends the stored device token to
 * the server through DatabaseManager and clears the auth token on a 401 reply.
 */
package io.companionapp.companion;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseCrashReporting;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import io.companionapp.companion.Contacts.ContactActivity;
import io.companionapp.companion.Trigger.AlarmReceiver;
import io.companionapp.companion.Trigger.DropReceiver;
import io.companionapp.companion.Trigger.HeadphoneReceiver;
import io.companionapp.companion.UI.Mode;
import io.companionapp.companion.UI.UserMsg;

import java.util.Arrays;

/**
 * Application class: initializes Parse push, analytics and Facebook, and holds
 * shared state such as the current activity, the last location, alarms and triggers.
 */
public class Companion extends MultiDexApplication {
    /**
     * Mode values stored under "current_mode" and returned by Mode.getMode; BackgroundTasks tests
     * for NAV.
     */
    public static final int NORMAL = 0;
    public static final int NAV = 1;
    public final static int ALERT = 2;
    public final static int COMPANION = 3;
    /**
     * Transport values returned by Mode.getTransportationMode; registerTriggers arms the drop
     * trigger only for WALKING.
     */
    public final static int WALKING = 4;
    public final static int BUSSING = 5;
    public final static int DRIVING = 6;

    /**
     * The general PubNub channel: ConnectionManager also publishes every update here, and it is
     * the fallback slug when none is stored.
     */
    public static final String GEN_SLUG = "YuICHsd_sQj5kDYJ1SCWYQyupUP5080gQ4uGJshNVOqQ";
    private SharedPreferences sharedPref;
    private ParseInstallation parseInstallation;

    private Intent background_service;
    private Location myLocation;
    private HeadphoneReceiver headphoneTriggerReceiver;
    private DropReceiver dropTriggerReceiver;
    private AlarmReceiver alarmReceiver;
    /**
     * Null until setCurrentActivity is called; BackgroundTasks and sendPushToken test it with
     * instanceof before touching the UI.
     */
    private Activity mCurrentActivity = null;

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * The server URL can be replaced through the "companion.parse" system property. Subscription
     * runs in the save callback whatever the exception, because it reads the device token from the
     * saved installation.
     */
    private void initParse() {
        ParseCrashReporting.enable(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.APPLICATION_ID))
                .clientKey(getString(R.string.CLIENT_KEY))
                .server(System.getProperty("companion.parse", "https://api.parse.com/1/")).build());
        parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException exception) {
                subscribeParse();
            }
        });
    }

    /**
     * Stores the device token as "parseID", which initGoogleAnalytics and sendPushToken read, and
     * subscribes to "companion" plus the token only when "pref_receive_push" is on (default true).
     */
    public void subscribeParse() {
        if (parseInstallation != null) {
            String deviceToken = (String) parseInstallation.get("deviceToken");
            if (deviceToken != null) {
                sharedPref.edit().putString("parseID", deviceToken).apply();
                if (sharedPref.getBoolean("pref_receive_push", true)) {
                    ParsePush.subscribeInBackground("companion" + deviceToken);
                    parseInstallation.addAllUnique("channels",
                            Arrays.asList("companion" + deviceToken, ""));
                    parseInstallation.saveInBackground();
                }
            }
        }
    }

    /**
     * Dereferences parseInstallation without a check, so it must run after initParse in onCreate.
     */
    public void unsubscribeParse() {
        String deviceToken = (String) parseInstallation.get("deviceToken");
        ParsePush.unsubscribeInBackground("companion" + deviceToken);
        parseInstallation.saveInBackground();
    }

    /**
     * Identifies the user only when a "parseID" is already stored; subscribeParse writes it
     * asynchronously after the installation save, so a value from an earlier run is usually what
     * is found here.
     */
    private void initGoogleAnalytics() {
        if (!sharedPref.getString("parseID", "anonymous").equals("anonymous")) {
            Analytics.with(this).identify(sharedPref.getString("parseID", "anonymous"));
        }
    }

    /**
     * The action becomes the event name; category, label and value go in as event properties.
     */
    public void setTrackerData(String category, String action, String label, Long data) {
        Log.d("Companion", "Google Analytics - Sending action hit for: " + category + "-" + action + "-" + label + "-" + data);
        Analytics.with(this).track(action, new Properties()
                .putValue("category", category)
                .putValue("label", label)
                .putValue("value", data));
    }

    public void setScreenData(String screenName) {
        Log.d("Companion", "Google Analytics - Sending Screen hit for: " + screenName);
        Analytics.with(this).screen("All", screenName);
    }

    /**
     * Sends only when "parseID" is stored and is not the text "null". A reply containing
     * "401ERROR" clears the token, and a corrupt-token message is shown if Home, ContactActivity
     * or SplashScreen is in front.
     */
    public void sendPushToken() {
        //Send push token to server so pushes work.
        DatabaseManager dm = new DatabaseManager(sharedPref.getString("token", ""), "push_token", new AsyncCallback() {
            @Override
            public void onTaskCompleted(String result) {
                if (result != null && result.contains("401ERROR")) {
                    // Putting null through SharedPreferences.Editor removes the key, so later
                    // reads get their default.
                    sharedPref.edit().putString("token", null).apply();
                    if (mCurrentActivity != null && (mCurrentActivity instanceof Home
                            || mCurrentActivity instanceof ContactActivity
                            || mCurrentActivity instanceof SplashScreen)) {
                        UserMsg userMsg = new UserMsg(mCurrentActivity);
                        userMsg.corruptAuthToken();

                    }
                }
            }
        });
        if (!sharedPref.getString("parseID", "").isEmpty() && !sharedPref.getString("parseID", "").equals("null")) {

            dm.execute(sharedPref.getString("parseID", ""));

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        initParse();
        initGoogleAnalytics();


        //Start Facebook callback manager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        Log.d("Companion", "Application creating");

        // Built once and reused by startLocationUpdates and stopLocationUpdates, so both refer to
        // the same service.
        background_service = new Intent(getBaseContext(), BackgroundTasks.class);
    }

    public void startLocationUpdates() {
        startService(background_service);
    }

    public void stopLocationUpdates() {
        stopService(background_service);
    }

    /**
     * Timeout is trip seconds times 1000 plus 600000 ms: "duration_long" of "300" gives 300000 +
     * 600000 = 900000 ms, fifteen minutes. Each call replaces alarmReceiver, so cancelAlarm
     * reaches only the latest timer.
     */
    public void setAlarm() {
        //Time before timeout
        sharedPref.edit().putBoolean("alarmSet", true).apply();
        String duration_long = sharedPref.getString("duration_long", "0");
        // 10 min ===>600000 milliseconds, plus 1000ms for each second of travel, adds the correct
        // amount of travel.
        alarmReceiver = new AlarmReceiver();
        alarmReceiver.setTimer(this, Long.parseLong(duration_long) * 1000 + 600000);
    }

    /**
     * Fires after 1800000 ms and sets "connectionMethod" back to "status_normal", the status
     * onLocationChanged publishes. Each call registers a new receiver instance.
     */
    public void setAlertTimeout() {
        //currently set to 30 min
        AlertAlarm alertAlarm = new AlertAlarm();
        registerReceiver(alertAlarm, new IntentFilter(AlertAlarm.class.getName()));
        alertAlarm.setTimer(this, 1800000L);
    }

    public void cancelAlarm() {
        sharedPref.edit().putBoolean("alarmSet", false).apply();
        if (alarmReceiver != null) alarmReceiver.cancelTimer();
    }

    public Location getLocation() {
        return myLocation;
    }

    public void setLocation(Location location) {
        this.myLocation = location;
    }

    /**
     * Arms the headphone trigger only if a wired headset is plugged in now, and the drop trigger
     * only in WALKING mode; the registered flags stop a receiver being registered twice.
     */
    public void registerTriggers() {
        if (headphoneTriggerReceiver == null || !headphoneTriggerReceiver.isRegistered()) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am.isWiredHeadsetOn()) {
                IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                headphoneTriggerReceiver = new HeadphoneReceiver(getApplicationContext());
                registerReceiver(headphoneTriggerReceiver, receiverFilter);
                headphoneTriggerReceiver.setRegistered(true);
            }
        }
        Mode mode = new Mode(this);
        if (mode.getTransportationMode() == WALKING && (dropTriggerReceiver == null || !dropTriggerReceiver.isRegistered())) {
            SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            String triggerSensitivity = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_trigger_sensitivity", "Medium");
            dropTriggerReceiver = new DropReceiver(getApplicationContext(), triggerSensitivity);
            // The third argument is the sampling period in microseconds.
            sm.registerListener(dropTriggerReceiver, accelerometer, 500);
            dropTriggerReceiver.setRegistered(true);
        }
    }

    /**
     * Undoes registerTriggers, acting only on receivers whose flag says they are registered.
     */
    public void unregisterTriggers() {
        if (headphoneTriggerReceiver != null && headphoneTriggerReceiver.isRegistered()) {
            unregisterReceiver(headphoneTriggerReceiver);
            headphoneTriggerReceiver.setRegistered(false);
        }
        if (dropTriggerReceiver != null && dropTriggerReceiver.isRegistered()) {
            SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sm.unregisterListener(dropTriggerReceiver);
            dropTriggerReceiver.setRegistered(false);
        }
    }

    /**
     * Inner class, so it can write the application's sharedPref. Its broadcast action is its class
     * name, matching the filter set up in setAlertTimeout.
     */
    private class AlertAlarm extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            sharedPref.edit().putString("connectionMethod", "status_normal").apply();
        }

        public void setTimer(Context context, Long addition) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Request code 0 and flags 0 for an Intent that matches on action alone.
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(context, 0, new Intent(AlertAlarm.class.getName()),
                            0);

            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + addition, pendingIntent);
        }
    }

}
