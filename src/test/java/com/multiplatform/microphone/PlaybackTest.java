/*
 * Robolectric tests of audio playback, from a post row's player view and from the mini player on a
 * user's timeline. Each test starts the WebService and clears the static MediaPlayerHolder state,
 * because that player is shared across all rows and survives between tests in one JVM.
 * ShadowMediaPlayer is given MediaInfo, or an exception, for each data source before the player
 * opens it. Tests then click play and pump the looper until the holder reports playing, not busy,
 * and cache writes done. They check icons, notifications, cached bytes and the player's current
 * data source.
 */
package com.multiplatform.microphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.multiplatform.WSMediaPlayer.MediaPlayerHolder;
import com.multiplatform.WSMediaPlayer.PlaybackCallback;
import com.multiplatform.WSMediaPlayer.WSMediaPlayerNotificationActivity;
import com.multiplatform.WSMediaPlayer.WSMediaPlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import webservice.WebService;

/** A post's audio played from its row (PlayerController, the holder, the notification) and the mini player. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    WebService ws;
    Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager lists the notifications the player posts.
     */
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void up() throws Exception {
        ws = Host.startServer();
        // A fresh process: the shared player holds no track.
        MediaPlayerHolder.resetPlayer();
        // Clears a busy flag left by an earlier test, and the empty callback replaces any earlier
        // test's callback.
        MediaPlayerHolder.busy = false;
        MediaPlayerHolder.playbackCallback = new PlaybackCallback() {};
    }

    @After
    public void down() {
        ws.stop();
    }

    /** Logs a viewer in and adds one post per content, by another user, singing track 1. */
    private String login(String... contents) throws IOException {
        // The viewer signs in and the singer owns the posts, so every post is another user's.
        int viewer = ws.addUser("viewer@x.ir", "pw", "Viewer");
        int singer = ws.addUser("singer@x.ir", "pw", "Singer");
        for (String content : contents) ws.addPost(singer, 1, content);
        HomeFixture.logIn(viewer, "Viewer", "0");
        // Returned as a string because the timeline takes user_id as a string extra.
        return "" + singer;
    }

    /**
     * Depth-first search that does not descend into a WSMediaPlayerView once found, collecting
     * player views in layout order.
     */
    private static void players(View v, List<WSMediaPlayerView> found) {
        if (v instanceof WSMediaPlayerView) found.add((WSMediaPlayerView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) players(((ViewGroup) v).getChildAt(i), found);
    }

    private static List<WSMediaPlayerView> players(View list) {
        List<WSMediaPlayerView> found = new ArrayList<>();
        players(list, found);
        return found;
    }

    /**
     * Compares icons by the resource id the drawable was created from.
     */
    private static int icon(View button) {
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    /** The decoder's view of a post's audio: the stream URL and the cached copy. */
    private File describe(String url) {
        // The cache file is expected under the WSMediaPlayer app directory, named by the whole URL
        // passed through Uri.encode.
        File cached = new File(app.getDir("WSMediaPlayer", Context.MODE_PRIVATE), Uri.encode(url));
        // MediaInfo(8000, 0) is an 8000 ms track with no preparation delay. It is registered for
        // both the stream and the cached file, since the player may open either.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new MediaInfo(8000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new MediaInfo(8000, 0));
        return cached;
    }

    private TimeLineOtherActivity singerPage(String singer) {
        TimeLineOtherActivity page = Robolectric.buildActivity(TimeLineOtherActivity.class,
                new Intent().putExtra("user_id", singer).putExtra("name", "Singer")).setup().get();
        Host.runUntil(() -> !page.isLoading && page.timelineItems.size() > 0);
        return page;
    }

    @Test
    public void homeRowFetchesPlaysAndNotifies() throws Exception {
        login("first post");
        HomeActivity home = HomeFixture.startHome(new Intent()).get();
        // The explorer list and its player views appear only after the posts load.
        Host.runUntil(() -> HomeActivity.explorerFragment.postListView != null
                && !players(HomeActivity.explorerFragment.postListView).isEmpty());
        String url = HomeActivity.explorerFragment.adapter.items.get(0).url;
        File cached = describe(url);
        View play = players(HomeActivity.explorerFragment.postListView).get(0).getPlayButtonView();

        play.performClick();
        // Reads the served file directly to compare it with the cached copy.
        byte[] served = IOUtils.toByteArray(new URL(url));
        // Both must hold: playing, and the cache grown to the full served length.
        Host.runUntil(() -> MediaPlayerHolder.player.isPlaying() && cached.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(cached.toPath()));
        assertEquals(R.drawable.ic_pause_v2, icon(play));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("میکروفون", shadowOf(shown).getContentTitle());

        // Advances the looper clock by 2000 ms, so progress must reach at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(MediaPlayerHolder.state.progress >= 2000);
        play.performClick();
        assertFalse(MediaPlayerHolder.player.isPlaying());
        assertEquals(R.drawable.ic_play_v2, icon(play));
        play.performClick();
        assertTrue(MediaPlayerHolder.player.isPlaying());

        // The notification's stop control opens WSMediaPlayerNotificationActivity, which stops the row.
        shown = shadowOf(notifications).getAllNotifications().get(0);
        // Inflates the notification's RemoteViews into a throwaway FrameLayout so its stop button
        // can be clicked.
        shown.contentView.apply(home, new FrameLayout(home)).findViewById(R.id.btn_notification_stop).performClick();
        // The stop control starts its activity from the application context.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WSMediaPlayerNotificationActivity.class.getName(), stop.getComponent().getClassName());
        // create() alone is enough: the stop runs while the activity is being created.
        Robolectric.buildActivity(WSMediaPlayerNotificationActivity.class, stop).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(MediaPlayerHolder.player.isPlaying());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(R.drawable.ic_play_v2, icon(play));
    }

    @Test
    @Config(qualifiers = "h2400dp")
    public void anotherRowStopsTheFirst() throws Exception {
        TimeLineOtherActivity page = singerPage(login("older post", "newer post"));
        String first = page.timelineItems.get(0).url, second = page.timelineItems.get(1).url;
        describe(first);
        File secondCached = describe(second);
        List<WSMediaPlayerView> rows = players(page.postListView);
        View firstPlay = rows.get(0).getPlayButtonView(), secondPlay = rows.get(1).getPlayButtonView();

        firstPlay.performClick();
        // The second tap waits until the first track is playing and the holder is no longer busy.
        Host.runUntil(() -> MediaPlayerHolder.player.isPlaying() && !MediaPlayerHolder.busy);
        secondPlay.performClick();
        Host.runUntil(() -> MediaPlayerHolder.player.isPlaying() && !MediaPlayerHolder.busy && secondCached.exists());
        // The shared player now holds the second URL.
        assertEquals(DataSource.toDataSource(page, Uri.parse(second)), shadowOf(MediaPlayerHolder.player).getDataSource());
        // The first row is back to its play icon.
        assertEquals(R.drawable.ic_play_v2, icon(firstPlay));
        assertEquals(R.drawable.ic_pause_v2, icon(secondPlay));
    }

    @Test
    public void urlsEndingInTheSameNameAreCachedApart() throws Exception {
        // Another server's file of the same name, with other content.
        byte[] other = IOUtils.toByteArray(new URL(ws.baseUrl() + "/files/song2.mp3"));
        // Port 0 takes any free port, read back below to build the second URL.
        HttpServer mirror = Host.serve(0, true, other);
        // Both URLs end in /files/song1.mp3. Encoding the whole URL gives them different cache
        // names, so the second does not reuse the first's file.
        String first = ws.baseUrl() + "/files/song1.mp3", second = "http://127.0.0.1:" + mirror.getAddress().getPort() + "/files/song1.mp3";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String url : new String[]{first, second}) {
            File cached = describe(url);
            // A bare player view with no attributes, bound to the URL and the two icons.
            WSMediaPlayerView view = new WSMediaPlayerView(activity, null);
            view.createController(activity, url, R.drawable.ic_play_v2, R.drawable.ic_pause_v2, 0);
            view.getPlayButtonView().performClick();
            Host.runUntil(() -> MediaPlayerHolder.player.isPlaying() && !MediaPlayerHolder.busy && cached.exists());
        }
        mirror.stop(0);
        assertEquals(DataSource.toDataSource(activity, Uri.parse(second)), shadowOf(MediaPlayerHolder.player).getDataSource());
    }

    @Test
    public void unreachableFileIsNeitherCachedNorPlayed() throws Exception {
        TimeLineOtherActivity page = singerPage(login("lost post"));
        String url = page.timelineItems.get(0).url;
        File cached = new File(app.getDir("WSMediaPlayer", Context.MODE_PRIVATE), Uri.encode(url));
        // Opening this URL fails in the shadow player, and stopping the server makes the download
        // fail too.
        ShadowMediaPlayer.addException(DataSource.toDataSource(page, Uri.parse(url)), new IOException("unreachable"));
        ws.stop();
        View play = players(page.postListView).get(0).getPlayButtonView();

        play.performClick();
        // Waits for the error toast and for the holder to finish.
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null && !MediaPlayerHolder.busy);
        assertEquals("خطای ناشناخته هنگام پخش صدا لطفا مجددا امتحان نمایید!", ShadowToast.getTextOfLatestToast());
        assertFalse(MediaPlayerHolder.player.isPlaying());
        assertEquals(R.drawable.ic_play_v2, icon(play));
        // The failed download leaves no partial file behind.
        assertFalse(cached.exists());
    }

    @Test
    public void miniPlayerPlaysAPostAndOffersItsDownload() throws Exception {
        TimeLineOtherActivity page = singerPage(login("bar post"));
        String url = page.timelineItems.get(0).url;
        // A 10000 ms track with no preparation delay, registered under the plain URL string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(10000, 0));
        ImageView play = page.findViewById(R.id.player_play);

        // Opens the mini player for the first post and starts it.
        page.setSongInfo(url, page.timelineItems.get(0).title, page.timelineItems.get(0).artist, page.timelineItems.get(0).postId);
        assertEquals(View.VISIBLE, page.findViewById(R.id.player_cnt).getVisibility());
        assertEquals(page.timelineItems.get(0).title, ((TextView) page.findViewById(R.id.player_name)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // 3000 ms of a 10000 ms track is 30 percent of the bar; the check accepts 20 or more.
        assertTrue(((ProgressBar) page.findViewById(R.id.player_progress)).getProgress() >= 20);
        assertEquals(R.drawable.pause_icon, icon(play));
        play.performClick();
        assertEquals(R.drawable.play_icon, icon(play));

        page.findViewById(R.id.download_btn).performClick();
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(url, download.getDataString());
        // Stop hides the whole mini player.
        page.findViewById(R.id.player_stop).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.player_cnt).getVisibility());
    }

    @Test
    public void miniPlayerStoppedWhilePreparingPlaysTheNextPost() throws Exception {
        TimeLineOtherActivity page = singerPage(login("older post", "newer post"));
        String first = page.timelineItems.get(0).url, second = page.timelineItems.get(1).url;
        // The first track needs 500 ms to prepare, so at 200 ms it is still preparing when stop is
        // pressed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new MediaInfo(10000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new MediaInfo(10000, 0));
        page.setSongInfo(first, "older post", "", page.timelineItems.get(0).postId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        page.findViewById(R.id.player_stop).performClick();
        page.setSongInfo(second, "newer post", "", page.timelineItems.get(1).postId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The second post still plays and its progress advances, although the first was stopped
        // while preparing.
        assertTrue(((ProgressBar) page.findViewById(R.id.player_progress)).getProgress() >= 20);
    }
}
