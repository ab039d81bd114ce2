/*
 * Robolectric tests for push registration and for the push token sent to the backend. The first
 * test makes the phone look like it has Google services and feeds a GCM registration through the
 * broadcast and Parse's push service. It then checks the token on the Parse installation record,
 * the "companion"+token channel, the "parseID" preference and the backend user. The second test
 * shows a rejected session token clearing "token" and sending the user to onboarding.
 */
package io.companionapp.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.parse.ParseInstallation;
import com.parse.PushService;

import io.companionapp.companion.Onboarding.Onboarding;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CompanionTest extends AppTest {
    /** Parse caches the push type it found at start-up; recompute it for this test's phone. */
    private static void resetPushType() throws Exception {
        Field f = Class.forName("com.parse.ManifestInfo").getDeclaredField("pushType");
        f.setAccessible(true);
        // Passing null as the target works because the field is static.
        f.set(null, null);
    }

    /**
     * Runs after every test so a push type detected while the GCM package is installed does not
     * carry over into later tests.
     */
    @After
    public void restorePushType() throws Exception {
        resetPushType();
    }

    private static Map<String, Object> installation() {
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        // Returns the installation record whose id matches this device, or null until Parse has
        // saved it.
        for (Map<String, Object> i : parse.installations()) if (id.equals(i.get("installationId"))) return i;
        return null;
    }

    @Test
    public void gcmTokenSubscribesAndReachesBackend() throws Exception {
        waitFor(() -> installation() != null);
        // The phone has Google services: GCM answers the registration.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app().getPackageManager()).installPackage(gsf);
        // Must come after the package install, because a type cached before it would still report
        // no GCM.
        resetPushType();
        String pkg = app().getPackageName();
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(pkg)
                .addCategory(pkg).putExtra("registration_id", "gcm42"));
        idle();
        // Robolectric only records the service start that the broadcast caused, so the test builds
        // and runs PushService here to let it save the token.
        Robolectric.buildService(PushService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> "gcm42".equals(installation().get("deviceToken")));
        String phone = "+15550001001";
        signIn(phone);
        Companion companion = (Companion) app();
        companion.subscribeParse();
        // The channel is "companion" followed by the token, so "gcm42" gives "companiongcm42".
        waitFor(() -> ((List<?>) installation().getOrDefault("channels", List.of())).contains("companiongcm42"));
        assertEquals("gcm42", prefs().getString("parseID", null));
        companion.sendPushToken();
        waitFor(() -> "gcm42".equals(backend.user(phone).pushToken));
    }

    @Test
    public void stalePushTokenLeadsToOnboarding() {
        Home home = launchHome(new Intent(app(), Home.class));
        // The backend does not know "stale", so sendPushToken fails. The test then waits for
        // "token" to be removed and for the dialog whose positive button opens Onboarding.
        prefs().edit().putString("token", "stale").putString("parseID", "gcm42").apply();
        ((Companion) app()).sendPushToken();
        waitFor(() -> !prefs().contains("token"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Onboarding.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
