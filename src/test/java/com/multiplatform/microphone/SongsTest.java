/*
 * Tests the songs page of HomeActivity, the song catalogue, through HomeFixture. setUp signs in a
 * new user at level "0", starts Home, opens the fourth tab and waits until the adapter holds 4
 * items: the search header at position 0 and three songs. The tests cover search and category
 * reloads and how they block each other, the adapter's filter, and which screen a song row opens
 * depending on whether the song is free and on the user's level.
 */
package com.multiplatform.microphone;

import static com.multiplatform.microphone.HomeFixture.list;
import static com.multiplatform.microphone.HomeFixture.rowText;
import static com.multiplatform.microphone.HomeFixture.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;

import app.model.MusicItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import webservice.WebService;

/** The songs page (3): the catalogue with its search and category menu, and where a song row leads. */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {
    WebService server;
    ActivityController<HomeActivity> home;
    HomeActivity a;
    ListView songs;

    @Before
    public void setUp() throws Exception {
        server = Host.startServer();
        HomeFixture.logIn(server.addUser("me@example.com", "secret1", "Me"), "Me", "0");
        home = HomeFixture.startHome(new Intent());
        a = home.get();
        // This tab click is what brings HomeActivity.singFragment and its list into view.
        a.menu4Layout.performClick();
        songs = list(HomeActivity.singFragment);
        Host.runUntil(() -> songs.getAdapter().getCount() == 4);
    }

    @After
    public void tearDown() {
        // Runs Home through the rest of its lifecycle so that it does not stay alive into the next
        // test.
        home.pause().stop().destroy();
        server.stop();
    }

    private String titles() {
        // Each song adds "title / singer;", for example "آهنگ نمونه دو / خواننده دوم;" for one
        // match.
        return HomeFixture.rows(songs, 1, R.id.music_name); // after the search header
    }

    private void menu(int item) {
        // Calls the activity's menu listener directly with the item taken from its own menu.
        a.onMenuItemClick(a.menu.findItem(item));
    }

    @Test
    public void catalogueSearchAndCategories() {
        assertEquals("آهنگ نمونه یک / خواننده اول;آهنگ نمونه دو / خواننده دوم;آهنگ نمونه سه / خواننده سوم;", titles());
        assertEquals("پاپ", rowText(songs, 1, R.id.cat_name));
        // Row 1 shows the free label, while row 3 is a special song.
        assertEquals(a.getString(R.string.free), rowText(songs, 1, R.id.special_txt));
        assertEquals(a.getString(R.string.special), rowText(songs, 3, R.id.special_txt));
        // the header's banner picture comes from the banner URL the catalogue names
        ImageView picture = songs.getChildAt(0).findViewById(R.id.banner);
        // The banner loads asynchronously; once the drawable has become Picasso's, the picture
        // from the catalogue's banner URL has been applied.
        Host.runUntil(() -> picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        View header = songs.getChildAt(0);
        ((EditText) header.findViewById(R.id.sing_search_verb)).setText("دو");
        header.findViewById(R.id.btn_search).performClick();
        // A category pick while the search is still loading is turned away with the wait toast and
        // starts no second load.
        menu(R.id.page4_menu1); // while the search loads: no second load mixed in, the user waits
        assertEquals(a.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
        // A count of 2 is the header plus the one matching song.
        Host.runUntil(() -> songs.getAdapter().getCount() == 2);
        assertEquals("آهنگ نمونه دو / خواننده دوم;", titles());
        // back ends the search and the whole catalogue returns
        a.onBackPressed();
        Host.runUntil(() -> songs.getAdapter().getCount() == 4);

        menu(R.id.page4_menu1);
        // Right after a category pick, the list view already counts only the header, before any
        // new rows arrive.
        assertEquals(1, songs.getCount()); // the list view is told at once that its rows are gone
        // Each of these categories yields exactly one song.
        Host.runUntil(() -> songs.getAdapter().getCount() == 2 && titles().equals("آهنگ نمونه یک / خواننده اول;"));
        menu(R.id.page4_menu2);
        Host.runUntil(() -> songs.getAdapter().getCount() == 2 && titles().equals("آهنگ نمونه دو / خواننده دوم;"));
        menu(R.id.page4_menu4);
        Host.runUntil(() -> songs.getAdapter().getCount() == 2 && titles().equals("آهنگ نمونه سه / خواننده سوم;"));
        menu(R.id.action_all);
        Host.runUntil(() -> songs.getAdapter().getCount() == 4);
    }

    @Test
    public void filterMatchesTitlesInAnyCase() {
        ((MusicItem) songs.getAdapter().getItem(2)).title = "Second Song";
        ((Filterable) songs.getAdapter()).getFilter().filter("SECOND");
        // Renaming the item and then filtering with "SECOND" leaves only "Second Song", so the
        // filter ignores case.
        assertEquals("Second Song / خواننده دوم;", titles());
    }

    @Test
    public void freeSongOpensTheDownloadAndAPaidOneAsksForALevel() {
        // Clears earlier starts so that started() reads the intent from the click below.
        shadowOf(a).clearNextStartedActivities();
        // getView builds the row for a song, and clicking its root runs the row's own handler.
        songs.getAdapter().getView(1, null, songs).performClick();
        Intent download = started(a, DownloadActivity.class);
        assertEquals("1|آهنگ نمونه یک|خواننده اول|پاپ", download.getStringExtra("id") + "|" + download.getStringExtra("name")
                + "|" + download.getStringExtra("singer_name") + "|" + download.getStringExtra("cat"));
        // the song file and its lyric, which the download fetches
        assertEquals("http://127.0.0.1:8720/files/song1.mp3", download.getStringExtra("link"));
        assertEquals("http://127.0.0.1:8720/files/song1.lmp", download.getStringExtra("lyric"));

        // level 0: the paid song leads to the level purchase
        songs.getAdapter().getView(3, null, songs).performClick();
        // At level "0", the paid song opens PaymentActivity instead of the download.
        started(a, PaymentActivity.class);

        // With level "2" stored, the same paid row opens the download for song id 3.
        a.getSharedPreferences("init", Context.MODE_PRIVATE).edit().putString("level", "2").commit();
        songs.getAdapter().getView(3, null, songs).performClick();
        assertEquals("3", started(a, DownloadActivity.class).getStringExtra("id"));
    }
}
