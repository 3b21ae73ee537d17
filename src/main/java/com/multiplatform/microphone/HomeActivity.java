/*
 * Runs the app's main screen: a five-page pager with a bottom tab row, a right-side drawer, an
 * overflow popup menu and a small audio player strip. Page selections reach updateTabs through the
 * pager listener, which swaps tab icons, the toolbar title and the visible menu items. Tracks
 * enter through playSong or setSongInfo into the AudioPlayer, and the download button then opens
 * the track URL, the download screen or the payment screen, depending on playType, the paid flag
 * and the stored level. Shared state lives in the "init" preferences: help flags chain the guide
 * tips together, and player_id and player_section are reset to "-1" whenever the player stops or
 * the activity resumes. The five page fragments sit in static fields, so a new adapter reuses
 * whichever instances already exist.
 */
package com.multiplatform.microphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.multiplatform.fragments.HomeFragment;
import com.multiplatform.fragments.MenuFragment;
import com.multiplatform.fragments.PostListFragment;
import com.multiplatform.fragments.TimelineFragment;
import com.multiplatform.fragments.TimelineFragment2;
import com.multiplatform.fragments.TimelineFragment3;
import com.multiplatform.WSMediaPlayer.MediaPlayerHolder;
import com.multiplatform.helper.AudioPlayer;
import com.multiplatform.helper.DeviceIdHelper;
import com.multiplatform.helper.Logger;
import com.multiplatform.microphone.dialog.BannerDialog;
import com.multiplatform.microphone.dialog.HelpDialog;
import com.multiplatform.microphone.ui.CustomToolbar;
import com.multiplatform.microphone.ui.CustomViewPager;

import guide.layout.tools.GuideLayout;
import guide.layout.tools.GuideViewUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import guide.core.TapTarget;
import guide.core.TapTargetStyle;
import guide.core.TapTargetView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the popup menu's item listener, so the overflow items are handled by onMenuItemClick.
 */
