/*
 * Tests the post pages of HomeActivity's pager and its other list pages against a web service,
 * with two users and "me" signed in before each test. The tests seed posts, likes and follows
 * through the server and HomeFixture, start HomeActivity, then read each page's ListView through
 * its static fragment field and poll with Host.runUntil because every page loads asynchronously.
 * They cover the own-posts page with its profile header and drafts filter, explorer ordering and
 * filtering, and the followed feed's empty state and paging. A last test starts the pages with the
 * server down, then restarts it and retries each page.
 */
package com.multiplatform.microphone;

import static com.multiplatform.microphone.HomeFixture.list;
import static com.multiplatform.microphone.HomeFixture.rowText;
import static com.multiplatform.microphone.HomeFixture.rows;
import static com.multiplatform.microphone.HomeFixture.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.Post;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/** The post pages of the home pager: own posts (0), explorer (1) and the followed feed (2), and their failures. */
@RunWith(RobolectricTestRunner.class)
public class FeedPagesTest {
    WebService server;
    ActivityController<HomeActivity> home;
    int me, other;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        me = server.addUser("me@example.com", "secret1", "Me");
        other = server.addUser("other@example.com", "secret2", "Other");
        // The signed-in account is seeded before any test starts HomeActivity.
        HomeFixture.logIn(me, "Me", "0");
    }

    @After
    public void tearDown() {
        if (home != null) home.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void ownPostsShowTheProfileAndTheHeaderOpensTheOwnProfile() throws Exception {
        server.addPost(me, 1, "my first song");
        server.addPost(me, 2, "my second song");
        server.addPost(other, 1, "not mine");
        // other follows me, which gives the header 1 follower and 0 followings.
        HomeFixture.follow(other, me);
        home = HomeFixture.startHome(new Intent());
        ListView own = list(HomeActivity.timelineFragment);
        // The count is 2: only my own posts are listed, and the profile header rides on row 0
        // instead of adding a row.
        Host.runUntil(() -> own.getAdapter().getCount() == 2);

        // row 0 carries the profile header above the newest post
        assertEquals("Me", rowText(own, 0, R.id.profile_name));
        assertEquals("1", rowText(own, 0, R.id.txt_followers));
        assertEquals("0", rowText(own, 0, R.id.txt_followings));
        // rows(...) joins that view's text from row 0 onward, each followed by ";", newest post
        // first.
        assertEquals("my second song;my first song;", rows(own, 0, R.id.txt1));
        assertEquals("Me;Me;", rows(own, 0, R.id.name));
        // the drafts filter (none here: the profile header alone) stays chosen over a reload
        home.get().onMenuItemClick(home.get().menu.findItem(R.id.timeline_draft));
        int[] redrawn = {0};
        // The observer counts adapter notifications, so the wait ends once the pulled reload has
        // redrawn the list.
        HomeActivity.timelineFragment.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });
        HomeFixture.pull(HomeFixture.pullList(HomeActivity.timelineFragment), false);
        Host.runUntil(() -> redrawn[0] > 0);
        assertEquals(1, own.getAdapter().getCount());
        // The filter is set back to all posts before the header row's name is tapped.
        home.get().onMenuItemClick(home.get().menu.findItem(R.id.all_timeline));
        shadowOf(home.get()).clearNextStartedActivities();
        own.getAdapter().getView(0, null, own).findViewById(R.id.profile_name).performClick();
        Intent profile = started(home.get(), ProfileActivity.class);
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        Host.runUntil(() -> !screen.loading);
        assertEquals("Me", ((TextView) screen.findViewById(R.id.tv_username)).getText().toString());
        // For this user the profile's email field shows the level0 text.
        assertEquals(screen.getString(R.string.level0), ((TextView) screen.findViewById(R.id.tv_email)).getText().toString());
    }

    @Test
    public void explorerListsNewestFirstAndReloadsWhenTheOrderChanges() throws Exception {
        int oldest = server.addPost(other, 1, "oldest");
        server.addPost(me, 2, "middle");
        server.addPost(other, 3, "newest");
        // The only like goes to the oldest post, so ordering by likes moves it to the top.
        HomeFixture.like(me, oldest);
        home = HomeFixture.startHome(new Intent());
        Fragment explorer = HomeActivity.explorerFragment;
        ListView posts = list(explorer);
        Host.runUntil(() -> posts.getAdapter().getCount() == 3);
        assertEquals("newest;middle;oldest;", rows(posts, 0, R.id.txt1));
        assertEquals("Other;Me;Other;", rows(posts, 0, R.id.name));

        explorer.getView().findViewById(R.id.rb_order_by_like).performClick();
        // another order while that loads: it waits, and the list and its button keep the order loading
        explorer.getView().findViewById(R.id.rb_order_by_download).performClick();
        assertEquals(home.get().getString(R.string.wait), ShadowToast.getTextOfLatestToast());
        // By likes the oldest post leads, and the two posts with no likes keep newest-first order.
        Host.runUntil(() -> rows(posts, 0, R.id.txt1).equals("oldest;newest;middle;"));
        assertTrue(((RadioButton) explorer.getView().findViewById(R.id.rb_order_by_like)).isChecked());
        assertEquals("1;0;0;", rows(posts, 0, R.id.like_count));
        // its filter takes any text, such as a search field's, in any case
        ((Post) posts.getAdapter().getItem(0)).title = "Oldest Song";
        ((Filterable) posts.getAdapter()).getFilter().filter(new StringBuilder("OLDEST"));
        assertEquals("oldest;", rows(posts, 0, R.id.txt1));
    }

    @Test
    public void followedFeedAsksToFollowThenShowsTheirPostsAndPagesOnPull() throws Exception {
        // 21 posts: the first load brings 20, which leaves one for a page pulled later.
        for (int i = 1; i <= 21; i++) server.addPost(other, 1, "song " + i);
        int third = server.addUser("third@example.com", "secret3", "Third");
        server.addPost(third, 2, "not followed");
        home = HomeFixture.startHome(new Intent());
        Fragment feed = HomeActivity.remixFragment;
        TextView message = feed.getView().findViewById(R.id.error_msg);
        // With no one followed, the feed shows its error message instead of rows.
        Host.runUntil(() -> message.getVisibility() == View.VISIBLE);
        assertTrue(message.getText().toString().contains("شما هیچ شخصی را دنبال نمی کنید"));

        HomeFixture.follow(me, other);
        // After the follow, the refresh button retries the load.
        feed.getView().findViewById(R.id.refresh).performClick();
        ListView posts = list(feed);
        Host.runUntil(() -> posts.getAdapter().getCount() == 20);
        assertEquals(View.INVISIBLE, message.getVisibility());
        assertEquals("song 21", rowText(posts, 0, R.id.txt1));
        assertEquals("Other", rowText(posts, 0, R.id.name));

        // The list is scrolled to its last row so that pulling up asks for the next page.
        posts.setSelection(19);
        Host.runUntil(() -> posts.getLastVisiblePosition() == 19);
        HomeFixture.pull(HomeFixture.pullList(feed), true);
        Host.runUntil(() -> posts.getAdapter().getCount() == 21);
        // The next page appends the oldest post, song 1, as row 20.
        assertEquals("song 1", rowText(posts, 20, R.id.txt1));
    }

    @Test
    public void everyListShowsItsErrorWhileTheServerIsDownAndLoadsOnRetryOnceItIsBack() throws Exception {
        // The server stops before HomeActivity starts, so every page's first load fails.
        server.stop();
        home = HomeFixture.startHome(new Intent());
        HomeActivity a = home.get();
        // The last entry is the fragment held in menu_container, which is read from the fragment
        // manager because it has no static field.
        Fragment[] pages = {HomeActivity.timelineFragment, HomeActivity.explorerFragment, HomeActivity.remixFragment,
                HomeActivity.singFragment, HomeActivity.activityFragment,
                a.getSupportFragmentManager().findFragmentById(R.id.menu_container)};
        for (int i = 0; i < pages.length; i++) {
            View page = pages[i].getView();
            Host.runUntil(() -> page.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
            // Page 4, the activity page, shows error_internet; every other page shows
            // connection_error.
            assertEquals(a.getString(i == 4 ? R.string.error_internet : R.string.connection_error),
                    ((TextView) page.findViewById(R.id.error_msg)).getText().toString());
            assertEquals(View.INVISIBLE, page.findViewById(R.id.loading).getVisibility());
        }

        // back, with the same account and nothing posted: each page's retry loads, empty pages say so
        server = Host.startServer();
        server.addUser("me@example.com", "secret1", "Me");
        // Only the first five pages are retried; the menu_container page is left as it is.
        for (int i = 0; i < 5; i++) pages[i].getView().findViewById(R.id.refresh).performClick();
        // Once retried, the sing page (index 3) fills with four rows.
        Host.runUntil(() -> list(pages[3]).getAdapter().getCount() == 4);
        Host.runUntil(() -> rowText(list(pages[0]), 0, R.id.profile_name).equals("Me")); // the profile header alone
        // These are the expected empty-state texts for explorer (index 1) and the followed feed
        // (index 2), matched by containment.
        String[] empty = {a.getString(R.string.no_data_remix), "شما هیچ شخصی را دنبال نمی کنید"};
        for (int i = 1; i <= 2; i++) {
            TextView message = pages[i].getView().findViewById(R.id.error_msg);
            String expected = empty[i - 1];
            Host.runUntil(() -> message.getText().toString().contains(expected));
        }
        // The activity page's retry button hides once its load succeeds, even though the list
        // stays empty.
        Host.runUntil(() -> pages[4].getView().findViewById(R.id.refresh).getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, pages[0].getView().findViewById(R.id.refresh).getVisibility());
        assertEquals(0, list(pages[4]).getAdapter().getCount());
    }
}
