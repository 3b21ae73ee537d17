/*
 * Tests a post's comment screen against a freshly started web service holding two users and one
 * post by bita. Comments are seeded and read back through raw calls: num 10 posts a comment, and
 * num 9 pages through the stored comments. The UI is driven through SocialUi helpers, and open()
 * builds CommentListActivity with the same extras a post row's comment button sends. One test
 * checks paging, the blank-comment refusal, posting and replying; the other checks that delete and
 * report appear only on the right rows and that both take effect on the server.
 */
package com.multiplatform.microphone;

import static com.multiplatform.microphone.SocialUi.call;
import static com.multiplatform.microphone.SocialUi.list;
import static com.multiplatform.microphone.SocialUi.row;
import static com.multiplatform.microphone.SocialUi.text;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/** A post's comments (CommentListActivity, CommentAdapter): paged list, post, reply, delete own, report another's. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    WebService ws;
    /**
     * bita owns the post; ali is the signed-in viewer in both tests.
     */
    int ali, bita, post;

    @Before
    public void setUp() throws Exception {
        ws = Host.startServer();
        ali = ws.addUser("ali@example.ir", "secret1", "Ali");
        bita = ws.addUser("bita@example.ir", "secret2", "Bita");
        post = ws.addPost(bita, 1, "my first song here");
    }

    @After
    public void tearDown() {
        ws.stop();
    }

    void comment(int author, String text) {
        // Empty comment_parent and replay_to make this a top-level comment.
        call("num", "10", "post_id", "" + post, "user_id", "" + author, "comment_content", text, "comment_parent", "", "replay_to", "");
    }

    /** The comments the stand-in holds, in display order (all pages). */
    JSONArray stored() throws Exception {
        JSONArray all = new JSONArray();
        // Fetches pages from 0 upward until one comes back empty; each response's comments sit
        // under "comments" in the array's first object.
        for (int page = 0; ; page++) {
            JSONArray got = new JSONArray(call("num", "9", "post_id", "" + post, "page", "" + page)).getJSONObject(0).getJSONArray("comments");
            if (got.length() == 0) return all;
            for (int i = 0; i < got.length(); i++) all.put(got.get(i));
        }
    }

    CommentListActivity open() {
        // As a post row's comment button starts it.
        CommentListActivity screen = Robolectric.buildActivity(CommentListActivity.class, new Intent()
                .putExtra("post_author", "" + bita).putExtra("post_id", "" + post)).setup().get();
        // loading turns false once the first page has arrived, so rows exist when open() returns.
        Host.runUntil(() -> !screen.loading);
        return screen;
    }

    static void send(CommentListActivity screen, String text) {
        // The toast count is taken first, so the wait ends on the toast this send produces,
        // whether it is a refusal or a success.
        int shown = ShadowToast.shownToastCount();
        ((EditText) screen.findViewById(R.id.pm)).setText(text);
        screen.findViewById(R.id.send).performClick();
        Host.runUntil(() -> ShadowToast.shownToastCount() > shown);
    }

    @Test
    public void commentsArePagedPostedAndAnswered() throws Exception {
        for (int i = 1; i <= 21; i++) comment(bita, "comment " + i);
        SocialUi.signIn(ali, "Ali");
        CommentListActivity screen = open();
        ListView rows = list(screen);
        // The first page holds 20 of the 21 seeded comments.
        assertEquals(20, rows.getCount());
        // Pulling up (true) loads the next page, which appends the 21st comment as row 20.
        SocialUi.pull(screen, true);
        Host.runUntil(() -> !screen.loading);
        assertEquals("comment 21", text(row(rows, 20), R.id.txt));

        // An empty comment is refused before any call.
        send(screen, "   ");
        assertEquals(screen.getString(R.string.comment_field_empty), ShadowToast.getTextOfLatestToast());
        // Still 21 stored: the whitespace-only text never reached the server.
        assertEquals(21, stored().length());
        send(screen, "Lovely voice");
        assertEquals(screen.getString(R.string.comment_complete), ShadowToast.getTextOfLatestToast());

        // A reply to the first comment: the box names its author, the reply hangs under that comment.
        row(rows, 0).findViewById(R.id.replay).performClick();
        // The greedy pattern removes everything up to the last ": ", leaving the replied-to
        // author's name.
        assertEquals("Bita", text(screen.findViewById(R.id.replay_rl), R.id.txt_replay_to).replaceAll(".*: ", ""));
        send(screen, "Thanks for singing");
        // Sending the reply hides the reply box again.
        assertEquals(View.GONE, screen.findViewById(R.id.replay_rl).getVisibility());
        JSONObject first = stored().getJSONObject(0), reply = stored().getJSONObject(1);
        // The reply is stored directly after its parent; its comment_parent_id is the parent's
        // comment_ID, and replayed_to is the parent's author.
        assertEquals(first.getString("comment_ID") + " " + bita, reply.getString("comment_parent_id") + " " + reply.getString("replayed_to"));
        // The order is comment 1, then the reply, then comments 2 to 21 at indices 2 to 21, so the
        // last top-level comment lands at index 22.
        assertEquals("Lovely voice", stored().getJSONObject(22).getString("comment_content"));

        // Pulling down reloads the first page: the reply under its comment, indented.
        SocialUi.pull(screen, false);
        Host.runUntil(() -> !screen.loading);
        // A reply's text starts with U+200F, a right-to-left mark, followed by @ and the
        // replied-to author's name.
        assertEquals("\u200f@Bita Thanks for singing", text(row(rows, 1), R.id.txt));
        // Replies are indented with a right padding of 100 on their bg view.
        assertEquals(100, row(rows, 1).findViewById(R.id.bg).getPaddingRight());
    }

    @Test
    public void deleteOwnCommentAndReportAnothers() throws Exception {
        comment(bita, "thank you all");
        comment(ali, "great job");
        SocialUi.signIn(ali, "Ali");
        ListView rows = list(open());
        View bitas = row(rows, 0), alis = row(rows, 1);
        // Each row shows delete only on the viewer's own comments and report only on others'
        // comments.
        assertEquals(View.GONE, bitas.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, alis.findViewById(R.id.report).getVisibility());

        alis.findViewById(R.id.delete).performClick();
        Host.runUntil(() -> rows.getCount() == 1);
        assertEquals(1, stored().length());

        row(rows, 0).findViewById(R.id.report).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Prefixing "" turns a null toast text into "null", so startsWith cannot throw before the
        // toast appears.
        Host.runUntil(() -> ("" + ShadowToast.getTextOfLatestToast()).startsWith("گزارش تخلف باموفقیت ثبت شد"));
        String[] report = ws.reports().get(0);
        // The server records the report as the type "comment", the comment id and the reporter's
        // id.
        assertEquals("comment " + stored().getJSONObject(0).getString("comment_ID") + " " + ali, report[0] + " " + report[1] + " " + report[2]);
    }
}
