/*
 * Loads the signed-in user's posts from a webservice, a page at a time, into a pull-to-refresh
 * list. onViewCreated sets up the views and starts the first LoadPostsTask. The task calls
 * fetchPosts off the UI thread to POST form fields and read the reply. It parses the JSON, stores
 * profile fields in shared preferences and collects posts, then onPostExecute merges them into
 * three lists (all, drafts, others) and picks an error display from resultCode. The loading flag
 * is shared by the refresh button, onRefresh and the task, so those handlers start a load only
 * while none is marked running. setFilter only changes which list the adapter shows.
 */
package com.multiplatform.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.remix.RemixAdapter;

import app.model.Post;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.multiplatform.helper.Logger;
import com.multiplatform.microphone.R;
import com.multiplatform.microphone.SplashActivity;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pull-to-refresh listener, so a pull on the list calls onRefresh here.
 */
public class TimelineFragment3 extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView>{

    /**
     * Starts out bound to posts; its remixes and remixList fields are later pointed at whichever
     * list the current filter selects.
     */
    public RemixAdapter adapter;
    Context context;
    String webserviceUrl = "";
    /**
     * Every loaded post, in server order; onPostExecute also puts each post in exactly one of
     * draftPosts or otherPosts.
     */
    LinkedList<Post> posts;
    LinkedList<Post> draftPosts;
    LinkedList<Post> otherPosts;
    /**
     * The "init" preferences file: user_id is read from it for every request, and profile fields
     * from each response are written back to it.
     */
    SharedPreferences prefs;

    ProgressWheel progressWheel;
    TextView errorView;
    ImageView refreshButton;

    PullToRefreshListView listView;
    LoadPostsTask loadTask;

    /**
     * Paging cursor, sent as both post_id and id_num; "0" asks the server for the first page.
     */
    String lastPostId = "0";
    boolean loading = false;
    /**
     * The webservice action, sent to the server as "num" on every request.
     */
    int actionCode = 7;
    /**
     * 0 shows all posts, 1 drafts, 2 the rest; any non-zero value also makes the paging cursor a
     * count of loaded posts instead of a post id.
     */
    int filterMode = 0;

    /**
     * Shared by all profile writes; each put is followed by its own commit.
     */
    SharedPreferences.Editor prefsEditor;

    @Override
    public void onResume() {
        super.onResume();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Logs the text and returns it unchanged, so it can wrap an expression.
     */
    public String logResponse(String result) {
        Logger.logWithTag("mss3333", result);
        return result;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for the toasts and the sign-out intent built in onPostExecute after a load
        // finishes.
        context = getActivity();
        webserviceUrl = getString(R.string.webservice);

        prefs = getActivity().getSharedPreferences("init", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        progressWheel = (ProgressWheel) view.findViewById(R.id.loading);
        errorView = (TextView) view.findViewById(R.id.error_msg);
        // Alpha 180 of 255 makes the spinner partly see-through.
        progressWheel.setBarColor(Color.argb(180, 194, 0, 0));
        refreshButton = (ImageView) view.findViewById(R.id.refresh);
        listView = (PullToRefreshListView) view.findViewById(R.id.post_listview);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks during a load are ignored; otherwise the retry button and error text are
                // hidden before the new load starts.
                if (!loading) {
                    if (refreshButton.getVisibility() == View.VISIBLE) {
                        refreshButton.setEnabled(false);
                        refreshButton.setVisibility(View.INVISIBLE);
                        errorView.setVisibility(View.INVISIBLE);
                    }
                    // A "get more" load; with posts empty it sends cursor "0", so it works as a
                    // retry of the first page.
                    loadTask = new LoadPostsTask(false, null);
                    loadTask.execute();
                }
            }
        });

