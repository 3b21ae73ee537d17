/*
 * Exercises HomeActivity's pager, tabs and toolbar title, the welcome dialog and new-activity
 * badge given in the start intent, the side drawer's entries and its user ranking, and the offer
 * to restore a recording after FxActivity failed. setUp creates two users on the local web service
 * and logs in as the first through HomeFixture, before each test starts the screen with the intent
 * it needs. tearDown destroys the screen before stopping the server, so nothing keeps talking to a
 * stopped service.
 */
package com.multiplatform.microphone;

import static com.multiplatform.microphone.HomeFixture.rowText;
import static com.multiplatform.microphone.HomeFixture.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.multiplatform.fragments.HomeFragment;
import com.multiplatform.fragments.MenuFragment;
import com.multiplatform.fragments.PostListFragment;
import com.multiplatform.fragments.TimelineFragment;
import com.multiplatform.fragments.TimelineFragment2;
import com.multiplatform.fragments.TimelineFragment3;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebService;

/** The home screen: its pager and tabs, the start-up banner and badge, the drawer and its ranking, the recovery offer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    WebService server;
    ActivityController<HomeActivity> home;
    int me, other;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        me = server.addUser("me@example.com", "secret1", "Me");
        other = server.addUser("other@example.com", "secret2", "دیگری");
        // Level "0" is what the drawer's own row shows as "0 Level".
        HomeFixture.logIn(me, "Me", "0");
    }

    @After
    public void tearDown() {
        // home stays null until a test starts the screen.
        if (home != null) home.pause().stop().destroy();
        server.stop();
    }

    private static View toolbarView(HomeActivity a, int index) {
        // The toolbar's first child is a ViewGroup whose children are indexed here.
        return ((ViewGroup) a.toolbar.getChildAt(0)).getChildAt(index); // 0 title, 1 menu button
    }

    /** Frames of the drawer's slide: the host draws none, so its scroll is stepped here. */
    private static void slide(HomeActivity a) {
        // 30 steps of 20 ms give the drawer 600 ms of animation to finish opening or closing
        // before isDrawerOpen is checked.
        for (int i = 0; i < 30; i++) {
            a.drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void pagerHoldsFivePagesThatTheTabsSwitch() {
        // The welcome JSON's counter of 3 ends up in prefs as welcome_msg_counter, and
        // isHaveNewActivity is what shows the new-activity badge.
        home = HomeFixture.startHome(new Intent().putExtra("isHaveNewActivity", true)
                .putExtra("str_welcome", "{\"title\":\"Hello\",\"description\":\"New songs\",\"link\":\"\",\"counter\":3}"));
        HomeActivity a = home.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Hello", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblTitle)).getText().toString());
        assertEquals(3, a.getSharedPreferences("init", 0).getInt("welcome_msg_counter", 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_new_activity_alert).getVisibility());

        Class<?>[] order = {TimelineFragment3.class, PostListFragment.class, HomeFragment.class, TimelineFragment2.class, TimelineFragment.class};
        assertEquals(5, a.pager.getAdapter().getCount());
        for (int i = 0; i < 5; i++) assertEquals(order[i], a.pagerAdapter.getItem(i).getClass());
        // The pager opens on index 2, the HomeFragment page, rather than on the first page.
        assertEquals(2, a.pager.getCurrentItem());

        View[] tabs = {a.menu1Layout, a.menu4Layout, a.menu5Layout, a.menu3Layout};
        // Each tab maps to the pager index at the same position here: menu1 to 0, menu4 to 3,
        // menu5 to 4 and menu3 to 2, and the title must change with the page.
        int[] pages = {0, 3, 4, 2};
        String[] titles = {a.getString(R.string.title3), a.getString(R.string.title4), "فعالیت", a.getString(R.string.title1)};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].performClick();
            assertEquals(pages[i], a.pager.getCurrentItem());
            assertEquals(titles[i], ((TextView) toolbarView(a, 0)).getText().toString());
        }
        // The badge is gone once the tabs, the activity page among them, have been visited.
        assertEquals(View.GONE, a.findViewById(R.id.txt_new_activity_alert).getVisibility());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        home = HomeFixture.startHome(new Intent().putExtra("isHaveNewActivity", false)); // no welcome text
        HomeActivity a = home.get();
        // Child 1 of the toolbar is the menu button, which opens the drawer from the right.
        toolbarView(a, 1).performClick();
        slide(a);
        assertTrue(a.drawerLayout.isDrawerOpen(Gravity.RIGHT));

        View drawer = a.getSupportFragmentManager().findFragmentById(R.id.menu_container).getView();
        Object[][] rows = {
                {R.id.menu_profile, ProfileActivity.class}, {R.id.menu_payment, PaymentActivity.class},
                {R.id.menu_boost, PaymentActivity.class}, {R.id.menu_rank, RankActivity.class},
                {R.id.menu_setting, SettingActivity.class}, {R.id.menu_faq, FAQActivity.class},
                {R.id.menu_rules, RulesActivity.class}, {R.id.menu_contact, ContactActivity_new.class},
                {R.id.menu_developer, DeveloperActivity.class}, {R.id.menu_about, AboutActivity.class}};
        // Clearing the queue drops anything started during set-up, so each started() call below
        // matches exactly one drawer click, in order.
        shadowOf(a).clearNextStartedActivities();
        for (Object[] row : rows) {
            drawer.findViewById((Integer) row[0]).performClick();
            started(a, (Class<?>) row[1]);
        }
        // imageView2 closes the drawer without starting any screen.
        drawer.findViewById(R.id.imageView2).performClick();
        slide(a);
        assertFalse(a.drawerLayout.isDrawerOpen(Gravity.RIGHT));
        drawer.findViewById(R.id.menu_exit).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerRankingLoadsAndReloadsOnPull() throws Exception {
        // The other user's post is the target of the like that later changes the ranking.
        int post = server.addPost(other, 1, "a song of the other user");
        home = HomeFixture.startHome(new Intent());
        MenuFragment menu = (MenuFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.menu_container);
        ListView ranking = HomeFixture.list(menu);
        // the own row (saved profile) first, then the top users by score
        Host.runUntil(() -> ranking.getAdapter().getCount() == 3);
        assertEquals("Me", rowText(ranking, 0, R.id.name));
        assertEquals("0 Level", rowText(ranking, 0, R.id.star));
        assertEquals("دیگری", rowText(ranking, 2, R.id.name));
        // Before any like, the other user's rank column reads "0".
        assertEquals("0", rowText(ranking, 2, R.id.rank));
        // The loading indicator is hidden once the list has loaded.
        assertEquals(View.INVISIBLE, menu.getView().findViewById(R.id.loading).getVisibility());

        // The like is sent by a separate request, so the list only shows it after the
        // pull-to-refresh reloads.
        HomeFixture.like(me, post);
        HomeFixture.pull(HomeFixture.pullList(menu), false);
        // After the reload, the other user has moved up to row 1 and its rank column reads "1".
        Host.runUntil(() -> rowText(ranking, 1, R.id.rank).equals("1"));
        assertEquals("دیگری", rowText(ranking, 1, R.id.name));
    }

    @Test
    public void interruptedRecordingIsOfferedAndRestoredInFx() {
        // what FxActivity leaves behind when a session fails
        RuntimeEnvironment.getApplication().getSharedPreferences("init", 0).edit()
                .putBoolean("error", true).putInt("tempstate", 0).putString("tempid", "2")
                .putString("tempsinger_name", "Singer").putString("tempname", "Song").putInt("temptrim", 3)
                .putInt("temptotal_time", 65000).putString("tempcat", "پاپ").putBoolean("tempopt4", true).commit();
        home = HomeFixture.startHome(new Intent());
        HomeActivity a = home.get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        // The error flag is cleared as soon as the offer is shown, before the user answers, so the
        // offer comes once per failure.
        assertFalse(a.getSharedPreferences("init", 0).getBoolean("error", true));
        // The queue is cleared so the next started activity is the one opened by accepting the
        // offer.
        shadowOf(a).clearNextStartedActivities();

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, which is what starts FxActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent fx = started(a, FxActivity.class);
        assertTrue(fx.getBooleanExtra("recovery", false));
        // The temp-prefixed prefs come back as FxActivity's extras; opt5 was never stored, and it
        // reads false even though the default given here is true, so it was sent explicitly as
        // false.
        assertEquals("2 Song Singer 3 65000 پاپ true false", fx.getStringExtra("id") + " " + fx.getStringExtra("name") + " "
                + fx.getStringExtra("singer_name") + " " + fx.getIntExtra("trim", 0) + " " + fx.getIntExtra("total_time", 0) + " "
                + fx.getStringExtra("cat") + " " + fx.getBooleanExtra("opt4", false) + " " + fx.getBooleanExtra("opt5", true));
    }
}
