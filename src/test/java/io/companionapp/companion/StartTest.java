/*
 * Checks start-up: the Application is Companion with the Facebook SDK initialised, and
 * SplashScreen finishes and starts Onboarding while no "token" preference exists, then Home once
 * one is stored.
 */
package io.companionapp.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.FacebookSdk;

import io.companionapp.companion.Onboarding.Onboarding;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    private String splashOpens() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advances the paused main looper by 600 ms, so work the splash posted within that delay
        // runs before the finish is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensOnboardingWithoutTokenElseHome() {
        assertTrue(app() instanceof Companion);
        assertTrue(FacebookSdk.isInitialized());
        assertEquals(Onboarding.class.getName(), splashOpens());
        // Even an empty stored token is enough to route the splash to Home.
        prefs().edit().putString("token", "").apply();
        assertEquals(Home.class.getName(), splashOpens());
    }
}
