/*
 * Robolectric only records the activity the splash starts, so after a second of looper time the
 * test builds that activity itself: Home through launchHome, and any other target as Onboarding.
 * It then prints each visible, non-empty text depth-first and draws the decor view into an
 * ARGB_8888 bitmap. The native graphics mode and the 360×640 dp screen give the views real pixels
 * and a real size to draw.
 */
package io.companionapp.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.companionapp.companion.Onboarding.Onboarding;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would: the stand-ins run on this machine, the launcher activity opens
 * and hands on to the screen it picks, which is printed and saved as target/start.png. With
 * -DsignedIn=true a user is signed up first and the GPS has a fix.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the "signedIn" system property and gives false when the
        // property is unset.
        if (Boolean.getBoolean("signedIn")) {
            signIn("+15550100");
            fix(42.2808, -83.7430);
        }
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Any target other than Home is built as Onboarding, carrying the splash's intent.
        Activity shown = next.getComponent().getClassName().equals(Home.class.getName())
                ? launchHome(next) : Robolectric.buildActivity(Onboarding.class, next).setup().get();
        idle();
        View root = shown.getWindow().getDecorView();
        System.out.println("Showing: " + shown.getClass().getName()
                + (shown.getActionBar() != null ? " (action bar: " + shown.getActionBar().getTitle() + ")" : ""));
        printTexts(root);
        // createBitmap throws if the decor view has zero width or height, so the window must have
        // been laid out by this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if no target
        // folder exists there.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or fully clipped view is skipped together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
