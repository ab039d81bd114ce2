/*
 * Tests the danger triggers of a trip: a headset unplug, a run of low accelerometer readings, a
 * switch to running on a walking trip, and the trip timeout alarm. It also tests the geo update
 * sent on a cell location change and the alert timeout that resets the status. trip() seeds a
 * route in prefs and opens Home in navigation mode, then empties the recorded activity and service
 * starts. Each probe sends its event and calls pinged(), which reports whether Home was started
 * with areYouOk set to "ping".
 */
package io.companionapp.companion.Trigger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import io.companionapp.companion.AppTest;
import io.companionapp.companion.BackgroundTasks;
import io.companionapp.companion.Companion;
import io.companionapp.companion.Home;
import io.companionapp.companion.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

public class TriggersTest extends AppTest {

    private static <T> T system(String name) {
        // The cast is unchecked: the caller's target type picks T, and a wrong type fails only
        // where the result is used.
        return (T) app().getSystemService(name);
    }

    /** Starts a walking trip in navigation mode as Contacts' Finish would leave it. */
    private Home trip() {
        prefs().edit().putString("loc_lat", "51.51").putString("loc_lon", "-0.1").putString("mid_lat", "51.505")
                .putString("mid_lon", "-0.1").putString("route_id", "5").putString("duration_long", "600").apply();
        fix(51.5, -0.1);
        Home home = launchHome(new Intent(app(), Home.class).putExtra("mode", Companion.NAV));
        // Both start queues are drained so that later probes see only the starts they cause.
        shadowOf(app()).clearNextStartedActivities();
        while (shadowOf(app()).getNextStartedService() != null) ; // BackgroundTasks' start and bind records
        return home;
    }

    private static boolean pinged() {
        idle();
        Intent i = shadowOf(app()).getNextStartedActivity();
        // Any activity started by a trigger must be Home, and finding none counts as no ping.
        assertTrue(i == null || i.getComponent().getClassName().equals(Home.class.getName()));
        return i != null && "ping".equals(i.getStringExtra("areYouOk"));
    }

    private static boolean unplug(int state) {
        // The "state" extra is 1 for plugged in and 0 for unplugged.
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        return pinged();
    }

