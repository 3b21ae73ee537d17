/*
 * Steps shared by the post and people tests: signing a user in through the prefs, asking the
 * webservice directly what it now holds, and driving screens, list rows, pull gestures and popup
 * menus. call() builds the same form POST that the app sends, and timeline() and post() use it so
 * that a test can compare a screen with the server's data. Screens are built with Robolectric and
 * run until loaded through Host.runUntil. row() and pull() measure and lay out views themselves,
 * because no real window gives them a size, and child views exist only after layout.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the post and people tests: a signed-in user, the stand-in's answers, screens, rows, menus. */
final class SocialUi {
    private SocialUi() {}

    /** The "init" prefs as login leaves them, the first-run tips already seen. */
    static SharedPreferences signIn(int userId, String viewName) {
        // Mode 0 is MODE_PRIVATE, so this opens the same "init" file that the app reads.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("init", 0);
        SharedPreferences.Editor e = prefs.edit().putString("user_id", "" + userId).putString("view_name", viewName).putString("level", "0");
        // Marks help0 through help15 as seen, so that first-run tips do not open over the screens
        // under test.
        for (int i = 0; i <= 15; i++) e.putBoolean("help" + i, true);
        // commit() is synchronous, so screens built right afterwards see the user as signed in.
        e.commit();
        return prefs;
    }

    /** Posts fields (name, value, ...) to the stand-in as the app does; returns its reply. */
    static String call(String... fields) {
        try {
            StringBuilder body = new StringBuilder();
            // The fields come in name/value pairs, and only the values are URL-encoded as UTF-8;
            // for example, ("num","7","post_id","0") becomes num=7&post_id=0.
            for (int i = 0; i < fields.length; i += 2)
                body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8720/webservice").openConnection();
            // Enabling output makes HttpURLConnection send a POST with the form body.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including an odd field count, becomes an AssertionError, so that the
            // test fails with the cause and callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** A user's profile with its posts ("singer") as the viewer gets it (num 7). */
    static JSONObject timeline(int owner, int viewer) {
        try {
            // The reply is a JSON array whose first object is the profile, with its posts under
            // "singer".
            return new JSONArray(call("num", "7", "post_id", "0", "user_id", "" + owner, "user_id_cr", "" + viewer)).getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** One post as the stand-in now holds it, or null. */
    static JSONObject post(int owner, int viewer, int postId) {
        JSONArray posts = timeline(owner, viewer).optJSONArray("singer");
        for (int i = 0; i < posts.length(); i++)
            if (posts.optJSONObject(i).optString("post_id").equals("" + postId)) return posts.optJSONObject(i);
        return null;
    }

    /** Lets the main looper's clock run (delayed taps, animations), then runs it until done. */
    static void settle(long millis, BooleanSupplier done) {
        // idleFor moves the fake clock forward and runs every task that falls due within that
        // time, such as delayed taps and animations; runUntil then continues until the condition
        // holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.runUntil(done);
    }

    static TimeLineOtherActivity timelineOf(int userId, String name) {
        TimeLineOtherActivity screen = Robolectric.buildActivity(TimeLineOtherActivity.class,
                new Intent().putExtra("user_id", "" + userId).putExtra("name", name)).setup().get();
        Host.runUntil(() -> !screen.isLoading);
        return screen;
    }

    /** Home at a cold start: its pager's static pages made anew. */
    static HomeActivity home() {
        // These page fragments live in static fields that outlast an activity; clearing them makes
        // the new HomeActivity build fresh pages instead of reusing pages from an earlier
        // instance.
        HomeActivity.timelineFragment = null;
        HomeActivity.explorerFragment = null;
        HomeActivity.remixFragment = null;
        HomeActivity.singFragment = null;
        HomeActivity.activityFragment = null;
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static ListView loaded(Fragment page, int rows) {
        // getCount covers every row the list view holds, so "rows" has to include any header.
        Host.runUntil(() -> page.getView() != null && list(page.getView()).getCount() >= rows);
        return list(page.getView());
    }

    /** Builds the activity the screen has just started, from its intent. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static ListView list(Activity screen) {
        return list(screen.getWindow().getDecorView());
    }

    static ListView list(View screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.post_listview)).getRefreshableView();
    }

    /** The row a list shows at a position, laid out as on a phone. */
    static View row(ListView list, int position) {
        // A 20000-pixel-tall layout lets most rows become children; only visible positions have
        // child views, hence the index is the position minus the first visible one.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 20000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger drags the list down from its top (reload) or up from its end (next page). */
    static void pull(Activity screen, boolean fromEnd) {
        PullToRefreshListView view = screen.findViewById(R.id.post_listview);
        // Scrolling to the first or last row puts the list at the edge from which the pull starts.
        view.getRefreshableView().setSelection(fromEnd ? view.getRefreshableView().getCount() - 1 : 0);
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1200);
        // From the top, the finger moves down from 300 to 900; from the end, it moves up from 900
        // to 300, and the UP event repeats the last y.
        float[] ys = fromEnd ? new float[]{900, 600, 300, 300} : new float[]{300, 600, 900, 900};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long t = SystemClock.uptimeMillis();
        // All four events share the down time t, are spaced 50 ms apart, and use x = 360, the
        // middle of the 720-pixel width.
        for (int i = 0; i < 4; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 360, ys[i], 0));
    }

    /** Picks an item, by its title, of the popup menu now showing. */
    static void pickMenuItem(String title) {
        // Idling first lets the popup's window attach before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        // The last root view name is taken to be the newest window, which is the popup now
        // showing.
        ListView menu = findList(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]));
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().equals(title)) menu.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        // Depth-first search that returns the first ListView in child order, or null when the tree
        // has none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
