/*
 * Robolectric tests of the like, edit, delete, report and boost actions on post rows, each against
 * a fresh WebService holding two users, Ali and Bita. Each test follows the same order: add posts
 * on the server, set up follows with call(), sign Ali in, then open a timeline or Home through
 * SocialUi. Taps go through the row views, and the results are checked on screen and also on the
 * server through post(), call() or ws.reports(). The requests are asynchronous, so every check
 * waits first with settle or Host.runUntil.
 */
package com.multiplatform.microphone;

import static com.multiplatform.microphone.SocialUi.call;
import static com.multiplatform.microphone.SocialUi.list;
import static com.multiplatform.microphone.SocialUi.loaded;
import static com.multiplatform.microphone.SocialUi.pickMenuItem;
import static com.multiplatform.microphone.SocialUi.post;
import static com.multiplatform.microphone.SocialUi.row;
import static com.multiplatform.microphone.SocialUi.settle;
import static com.multiplatform.microphone.SocialUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.widget.EditText;
import android.widget.ListView;

import app.common.json.ItemSerializer;
import app.model.Post;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/** Like, unlike, edit, delete and report a post from the rows of the timelines and of Home's lists. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {
    WebService ws;
    /**
     * User ids returned by addUser, used as the user_id and target_user_id arguments of later
     * server calls.
     */
    int ali, bita;

    @Before
    public void setUp() throws Exception {
        ws = Host.startServer();
        ali = ws.addUser("ali@example.ir", "secret1", "Ali");
        bita = ws.addUser("bita@example.ir", "secret2", "Bita");
    }

    @After
    public void tearDown() {
        ws.stop();
    }

    boolean likedOnce(int postId) {
        // True only when the server reports a like counter of "1" and user_liked "1" for the post;
        // the post is fetched once for each of the two fields.
        return post(bita, ali, postId).optString("music_like_counter").equals("1") && post(bita, ali, postId).optString("user_liked").equals("1");
    }

    static void tap(ListView rows, int position, int view) {
        // Clicks the child view with id view inside the row at position, going through
        // SocialUi.row rather than the ListView's own item click.
        row(rows, position).findViewById(view).performClick();
    }

    @Test
    public void likeAndUnlikeFromTheRowsOfAnotherUsersTimeline() throws Exception {
        // The post added second is the newer one, which is why it sits in the header row.
        int older = ws.addPost(bita, 1, "my first song here"), newer = ws.addPost(bita, 2, "my second song here");
        SocialUi.signIn(ali, "Ali");
        ListView rows = list(SocialUi.timelineOf(bita, "Bita"));

        // The header row carries the newest post (RemixAdapter, TimelineHolder), the next row the older one.
        tap(rows, 0, R.id.like_btn);
        // Both taps go out before any waiting, so the two like requests are pending at the same
        // time.
        tap(rows, 1, R.id.like_btn);
        // The condition reads the server, so the row checks below run only after both likes are
        // stored.
        settle(600, () -> likedOnce(newer) && likedOnce(older));
        assertEquals("1", text(row(rows, 0), R.id.like_count));
        // The like_on view's alpha shows the liked state: 1 when liked and 0 when not, as the
        // checks after the unlike show.
        assertEquals(1f, row(rows, 1).findViewById(R.id.like_on).getAlpha(), 0f);

        // A second tap on an already liked row sends an unlike, which brings the server counter
        // back to "0".
        tap(rows, 1, R.id.like_btn);
        settle(600, () -> post(bita, ali, older).optString("music_like_counter").equals("0"));
        assertEquals("0", text(row(rows, 1), R.id.like_count));
        assertEquals(0f, row(rows, 1).findViewById(R.id.like_on).getAlpha(), 0f);
    }

    @Test
    public void aRefusedLikeIsPutBack() throws Exception {
        int gone = ws.addPost(bita, 1, "soon to be removed");
        SocialUi.signIn(ali, "Ali");
        TimeLineOtherActivity timeline = SocialUi.timelineOf(bita, "Bita");
        // Its owner deletes the post while Ali still sees it: the stand-in refuses the like.
        call("num", "17", "post_id", "" + gone, "user_id", "" + bita);
        // A one-element array, so the anonymous observer can count redraws from inside its
        // callback.
        int[] redrawn = {0};
        timeline.remixAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0]++;
            }
        });

        tap(list(timeline), 0, R.id.like_btn);
        // Waits for the first redraw, which follows the tap, and then gives the refused reply time
        // to be handled before the row is checked.
        settle(400, () -> redrawn[0] > 0);
        settle(600, () -> true);
        // The count is back at "0" and the heart is off, so the like that was shown first was
        // undone after the refusal.
        assertEquals("0", text(row(list(timeline), 0), R.id.like_count));
        assertEquals(0f, row(list(timeline), 0).findViewById(R.id.like_on).getAlpha(), 0f);
    }

    @Test
    public void likeFromTheFeedAndExplorerRows() throws Exception {
        int older = ws.addPost(bita, 1, "my first song here"), newer = ws.addPost(bita, 2, "my second song here");
        // Makes Ali follow Bita, so Bita's posts appear in Ali's Home feed as well as in the
        // explorer.
        call("num", "10033", "target_user_id", "" + bita, "user_id", "" + ali);
        SocialUi.signIn(ali, "Ali");
        SocialUi.home();

        // The feed of followed users (RemixListAdapter) and the explorer (RemixListAdapter2), newest first.
        ListView feed = loaded(HomeActivity.remixFragment, 2), explorer = loaded(HomeActivity.explorerFragment, 2);
        tap(feed, 0, R.id.like_btn);
        // Row 0 of the feed is the newer post and row 1 of the explorer is the older one, so each
        // post is liked exactly once, from a different list.
        tap(explorer, 1, R.id.like_btn);
        settle(600, () -> likedOnce(newer) && likedOnce(older));
        assertEquals("1", text(row(feed, 0), R.id.like_count));
        assertEquals("1", text(row(explorer, 1), R.id.like_count));
        assertEquals(1f, row(explorer, 1).findViewById(R.id.like_on).getAlpha(), 0f);
    }

    static Dialog typeInto(int field, String text) {
        // Works on whichever dialog opened last, so the menu item must have been picked just
        // before this is called.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        // The report field is paired with the report button and every other field with the edit
        // button.
        dialog.findViewById(field == R.id.report_et ? R.id.report_btn : R.id.edit_btn).performClick();
        return dialog;
    }

    @Test
    public void reportAnotherUsersPostFromTheRowMenus() throws Exception {
        int post = ws.addPost(bita, 1, "my first song here");
        call("num", "10033", "target_user_id", "" + bita, "user_id", "" + ali);
        SocialUi.signIn(ali, "Ali");
        TimeLineOtherActivity timeline = SocialUi.timelineOf(bita, "Bita");
        String report = timeline.getString(R.string.report);

        // Another user's post offers report (TimeLineMenuOpener); an empty report is not sent.
        tap(list(timeline), 0, R.id.setting);
        pickMenuItem(report);
        // A single space counts as empty; the dialog stays open, so the next typeInto writes into
        // the same dialog.
        Dialog dialog = typeInto(R.id.report_et, " ");
        assertEquals(timeline.getString(R.string.report_empty), ShadowToast.getTextOfLatestToast());
        typeInto(R.id.report_et, "copied from another singer");
        Host.runUntil(() -> timeline.getString(R.string.report_complete).equals(ShadowToast.getTextOfLatestToast()));
        // A report that succeeds also closes its dialog.
        assertFalse(dialog.isShowing());

        // The same from a row of the Home feed (RemixListAdapter, MenuItemClickListener).
        SocialUi.home();
        tap(loaded(HomeActivity.remixFragment, 1), 0, R.id.setting);
        pickMenuItem(report);
        typeInto(R.id.report_et, "too loud");
        Host.runUntil(() -> ws.reports().size() == 2);
        // Every stored report names the post, its id and Ali as the reporter, whichever screen it
        // was sent from.
        for (String[] r : ws.reports()) assertEquals("post " + post + " " + ali, r[0] + " " + r[1] + " " + r[2]);
        // Reports are kept in the order they were sent, with the typed text in the fifth field.
        assertEquals("copied from another singer", ws.reports().get(0)[4]);
        assertEquals("too loud", ws.reports().get(1)[4]);
    }

    @Test
    public void editAndDeleteOwnPostsFromTheRowMenus() throws Exception {
        int first = ws.addPost(ali, 1, "my first song here"), second = ws.addPost(ali, 2, "my second song here");
        SocialUi.signIn(ali, "Ali");
        HomeActivity home = SocialUi.home();

        // An own post in the explorer (RemixMenuOpener, RemixMenuItemHandler): a description under ten characters is refused.
        ListView explorer = loaded(HomeActivity.explorerFragment, 2);
        // Row 0 of the explorer is the newer post, the one added second.
        tap(explorer, 0, R.id.setting);
        pickMenuItem(home.getString(R.string.edit_title));
        // "short" has five characters, under the ten needed, so it is refused with
        // music_desc_empty and nothing is sent.
        typeInto(R.id.edit_et, "short");
        assertEquals(home.getString(R.string.music_desc_empty), ShadowToast.getTextOfLatestToast());
        typeInto(R.id.edit_et, "sung again, with a better microphone");
        Host.runUntil(() -> home.getString(R.string.edit_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("sung again, with a better microphone", post(ali, ali, second).optString("content"));

        // Its boost item hands the post on, serialized, to the boost screen.
        tap(explorer, 0, R.id.setting);
        pickMenuItem(home.getString(R.string.special));
        Intent boost = shadowOf(home).getNextStartedActivity();
        assertEquals(BoostPostActivity.class.getName(), boost.getComponent().getClassName());
        // The boost intent carries the whole Post as a serialized string under string_model; its
        // postId is a string, so it is compared with "" plus the id.
        assertEquals("" + second, new ItemSerializer().deserialize(boost.getStringExtra("string_model"), Post.class).postId);

        // The own timeline (RemixAdapter, TimeLineMenuOpener): delete after confirming; its row goes, the explorer then lacks it.
        ListView own = loaded(HomeActivity.timelineFragment, 2);
        // On the own timeline the header row holds the newest post, so row 1 is the older post,
        // the one added first.
        tap(own, 1, R.id.setting);
        pickMenuItem(home.getString(R.string.delete));
        // The delete runs only after the positive button of the confirming alert is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> home.getString(R.string.delete_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(post(ali, ali, first));
        assertEquals(1, own.getCount());
        // Asks the server's explorer listing from post id 0 and checks that the raw reply no
        // longer contains the deleted post's id.
        String explored = call("num", "14", "post_id", "0", "user_id", "" + ali);
        assertEquals(-1, explored.indexOf("\"post_id\":\"" + first + "\""));

        // Deleted from the explorer, its row goes there too.
        tap(explorer, 0, R.id.setting);
        pickMenuItem(home.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The explorer was loaded with two rows, so one left means the deleted row was removed
        // from the list that is showing.
        Host.runUntil(() -> explorer.getCount() == 1);
        assertNull(post(ali, ali, second));
    }
}
