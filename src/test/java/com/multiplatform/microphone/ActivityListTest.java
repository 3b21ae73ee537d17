/*
 * Drives the home screen's activity page against a web service started fresh for each test. The
 * first test seeds a user, another user who follows them, likes their post and comments on it,
 * then signs in, opens the page from its menu button and waits for three rows. It checks row text,
 * relative times and full opacity for unseen rows, then the screens that open when a row's text or
 * thumbnail is tapped, and finally that a pull reload dims the rows. The second test calls
 * RelativeTimeFormatter directly with formatted timestamps. tearDown pauses, stops and destroys
 * any started activity before stopping the server.
 */
package com.multiplatform.microphone;

import static com.multiplatform.microphone.HomeFixture.list;
import static com.multiplatform.microphone.HomeFixture.rowText;
import static com.multiplatform.microphone.HomeFixture.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.multiplatform.helper.RelativeTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import webservice.WebService;

/** The activity page (4): what others did to the user's posts and profile, and where its rows lead; row times. */
@RunWith(RobolectricTestRunner.class)
public class ActivityListTest {
    WebService server;
    /**
     * Set only by the test that starts HomeActivity; tearDown checks it for null because
     * rowTimesAreRelativeThenPersianDates never starts it.
     */
    ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
    }

    @After
    public void tearDown() {
        if (home != null) home.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void othersLikesFollowsAndCommentsAreListedAndOpenTheirScreens() throws Exception {
        int me = server.addUser("me@example.com", "secret1", "Me");
        int other = server.addUser("other@example.com", "secret2", "Other");
        int post = server.addPost(me, 1, "my song");
        HomeFixture.follow(other, me);
        HomeFixture.like(other, post);
        // The num 10 call posts a comment as the other user on the user's post; empty
        // comment_parent and replay_to make it a top-level comment rather than a reply.
        HomeFixture.call("num", "10", "user_id", "" + other, "post_id", "" + post, "comment_content", "nice voice",
                "comment_parent", "", "replay_to", "", "page", "0", "device_id", "d");
        HomeFixture.logIn(me, "Me", "0");
        home = HomeFixture.startHome(new Intent());
        HomeActivity a = home.get();
        // menu5Layout switches to the activity page; list(...) then reads the ListView of that
        // page's fragment.
        a.menu5Layout.performClick();
        ListView rows = list(HomeActivity.activityFragment);
        // The page loads asynchronously, so runUntil polls until the adapter holds the three
        // seeded events.
        Host.runUntil(() -> rows.getAdapter().getCount() == 3);

        // newest first: the comment, the like, the follow; all unseen so far
        assertEquals("Other برای بازخوانی 'آهنگ نمونه یک' دیدگاهی نوشت : nice voice", rowText(rows, 0, R.id.txt));
        assertEquals("Other بازخوانی 'آهنگ نمونه یک' را پسندید", rowText(rows, 1, R.id.txt));
        assertTrue(rowText(rows, 2, R.id.txt).startsWith("Other"));
        assertEquals("لحظاتی پیش", rowText(rows, 1, R.id.date_ago));
        // A zero tolerance demands exactly 1.0: every unseen row is drawn fully opaque.
        for (int i = 0; i < 3; i++) assertEquals(1.0f, rows.getAdapter().getView(i, null, rows).getAlpha(), 0f);

        // Earlier started activities are cleared so started(...) finds only the one the next click
        // starts.
        shadowOf(a).clearNextStartedActivities();
        // Row 0 is the comment; tapping its text opens the comment list, which gets the post id
        // and the post author's id as string extras.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.txt).performClick();
        Intent comments = started(a, CommentListActivity.class);
        assertEquals("" + post, comments.getStringExtra("post_id"));
        assertEquals("" + me, comments.getStringExtra("post_author"));
        // Row 1 is the like; tapping its thumbnail opens the liker's timeline, passing their id
        // and display name.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.thumbnail).performClick();
        Intent timeline = started(a, TimeLineOtherActivity.class);
        assertEquals("" + other, timeline.getStringExtra("user_id"));
        assertEquals("Other", timeline.getStringExtra("name"));

        // pulling reloads the page; the server has marked the rows seen, so they are dimmed
        HomeFixture.pull(HomeFixture.pullList(HomeActivity.activityFragment), false);
        // The reload is asynchronous, so this polls the first row's alpha. The count is still 3
        // afterwards, which shows a reload replaces the rows instead of appending them.
        Host.runUntil(() -> rows.getAdapter().getView(0, null, rows).getAlpha() < 1f);
        assertEquals(3, rows.getAdapter().getCount());
    }

    @Test
    public void rowTimesAreRelativeThenPersianDates() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        // The time is five minutes and one second back, so at least five whole minutes have passed
        // even if the call runs late. The trailing space is part of the expected text.
        assertEquals("5 دقیقه پیش ", RelativeTimeFormatter.describeRelativeDate(format.format(new Date(now - 5 * 60000 - 1000))));
        // Thirty hours back falls in the yesterday case, below the two-day point at which a
        // calendar date is shown.
        assertEquals("دیروز", RelativeTimeFormatter.describeRelativeDate(format.format(new Date(now - 30 * 3600000L))));
        // two days or more: the day in the Persian calendar (1 Farvardin 1403 = 20 March 2024)
        assertEquals("1403-1-1", RelativeTimeFormatter.describeRelativeDate("2024-03-20 10:00:00"));
        // This second calendar case expects day 30 of month 12, the last day of a Persian year.
        assertEquals("1399-12-30", RelativeTimeFormatter.describeRelativeDate("2021-03-20 08:00:00"));
    }
}
