/*
 * Exercises boosting a post from the signed-in user's own timeline. setUp seeds one user and one
 * post and stores that user's id in the "init" preferences, so a TimeLineActivity built with an
 * empty intent shows the user's own posts. The helpers chain together: openTimeline waits for
 * posts, postRow picks the first list row, and openBoost opens the row's menu, builds
 * BoostPostActivity from the recorded intent and waits for its purchase status. The tests cover
 * three cases: an unpaid purchase, a purchase that both BillingHelper and the server accept, and a
 * purchase whose token the server never learned.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.multiplatform.microphone.billing.BillingHelper;
import com.multiplatform.microphone.dialog.BoosterInfoDialog;
import com.multiplatform.microphone.dialog.HelpDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/** Post boosts (BoostPostActivity, 10031/10032) from a post's menu on the own timeline screen (TimeLineActivity). */
@RunWith(RobolectricTestRunner.class)
public class BoostTest {
    WebService server;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        int user = server.addUser("singer@example.com", "secret1", "Sara");
        server.addPost(user, 1, "my first song");
        // commit() writes synchronously, so the id is stored before any activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("init", 0).edit().putString("user_id", "" + user).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static TimeLineActivity openTimeline(Intent intent) {
        TimeLineActivity timeline = Robolectric.buildActivity(TimeLineActivity.class, intent).setup().get();
        // Waits until the fragment's adapter has received posts, so postRow finds a laid-out row.
        Host.runUntil(() -> timeline.fragment.adapter.remixes.size() > 0);
        return timeline;
    }

    /** The post's row (the list's first row holds the profile header and the newest post). */
    private static View postRow(TimeLineActivity timeline) {
        ListView list = ((PullToRefreshListView) timeline.findViewById(R.id.post_listview)).getRefreshableView();
        // getChildAt counts only attached views, so index 0 is the first visible row, not adapter
        // position 0.
        return list.getChildAt(0);
    }

    /** The post's menu, item "boost" (the last of the own post's menu), then the screen it starts. */
    private static BoostPostActivity openBoost(TimeLineActivity timeline) {
        postRow(timeline).findViewById(R.id.setting).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The boost item is taken as the last entry, whatever the menu's length, so this keeps
        // working if items are added above it.
        int boost = menu.getCount() - 1;
        menu.performItemClick(menu.getChildAt(boost), boost, menu.getItemIdAtPosition(boost));
        // Under Robolectric the menu click only records an intent; the boost screen is built from
        // that intent here, through its full lifecycle.
        BoostPostActivity screen = Robolectric.buildActivity(BoostPostActivity.class, shadowOf(timeline).getNextStartedActivity()).setup().get();
        // Once purchaseStatus is non-null the screen has loaded the post's boost state, so the
        // tick and price views hold their final visibility.
        Host.runUntil(() -> screen.purchaseStatus != null);
        return screen;
    }

    @Test
    public void ownTimelineShowsPostsAndBoostFailsUnpaid() {
        TimeLineActivity timeline = openTimeline(new Intent());
        // Opening the own timeline first shows a HelpDialog; it is closed here so it does not
        // stand over the post row.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog && help.isShowing());
        help.findViewById(R.id.close).performClick();
        assertFalse(help.isShowing());
        assertEquals("Sara", ((TextView) postRow(timeline).findViewById(R.id.profile_name)).getText().toString());
        assertEquals("my first song", ((TextView) postRow(timeline).findViewById(R.id.txt1)).getText().toString());

        BoostPostActivity boost = openBoost(timeline);
        assertEquals(View.GONE, boost.findViewById(R.id.pi_hightlight_tick).getVisibility());
        assertEquals(View.VISIBLE, boost.findViewById(R.id.pi_special6_price).getVisibility());
        boost.findViewById(R.id.pi_special6_price).performClick();
        // A condition that is true at once just drains pending work a single time, letting the
        // declined purchase post its toast.
        Host.runUntil(() -> true);
        assertEquals("خرید انجام نشد!", ShadowToast.getTextOfLatestToast());
        // A declined purchase leaves the boost screen open, unlike the verified and the rejected
        // cases, which both finish it.
        assertFalse(boost.isFinishing());
    }

    @Test
    public void allowedBoostMarksPostAndListsShowIt() {
        TimeLineActivity timeline = openTimeline(new Intent());
        BoostPostActivity boost = openBoost(timeline);
        // allowNextPurchase makes the next "highlightpost" purchase succeed with this token, and
        // registerPurchaseToken makes the server accept the same token, so verification passes.
        BillingHelper.allowNextPurchase("highlightpost", "token-highlight");
        server.registerPurchaseToken("token-highlight", "highlightpost");
        boost.findViewById(R.id.pi_hightlight_price).performClick();
        Host.runUntil(boost::isFinishing);
        assertEquals("انجام شد", ShadowToast.getTextOfLatestToast()); // verified by 10032, then consumed

        // 10031 now reports the boost, and the own timeline shows the row highlighted.
        assertEquals(View.VISIBLE, openBoost(timeline).findViewById(R.id.pi_hightlight_tick).getVisibility());
        TimeLineActivity again = openTimeline(new Intent());
        View row = postRow(again);
        // The highlight shows as the row container's background, created from
        // bg_container_main_highlight.
        assertEquals(R.drawable.bg_container_main_highlight,
                shadowOf(row.findViewById(R.id.remix_container).getBackground()).getCreatedFromResId());

        // Its info icon explains the boost; "boost" there leads to the own timeline screen.
        row.findViewById(R.id.img_advertisement_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof BoosterInfoDialog && info.isShowing());
        info.findViewById(R.id.start_boost).performClick();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(TimeLineActivity.class.getName(), next.getComponent().getClassName());
        openTimeline(next);
        // The timeline opened from the info dialog shows the help dialog again on start.
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
    }

    @Test
    public void tokenUnknownToWebserviceLeavesPostUnboosted() {
        TimeLineActivity timeline = openTimeline(new Intent());
        BoostPostActivity boost = openBoost(timeline);
        // The purchase succeeds locally, but this token was never registered with the server, so
        // verification fails and the screen still finishes.
        BillingHelper.allowNextPurchase("specialpost", "token-forged");
        boost.findViewById(R.id.pi_special6_price).performClick();
        Host.runUntil(boost::isFinishing);
        assertTrue(ShadowToast.showedToast("خرید تأیید نشد"));

        // The special tick stays hidden because the server recorded no boost.
        assertEquals(View.GONE, openBoost(timeline).findViewById(R.id.pi_special6_tick).getVisibility());
    }
}