        posts = new LinkedList<>();
        draftPosts = new LinkedList<>();
        otherPosts = new LinkedList<>();
        // The adapter gets the same posts object, so posts added to it in onPostExecute show after
        // notifyDataSetChanged.
        adapter = new RemixAdapter(getActivity(), posts, context, true){};
        listView.setAdapter(adapter);
        // Only pulling down from the top is enabled on the list.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setRefreshingLabel(getString(R.string.refreshing));
        listView.setReleaseLabel(getString(R.string.releasing));
        listView.setPullLabel(getString(R.string.pulling));
        listView.setOnRefreshListener(this);

        // First load; no loading check is needed because no task has started yet.
        loadTask = new LoadPostsTask(false, null);
        loadTask.execute();

    }//end onviewcreated

    /**
     * Does no background work; its onPostExecute only ends the pull indicator on the UI thread.
     */
    private class RefreshCompleteTask extends AsyncTask<Void, Void, Void> {
        PullToRefreshBase<?> refreshView;
        public RefreshCompleteTask(PullToRefreshBase<?> pullToRefreshBase) {
            refreshView = pullToRefreshBase;
        }
        @Override
        protected void onPostExecute(Void result) {
            refreshView.onRefreshComplete();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    /**
     * refresh true replaces the lists with the first page; false appends the page after
     * lastPostId. refreshView is null when the button or onViewCreated starts the task.
     */
    private class LoadPostsTask extends AsyncTask<Boolean, Boolean, Boolean> {
        PullToRefreshBase<?> refreshView;
        boolean refresh;
        // 1: connection error, 2: no posts, 3: parse error, 10: account deleted
        int resultCode = 0;
        /**
         * Filled off the UI thread and merged into the shared lists only in onPostExecute.
         */
        List<Post> newPosts = new ArrayList<Post>();

        public LoadPostsTask(boolean refresh, PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
            this.refresh = refresh;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            String result = null;

            // A refresh always asks for the first page, whatever has been loaded.
            if (refresh) {
                result = fetchPosts(actionCode, "0");
            }else { // Get More Posts
                if (posts == null || posts.size() == 0) {
                    lastPostId = "0";
                }
                else {

                    // With a filter on, the cursor is the number of posts held, e.g. 20 posts
                    // sends "20"; otherwise it is the post_id of the last post in posts.
                    if (filterMode!= 0)
                        lastPostId = ""+posts.size();
                    else
                        lastPostId = posts.get(posts.size() - 1).postId;
                }
                result = fetchPosts(actionCode, lastPostId);
            }//end else get more posts

            // A null result (network error or non-200 status from fetchPosts) and a blank body are
            // both reported as a connection error.
            if (result == null) {
                resultCode = 1;
                return false;
            }else{
                    if(result.trim().equals("")){
                        resultCode = 1;
                        return false;
                    }
            }//end if server resposne

            JSONArray arrayOfPostData = null;
            Post post;

            String postId, postTitle, content, postStatus, commentCount,
                    downloadCount, likeCount,
                    dateUpload, userMusicLink, firstImage, secondImage;

            try {
                // The reply is an array of account objects, each holding profile fields plus a
                // "singer" array of posts.
                arrayOfPostData = new JSONArray(result);
                for (int i = 0; i < arrayOfPostData.length(); i++) {
                    JSONObject accountInfo;
                    try{
                        accountInfo = arrayOfPostData.getJSONObject(i);

                        // A "result" of "false" means no posts (code 2); a missing "result" key
                        // throws and becomes a parse error (code 3).
                        if (accountInfo.getString("result").trim().equals("false")){
                            resultCode = 2;
                            return false;
                        }//end of false result

                    }catch (JSONException e) {
                        Logger.logWithTag("JSONException", e.getMessage());
                        resultCode = 3;
                        return false;
                    }//end else of if jsonarray cant parse
                    //update local profile
                    try{
                        // A blank display name is treated as a deleted account (code 10), which
                        // makes onPostExecute sign out; a missing key is only logged.
                        if (accountInfo.getString("view_name_app").trim().equals("")){
                                resultCode = 10;
                                return false;
                        }else{
                            if (adapter != null)
                                adapter.likeCount = accountInfo.getString("profile_like_app");
                        }
                    }catch (JSONException e){
                        Logger.logWithTag("JSONException", e.getMessage());

                    }
                    try{
                        Logger.logWithTag("priceeee2", accountInfo.getString("music_type_price"));
                        // Only levels "1", "2" and "3" are stored, so any other value keeps the
                        // saved level; a missing key fails the whole load with code 3.
                        if (accountInfo.getString("music_type_price").equals("1") ||
                                accountInfo.getString("music_type_price").equals("2") ||
                                accountInfo.getString("music_type_price").equals("3")){

                            prefsEditor.putString("level", accountInfo.getString("music_type_price")).commit();
                        }

                    }catch (JSONException e){
                        Logger.logWithTag("JSONException", e.getMessage());
                        resultCode = 3;
                        return false;

                    }
                    // If any key is missing, fields committed before it stay saved and later ones
                    // are skipped; the load carries on without an error code.
                    try{
                        prefsEditor.putString("view_name", accountInfo.getString("view_name_app").trim()).commit();
                        prefsEditor.putInt("followers", accountInfo.getInt("followers_count")).commit();
                        prefsEditor.putInt("followings", accountInfo.getInt("followings_count")).commit();
                        prefsEditor.putString("status", accountInfo.getString("status_app").trim()).commit();
                        prefsEditor.putString("birthday", accountInfo.getString("birthday_app").trim()).commit();
                        prefsEditor.putString("gender", accountInfo.getString("gender_app").trim()).commit();
                        prefsEditor.putString("first_name", accountInfo.getString("first_name_app").trim()).commit();
                        prefsEditor.putString("image", accountInfo.getString("image_user_app").trim()).commit();

                    }catch (JSONException e) {
                        Logger.logWithTag("JSONException", e.getMessage());

                    }
                    //FINISH update local profile

                    //start send posts
                    JSONArray postArray = null;
                    try {
                        postArray = accountInfo.getJSONArray("singer");
                    } catch (JSONException e) {
                        Logger.logWithTag("JSONException", e.getMessage());
                    }
                    // With no "singer" array all three lists are emptied here and the load ends as
                    // "no posts".
                    if (postArray == null) {
                        if (posts != null)
                            posts.clear();
                        if (draftPosts != null)
                            draftPosts.clear();
                        if (otherPosts != null)
                            otherPosts.clear();
                        resultCode = 2;
                        return false;
                    }//end if zero post

                    for (int j = 0; j < postArray.length(); j++) {
                        // a post that fails to parse is skipped
                        try {
                            post = new Post();
                            JSONObject postJson = postArray.getJSONObject(j);
                            postId = postJson.getString("post_id");
                            postTitle = postJson.getString("title");
                            // The server's two-character sequences "/n", "/r" and "/t" become real
                            // control characters, e.g. "a/nb" turns into two lines.
                            content = postJson.getString("content").replace("/n", "\n").replace("/r", "\r").replace("/t", "\t");
                            postStatus = postJson.getString("post_status");
                            commentCount = postJson.getString("comments_count");
                            downloadCount = postJson.getString("music_download_counter");
                            likeCount = postJson.getString("music_like_counter");
                            dateUpload = postJson.getString("date_upload");
                            userMusicLink = postJson.getString("user_music_link");
                            firstImage = postJson.getString("image1");
                            secondImage = postJson.getString("image2");


                            post.postId = postId;
                            post.title = postTitle;
                            post.content = content;
                            post.status = postStatus;
                            post.commentCount = commentCount;
                            post.downloadCount = downloadCount;
                            post.likeCount = likeCount;
                            post.date = dateUpload;
                            post.url = userMusicLink;
                            post.image1 = firstImage;
                            post.image2 = secondImage;
                            // The owner id comes from preferences, not from the post JSON.
                            post.userId = prefs.getString("user_id", "0");
                            post.level = postJson.getString("music_type_price");
                            post.userName =  postJson.getString("user_name");
                            post.artist =  postJson.getString("music_orginal_name");
                            post.thumbnail =  postJson.getString("thumbnail");
                            post.liked =  postJson.getString("user_liked");
                            // "is_highlight" is optional; when absent the Post keeps its default
                            // value.
                            if (postJson.has("is_highlight"))
                                post.highlighted =  postJson.getBoolean("is_highlight");
                            newPosts.add(post);
                        }catch (JSONException e){
                            Logger.logWithTag("JSONException", e.getMessage());
                        }

                    }
                }

            }catch(JSONException e){
                Logger.logWithTag("JSONException", e.getMessage());
                resultCode = 3;
                return false;
            }

            // Also reached when no post parsed; then resultCode stays 0, and a refresh still
            // clears the lists in onPostExecute.
            return true;
        }//end of doinbackground

        @Override
        protected void onPostExecute(Boolean result) {
            // Lists are changed only after the whole response parsed, so a failed load leaves the
            // current posts in place. They are changed here, on the UI thread, because the
            // adapter shows them.
            if (result) {
                if (posts == null)
                    posts = new LinkedList<Post>();
                // A refresh empties all three lists first, so the new page replaces what was shown
                // instead of being appended.
                if (refresh) {
                    posts.clear();
                    draftPosts.clear();
                    otherPosts.clear();
                }
                for (int i = 0; i < newPosts.size(); i++) {
                    posts.add(newPosts.get(i));
                    // Any status containing "draft" counts as a draft; a null status goes to
                    // otherPosts.
                    if (newPosts.get(i).status != null && newPosts.get(i).status.contains("draft"))
                        draftPosts.add(newPosts.get(i));
                    else
                        otherPosts.add(newPosts.get(i));
                }//end for
            }
            // getString, the views and getActivity need an attached fragment; when detached only
            // the loading flag is reset.
            if (isAdded()) {
                // Clears the login flag, shows a toast, opens SplashActivity and closes this
                // task's activities; the error handling below still runs afterwards.
                if (resultCode == 10) {
                    //signout
                    prefsEditor.putBoolean("login", false).commit();
                    Intent intent = new Intent(context, SplashActivity.class);
                    Toast.makeText(context, getString(R.string.user_delete), Toast.LENGTH_SHORT).show();
                    startActivity(intent);
                    getActivity().finishAffinity();
                }//end delete user if

                // Errors always get a toast, but the retry button and the error text show only
                // when there is no post to display.
                errorView.setText("");
                //set appropriate error msg
                if (resultCode == 1) {
                    Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                    if (posts.size() == 0) {
                        refreshButton.setEnabled(true);
                        refreshButton.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(getString(R.string.connection_error));
                    }

                } else {
                    if (resultCode == 3) {
                        Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                        if (posts.size() == 0) {
                            refreshButton.setEnabled(true);
                            refreshButton.setVisibility(View.VISIBLE);
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(getString(R.string.programm_error));
                        }
                    } else {
                        // "No posts" shows only the inline message, and only when the list is
                        // empty; it has no toast.
                        if (resultCode == 2) {
                            if (posts.size() == 0) {
                                errorView.setVisibility(View.VISIBLE);
                                errorView.setText(getString(R.string.my_timeline_no_post));
                            }
                        } else{
                            // A success with an empty list leaves the adapter fields where they
                            // were.
                            if (result && posts.size() != 0){
                                // Both adapter fields point at the list of the chosen filter
                                // after a successful load.
                                adapter.remixes = filterMode == 1 ? draftPosts : filterMode == 2 ? otherPosts : posts;
                                adapter.remixList = adapter.remixes;
                                if (refreshButton.getVisibility() == View.VISIBLE){
                                    refreshButton.setEnabled(false);
                                    refreshButton.setVisibility(View.INVISIBLE);
                                    errorView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }

                    }

                }
                // Runs on every outcome, because the lists may have been cleared or refilled.
                adapter.notifyDataSetChanged();
                progressWheel.setVisibility(View.INVISIBLE);
                // Clearing the flag here re-enables the refresh button and pull-to-refresh. When
                // the fragment is not added, the else branch below clears it.
                loading = false;
                // Ends the pull indicator only when a pull started this load.
                if (refreshView != null)
                    refreshView.onRefreshComplete();
            } else {
                loading = false;
            }
        }//end onPostExecute

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Resets the same state onPostExecute would, so a cancelled load does not block later
            // loads.
            loading = false;
            if (refreshView != null)
                refreshView.onRefreshComplete();
            progressWheel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before doInBackground starts, so a click or pull right after
            // sees the load as running.
            loading = true;
            // The spinner appears only for an empty list; loads with posts already shown rely on
            // the pull indicator.
            if (posts != null && posts.size() == 0)
                progressWheel.setVisibility(View.VISIBLE);
        }//end onPreExecute
    }


    /**
     * Sends a blocking form POST, so it must run off the UI thread, as doInBackground does. The
     * cursor goes in both post_id and id_num, and the saved user_id (default "0") in both user_id
     * and user_id_cr. It returns the body, or null on a non-200 status or an I/O error.
     */
    public String fetchPosts(int actionCode, String lastPostID) {
        Logger.logWithTag("mss11111", lastPostID);
        Logger.logWithTag("mss2222", String.valueOf(actionCode));
        String result = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(webserviceUrl);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("post_id", "" + lastPostID));
        pairs.add(new BasicNameValuePair("num", "" + actionCode));
        pairs.add(new BasicNameValuePair("user_id", "" + prefs.getString("user_id", "0")));
        pairs.add(new BasicNameValuePair("id_num", "" + lastPostID));
        pairs.add(new BasicNameValuePair("user_id_cr", "" + prefs.getString("user_id", "0")));
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(pairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httppost.setEntity(entity);

        InputStream inputStream = null;
        String line = "";
        StringBuilder total = new StringBuilder();
        // Response handler
        try {
            HttpResponse httpResponse = httpclient.execute(httppost);
            // Any status other than 200 skips reading and returns the null result.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // Get the data in the entity
                inputStream = httpResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // readLine drops line breaks, so a multi-line body is joined into one string; JSON
                // still parses that way.
                while ((line = reader.readLine()) != null) {
                    total.append(line);
                }
                Logger.logWithTag("response", total.toString());
                result = logResponse(total.toString());
                return result;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }//end fetch posts


    /**
     * Acts only when the mode changes: it points both adapter fields at the chosen list and
     * redraws, with no request. Modes other than 1 and 2 show all posts, e.g. setFilter(1) shows
     * only drafts.
     */
    public void setFilter(int mode) {
        if (mode != filterMode) {
            filterMode = mode;
            if (adapter != null) {
                if (mode==1)
                    adapter.remixes = adapter.remixList = draftPosts;
                else if (mode==2)
                    adapter.remixes = adapter.remixList = otherPosts;
                else
                    adapter.remixes = adapter.remixList = posts;
                adapter.notifyDataSetChanged();
            }
        }
    }//end setfilter

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        if (!loading) {
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END || posts.size() == 0) {
                loadTask = new LoadPostsTask(false, refreshView);
                loadTask.execute();
            } else {
                loadTask = new LoadPostsTask(true, refreshView);
                loadTask.execute();
            }
        } else {
            // While a load runs, the pull is not started. The empty task makes onRefreshComplete()
            // run later on the main thread instead of inside this callback.
            new RefreshCompleteTask(refreshView).execute();
            Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host activity that this fragment takes part in the options menu.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; views are looked up and wired in onViewCreated.
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }//end oncreateview
}//end timeline fragment
