/*
 * Tests DeveloperActivity, which shows developer info from num 1 of the web service in two
 * WebViews and a rotating ViewPager. load() builds the activity and waits until loading is false.
 * The online test checks the served HTML, the pager's three pages with their link and url
 * arguments, and the timed page changes. The offline test loads once online, stops the server and
 * loads again to reach the stored copy. The last test confirms each contact dialog and checks the
 * intent each button starts.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.WebService;

/** The developer page: num 1 of multiplatform_webservice, kept in the about row, its pages and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperTest {
    /**
     * Text expected in the developer HTML, both when served and when read from the stored copy.
     */
    static final String CONTENT = "سازنده برنامه‌های صوتی و سرگرمی.";
    WebService server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static DeveloperActivity load() {
        DeveloperActivity dev = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
        // loading turns false after the info request has finished, whether it succeeded or failed.
        Host.runUntil(() -> !dev.loading);
        return dev;
    }

    static String shownHtml(DeveloperActivity dev, int id) {
        // Returns the HTML last passed to loadDataWithBaseURL on the WebView with the given id.
        return shadowOf((WebView) dev.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsTheServedInfoAndRotatesItsPages() {
        DeveloperActivity dev = load();
        assertTrue(shownHtml(dev, R.id.content2).contains(CONTENT));

        ViewPager pager = dev.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Page 0 carries the served logo and its link (slip 15); the others the served pages.
        Fragment first = dev.adapter.getItem(0);
        assertEquals(server.baseUrl() + "/files/cover.png", first.getArguments().getString("link"));
        assertEquals(server.baseUrl() + "/files/cover.png", first.getArguments().getString("url"));
        assertEquals("https://example.com/apps", dev.adapter.getItem(1).getArguments().getString("url"));

        // idleFor advances the main looper's clock. After 4 seconds the pager is on page 1, and 8
        // seconds later it is back on page 0, so the pages advance on a timer and wrap after the
        // last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void offlineShowsTheStoredInfo() {
        load();
        server.stop();
        // The first load stored the info. With the server stopped, this load falls back to that
        // copy, shown in the content view instead of content2.
        DeveloperActivity offline = load();
        assertTrue(shownHtml(offline, R.id.content).contains(CONTENT));
        // entries is static, so it can be read without an instance; after the offline load it
        // holds the stored email.
        assertEquals("dev@example.com", DeveloperActivity.entries.get(0).email);
    }

    @Test
    public void buttonsMailCallOrOpenTheContactScreen() {
        DeveloperActivity dev = load();
        dev.findViewById(R.id.email_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The email button starts a chooser; the mail intent it wraps sits under EXTRA_INTENT.
        Intent mail = shadowOf(dev).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("dev@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        dev.findViewById(R.id.tel_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button of the phone dialog starts a tel: URI with the stored number.
        assertEquals("tel:021-00000000", shadowOf(dev).getNextStartedActivity().getDataString());

        dev.findViewById(R.id.tel_btn).performClick();
        // The neutral button of the same dialog opens ContactActivity_new instead of dialling.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ContactActivity_new.class.getName(),
                shadowOf(dev).getNextStartedActivity().getComponent().getClassName());
    }
}
