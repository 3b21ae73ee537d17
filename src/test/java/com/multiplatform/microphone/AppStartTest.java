/*
 * Checks the app's start-up under Robolectric. The running application must be AppDef, and
 * creating it must already have requested WSMediaPlayerService. SplashActivity, taken through its
 * full setup lifecycle, must show its loading view.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.multiplatform.WSMediaPlayer.WSMediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsAsTheHostDoes() {
        // The manifest's application class starts the player service; the launcher shows the splash.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppDef);
        // getNextStartedService yields the oldest service start recorded since the application was
        // created; if none were recorded it would be null and the next line would throw.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WSMediaPlayerService.class.getName(), service.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.loading));
    }
}