public class HomeActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Set to this in onCreate and used for intents, toasts, dialogs and the player slide-out
     * animation.
     */
    Context context;

    public DrawerLayout drawerLayout;
    public CustomViewPager pager;
    public RelativeLayout playerContainer;
    /**
     * menu1Layout to menu5Layout are the bottom tabs; their click listeners move the pager to
     * positions 0 to 4 in that order.
     */
    public RelativeLayout menu1Layout,menu2Layout,menu3Layout,menu4Layout,menu5Layout,downloadButton;
    ImageView  menu1Image,menu2Image,menu3Image,menu4Image,menu5Image,playerStopButton,playerPlayButton,downloadImage;
    TextView playerName,playerOriginalName;
    ProgressBar playerProgress;
    /**
     * Set from linkUrl by setSongInfo and passed as the "link" extra to DownloadActivity.
     */
    String link;
    /**
     * The tip overlay currently shown; it stays null until onTipClick first runs, and showHelp
     * does nothing while it is null.
     */
    TapTargetView helpOverlay;
    /**
     * Replaced by setupGuide each time initMenu runs.
     */
    private GuideLayout guide;
    HomePagerAdapter pagerAdapter;

    /**
     * Assigned in onCreate and assigned again in onResume.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    Menu menu;
    PopupMenu popupMenu;
    CustomToolbar toolbar;
    AudioPlayer playerController;
    Handler backHandler,helpHandler;
    /**
     * Static so the fragments outlive a recreated activity; HomePagerAdapter creates each one only
     * when its field is still null, and every caller here checks for null before use.
     */
    static HomeFragment remixFragment;
    static TimelineFragment3 timelineFragment;
    static PostListFragment explorerFragment;
    static TimelineFragment activityFragment;
    static TimelineFragment2 singFragment;
    /**
     * onBackPressed reads this, together with searchActive, to decide whether a back press resets
     * the sing page's search.
     */
    public String searchText = "";
    public boolean searchActive = false;
    boolean pendingPlay = false;
    /**
     * stopPlayer removes every callback and message queued on this handler.
     */
    private final Handler playerHandler = new Handler();
    /**
     * 1 makes the download button open songUrl in a viewer; any other value takes the download or
     * payment path.
     */
    int playType = 1;
    String songUrl = "",songImage = "",songName = "";
    /**
     * Sent as post_id when the download button reports a playType 1 track.
     */
    String songId = "0";
    String songLyric = "";
    String songCategory = "";
    /**
     * Compared with "1" after trimming, so "1 " also counts as paid.
     */
    String songPaidFlag = "";
    int pendingCount = 0;
    /**
     * backPressed stays true for 1800 ms after a first back press until backHandler clears it;
     * helpScheduled lets showHelp queue only one delayed helpHandler message, and helpHandler
     * clears it only when tip 2 is not shown.
     */
    boolean backPressed = false,helpScheduled = false;
    /**
     * Filled from the launching intent's "isHaveNewActivity" extra and drives the new-activity
     * badge.
     */
    Boolean newActivityAlert = false;
    /**
     * Read from a string resource in onCreate; sendPostRequest posts to it.
     */
    String webserviceUrl = "";
    /**
     * While true, a back press does not stop the player; the download button's non-1 path sets it
     * to false.
     */
    boolean pendingDownload = false;
    /**
     * Bound to the toolbar's menu button. It opens the right-side drawer, or closes it when
     * already open. drawerLayout is assigned only in initDrawer, near the end of onCreate, so the
     * null check covers taps that come earlier.
     */
    private void toggleDrawer(View view) {
        Logger.logWithTag("setOnMenuClick", "ok");
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT))drawerLayout.closeDrawer(Gravity.RIGHT);
            else drawerLayout.openDrawer(Gravity.RIGHT);

        }
    }

    /**
     * Bound to the toolbar's more button; popupMenu is built in onCreate before this listener is
     * set.
     */
    private void showPopupMenu(View view) {
        popupMenu.show();
    }


    /**
     * Opens the app's comment page through a custom URI scheme that carries the package name. When
     * no installed app handles the scheme, startActivity throws and a toast is shown instead.
     * Being static, any activity can call it.
     */
    public static void openRatingPage(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myket://comment?id=" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.myket_not_install, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the drawer and puts a fresh MenuFragment into menu_container; the commit is
     * asynchronous, so the fragment attaches after this method returns.
     */
    private void initDrawer() {
        drawerLayout =  findViewById(R.id.drawer_layout);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_container, new MenuFragment()).commit();
    }
    /**
     * Turns JSON objects that arrive as quoted strings into plain objects. Example:
     * {"x":"{"a":1}","y":2} becomes {"x":{"a":1},"y":2}. Escaped slashes and quotes lose their backslash first.
     */
    public String cleanJson(String json){
        json =  json.replace("\\/", "/");
        // This must run before the brace rules, so that keys inside an embedded object are plain
        // quoted text by the time the quotes around the object are removed.
        json =  json.replace("\\\"", "\"");
        json =  json.replace("\"{", "{");
        json =  json.replace("}\",", "},");
        json =  json.replace("}\"", "}");
        return json;
    }
    /**
     * Clears any shown tip first. Page 3 shows tip 4 unless help4 is set. Page 1 queues
     * helpHandler for 6000 ms unless help2 is set or a message is already queued. The download
     * button calls this with 4, which matches neither branch, so that call only clears the
     * overlay.
     */
    public void showHelp(int page){
        if(helpOverlay!=null){
            helpOverlay.cleanUp();
            if(page ==3){
                if(!prefs.getBoolean("help4",false))
                    showTip(4);
            }
            if(page ==1){
                if(!prefs.getBoolean("help2",false) ) {
                    if(!helpScheduled) {
                        helpScheduled = true;
                        helpHandler.sendEmptyMessageDelayed(0, 6000);
                    }
                }
            }
        }
    }
    /**
     * Hides the timeline and page4 items as updateTabs does for page 2. onCreate selects page 2
     * before adding the page listener, so updateTabs never runs for the starting page, and this
     * sets its menu state instead. It also builds the guide layout.
     */
    public void initMenu(Menu menu) {

        this.menu = menu;
        this.menu.findItem(R.id.page4_menu1).setVisible(false);
        this.menu.findItem(R.id.page4_menu2).setVisible(false);
        this.menu.findItem(R.id.page4_menu4).setVisible(false);
        this.menu.findItem(R.id.timeline_publish).setVisible(false);
        this.menu.findItem(R.id.all_timeline).setVisible(false);
        this.menu.findItem(R.id.timeline_draft).setVisible(false);


        setupGuide();
    }

    /**
     * Blocking network call, so it has to run off the main thread; PostRequestTask calls it from
     * doInBackground. It posts user, post, device and type fields as a UTF-8 form. It returns the
     * response body run through cleanJson, or null on a non-200 status or an I/O or protocol
     * error.
     */
    public String sendPostRequest(int type,String postId) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost= new HttpPost(webserviceUrl);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The stored user_id, or "0" when none is saved.
        nameValuePairs.add(new BasicNameValuePair("user_id", ""+prefs.getString("user_id","0")));
        nameValuePairs.add(new BasicNameValuePair("post_id", postId));
        nameValuePairs.add(new BasicNameValuePair("device_id", DeviceIdHelper.getDeviceIdentifier(context)));
        // The request type travels as "num"; PostRequestTask always sends 13.
        nameValuePairs.add(new BasicNameValuePair("num", ""+type));

        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If the encoding step fails, entity is still null here and the request is sent without a
        // form body.
        httppost.setEntity(entity);

        // Execute HTTP Post Request
        StringBuilder stringBuilder = new StringBuilder();
        try {
            HttpResponse response = httpclient.execute(httppost);

            // A non-200 status returns null without reading the body.
            if(response.getStatusLine().getStatusCode() == 200)
            {
                HttpEntity httpEntity = response.getEntity();

                InputStream inputStream = httpEntity.getContent();

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));

                String line;

                // readLine drops line breaks, so a multi-line body reaches cleanJson as one line.
                while((line = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(line);
                }
            }
            else
            {
                return null;
            }
        } catch (ClientProtocolException e)
        {
            e.printStackTrace();
            return null;
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return cleanJson(stringBuilder.toString());
    }

    /**
     * Stores the track details, resets the player UI, shows the player container and starts
     * playback of url. The download icon reflects playType: 1 gets the download icon, anything
     * else the sing icon.
     */
    public void setSongInfo(String url,String name,String originName,int playType,String image,String id,String lyric,String linkUrl,String category,String paid){

        songPaidFlag = paid;
        songCategory = category;
        link = linkUrl;
        pendingPlay = false;
        this.playType = playType;
        songUrl = url;
        songName = name;
        songImage = image;
        songId = id;
        songLyric = lyric;
        playerName.setText(name);
        playerOriginalName.setText(originName);
        playerProgress.setProgress(0);
        playerProgress.setSecondaryProgress(0);

        if(playType == 1)downloadImage.setImageResource(R.drawable.start_download_icon);
        else downloadImage.setImageResource(R.drawable.start_sing_icon);

        // The container appears at once here, while stopPlayer hides it with a slide-out
        // animation.
        playerContainer.setVisibility(View.VISIBLE);
        // Playback starts only after all song fields are set, so the download button always acts
        // on this track.
        playerController.play(name, url);
    }
    /**
     * Stops playback and resets the play icon and both progress values. It drops pending
     * playerHandler posts and slides the player out if it is visible. It then writes "-1" to
     * player_id and player_section and refreshes the adapters of the remix, timeline, sing and
     * explorer pages, so their rows are rebound against the cleared keys. onPause, onDestroy, the
     * stop button and the download paths all call it.
     */
    public void stopPlayer(){

        playerController.stop();
        playerPlayButton.setImageResource(R.drawable.play_icon);
        playerProgress.setProgress(0);
        playerProgress.setSecondaryProgress(0);
        playerHandler.removeCallbacksAndMessages(null);
        if(playerContainer.getVisibility() == View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.player_slide_out);
            playerContainer.setVisibility(View.GONE);
            playerContainer.startAnimation(slideOut);
        }
        // commit writes synchronously, so the keys are stored before the adapters below rebind.
        prefsEditor.putString("player_id","-1").commit();
        prefsEditor.putString("player_section","-1").commit();

        if(remixFragment!=null && remixFragment.adapter!=null)remixFragment.adapter.notifyDataSetChanged();
        if(timelineFragment!=null && timelineFragment.adapter!=null)timelineFragment.adapter.notifyDataSetChanged();
        if(singFragment!=null && singFragment.adapter!=null)singFragment.adapter.notifyDataSetChanged();
        if(explorerFragment!=null && explorerFragment.adapter!=null)explorerFragment.adapter.notifyDataSetChanged();
    }
    /**
     * Relaunches FxActivity in recovery mode from the values stored under "temp" keys. Missing
     * values fall back to "0", 0, -1 or "". The ten flags opt0 to opt9 are added only when
     * tempstate is not 1; otherwise none of them is put into the intent.
     */
    public void restoreSession(){

        Intent intent=new Intent(context,FxActivity.class);
        intent.putExtra("id",prefs.getString("tempid", "0"));
        intent.putExtra("singer_name",prefs.getString("tempsinger_name", "0"));
        intent.putExtra("name",prefs.getString("tempname", "0"));
        intent.putExtra("trim",prefs.getInt("temptrim",0));
        intent.putExtra("total_time",prefs.getInt("temptotal_time",-1));
        intent.putExtra("user_id",prefs.getString("tempuser_id", "0"));
        intent.putExtra("cat",prefs.getString("tempcat", "0"));
        intent.putExtra("image",prefs.getString("tempimage", ""));
        intent.putExtra("recovery",true);
        for(int i=0; i<10; i++) {
            if(prefs.getInt("tempstate",0) != 1)
                intent.putExtra("opt" + i, prefs.getBoolean("tempopt" + i, false));
        }
        startActivity(intent);
    }
    /**
     * Builds a new GuideLayout, attaches its content group and prepares both the root and content
     * groups for the guide.
     */
    public void setupGuide(){
        guide = new GuideLayout(this);
        ViewGroup rootGroup = guide.getRootGroup();
        ViewGroup contentGroup =(ViewGroup) guide.getContentGroup();

        guide.attach(contentGroup);
        GuideViewUtils.prepare(rootGroup);
        GuideViewUtils.prepare(contentGroup);

    }
    /**
     * Runs sendPostRequest with type 13 for one post on a background thread. The response is
     * discarded and the task always returns true; the pre and post hooks only call super.
     */
    public class PostRequestTask extends AsyncTask<Boolean, Boolean, Boolean> {
        String postId;
        public PostRequestTask(String postId) {            this.postId = postId;        }
        @Override
        protected Boolean doInBackground(Boolean... params) {
            sendPostRequest(13,postId);
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {            super.onPostExecute(result);    }
        @Override
        protected void onPreExecute() {            super.onPreExecute();   }
    }
    /**
     * Sets the toolbar and tab row for a page position. The more button starts visible and is
     * hidden again for pages 1, 2 and 4, so only pages 0 and 3 offer the overflow menu. A position
     * outside 0 to 4 changes only the more button. The menu field must already be set, which
     * onCreate does before the pager listener exists.
     */
    public void updateTabs(int pos){
        toolbar.setMoreButtonVisibility(View.VISIBLE);


        // Page 2: shows the page1 items and labels action_all with the plain "all" title.
        if (pos == 2) {

            toolbar.setMoreButtonVisibility(View.GONE);
            menu.findItem(R.id.all_timeline).setVisible(false);
            menu.findItem(R.id.timeline_publish).setVisible(false);
            menu.findItem(R.id.timeline_draft).setVisible(false);
            // action_all has a different title on page 3; onMenuItemClick acts on it only when the
            // pager is at 3.
            menu.findItem(R.id.action_all).setTitle(getString(R.string.menu_all));
            menu.findItem(R.id.page1_menu1).setVisible(true);
            menu.findItem(R.id.page1_menu2).setVisible(true);
            menu.findItem(R.id.page1_menu3).setVisible(true);
            menu.findItem(R.id.action_all).setVisible(true);
            menu.findItem(R.id.page4_menu1).setVisible(false);
            menu.findItem(R.id.page4_menu2).setVisible(false);
            menu.findItem(R.id.page4_menu4).setVisible(false);
            menu1Image.setImageResource(R.drawable.menu3_profile);
            menu2Image.setImageResource(R.drawable.menu1_explorer);
            menu3Image.setImageResource(R.drawable.menu1_remix_on);
            menu4Image.setImageResource(R.drawable.menu4_sing);
            menu5Image.setImageResource(R.drawable.menu2_activity);
            toolbar.setTitle(getString(R.string.title1));

        }
        // Page 0: shows only the three timeline filter items, matching the setFilter calls in
        // onMenuItemClick.
        if (pos == 0) {

            menu.findItem(R.id.all_timeline).setVisible(true);
            menu.findItem(R.id.timeline_publish).setVisible(true);
            menu.findItem(R.id.timeline_draft).setVisible(true);

            menu.findItem(R.id.page1_menu1).setVisible(false);
            menu.findItem(R.id.page1_menu2).setVisible(false);
            menu.findItem(R.id.page1_menu3).setVisible(false);
            menu.findItem(R.id.action_all).setVisible(false);


            menu.findItem(R.id.page4_menu1).setVisible(false);
            menu.findItem(R.id.page4_menu2).setVisible(false);
            menu.findItem(R.id.page4_menu4).setVisible(false);
            menu1Image.setImageResource(R.drawable.menu3_profile_on);
            menu2Image.setImageResource(R.drawable.menu1_explorer);
            menu3Image.setImageResource(R.drawable.menu1_remix);
            menu4Image.setImageResource(R.drawable.menu4_sing);
            menu5Image.setImageResource(R.drawable.menu2_activity);
            toolbar.setTitle(getString(R.string.title3));

        }
        // Page 4: hides every item this method manages.
        if (pos == 4) {
            toolbar.setMoreButtonVisibility(View.GONE);
            menu.findItem(R.id.all_timeline).setVisible(false);
            menu.findItem(R.id.timeline_publish).setVisible(false);
            menu.findItem(R.id.timeline_draft).setVisible(false);
            menu.findItem(R.id.page4_menu1).setVisible(false);
            menu.findItem(R.id.page4_menu2).setVisible(false);
            menu.findItem(R.id.page1_menu1).setVisible(false);
            menu.findItem(R.id.page1_menu2).setVisible(false);
            menu.findItem(R.id.page1_menu3).setVisible(false);
            menu.findItem(R.id.action_all).setVisible(false);
            menu.findItem(R.id.page4_menu4).setVisible(false);
            menu1Image.setImageResource(R.drawable.menu3_profile);
            menu2Image.setImageResource(R.drawable.menu1_explorer);
            menu3Image.setImageResource(R.drawable.menu1_remix);
            menu4Image.setImageResource(R.drawable.menu4_sing);
            menu5Image.setImageResource(R.drawable.menu2_activity_on);
            // This title is a literal string, not a resource like the other pages' titles.
            toolbar.setTitle("فعالیت");
            // Opening the activity page hides the new-activity badge, as the fifth tab's click
            // also does.
            setNewActivityAlert(false);
        }
        // Page 3: shows action_all and the three page4 items, whose taps start sing page searches.
        if (pos == 3) {

            menu.findItem(R.id.all_timeline).setVisible(false);
            menu.findItem(R.id.timeline_publish).setVisible(false);
            menu.findItem(R.id.timeline_draft).setVisible(false);
            menu.findItem(R.id.action_all).setTitle(getString(R.string.actionbar_all2));
            menu.findItem(R.id.page1_menu1).setVisible(false);
            menu.findItem(R.id.page1_menu2).setVisible(false);
            menu.findItem(R.id.page1_menu3).setVisible(false);
            menu.findItem(R.id.action_all).setVisible(true);
            menu.findItem(R.id.page4_menu1).setVisible(true);
            menu.findItem(R.id.page4_menu2).setVisible(true);
            menu.findItem(R.id.page4_menu4).setVisible(true);
            menu1Image.setImageResource(R.drawable.menu3_profile);
            menu2Image.setImageResource(R.drawable.menu1_explorer);
            menu3Image.setImageResource(R.drawable.menu1_remix);
            menu4Image.setImageResource(R.drawable.menu4_sing_on);
            menu5Image.setImageResource(R.drawable.menu2_activity);
            toolbar.setTitle(getString(R.string.title4));

        }
        // Page 1: hides every item this method manages and sets a literal title.
        if (pos == 1) {
            toolbar.setMoreButtonVisibility(View.GONE);

            menu.findItem(R.id.all_timeline).setVisible(false);
            menu.findItem(R.id.timeline_publish).setVisible(false);
            menu.findItem(R.id.timeline_draft).setVisible(false);
            menu.findItem(R.id.page4_menu1).setVisible(false);
            menu.findItem(R.id.page4_menu2).setVisible(false);
            menu.findItem(R.id.page1_menu1).setVisible(false);
            menu.findItem(R.id.page1_menu2).setVisible(false);
            menu.findItem(R.id.page1_menu3).setVisible(false);
            menu.findItem(R.id.action_all).setVisible(false);
            menu.findItem(R.id.page4_menu4).setVisible(false);
            menu1Image.setImageResource(R.drawable.menu3_profile);
            menu2Image.setImageResource(R.drawable.menu1_explorer_on);
            menu3Image.setImageResource(R.drawable.menu1_remix);
            menu4Image.setImageResource(R.drawable.menu4_sing);
            menu5Image.setImageResource(R.drawable.menu2_activity);
            toolbar.setTitle("جستجوی بازخوانی");

        }
    }
    /**
     * Closes the drawer and taps the first tab in code, moving the pager to page 0, then shows
     * HelpDialog. It does nothing before the pager and tabs are found.
     */
    public void showPlayerDialog(){
        if(pager!=null && menu1Layout != null) {


            drawerLayout.closeDrawer(Gravity.RIGHT, true);
            menu1Layout.performClick();
            HelpDialog helpDialog = new HelpDialog(this);
            helpDialog.show();
        }
    }

    /**
     * Asks whether to recover a previous session: yes calls restoreSession, no dismisses. onResume
     * shows it when the "error" flag is set, clearing the flag first so the same flag yields one
     * dialog.
     */
    public void showRecoveryDialog(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        restoreSession();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(getString(R.string.recovery))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener);
        Dialog dialog = alertDialogBuilder.create();
        // The no-title feature has to be requested before the dialog is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }
    /**
     * Yes sets set_score before opening the comment page, which stops the repeat prompt in
     * onCreate; no only dismisses.
     */
    public void showRatingDialog(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        prefsEditor.putBoolean("set_score",true).commit();
                        try {
                            openRatingPage(HomeActivity.this);
                        }catch (Exception e){
                            Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(getString(R.string.help10))
                .setPositiveButton(getString(R.string.score), dialogClickListener)
                .setNegativeButton(getString(R.string.no_score), dialogClickListener);
        Dialog dialog = alertDialogBuilder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }
    /**
     * An AsyncTask instance can execute only once, so each report gets a new task.
     */
    public void runPostTask(String postId){
        PostRequestTask task = new PostRequestTask(postId);
        task.execute();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2003 with RESULT_OK leads to showPlayerDialog; other results are
        // ignored.
        if (requestCode == 2003) {
            if (resultCode == RESULT_OK) {
                showPlayerDialog();
            }
        }
    }
    /**
     * Handles a back press in priority order: close the drawer; stop a visible player unless
     * pendingDownload is set; end an active search; show the exit toast; and only on a second
     * press within 1800 ms fall through to the default handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerVisible(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else if(playerContainer.getVisibility()==View.VISIBLE && !pendingDownload){
            stopPlayer();
        }else if (searchActive) {

            // A non-blank search is reset by rerunning the sing page's previous action code and
            // category with empty text; searchActive is cleared either way.
            if (singFragment != null && searchText != null && searchText.trim().length() != 0) {
                singFragment.startSearch(singFragment.previousActionCode, singFragment.previousCategory, "");
                singFragment.resetAdapter();
            }
            searchActive = false;

        } else if (!backPressed){
            backPressed = true;
            Toast.makeText(context, context.getString(R.string.back2exite), Toast.LENGTH_SHORT).show();
            backHandler.sendEmptyMessageDelayed(0,1800);
        }else {
            super.onBackPressed();
        }
    }
    /**
     * Order matters here: the toolbar must exist before the popup anchored on its more button; the
     * menu must be set before the pager listener can call updateTabs; and the tabs and player
     * views must be found before their listeners and the AudioPlayer are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_layout);
        context = this;
        webserviceUrl = getString(R.string.webservice);
        // onResume reopens the same "init" file and replaces the editor.
        prefs = getSharedPreferences("init", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        toolbar = findViewById(R.id.home_toolbar);
        toolbar.setMoreButtonVisibility(View.GONE);
        popupMenu = new PopupMenu(HomeActivity.this, toolbar.getMoreButtonView());
        popupMenu.getMenuInflater().inflate(R.menu.main, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        menu = popupMenu.getMenu();
        initMenu(menu);


        toolbar.setOnMenuClick(this::toggleDrawer);
        toolbar.setOnMoreClick(this::showPopupMenu);
        // "null" marks a missing welcome message. If the intent has no extras, the exception is
        // swallowed and both defaults stay.
        String welcomeJson = "null" ;
        try{
            welcomeJson = getIntent().getExtras().getString("str_welcome", "null");
            newActivityAlert = getIntent().getExtras().getBoolean("isHaveNewActivity");
        }catch (Exception ignored){
        }
        setNewActivityAlert(newActivityAlert);
        if (!welcomeJson.equals("null")){
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(welcomeJson);
                String title = jsonObject.getString("title");
                String description = jsonObject.getString("description");
                String link = jsonObject.getString("link");
                int counter = jsonObject.getInt("counter");
                // The banner shows only for a counter above the stored one. For example, with 3
                // stored, a counter of 4 shows it and stores 4, and a later 4 is skipped. A
                // missing key throws JSONException and shows nothing.
                if(counter > prefs.getInt("welcome_msg_counter", 0)){
                    new BannerDialog(this,title,description,link).show();
                    prefsEditor.putInt("welcome_msg_counter",counter);
                    prefsEditor.apply();

                }

            } catch (JSONException ignored) {

            }
        }

        // Created on the UI thread, so handleMessage clears backPressed on the main looper.
        backHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                backPressed = false;
            }
        };
        playerContainer= findViewById(R.id.player_cnt);
        menu1Layout= findViewById(R.id.menu1);
        menu2Layout= findViewById(R.id.menu2);
        menu3Layout= findViewById(R.id.menu3);
        menu4Layout= findViewById(R.id.menu4);
        menu5Layout= findViewById(R.id.menu5);

        downloadButton= findViewById(R.id.download_btn);

        menu1Image= findViewById(R.id.menu1_img);
        menu2Image= findViewById(R.id.menu2_img);
        menu3Image= findViewById(R.id.menu3_img);
        menu4Image= findViewById(R.id.menu4_img);
        menu5Image= findViewById(R.id.menu5_img);
        playerStopButton= findViewById(R.id.player_stop);
        playerPlayButton= findViewById(R.id.player_play);
        downloadImage= findViewById(R.id.download_img);
        playerName= findViewById(R.id.player_name);
        playerOriginalName= findViewById(R.id.player_orginal_name);
        playerProgress= findViewById(R.id.player_progress);
        pager = findViewById(R.id.pager);

        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The player starts hidden; setSongInfo resets the progress to 0 when a track is loaded.
        playerContainer.setVisibility(View.GONE);
        playerProgress.setProgress(100);
        // Tints the progress bar opaque red.
        playerProgress.getProgressDrawable().setColorFilter(
                0xffff0000, PorterDuff.Mode.SRC_IN);
        playerController = new AudioPlayer(playerProgress, playerPlayButton,this);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Starts on page 2 before the listener is added, so updateTabs is not called for it.
        pager.setCurrentItem(2);
        // With five pages, a limit of 5 keeps every page's fragment alive.
        pager.setOffscreenPageLimit(5);
        pager.setSaveEnabled(false);
        // Only onPageSelected is used. It hands the page position to updateTabs.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // Each tab sets its icons directly before changing page. When the page is already current,
        // setCurrentItem fires no onPageSelected, and these lines still keep the highlight right.
        menu1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu1Image .setImageResource(R.drawable.menu3_profile_on);
                menu2Image .setImageResource(R.drawable.menu1_explorer);
                menu3Image .setImageResource(R.drawable.menu1_remix);
                menu4Image .setImageResource(R.drawable.menu4_sing);
                menu5Image .setImageResource(R.drawable.menu2_activity);
                pager.setCurrentItem(0);
            }
        });
        menu2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu1Image .setImageResource(R.drawable.menu3_profile);
                menu2Image .setImageResource(R.drawable.menu1_explorer_on);
                menu3Image .setImageResource(R.drawable.menu1_remix);
                menu4Image .setImageResource(R.drawable.menu4_sing);
                menu5Image .setImageResource(R.drawable.menu2_activity);
                pager.setCurrentItem(1);
            }
        });
        menu3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu1Image .setImageResource(R.drawable.menu3_profile);
                menu2Image .setImageResource(R.drawable.menu1_explorer);
                menu3Image .setImageResource(R.drawable.menu1_remix_on);
                menu4Image .setImageResource(R.drawable.menu4_sing);
                menu5Image .setImageResource(R.drawable.menu2_activity);
                pager.setCurrentItem(2);
            }
        });
        menu4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the sing tab counts as seeing tip 2: it sets help2 and removes the
                // overlay, which also stops helpHandler from showing that tip later.
                if(!prefs.getBoolean("help2",false)  && helpOverlay!=null) {
                    prefsEditor.putBoolean("help2",true).commit();
                    helpOverlay.cleanUp();
                }
                menu1Image .setImageResource(R.drawable.menu3_profile);
                menu2Image .setImageResource(R.drawable.menu1_explorer);
                menu3Image .setImageResource(R.drawable.menu1_remix);
                menu4Image .setImageResource(R.drawable.menu4_sing_on);
                menu5Image .setImageResource(R.drawable.menu2_activity);
                pager.setCurrentItem(3);

            }
        });
        menu5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu1Image .setImageResource(R.drawable.menu3_profile);
                menu2Image .setImageResource(R.drawable.menu1_explorer);
                menu3Image .setImageResource(R.drawable.menu1_remix);
                menu4Image .setImageResource(R.drawable.menu4_sing);
                menu5Image .setImageResource(R.drawable.menu2_activity_on);
                pager.setCurrentItem(4);
                setNewActivityAlert(false);
            }
        });
        playerStopButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayer();
            }
        });
        playerPlayButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerController.togglePlayPause();
            }
        });
        downloadButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A playType 1 track opens songUrl in a viewer and reports the post with type 13
                // in the background; the player keeps running.
                if(playType == 1){
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(songUrl));
                    startActivity(linkIntent);
                    runPostTask(songId);
                }else {
                    // Other types clear pendingDownload, mark tip 4 seen, clear the overlay
                    // through showHelp(4), and stop the player before leaving.
                    pendingDownload = false;
                    prefsEditor.putBoolean("help4",true).commit();
                    showHelp(4);
                    if(songPaidFlag.trim().equals("1")){
                        // Paid tracks need a stored level of 1, 2 or 3 after trimming. For
                        // example, "2" opens DownloadActivity, while the default "0" opens
                        // PaymentActivity.
                        if(prefs.getString("level","0").trim().equals("1") || prefs.getString("level","0").trim().equals("2") || prefs.getString("level","0").trim().equals("3")){
                            stopPlayer();
                            Intent intent = new Intent(context, DownloadActivity.class).putExtra("id", songId);
                            intent.putExtra("name",songName);
                            intent.putExtra("image",songImage);
                            intent.putExtra("link",link);
                            intent.putExtra("lyric",songLyric);
                            intent.putExtra("singer_name",playerOriginalName.getText());
                            intent.putExtra("cat",songCategory);
                            startActivity(intent);
                        }else {
                            stopPlayer();
                            startActivity(new Intent(context, PaymentActivity.class));
                        }
                    }else{
                        stopPlayer();
                        Intent intent = new Intent(context, DownloadActivity.class).putExtra("id", songId);
                        intent.putExtra("name",songName);
                        intent.putExtra("image",songImage);
                        intent.putExtra("link",link);
                        intent.putExtra("lyric",songLyric);
                        intent.putExtra("singer_name",playerOriginalName.getText());
                        intent.putExtra("cat",songCategory);
                        startActivity(intent);
                    }
                }
            }
        });
        // Runs 6000 ms after showHelp(1). If help1 is set and help2 is not, it stops the player
        // and points tip 2 at the sing tab; otherwise it allows another message to be scheduled.
        helpHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(!prefs.getBoolean("help2",false) && prefs.getBoolean("help1",false)){
                    stopPlayer();
                    showTip(2);
                }else {
                    helpScheduled = false;
                }
            }
        };
        initDrawer();

        // A score_repeat of 6 or more shows the rating prompt unless the user already chose to
        // rate, and resets the count to 0.
        if(prefs.getInt("score_repeat",0) > 5 && !prefs.getBoolean("set_score",false)){

            showRatingDialog();
            prefsEditor.putInt("score_repeat",0).commit();
        }
        // The help screen opens on each launch until help0 is set.
        if(!prefs.getBoolean("help0",false)){
            showTip(0);
        }

        toolbar.setTitle(getString(R.string.title1));

    }
    /**
     * Looks the badge view up on every call and shows it only for true.
     */
    public void setNewActivityAlert(Boolean visible){
        findViewById(R.id.txt_new_activity_alert).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    @Override
    protected void onDestroy() {
        // The player is stopped and the shared media holder released before the activity is torn
        // down.
        stopPlayer();
        MediaPlayerHolder.stopPlayback(true);
        super.onDestroy();
    }

    /**
     * Consumes the hardware menu key so it never reaches default handling; every other key is
     * passed on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Dispatches overflow items. The home id toggles the drawer. The page4 items start sing page
     * searches with fixed code and category pairs. The timeline items set filter 0, 1 or 2.
     * action_all searches only while the pager is at page 3. Each action skips a null fragment,
     * and unknown ids return false so other handlers can take them.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {

            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) drawerLayout.closeDrawer(Gravity.RIGHT);
            else drawerLayout.openDrawer(Gravity.RIGHT);

            return true;

        }
        int id = item.getItemId();

        Logger.logWithTag("onMenuItemClick", id);
        Logger.logWithTag("onMenuItemClick", R.id.page4_menu1);
        if (id == R.id.action_all) {
            if (pager.getCurrentItem() == 3 && singFragment != null) {
                singFragment.startSearch(19, 0, "");
            }
            return true;
        }
        if (id == R.id.page4_menu1) {

            Logger.logWithTag("pop", singFragment != null);
            if (singFragment != null) singFragment.startSearch(26, 1, "");
            return true;
        }
        if (id == R.id.page4_menu2) {
            if (singFragment != null) singFragment.startSearch(25, 2, "");
            return true;
        }
        if (id == R.id.page4_menu4) {
            if (singFragment != null) singFragment.startSearch(27, 4, "");
            return true;
        }
        if (id == R.id.all_timeline) {
            if (timelineFragment != null) timelineFragment.setFilter(0);
            return true;
        }
        if (id == R.id.timeline_draft) {
            if (timelineFragment != null) timelineFragment.setFilter(1);
            return true;
        }
        if (id == R.id.timeline_publish) {
            if (timelineFragment != null) timelineFragment.setFilter(2);
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops every time the screen leaves the foreground.
        stopPlayer();
    }

    @Override
    protected void onResume() {
        // Calls onResume on the fragment of the current page by hand; the switch follows the
        // adapter's page order.
        if(pager!=null){
            switch (pager.getCurrentItem()){
                case 0:
                    if(timelineFragment!=null)timelineFragment.onResume();
                    break;
                case 1:
                    if(explorerFragment!=null)explorerFragment.onResume();
                    break;
                case 2:
                    if(remixFragment!=null)remixFragment.onResume();
                    break;
                case 3:
                    if(singFragment!=null)singFragment.onResume();
                    break;
                case 4:
                    if(activityFragment!=null)activityFragment.onResume();
                    break;
            }

        }
        prefs = getSharedPreferences("init", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Clears the player keys, as stopPlayer does, since onPause already stopped playback.
        prefsEditor.putString("player_id","-1").commit();
        prefsEditor.putString("player_section","-1").commit();
        // The screen stays on unless "wake" was stored as false.
        if(prefs.getBoolean("wake",true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(prefs.getBoolean("error",false)){
            prefsEditor.putBoolean("error",false).commit();
            showRecoveryDialog();
        }else {
            // Once help0 is set and help1 is not, the pager returns to page 2 and the remix list
            // is refreshed.
            if(!prefs.getBoolean("help1",false) && prefs.getBoolean("help0",false) && pager != null && pagerAdapter != null && pagerAdapter.getCount() == 5){
                pager.setCurrentItem(2);
                if(remixFragment!=null && remixFragment.adapter!=null) remixFragment.adapter.notifyDataSetChanged();
            }
            // After help9 is set, the rating prompt shows once, because help10 is set before it
            // appears.
            if(!prefs.getBoolean("help10",false) && prefs.getBoolean("help9",false)){
                prefsEditor.putBoolean("help10",true).commit();
                showRatingDialog();
            }
        }

        // super.onResume runs only after the fragments, preferences and dialogs above are handled.
        super.onResume();
    }
    /**
     * Stops the shared holder, loads the track into the player UI, then runs the download button's
     * path for playType at once.
     */
    public void playSong(String url, String name, String originName, int playType, String image, String id, String lyric,String linkUrl,String cat,String paid){
        MediaPlayerHolder.stopPlayback(true);
        setSongInfo(url, name, originName,playType, image, id, lyric,linkUrl,cat,paid);
        // performClick runs the listener at once with the fields just set: type 1 opens the URL in
        // a viewer, and other types stop the player that setSongInfo just showed before leaving
        // the screen.
        downloadButton.performClick();
    }
    /**
     * Shows the guide overlay with text on view, kept in helpOverlay until it is cleaned up.
     */
    public void onTipClick(View view,String text){
        // Only one tip is shown at a time; the previous overlay is removed first.
        if(helpOverlay!=null)helpOverlay.cleanUp();
        TapTarget tip = new TapTarget().setTitle(getString(R.string.app_name)).setDescription(text);
        tip.setGravity(Gravity.TOP);
        tip.setBackgroundColor(Color.parseColor("#FF0000"));
        helpOverlay = TapTargetView.init(this).with(TapTargetView.TapEventType.CLICK).setTapTarget(tip).setStyle(new TapTargetStyle().setBackgroundColor(ContextCompat.getColor(context, R.color.help_overlay))).playOn(view);
    }
    /**
     * Tip 0 is the help screen. Tip 1 points at the pager's list, tip 2 at the sing tab and tip 4
     * at the download button; the taps that follow them mark them seen.
     */
    public void showTip(int tip){
        // Any other tip number does nothing.
        if(tip == 0) startActivity(new Intent(context, HelpActivity.class));
        else if(tip == 1) onTipClick(pager, getString(R.string.help1));
        else if(tip == 2) onTipClick(menu4Layout, getString(R.string.help2));
        else if(tip == 4) onTipClick(downloadButton, getString(R.string.help4));
    }
    /**
     * Holds the five static fragments in a fixed order: 0 TimelineFragment3, 1 PostListFragment, 2
     * HomeFragment, 3 TimelineFragment2, 4 TimelineFragment. The tab listeners, updateTabs and
     * onResume all rely on this order. Only fragments whose static field is still null are
     * created.
     */
    public static class HomePagerAdapter extends FragmentPagerAdapter {

        List<Fragment> fragments = new ArrayList<>();

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);

            if (timelineFragment == null)
                timelineFragment = new TimelineFragment3();
            if (explorerFragment == null)
                explorerFragment = new PostListFragment();
            if (remixFragment == null)
                remixFragment = new HomeFragment();
            if (singFragment == null)
                singFragment = new TimelineFragment2();
            if (activityFragment == null)
                activityFragment = new TimelineFragment();

            fragments.add(timelineFragment);
            fragments.add(explorerFragment);
            fragments.add(remixFragment);
            fragments.add(singFragment);
            fragments.add(activityFragment);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than a new one; a position outside 0 to 4 throws
            // from the list.
            return fragments.get(position);
        }
    }
}
