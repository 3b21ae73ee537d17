/*
 * Robolectric tests of the social screens against the WebService. setUp creates one user directly,
 * registers a second through the app's own registration call, and gives the second user one post.
 * Each test sets up likes, follows or comments through the server, signs in through SocialUi and
 * drives the screens. It then checks both the labels shown and the server's view of the same data,
 * read back with timeline() or post(). Later steps often reuse a ListView from an earlier activity
 * after switching the signed-in user, so the order of steps in a test matters.
 */
package com.multiplatform.microphone;

import static com.multiplatform.microphone.SocialUi.call;
import static com.multiplatform.microphone.SocialUi.list;
import static com.multiplatform.microphone.SocialUi.loaded;
import static com.multiplatform.microphone.SocialUi.row;
import static com.multiplatform.microphone.SocialUi.settle;
import static com.multiplatform.microphone.SocialUi.started;
import static com.multiplatform.microphone.SocialUi.text;
import static com.multiplatform.microphone.SocialUi.timeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.WebService;

/** Likes lists, another user's timeline and details, the own profile, profile likes and follows. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Follow-button labels compared against the text shown. A row that shows UNFOLLOW is currently
     * followed.
     */
    static final String FOLLOW = "دنبال کردن", UNFOLLOW = "دنبال نکردن";
    WebService ws;
    /**
     * Ids the server assigned in setUp: two users and the one post owned by bita.
     */
    int ali, bita, post;

    @Before
    public void setUp() throws Exception {
        ws = Host.startServer();
        ali = ws.addUser("ali@example.ir", "secret1", "علی");
        // Bita registers as the app does (num 3): Isfahan (2), Kashan (5), 25 years old.
        bita = new JSONArray(call("num", "3", "email", "bita@example.ir", "password", "secret2", "first_name", "Bita",
                "last_name", "", "province", "2", "city", "5", "gender", "زن", "birthday", "25")).getJSONObject(0).getInt("user_id");
        // The second argument is the track the post sings.
        post = ws.addPost(bita, 1, "my first song here");
    }

    @After
    public void tearDown() {
        ws.stop();
    }

    /**
     * Clicks the child view with the given id inside the row at that position.
     */
    static void tap(ListView rows, int position, int view) {
        row(rows, position).findViewById(view).performClick();
    }

    @Test
    public void whoLikedAPost() throws Exception {
        int cyrus = ws.addUser("cyrus@example.ir", "secret3", "کوروش");
        // Two likes on the same post, by ali and then by cyrus, so the likes list should hold
        // exactly two names.
        call("num", "12", "post_id", "" + post, "user_id", "" + ali);
        call("num", "12", "post_id", "" + post, "user_id", "" + cyrus);
        SocialUi.signIn(ali, "Ali");
        TimeLineOtherActivity timeline = SocialUi.timelineOf(bita, "Bita");

        // Two quick taps on a post's like button open its likes (LikeListActivity, RankingAdapter).
        View likeButton = row(list(timeline), 0).findViewById(R.id.like_btn);
        likeButton.performClick();
        likeButton.performClick();
        LikeListActivity likes = started(timeline, LikeListActivity.class);
        // The loading flag is cleared once the likes have been fetched and shown.
        Host.runUntil(() -> !likes.loading);
        ListView rows = list(likes);
        assertEquals(2, rows.getCount());
        // Cyrus liked last and is listed first, so the rows run newest liker first. Joining both
        // names checks the count of names and their order in one assertion.
        assertEquals("کوروش علی", text(row(rows, 0), R.id.name) + " " + text(row(rows, 1), R.id.name));
        // A row opens that user's timeline.
        rows.performItemClick(row(rows, 0), 0, 0);
        // The user id travels as a string extra.
        assertEquals("" + cyrus, started(likes, TimeLineOtherActivity.class).getIntent().getStringExtra("user_id"));
    }

    @Test
    public void likeAndUnlikeAProfileAndWhoLikedIt() throws Exception {
        SocialUi.signIn(ali, "Ali");
        TimeLineOtherActivity timeline = SocialUi.timelineOf(bita, "Bita");
        ListView rows = list(timeline);

        // The header's heart likes Bita's profile (1001); the new count stays shown after a redraw.
        tap(rows, 0, R.id.timeline_like_btn);
        settle(600, () -> text(row(rows, 0), R.id.timeline_like_tv).equals("1"));
        // The server record must show the like, not only the label.
        assertEquals("1", timeline(bita, ali).getString("user_liked_profile"));
        settle(100, () -> true);
        // A redraw rebuilds the header from the adapter's state, so the count must be kept there
        // and not only in the tapped view.
        timeline.remixAdapter.notifyDataSetChanged();
        assertEquals("1", text(row(rows, 0), R.id.timeline_like_tv));
        // Full alpha on timeline_like_on marks the heart as filled.
        assertEquals(1f, row(rows, 0).findViewById(R.id.timeline_like_on).getAlpha(), 0f);

        // Bita's own header opens who liked her profile (LikeProfileActivity, 800).
        SocialUi.signIn(bita, "Bita");
        HomeActivity home = SocialUi.home();
        // Row 0 of her own timeline is the header, whose heart opens her likers rather than
        // liking.
        tap(loaded(HomeActivity.timelineFragment, 1), 0, R.id.timeline_like_btn);
        LikeProfileActivity likers = started(home, LikeProfileActivity.class);
        Host.runUntil(() -> !likers.loading);
        assertEquals("علی", text(row(list(likers), 0), R.id.name));

        // Unliked (1002) and liked again; then a failed unlike (the stand-in gone) puts the heart back.
        SocialUi.signIn(ali, "Ali");
        tap(rows, 0, R.id.timeline_like_btn);
        settle(600, () -> text(row(rows, 0), R.id.timeline_like_tv).equals("0"));
        // After the unlike, the server reports the profile as no longer liked by this viewer.
        assertEquals("0", timeline(bita, ali).getString("profile_like_app"));
        tap(rows, 0, R.id.timeline_like_btn);
        settle(600, () -> text(row(rows, 0), R.id.timeline_like_tv).equals("1"));
        // With the server gone, the next unlike request fails.
        ws.stop();
        tap(rows, 0, R.id.timeline_like_btn);
        // The adapter's liked flag returns to "1" once the failure comes back.
        settle(600, () -> timeline.remixAdapter.liked.equals("1"));
        settle(100, () -> true);
        assertEquals(1f, row(rows, 0).findViewById(R.id.timeline_like_on).getAlpha(), 0f);
        assertEquals("1", text(row(rows, 0), R.id.timeline_like_tv));
    }

    @Test
    public void anotherUsersTimelineDetailsAndTheOwnProfile() throws Exception {
        // A second post by bita, used to check that a download is counted only on the post that
        // was tapped.
        int newer = ws.addPost(bita, 2, "my second song here");
        SocialUi.signIn(ali, "Ali");
        TimeLineOtherActivity timeline = SocialUi.timelineOf(bita, "Bita");
        ListView rows = list(timeline);
        // Row 0 is the header with the owner's name, and posts start at row 1.
        assertEquals("Bita", text(row(rows, 0), R.id.profile_name));
        assertEquals("my first song here", text(row(rows, 1), R.id.txt1));
        // A pull from the end asks for the posts older than the last one shown: none here.
        SocialUi.pull(timeline, true);
        // isLoading is already set when the pull returns, before any reply arrives.
        assertTrue(timeline.isLoading);
        Host.runUntil(() -> !timeline.isLoading);
        // No older posts exist, so the two items stay two.
        assertEquals(2, timeline.timelineItems.size());

        // The download button opens the audio and counts a download of that very post (13).
        tap(rows, 1, R.id.download);
        Intent open = shadowOf(timeline).getNextStartedActivity();
        // The opened intent carries the post's music link as given by the server.
        assertEquals(Uri.parse(SocialUi.post(bita, ali, post).getString("user_music_link")), open.getData());
        Host.runUntil(() -> SocialUi.post(bita, ali, post).optString("music_download_counter").equals("1"));
        // The other post's counter stays at 0, so the count went to the tapped post alone.
        assertEquals("0", SocialUi.post(bita, ali, newer).getString("music_download_counter"));

        // The name opens her details (OtherProfileActivity, 6), province and city named from the local database.
        tap(rows, 0, R.id.profile_name);
        OtherProfileActivity details = started(timeline, OtherProfileActivity.class);
        Host.runUntil(() -> !details.loading);
        View page = details.getWindow().getDecorView();
        assertEquals("Bita زن", text(page, R.id.tv_username) + " " + text(page, R.id.tv_gender));
        // Age comes from the birthday field given at registration ("25") followed by the year
        // string.
        assertEquals("25 " + details.getString(R.string.year), text(page, R.id.tv_age));
        // Province 2 and city 5, sent at registration, are shown by name.
        assertEquals("اصفهان - کاشان", text(page, R.id.tv_city));
        // tv_email shows the level0 string for this user, not an address.
        assertEquals(details.getString(R.string.level0), text(page, R.id.tv_email));

        // The own profile (ProfileActivity) is the same screen loaded for the signed-in user.
        SocialUi.signIn(bita, "Bita");
        // Built with no extras: the screen loads whoever is signed in.
        ProfileActivity mine = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.runUntil(() -> !mine.loading);
        View own = mine.getWindow().getDecorView();
        assertEquals("Bita زن", text(own, R.id.tv_username) + " " + text(own, R.id.tv_gender));
        assertEquals("اصفهان - کاشان", text(own, R.id.tv_city));
    }

    @Test
    public void detailsOfAUserWithNoProfileShowTheError() throws Exception {
        // A server that answers with an empty array.
        ws.stop();
        HttpServer empty = Host.serve(8720, true, "[]".getBytes());
        try {
            OtherProfileActivity details = Robolectric.buildActivity(OtherProfileActivity.class, new Intent().putExtra("user_id", "" + bita)).setup().get();
            Host.runUntil(() -> !details.loading);
            assertEquals(details.getString(R.string.programm_error), text(details.getWindow().getDecorView(), R.id.error_msg));
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void followAndUnfollowFromTheTimelineAndTheFollowLists() throws Exception {
        SocialUi.signIn(ali, "Ali");
        TimeLineOtherActivity timeline = SocialUi.timelineOf(bita, "Bita");
        ListView rows = list(timeline);
        tap(rows, 0, R.id.btn_follow);
        // Waits on the server's record, then checks that the button label followed it.
        Host.runUntil(() -> timeline(bita, ali).optBoolean("is_followed"));
        assertEquals(UNFOLLOW, text(row(rows, 0), R.id.btn_follow));

        // Her followers (FollowListActivity, 10039): Ali, who cannot follow himself; the refused follow is put back.
        tap(rows, 0, R.id.rl_followers);
        FollowListActivity followers = started(timeline, FollowListActivity.class);
        Host.runUntil(() -> !followers.loading);
        ListView people = list(followers);
        assertEquals("علی", text(row(people, 0), R.id.txt));
        tap(people, 0, R.id.btn_follow);
        // The label flips to UNFOLLOW at once, before the server answers.
        assertEquals(UNFOLLOW, text(row(people, 0), R.id.btn_follow));
        // The server refuses the self-follow, and the label reverts to FOLLOW.
        Host.runUntil(() -> text(row(people, 0), R.id.btn_follow).equals(FOLLOW));

        // Ali's own followings (FollowingViewHolder): Bita, unfollowed from her row.
        FollowListActivity followings = Robolectric.buildActivity(FollowListActivity.class,
                new Intent().putExtra("target_user_id", "null").putExtra("mode", "followings")).setup().get();
        Host.runUntil(() -> !followings.loading);
        ListView mine = list(followings);
        assertEquals("Bita " + UNFOLLOW, text(row(mine, 0), R.id.txt) + " " + text(row(mine, 0), R.id.btn_follow));
        tap(mine, 0, R.id.btn_follow);
        // The default of -1 keeps a missing key from passing as 0.
        Host.runUntil(() -> timeline(bita, ali).optInt("followers_count", -1) == 0);
        assertEquals(FOLLOW, text(row(mine, 0), R.id.btn_follow));
    }

    @Test
    public void theOthersActivityListShowsItAndFollowsBack() throws Exception {
        ws.addPost(ali, 2, "my own song");
        // Calls made in order follow (10033), like (12) and comment (10). Newest first, the rows
        // read comment at 0, like at 1 and follow at 2.
        call("num", "10033", "target_user_id", "" + bita, "user_id", "" + ali);
        call("num", "12", "post_id", "" + post, "user_id", "" + ali);
        call("num", "10", "post_id", "" + post, "user_id", "" + ali, "comment_content", "Lovely voice", "comment_parent", "", "replay_to", "");
        SocialUi.signIn(bita, "Bita");
        SocialUi.home();

        // Bita's activity page: Ali's comment, like and follow, newest first; the follow row follows back (FollowerViewHolder).
        ListView activity = loaded(HomeActivity.activityFragment, 3);
        assertEquals(3, activity.getCount());
        // The row text starts with the actor's name, so its first word is checked.
        assertEquals("علی", text(row(activity, 2), R.id.txt).split(" ")[0]);
        tap(activity, 2, R.id.btn_follow);
        // Following back shows up on ali's timeline as seen by bita.
        Host.runUntil(() -> timeline(ali, bita).optBoolean("is_followed"));
        assertEquals(UNFOLLOW, text(row(activity, 2), R.id.btn_follow));

        // In the explorer (RemixListAdapter2), following oneself is refused and put back.
        ListView explorer = loaded(HomeActivity.explorerFragment, 2);
        assertEquals("my first song here", text(row(explorer, 1), R.id.txt1));
        tap(explorer, 1, R.id.txt_follow);
        assertEquals(UNFOLLOW, text(row(explorer, 1), R.id.txt_follow));
        Host.runUntil(() -> text(row(explorer, 1), R.id.txt_follow).equals(FOLLOW));
    }
}
