/*
 * Shared steps for the home-screen tests. logIn writes the prefs a completed login leaves, with
 * every help flag set so no question or tip covers the screen. startHome then builds HomeActivity
 * as if from a cold start. The list helpers reach a page's pull-to-refresh list, simulate a pull
 * gesture, and read row texts through the adapter. call, follow and like post form requests to the
 * local web service, as another user's app would. started takes the next launched intent and
 * checks which screen it targets.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Steps the home-screen tests share: a user logged in as LoginActivity leaves it, the home screen, its lists. */
final class HomeFixture {
    private HomeFixture() {}

    /** The prefs LoginActivity stores after a successful login (num 2). */
    static void logIn(int userId, String viewName, String level) {
        // Mode 0 is Context.MODE_PRIVATE, the same "init" file the app uses; the user id is stored
        // as a string.
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("init", 0).edit()
                .putString("user_id", "" + userId).putString("view_name", viewName).putString("first_name", viewName)
                .putString("level", level).putString("image", "").putString("status", "")
                .putString("province", "-1").putString("city", "0").putInt("score_repeat", 0);
        // With help0 to help15 all set, neither the help question nor any tip appears over the
        // screens under test.
        for (int i = 0; i <= 15; i++) e.putBoolean("help" + i, true);
        e.commit();
    }

    /** As at a cold start: the pager's static pages are created anew. */
    static ActivityController<HomeActivity> startHome(Intent intent) {
        // HomeActivity keeps its pages in static fields, so without clearing them a new activity
        // would reuse the fragments of an earlier one.
        HomeActivity.timelineFragment = null;
        HomeActivity.explorerFragment = null;
        HomeActivity.remixFragment = null;
        HomeActivity.singFragment = null;
        HomeActivity.activityFragment = null;
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    static PullToRefreshListView pullList(Fragment page) {
        return page.getView().findViewById(R.id.post_listview);
    }

    static ListView list(Fragment page) {
        // The returned ListView is the one the adapter feeds; the pull-to-refresh wrapper from
        // pullList is the view that takes touch gestures.
        return pullList(page).getRefreshableView();
    }

    /** A finger dragging the list down from its top, or up from its bottom (fromEnd). */
    static void pull(PullToRefreshListView view, boolean fromEnd) {
        // The gesture starts 10 px inside the chosen edge and moves 30 px per step toward the
        // other edge.
        float x = view.getWidth() / 2f, y = fromEnd ? view.getHeight() - 10 : 10, step = fromEnd ? -30 : 30;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event 0 is DOWN, events 1 to 10 are MOVEs, and event 11 is UP at the last MOVE's
            // position, since min(i, 10) caps the travel at 300 px; downTime stays t for the whole
            // gesture.
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y + Math.min(i, 10) * step, 0);
            view.dispatchTouchEvent(e);
            // Each event is recycled after dispatch, because MotionEvent.obtain draws from a
            // shared pool.
            e.recycle();
        }
    }

    /** What another user's app sends: a form post to the stand-in (num 10033 follow, 12 like, 10 comment...). */
    static void call(String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        // Arguments alternate name and value, and only the values are URL-encoded; ("num", "12",
        // "post_id", "5") becomes num=12&post_id=5, and an odd count throws when fields[i + 1] is
        // read.
        for (int i = 0; i < fields.length; i += 2)
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8720/webservice").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole response is read so the service has fully handled the request before the test
        // moves on.
        c.getInputStream().readAllBytes();
    }

    static void follow(int user, int target) throws IOException {
        call("num", "10033", "user_id", "" + user, "target_user_id", "" + target);
    }

    static void like(int user, int post) throws IOException {
        call("num", "12", "user_id", "" + user, "post_id", "" + post);
    }

    /** The text of a view of a row, the row as the list's adapter builds it. */
    static String rowText(ListView list, int position, int id) {
        // Passing null as convertView builds a new row from the adapter's current data, whether or
        // not that row is laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The texts of that view in the rows from position `from` on, each followed by ";". */
    static String rows(ListView list, int from, int id) {
        StringBuilder s = new StringBuilder();
        // For rows with texts a, b and c, from = 1 gives "b;c;".
        for (int i = from; i < list.getAdapter().getCount(); i++) s.append(rowText(list, i, id)).append(';');
        return s.toString();
    }

    /** The next activity the app started, checked to be this screen. */
    static Intent started(Activity from, Class<?> screen) {
        // The intent is consumed, so a second check of the same start would fail.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
