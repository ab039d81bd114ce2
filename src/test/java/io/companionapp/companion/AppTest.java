package io.companionapp.companion;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import io.companionapp.stubs.BackendStub;
import io.companionapp.stubs.ParseStub;
import io.companionapp.stubs.PubnubStub;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the stand-ins on this machine, and plays the phone's
 * part: location fixes and the system starting and binding BackgroundTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendStub backend;
    protected static ParseStub parse;
    protected static PubnubStub pubnub;
    protected BackgroundTasks service;

    @BeforeClass
    public static void startServers() throws Exception {
        if (backend != null) return;
        backend = new BackendStub();
        parse = new ParseStub();
        pubnub = new PubnubStub();
        System.setProperty("companion.api", "http://127.0.0.1:" + backend.start() + "/");
        System.setProperty("companion.parse", "http://127.0.0.1:" + parse.start() + "/1/");
        System.setProperty("companion.pubnub", "127.0.0.1:" + pubnub.start());
    }

    /** Install-time permissions, as a phone grants them. */
    @Before
    public void grantPermissions() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.INTERNET);
    }

    /** Parse keeps its set-up in statics that outlive each test's Application. */
    @After
    public void resetParse() throws Exception {
        for (String name : new String[]{"com.parse.ParseCorePlugins", "com.parse.ParsePlugins"}) {
            Class<?> c = Class.forName(name);
            java.lang.reflect.Method reset = c.getDeclaredMethod("reset");
            reset.setAccessible(true);
            if (name.endsWith("CorePlugins")) {
                java.lang.reflect.Method get = c.getDeclaredMethod("getInstance");
                get.setAccessible(true);
                reset.invoke(get.invoke(null));
            } else {
                reset.invoke(null);
            }
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Taps the positive button of the dialog shown last. */
    protected static void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Parse's push service hands a push (RECEIVE, OPEN) to the app. */
    protected static void push(String action, String data) {
        app().sendBroadcast(new Intent("com.parse.push.intent." + action).setPackage(app().getPackageName())
                .putExtra("com.parse.Data", data));
        idle();
    }

    /** With the backend unreachable (its setting on a closed port), runs the action and waits for the toast. */
    protected static void toastWhenBackendDown(Runnable action, String toast) throws IOException {
        String api = System.getProperty("companion.api");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("companion.api", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            action.run();
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("companion.api", api);
        }
    }

    /** Signs a user up at the backend stand-in and stores what onboarding would. */
    protected static String signIn(String phone) throws Exception {
        new DatabaseManager("", "accesscode", r -> { }).execute(phone, "+1").get(10, TimeUnit.SECONDS);
        String token = new DatabaseManager("", "verification", r -> { })
                .execute(phone, backend.lastCode(phone)).get(10, TimeUnit.SECONDS);
        prefs().edit().putString("token", token).putString("phone_number", phone)
                .putString("id", Integer.toString(backend.user(phone).id)).putString("userName", "Ann").apply();
        idle();
        return token;
    }

    private static long clock;

    /** The phone's GPS reports a fix, 6 s after the last one (the 5 s update interval lets it through). */
    protected static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(clock += 6_000_000_000L);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return location;
    }

    /** Opens Home as the system would, with BackgroundTasks started and bound; a running one is kept. */
    protected Home launchHome(Intent intent) {
        if (service == null) service = Robolectric.buildService(BackgroundTasks.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BackgroundTasks.class), service.onBind(null));
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        if (started != null) service.onStartCommand(started, 0, 1);
        idle();
        return home;
    }
}
