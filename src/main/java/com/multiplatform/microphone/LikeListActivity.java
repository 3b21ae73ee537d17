/*
 * Shows a pull-to-refresh list of users from a web service for the post whose id comes in the
 * "post_id" intent extra. Each load runs in LoadLikesTask: doInBackground posts a form through
 * requestLikes and parses the JSON into RankedUser items in a task-local list. onPostExecute then
 * appends those items to the shared likes list on the main thread, or replaces the list with them,
 * and the RankingAdapter shows that list. The loading flag is set in onPreExecute and cleared in
 * onPostExecute or onCancelled, and the refresh button and pull gestures check it so that only one
 * load starts at a time. Tapping a row opens that user's timeline, or the profile screen when the
 * row is the signed-in user.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.remix.RankingAdapter;
import app.remix.model.RankedUser;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeListActivity extends AppCompatActivity implements
        OnRefreshListener<ListView> {

    PullToRefreshListView listView;
    RankingAdapter adapter;
    /**
     * Backs the list once a load succeeds; its size also serves as the paging offset for append
     * requests.
     */
    LinkedList<RankedUser> likes;
    TextView errorMessage;
    Context context;
    LoadLikesTask loadTask;
    /**
     * True from onPreExecute until the task finishes or is cancelled; while it is set, new loads
     * are refused.
     */
    boolean loading = false;
    ProgressWheel progressWheel;
    String webserviceUrl = "";
    /**
     * Offset sent as id_num on append loads; doInBackground sets it again from likes.size() before
     * each such request.
     */
    String lastId = "0";
    String postId = "0";
    ImageView refreshButton;
    boolean pending = false;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.like_layout);
        prefs = getSharedPreferences("init", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        Intent thisIntent= getIntent();
        // Sent with every request as the post_id form field.
        postId = thisIntent.getStringExtra("post_id");
        webserviceUrl = getString(R.string.webservice);

        errorMessage = (TextView) findViewById(R.id.error_msg);

        progressWheel = (ProgressWheel) findViewById(R.id.loading);
        progressWheel.setBarColor(Color.argb(180, 194, 0, 0));

        refreshButton = (ImageView) findViewById(R.id.refresh);

        listView = (PullToRefreshListView) findViewById(R.id.post_listview);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts only while no load is running and it is visible. Hiding and
                // disabling it at once keeps a second tap from starting another load.
                if (loading == false && refreshButton.getVisibility() == View.VISIBLE) {
                    refreshButton.setEnabled(false);
                    refreshButton.setVisibility(View.INVISIBLE);
                    errorMessage.setVisibility(View.INVISIBLE);
                    // A null refresh view means there is no pull indicator to release when the
                    // task ends.
                    loadTask = new LoadLikesTask(false, null);
                    loadTask.execute(new Boolean[]{});

                }
            }
        });
        likes = new LinkedList<RankedUser>();
        adapter = new RankingAdapter(likes, this, 0) {
        };

        listView.setAdapter(adapter);
        // BOTH lets a pull from the top reset the list and a pull from the bottom append to it;
        // onRefresh picks which.
        listView.setMode(Mode.BOTH);
        listView.setRefreshingLabel(getString(R.string.refreshing));
        listView.setReleaseLabel(getString(R.string.releasing));
        listView.setPullLabel(getString(R.string.pulling));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row id serves as the index into adapter.items for the ownership check and
                // into likes for the extras passed on.
                int index = (int) id;


                    // Trimmed ids are compared with the stored "user_id", which defaults to "0".
                    // Rows of other users open TimeLineOtherActivity with their name and user_id.
                    if (likes != null && !adapter.items.get(index).userId.trim().equals(prefs.getString("user_id", "0").trim())) {
                        Intent i = new Intent(context, TimeLineOtherActivity.class).putExtra("name",likes.get(index).viewName);
                        i.putExtra("user_id",likes.get(index).userId);
                        startActivity(i);

                }
                // The same comparison sends the signed-in user's own row to ProfileActivity
                // instead.
                if (likes != null && adapter.items.get(index).userId.trim().equals(prefs.getString("user_id", "0").trim())) {
                    context.startActivity(new Intent(context,ProfileActivity.class));
                }

            }

        });

        listView.setOnRefreshListener(this);

        progressWheel.setVisibility(View.VISIBLE);

        progressWheel.setVisibility(View.VISIBLE);
        // The first load runs at creation as an append from offset 0.
        loadTask = new LoadLikesTask(false, null);
        loadTask.execute(new Boolean[]{});
    }


    /**
     * status records how the load ended: 0 success, 1 null or blank response, 2 a "false" result
     * or no users array, 3 a JSON parse failure. onPostExecute chooses its message from this.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadLikesTask extends AsyncTask<Boolean, Boolean, Boolean> {

        int status = 0;// berhasil
        com.handmark.pulltorefresh.library.PullToRefreshBase<?> refreshView;
        boolean reset = false;
        /**
         * Items parsed off the main thread collect here and reach likes only in onPostExecute.
         */
        List<RankedUser> list = new ArrayList<RankedUser>();


        public LoadLikesTask(boolean reset,
                             com.handmark.pulltorefresh.library.PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
            this.reset = reset;

        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean success = false;

            String rawResponse;

            // A reset always asks for offset "0". Otherwise the offset is the count already
            // loaded: with 16 rows shown, the request carries id_num "16" and num 8.
            if (reset == true) {

                rawResponse = requestLikes(8, "0");
            } else {
                if (likes != null && likes.size() != 0)
                    lastId = "" + likes.size();
                else
                    lastId = "0";
                rawResponse = requestLikes(8, "" + lastId);
            }
            if (rawResponse == null) {
                status = 1;
                return false;
            }
            // A blank body is treated the same as a failed request.
            if (rawResponse.trim().equals("")) {
                status = 1;
                return false;
            }
            try {
                JSONArray jArray = new JSONArray(rawResponse);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jo = jArray.getJSONObject(i);
                    // A "false" result from any object stops the parse, and items collected from
                    // earlier objects are dropped because the failure branch never merges list.
                    if (jo.getString("result").trim()
                            .equals("false")) {
                        status = 2;//data tidak ada
                        return false;
                    } else {
                        JSONArray friends  = null;

                        // A missing or non-array "users" value is caught here and then reported as
                        // status 2.
                        try{

                            friends  = jo.getJSONArray("users");

                        }catch(Exception e){}

                        if(friends ==  null){
                            status = 2;//data tidak ada
                            return false ;
                        }

                        for (int j = 0; j < friends.length(); j++) {
                            // A user missing any of the five fields is skipped, and the rest of
                            // the users still load.
                            try {
                                RankedUser rankedItem = new RankedUser();
                                JSONObject post = friends.getJSONObject(j);

                                rankedItem.imageUrl=post.getString("image_user_app");
                                rankedItem.viewName=post.getString("view_name_app");
                                rankedItem.status=post.getString("status_app");
                                rankedItem.userId=post.getString("user_id");
                                rankedItem.level = post.getString("music_type_price");

                                list.add(rankedItem);
                            } catch (Exception e) {
                            }

                        }
                    }
                }
                success = true;
            } catch (JSONException e) {
                status = 3;// kondisi error
                return false;
            }
            // Success is reported even when the array held no users, which leaves the list
            // unchanged.
            return new Boolean(success);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On every failure the rows already shown stay. The error text and refresh button
            // appear only when nothing has been loaded yet.
            if (status == 1) {
                Toast.makeText(context, getString(R.string.connection_error),
                        Toast.LENGTH_SHORT).show();
                if (likes.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getString(R.string.connection_error));
                }

            } else if (status == 3) {
                Toast.makeText(context, getString(R.string.programm_error),
                        Toast.LENGTH_SHORT).show();
                if (likes.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getString(R.string.programm_error));
                }

            } else if (status == 2) {
                Toast.makeText(context, getString(R.string.no_data),
                        Toast.LENGTH_SHORT).show();
                if (likes.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getString(R.string.no_data));
                }

            } else {
                // The adapter shows this same list, so it changes here on the main thread, right
                // before notifyDataSetChanged.
                if (likes == null)
                    likes = new LinkedList<RankedUser>();
                // A reset clears the old rows only after new data has arrived, so a failed pull
                // from the top keeps the current list.
                if (reset)
                    likes.clear();
                for (int i = 0; i < list.size(); i++)
                    likes.add(list.get(i));
                if (result.booleanValue()) {
                    if (likes.size() != 0) {
                        // items and itemsCopy both point to the same likes object after this.
                        adapter.items = likes;
                        adapter.itemsCopy = adapter.items;
                        if (refreshButton.getVisibility() == View.VISIBLE) {
                            refreshButton.setEnabled(false);
                            refreshButton.setVisibility(View.INVISIBLE);
                            errorMessage.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            // These steps run for every outcome: the view refreshes, the wheel hides, loading is
            // cleared and any pull indicator is released.
            adapter.notifyDataSetChanged();
            progressWheel.setVisibility(View.INVISIBLE);
            loading = false;
            if (refreshView != null)
                refreshView.onRefreshComplete();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cleans up the same way as onPostExecute but leaves the list untouched.
            loading = false;
            if (refreshView != null)
                refreshView.onRefreshComplete();
            progressWheel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            // The wheel appears only for an empty list, so appends do not cover rows already
            // shown.
            if (likes != null && likes.size() == 0)
                progressWheel.setVisibility(View.VISIBLE);
        }

    }

    // Unescapes slashes and quotes and unquotes embedded JSON objects in the service response.
    public String fixJson(String in) {

        // The order matters, because the "{ and }" patterns only match after escaped quotes are
        // plain. Example: "{\"a\":\"x\/y\"}" becomes {"a":"x/y"}.
        return in.replace("\\/", "/").replace("\\\"", "\"").replace("\"{",
                "{").replace("}\",", "},").replace("}\"", "}");

    }

    /**
     * Posts the id_num offset, the num page size, post_id and the stored user_id as a form. It
     * returns the body run through fixJson on HTTP 200, and null on any other status or on a
     * protocol or IO error.
     */
    public String requestLikes(int num, String id_num) {
        String jsonStr = "";
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(webserviceUrl);

        List<NameValuePair> nameVars = new ArrayList<NameValuePair>();

        nameVars.add(new BasicNameValuePair("id_num", "" + id_num));
        nameVars.add(new BasicNameValuePair("num", "" + num));
        nameVars.add(new BasicNameValuePair("post_id", ""+ postId));
        nameVars.add(new BasicNameValuePair("user_id", ""+prefs.getString("user_id","0")));

        UrlEncodedFormEntity postData = null;
        try {
            // Fields are form-encoded as UTF-8.
            postData = new UrlEncodedFormEntity(nameVars, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setEntity(postData);
        try {
            HttpResponse response = httpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(content));
                String line;
                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks, so the body is joined into one line, which JSON
                // parsing does not mind.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                jsonStr = builder.toString();

                jsonStr = fixJson(jsonStr);
            } else {
                jsonStr = null;
            }
        } catch (ClientProtocolException e) {

            jsonStr = null;
            e.printStackTrace();
        } catch (IOException e) {

            jsonStr = null;
            e.printStackTrace();

        }

        return jsonStr;
    }

    @Override
    public void onRefresh(
            com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
        // A pull made during a load is ended at once and a wait message is shown instead.
        if (loading == false) {
            // A bottom pull, or any pull on an empty list, appends from the current count. A top
            // pull on a non-empty list resets from offset 0.
            if (refreshView.getCurrentMode() == Mode.PULL_FROM_END
                    || likes.size() == 0) {

                loadTask = new LoadLikesTask(false, refreshView);
                loadTask.execute(new Boolean[]{});

            } else {
                loadTask = new LoadLikesTask(true, refreshView);
                loadTask.execute(new Boolean[]{});
            }
        } else {
            refreshView.onRefreshComplete();
            Toast.makeText(context, getString(R.string.wait),
                    Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow is handled the same way as the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // As in onCreate, the "wake" preference defaults to true, so the screen stays on unless it
        // was turned off.
        prefs = getSharedPreferences("init",MODE_PRIVATE);
        if(prefs.getBoolean("wake",true)){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
    }
}
