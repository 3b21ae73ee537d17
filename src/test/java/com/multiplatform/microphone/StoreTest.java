/*
 * Tests the level-package store, PaymentActivity, against a fresh local WebService and the app's
 * BillingHelper. A user id, both help flags and a market package are set up before HomeActivity
 * starts. A paid track played from home leads to the store while "level" stays "0".
 * BillingHelper.allowNextPurchase lets the next purchase return a token, and the server's
 * registerPurchaseToken decides whether that token verifies. Each test ends by asking which screen
 * the same paid track opens, so the level change, or its absence, is seen from the home screen.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.multiplatform.microphone.billing.BillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/** Level packages: PaymentActivity against the stand-in (1396, 1395) and the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    WebService server;
    SharedPreferences prefs;
    /**
     * Built in setUp only after the preferences and the market package are in place, so it starts
     * with them.
     */
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        Application app = RuntimeEnvironment.getApplication();
        int user = server.addUser("buyer@example.com", "secret1", "buyer");
        prefs = app.getSharedPreferences("init", 0);
        // The user id is stored as a string built from the server's int id.
        prefs.edit().putString("user_id", "" + user).putBoolean("help0", true).putBoolean("help11", true).commit();
        PackageInfo market = new PackageInfo();
        market.packageName = "ir.mservices.market";
        // Installing the package in Robolectric's package manager makes it report that package as
        // present to the app.
        shadowOf(app.getPackageManager()).installPackage(market);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The home player's download button for the seed's paid track 3: what the level check starts. */
    private Intent openPaidSong() {
        // Track id "3" is the seed's paid track. With level "0" this starts PaymentActivity, and
        // after a verified purchase DownloadActivity, as the tests below assert.
        home.playSong(server.baseUrl() + "/files/song3.mp3", "song3", "singer3", 4, "", "3", "", "", "4", "1");
        return shadowOf(home).getNextStartedActivity();
    }

    private PaymentActivity openStore(Intent intent) {
        PaymentActivity store = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        // Titles and prices are checked only after inventoryReady turns true.
        Host.runUntil(() -> store.inventoryReady);
        return store;
    }

    private static String text(PaymentActivity store, int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    @Test
    public void paidSongOpensPackagesAndBuyingFailsUnpaid() {
        PaymentActivity store = openStore(openPaidSong());

        // 1396's plans, slot 1 (gold_btn) from posts[2].
        assertEquals("طلایی", text(store, R.id.title1));
        assertEquals("۱۵۰٬۰۰۰ تومان", text(store, R.id.price1));
        assertEquals("سه ماه دسترسی به آهنگ‌ها و افکت‌های ویژه", text(store, R.id.content2));
        assertEquals("برنزی", text(store, R.id.title3));
        assertEquals("۲۰٬۰۰۰ تومان", text(store, R.id.price3));

        // No purchase was allowed, so buying bronze fails: an error toast appears, the store stays
        // open and "level" stays "0".
        store.findViewById(R.id.bronze_btn).performClick();
        Host.runUntil(() -> true);
        assertEquals("خطا در  عملیات خرید", ShadowToast.getTextOfLatestToast());
        assertFalse(store.isFinishing());
        assertEquals("0", prefs.getString("level", "0"));
        // The level is unchanged, so the same track opens the store again.
        assertEquals(PaymentActivity.class.getName(), openPaidSong().getComponent().getClassName());
    }

    @Test
    public void allowedPurchaseRaisesLevelAndOpensPaidSongAndOptions() {
        home.findViewById(R.id.menu_payment).performClick();
        PaymentActivity store = openStore(shadowOf(home).getNextStartedActivity());
        // Both calls are needed: billing hands out token-silver for silver, and the server must
        // know that token for verification to pass.
        BillingHelper.allowNextPurchase("silver", "token-silver");
        server.registerPurchaseToken("token-silver", "silver");

        store.findViewById(R.id.silver_btn).performClick();
        // The store finishes itself after a verified purchase.
        Host.runUntil(store::isFinishing);
        assertEquals("2", prefs.getString("level", "0"));
        // Another toast follows this one, so showedToast searches the toast history instead of
        // looking only at the latest.
        assertTrue(ShadowToast.showedToast(store.getString(R.string.payment_complete)));
        assertEquals("انجام شد", ShadowToast.getTextOfLatestToast()); // consumed

        // With the raised level the track goes to download, and the recording options for the same
        // track enable their controls.
        assertEquals(DownloadActivity.class.getName(), openPaidSong().getComponent().getClassName());
        RecordSettingActivity options = Robolectric.buildActivity(RecordSettingActivity.class, new Intent()
                .putExtra("id", "3").putExtra("name", "song3").putExtra("singer_name", "singer3")
                .putExtra("image", "").putExtra("cat", "4")).setup().get();
        // start_btn turning enabled marks the options as loaded before sb1p is checked.
        Host.runUntil(() -> options.findViewById(R.id.start_btn).isEnabled());
        assertTrue(options.findViewById(R.id.sb1p).isEnabled());
    }

    @Test
    public void tokenUnknownToWebserviceIsRefused() {
        PaymentActivity store = openStore(openPaidSong());
        // Billing allows bronze with token-forged, but the server was never given that token.
        BillingHelper.allowNextPurchase("bronze", "token-forged");

        store.findViewById(R.id.bronze_btn).performClick();
        // The store still finishes, but with the verification-failed toast and no level change, so
        // the track opens the store again.
        Host.runUntil(store::isFinishing);
        assertTrue(ShadowToast.showedToast("صحت سنجی خرید انجام نشد!"));
        assertEquals("0", prefs.getString("level", "0"));
        assertEquals(PaymentActivity.class.getName(), openPaidSong().getComponent().getClassName());
    }
}