    /** n accelerometer readings of the given magnitude's components. */
    private static boolean fall(int n, float v) {
        SensorManager sm = system(Context.SENSOR_SERVICE);
        // Each reading has v on all three axes. As a vector, 0.7 gives a length of about 1.21 and
        // 6 gives about 10.39.
        for (int i = 0; i < n; i++) shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{v, v, v}).build());
        return pinged();
    }

    @Test
    public void unplugAndDropPingDuringTripOnly() {
        ((AudioManager) system(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        shadowOf((SensorManager) system(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Home home = trip();
        // Plugging in never pings; only the unplug does.
        assertFalse(unplug(1));
        assertTrue(unplug(0));

        assertFalse(fall(19, 0.7f)); // Medium: 20 readings under 1.5
        assertFalse(fall(1, 6f)); // over 9.33 starts the count again
        assertFalse(fall(19, 0.7f));
        // The 20th low reading in a row pings, and the single high reading earlier restarted the
        // count from 0.
        assertTrue(fall(1, 0.7f));

        shadowOf(home).clickMenuItem(R.id.action_end_trip);
        confirmDialog();
        // After the trip ends, neither an unplug nor 30 low readings pings.
        assertFalse(unplug(0));
        assertFalse(fall(30, 0.7f));

        Companion app = (Companion) app();
        for (String[] s : new String[][]{{"High", "15"}, {"Low", "25"}}) {
            prefs().edit().putString("pref_trigger_sensitivity", s[0]).apply();
            // The triggers are registered again after each sensitivity change, and unregistered
            // before the next one is tried. High fires on the 15th low reading and Low on the
            // 25th; s[0] names the failing level in the assertion.
            app.registerTriggers();
            assertFalse(fall(Integer.parseInt(s[1]) - 1, 0.7f));
            assertTrue(s[0], fall(1, 0.7f));
            app.unregisterTriggers();
        }
    }

    /** The device reports the activity; the system runs LocationIntentService with it. */
    private static boolean activity(int type, int confidence) throws Exception {
        Intent fill = new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, new ActivityRecognitionResult(
                List.of(new DetectedActivity(type, confidence)), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        // The app's requested PendingIntent, as kept by the ActivityRecognition stub, is sent.
        // Robolectric only records the service start, so the IntentService is then built and run
        // by hand with that intent.
        ActivityRecognition.getPendingIntent().send(app(), 0, fill);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(LocationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(LocationIntentService.class, started).create().handleIntent();
        return pinged();
    }

    @Test
    public void startingToRunPingsOnceOnWalkingTrips() throws Exception {
        trip();
        assertTrue(activity(DetectedActivity.RUNNING, 90));
        // Only the switch into running pings; a second running report in a row does not.
        assertFalse(activity(DetectedActivity.RUNNING, 90));
        assertFalse(activity(DetectedActivity.WALKING, 90));
        assertFalse(activity(DetectedActivity.RUNNING, 60)); // under Medium's 68
        assertFalse(activity(DetectedActivity.ON_FOOT, 90)); // no walking or running entry
        prefs().edit().putInt("transportation_mode", Companion.DRIVING).apply();
        // Trips in driving mode never ping on running.
        assertFalse(activity(DetectedActivity.RUNNING, 90));
    }

    @Test
    public void tripTimeoutAlarmPings() {
        long before = System.currentTimeMillis();
        trip();
        ScheduledAlarm alarm = shadowOf((AlarmManager) system(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm must be an RTC_WAKEUP alarm due 1,200,000 ms (20 minutes) after the trip
        // starts. The bounds allow for the time trip() itself takes.
        assertTrue(alarm.triggerAtTime >= before + 1_200_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 1_200_000);
        assertTrue(prefs().getBoolean("alarmSet", false));
        shadowOf((AlarmManager) system(Context.ALARM_SERVICE)).fireAlarm(alarm);
        assertTrue(pinged());
        // Firing the alarm pings, clears alarmSet and leaves the latest wake lock released.
        assertFalse(prefs().getBoolean("alarmSet", true));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void cellLocationChangeSendsGeoUpdate() throws Exception {
        signIn("15550117");
        fix(48.85, 2.35);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After a boot, with no Home run yet, the listener's first report sends the phone's last fix.
        waitFor(() -> "48.85".equals(backend.user("15550117").latitude));
        // Starting the service, then idle(), lets its main-looper callbacks run before the new fix
        // is set.
        Robolectric.buildService(BackgroundTasks.class).create().startCommand(0, 1);
        idle();
        fix(48.86, 2.36);
        idle();
        // A new cell location makes the app send the latest fix, stored by the backend as the
        // texts "48.86" and "2.36".
        shadowOf((TelephonyManager) system(Context.TELEPHONY_SERVICE)).setCellLocation(new GsmCellLocation());
        waitFor(() -> "48.86".equals(backend.user("15550117").latitude));
        assertEquals("2.36", backend.user("15550117").longitude);
    }

    @Test
    public void alertTimeoutReturnsStatusToNormal() {
        prefs().edit().putString("connectionMethod", "status_nervous").apply();
        long before = System.currentTimeMillis();
        ((Companion) app()).setAlertTimeout();
        AlarmManager am = system(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        // The alert timeout is due 1,800,000 ms (30 minutes) after setAlertTimeout, and firing it
        // sets connectionMethod back to "status_normal".
        assertTrue(alarm.triggerAtTime >= before + 1_800_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 1_800_000);
        shadowOf(am).fireAlarm(alarm);
        idle();
        assertEquals("status_normal", prefs().getString("connectionMethod", null));
    }
}
