/*
 * Tests the settings screen by building SettingsActivity with Robolectric and driving its list
 * rows: tap clicks one row, and choose then picks an item in the dialog that row opened. Row 0
 * turns push on and off, which the test sees in parse's installation records. Row 1 sends the
 * gender to the backend. Rows 2 and 3 set the update frequency and the trigger sensitivity, which
 * a freshly started BackgroundTasks then uses. Each test calls open before tap or choose, because
 * both read the activity field that open sets.
 */
package io.companionapp.companion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.IActivityClientController;
import android.content.Intent;
import android.widget.ListView;

import com.parse.ParseInstallation;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends AppTest {
    private SettingsActivity activity;

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the setting at this row of the settings list. */
    private void tap(int position) {
        ListView list = activity.getListView();
        // performItemClick needs a row view, so one is built from the adapter with no recycled
        // view, and the position doubles as the item id. The click then takes the list's own
        // item-click path, as a finger tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Taps a list setting and picks a choice in its dialog. */
    private void choose(int position, int choice) {
        tap(position);
        // The latest alert dialog is the one the tap just opened, and clickOnItem selects the
        // choice at that index of its list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        idle();
    }

    @Test
    public void receivePushUnsubscribesAndSubscribes() throws Exception {
        // nanoTime makes the channel unique per run, so installations left from earlier runs never
        // match. For example 42 gives the channel "companiongcm42" and the token "gcm42", since
        // substring(9) drops the leading "companion". The test therefore expects the app's channel
        // to be "companion" followed by the token.
        String channel = "companiongcm" + System.nanoTime();
        // The device's registration gives the installation its token.
        Method set = ParseInstallation.class.getDeclaredMethod("setDeviceToken", String.class);
        // getDeclaredMethod with setAccessible lets invoke reach the method whatever its access
        // modifier.
        set.setAccessible(true);
        set.invoke(ParseInstallation.getCurrentInstallation(), channel.substring(9));
        open();
        // Each check polls with waitFor rather than asserting once. The three waits show the
        // channel present on open, gone after the first tap and back after the second.
        waitFor(() -> parse.installations().toString().contains(channel));
        tap(0);
        waitFor(() -> !parse.installations().toString().contains(channel));
        tap(0);
        waitFor(() -> parse.installations().toString().contains(channel));
    }

    @Test
    public void genderIsSentAndFailureShown() throws Exception {
        signIn("5550300");
        open();
        // Item 1 of the gender dialog must reach the backend as "male".
        choose(1, 1);
        waitFor(() -> "male".equals(backend.user("5550300").gender));
        toastWhenBackendDown(() -> choose(1, 0), activity.getString(R.string.send_info_error));
    }

    @Test
    public void updateFrequencyAndSensitivityUsedAndUpOpensHome() {
        open();
        // Third frequency choice and first sensitivity choice; the sensitivity is stored as the
        // text "High", and the frequency shows up as a 30000 ms location interval.
        choose(2, 2);
        choose(3, 0);
        assertEquals("High", prefs().getString("pref_trigger_sensitivity", ""));
        // startCommand(0, 1) passes no flags and start id 1.
        BackgroundTasks tasks = Robolectric.buildService(BackgroundTasks.class).create().startCommand(0, 1).get();
        // idle() runs work posted to the main looper, where the GoogleApiClient stub delivers
        // onConnected, before the interval is read.
        idle();
        assertEquals(30000, tasks.locationRequest.getInterval());
        // The system's activity manager takes the Up request.
        Intent[] up = new Intent[1];
        // A dynamic proxy stands in for the system's activity client controller. It keeps the
        // Intent that navigateUpTo receives as its second argument, answers true to any boolean
        // method and null to the rest. The previous controller is returned here and put back in
        // finally, so the Up click alone sees the proxy.
        IActivityClientController system = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                IActivityClientController.class.getClassLoader(), new Class<?>[]{IActivityClientController.class}, (p, m, a) -> {
                    if (m.getName().equals("navigateUpTo")) up[0] = (Intent) a[1];
                    return m.getReturnType() == boolean.class ? true : null;
                }));
        try {
            shadowOf(activity).clickMenuItem(android.R.id.home);
        } finally {
            ActivityClient.setActivityClientController(system);
        }
        assertEquals(Home.class.getName(), up[0].getComponent().getClassName());
    }
}
