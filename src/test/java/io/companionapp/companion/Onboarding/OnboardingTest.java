/*
 * Robolectric tests that walk the onboarding pager. The phone page (5) stores country code,
 * emergency number and phone, and sending it logs in to the backend and opens the code page (6). A
 * valid code stores the token and opens the name page (7), and the name and gender go to the user
 * before Home opens. The helpers jump the pager, type, click and idle. sendCode waits for "id"
 * because the login reply arrives off the test thread.
 */
package io.companionapp.companion.Onboarding;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import io.companionapp.companion.AppTest;
import io.companionapp.companion.Home;
import io.companionapp.companion.R;
import io.companionapp.stubs.BackendStub;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OnboardingTest extends AppTest {

    /**
     * Kept from the last open() so a test can recreate the same activity.
     */
    private static ActivityController<Onboarding> controller;

    private static Onboarding open() {
        controller = Robolectric.buildActivity(Onboarding.class).setup();
        Onboarding a = controller.get();
        // Runs work posted during setup so the pager and prefs are ready before checks.
        idle();
        return a;
    }

    private static int page(Onboarding a) {
        return ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem();
    }

    private static void type(Onboarding a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        // idle() lets text watchers and the pref writes they post run before the test checks.
        idle();
    }

    private static void click(Onboarding a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String dialogText() {
        // Expects the latest alert dialog to show a plain TextView as its view.
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    /** Phone page of a fresh Onboarding with a +1 number typed. */
    private static Onboarding phonePage(String digits) {
        Onboarding a = open();
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(5);
        idle();
        type(a, R.id.phone_number, digits);
        return a;
    }

    /** Types the number, sends the code and waits for the id. */
    private static Onboarding sendCode(String digits) {
        Onboarding a = phonePage(digits);
        click(a, R.id.phone_next);
        waitFor(() -> prefs().getString("id", null) != null);
        return a;
    }

    private static void confirm(Onboarding a, String code) {
        type(a, R.id.verificationCode, code);
        click(a, R.id.verification_next);
    }

    @Test
    public void phonePageStoresCountryAndNumber() {
        Onboarding a = phonePage("8001848");
        assertEquals("+1", prefs().getString("country_code", null));
        assertEquals("911", prefs().getString("country_enum", null));
        // Digits are formatted as a +1 number while typed, but phone_number stores the country
        // code plus the raw digits: "+1" + "8001848".
        assertEquals("(800) 184-8", ((EditText) a.findViewById(R.id.phone_number)).getText().toString());
        assertEquals("+18001848", prefs().getString("phone_number", null));
        assertEquals(View.VISIBLE, a.findViewById(R.id.phone_next).getVisibility());

        Spinner countries = (Spinner) a.findViewById(R.id.country_selector);
        // Entry 2 switches to +44 with emergency number 999; its digits are stored and shown
        // unformatted.
        countries.setSelection(2);
        idle();
        assertEquals("+44", ((EditText) a.findViewById(R.id.country_code)).getText().toString());
        assertEquals("999", prefs().getString("country_enum", null));
        type(a, R.id.phone_number, "7700900123");
        assertEquals("7700900123", ((EditText) a.findViewById(R.id.phone_number)).getText().toString());
        assertEquals("+447700900123", prefs().getString("phone_number", null));

        // The last entry leaves only "+" as the code and "0" as the emergency number.
        countries.setSelection(countries.getCount() - 1);
        idle();
        assertEquals("+", prefs().getString("country_code", null));
        assertEquals("0", prefs().getString("country_enum", null));
    }

    @Test
    public void sendCodeOpensCodePageAndReopenReturnsThere() {
        Onboarding a = sendCode("5550001001");
        BackendStub.Request q = backend.lastRequest("sessions/login");
        assertEquals("+15550001001", q.param("user[phone_number]"));
        assertEquals("+1", q.param("user[country_code]"));
        assertEquals(String.valueOf(backend.user("+15550001001").id), prefs().getString("id", null));
        // Page 6 holds the verificationCode field.
        assertEquals(6, page(a));
        assertNotNull(a.findViewById(R.id.verificationCode));
        assertTrue(prefs().getBoolean("sentVerification", false));

        // A fresh activity, with sentVerification still true in prefs, opens on the code page
        // again.
        Onboarding again = open();
        assertEquals(6, page(again));
        assertNotNull(again.findViewById(R.id.verificationCode));
    }

    @Test
    public void resendCodeSendsAgainAndSaysSo() {
        Onboarding a = sendCode("5550001002");
        BackendStub.Request first = backend.lastRequest("sessions/login");
        click(a, R.id.resend);
        // Compares by identity, so a new request object means the resend reached the backend.
        waitFor(() -> backend.lastRequest("sessions/login") != first);
        assertEquals("+15550001002", backend.lastRequest("sessions/login").param("user[phone_number]"));
        assertEquals(app().getString(R.string.sent_verification), dialogText());
        assertEquals(6, page(a));
    }

    @Test
    public void confirmCodeStoresTokenAndOpensNamePage() {
        Onboarding a = sendCode("5550001003");
        // lastCode gives the code the backend issued for this phone.
        confirm(a, backend.lastCode("+15550001003"));
        waitFor(() -> prefs().getString("token", null) != null);
        assertEquals("+15550001003", backend.lastRequest("sessions/access_code").param("user[phone_number]"));
        assertEquals(7, page(a));
        assertNotNull(a.findViewById(R.id.name));

        // Coming back to a recreated screen keeps the name page.
        Onboarding again = controller.recreate().get();
        idle();
        assertEquals(7, page(again));
        assertNotNull(again.findViewById(R.id.name));
    }

    @Test
    public void confirmCodeErrors() throws Exception {
        Onboarding a = sendCode("5550001004");
        confirm(a, "1");
        // Waits for a dialog whose view is a TextView, which dialogText needs; its text is the
        // backend's error message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof TextView);
        assertEquals("invalid access code", dialogText());
        assertNull(prefs().getString("token", null));
        assertEquals(6, page(a));

        // With the backend down, the verify button must raise the confirm_verification_error
        // toast.
        toastWhenBackendDown(() -> click(a, R.id.verification_next), app().getString(R.string.confirm_verification_error));
        assertNull(prefs().getString("token", null));
        assertEquals(6, page(a));
    }

    @Test
    public void nameAndGenderSentThenHomeOpens() {
        String phone = "+15550001005";
        Onboarding a = sendCode("5550001005");
        confirm(a, backend.lastCode(phone));
        waitFor(() -> page(a) == 7);
        type(a, R.id.name, "Ann");
        // Without a gender the form stops with a toast and starts nothing.
        click(a, R.id.info_done);
        assertEquals("Please choose a gender", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(prefs().getString("gender", null));

        // parseID is sent to the backend as the push token along with the name and gender.
        prefs().edit().putString("parseID", "dev42").apply();
        a.findViewById(R.id.radio_female).performClick();
        click(a, R.id.info_done);
        waitFor(() -> "female".equals(backend.user(phone).gender) && "dev42".equals(backend.user(phone).pushToken));
        assertEquals("Ann", backend.user(phone).name);
        // The update goes to users/<id> for this user's id.
        assertEquals("users/" + backend.user(phone).id, backend.lastRequest("users/" + backend.user(phone).id).path());
        assertEquals("Ann", prefs().getString("userName", null));
        assertEquals("female", prefs().getString("gender", null));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("fromOnboarding", false));
    }
}
