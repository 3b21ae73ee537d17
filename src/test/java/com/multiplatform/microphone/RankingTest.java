/*
 * Robolectric test of RankActivity against a fresh WebService. It adds three users and their
 * posts, then gives likes on the server so that Bita receives two and Cyrus one. After signing Ali
 * in it opens the ranking, waits for the loading flag to clear, and checks the row order, the
 * points shown and where each row leads when clicked.
 */
package com.multiplatform.microphone;

import static com.multiplatform.microphone.SocialUi.list;
import static com.multiplatform.microphone.SocialUi.row;
import static com.multiplatform.microphone.SocialUi.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.WebService;

/** The ranking (RankActivity, RankListAdapter, 23): top users by likes received, the own rank first. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    WebService ws;

    @Before
    public void setUp() throws Exception {
        ws = Host.startServer();
    }

    @After
    public void tearDown() {
        ws.stop();
    }

    @Test
    public void topUsersByTheirLikesAndTheOwnRank() throws Exception {
        int ali = ws.addUser("ali@example.ir", "secret1", "Ali");
        int bita = ws.addUser("bita@example.ir", "secret2", "بیتا");
        int cyrus = ws.addUser("cyrus@example.ir", "secret3", "Cyrus");
        // Only Bita and Cyrus get posts; Ali has nothing that can be liked.
        int bitas = ws.addPost(bita, 1, "my first song here"), cyruss = ws.addPost(cyrus, 2, "my song too");
        // Call 12 likes post_id on behalf of user_id. Bita's post gets two likes, from Ali and
        // Cyrus, and Cyrus's post gets one, from Ali.
        SocialUi.call("num", "12", "post_id", "" + bitas, "user_id", "" + ali);
        SocialUi.call("num", "12", "post_id", "" + bitas, "user_id", "" + cyrus);
        SocialUi.call("num", "12", "post_id", "" + cyruss, "user_id", "" + ali);
        SocialUi.signIn(ali, "Ali");

        RankActivity screen = Robolectric.buildActivity(RankActivity.class).setup().get();
        // The activity clears loading once the server's ranking reply has been handled, so the
        // rows exist from here on.
        Host.runUntil(() -> !screen.loading);
        ListView rows = list(screen);
        // Four rows: the header with the signed-in user's own rank, then the three users.
        assertEquals(4, rows.getCount());
        View own = row(rows, 0);
        // In the own row the rank and star views carry their "Points" and "Level" words; the later
        // rows show only the number.
        assertEquals("Ali 0 Points 0 Level", text(own, R.id.name) + " " + text(own, R.id.rank) + " " + text(own, R.id.star));
        // Ranked by likes received: Bita 2, Cyrus 1, Ali 0. Names that are not Latin, here a
        // Persian one, come through unchanged.
        assertEquals("بیتا 2", text(row(rows, 1), R.id.name) + " " + text(row(rows, 1), R.id.rank));
        assertEquals("Cyrus 1", text(row(rows, 2), R.id.name) + " " + text(row(rows, 2), R.id.rank));
        assertEquals("Ali 0", text(row(rows, 3), R.id.name) + " " + text(row(rows, 3), R.id.rank));

        // A row opens that user's timeline; one's own row opens the own profile.
        rows.performItemClick(row(rows, 1), 1, 1);
        // The user id and name passed to the timeline come from the clicked row.
        Intent other = shadowOf(screen).getNextStartedActivity();
        assertEquals(TimeLineOtherActivity.class.getName() + " " + bita + " بیتا",
                other.getComponent().getClassName() + " " + other.getStringExtra("user_id") + " " + other.getStringExtra("name"));
        // Row 3 is Ali, the signed-in user, so the click opens ProfileActivity instead of
        // TimeLineOtherActivity.
        rows.performItemClick(row(rows, 3), 3, 3);
        assertEquals(ProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
