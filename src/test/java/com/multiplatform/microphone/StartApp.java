/*
 * Boots the app under Robolectric with native graphics and saves a PNG of whatever screen the
 * splash leads to. The next activity's class is read from the splash's intent, so the test follows
 * the app's own choice at startup. The server is stopped in finally, even when startup fails.
 */
package com.multiplatform.microphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import webservice.WebService;

/**
 * Starts the app the way a device would, with Robolectric as its host: the webservice stand-in, then the
 * manifest's application (AppDef) and launcher (SplashActivity); it runs the main looper until the startup
 * call has come back and the next screen is created, prints that screen and saves its picture.
 * Run it with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebService server = Host.startServer();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // peek leaves the intent queued, so that getNextStartedActivity can still take it on
            // the next line.
            Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            // asSubclass throws ClassCastException when the named class is not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity shown = Robolectric.buildActivity(screen, next).setup().get();
            Host.runUntil(() -> true);

            View decor = shown.getWindow().getDecorView();
            // With no real window, the decor view has to be measured and laid out here before it
            // can draw into a 1080 × 1920 bitmap.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            // The folder comes from the "buildDirectory" system property; if it is unset, the path
            // starts with "null".
            String file = System.getProperty("buildDirectory") + "/start-screen.png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect on the file.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The app rests on " + screen.getSimpleName() + "; its picture: " + file);
        } finally {
            server.stop();
        }
    }
}
