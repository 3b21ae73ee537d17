/*
 * Shows the users who liked an item in a pull-to-refresh list, loading them from a web service.
 * onCreate wires up the views and starts a first LoadLikes task. Later loads come from pulling at
 * either end of the list, or from the refresh button that appears after a failed load. Each task
 * calls requestLikes off the main thread and parses the JSON reply into RankedUser objects.
 * onPostExecute then appends them to the shared items list, or replaces it, and hands that list to
 * the adapter. The loading flag is set in onPreExecute and cleared when the task finishes or is
 * cancelled, and it stops a second load from starting while one is running.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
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

public class LikeProfileActivity extends AppCompatActivity implements
        PullToRefreshBase.OnRefreshListener<ListView> {
    String webserviceUrl = "";
    SharedPreferences preferences;
    PullToRefreshListView listView;
    SharedPreferences.Editor preferencesEditor;
    RankingAdapter adapter;
    /**
     * Read by onRefresh and the refresh button, so only one LoadLikes runs at a time.
     */
    boolean loading = false;
    boolean reachedEnd = false;
    /**
     * Paging offset sent as id_num; doInBackground sets it to the number of users already held, so
     * 40 loaded rows give "40".
     */
    String lastId = "0";
    /**
     * Rows in display order; onPostExecute appends to it or clears it and then gives it to the
     * adapter.
     */
    LinkedList<RankedUser> items;
    LoadLikes loadTask;
    TextView errorMessage;
    com.pnikosis.materialishprogress.ProgressWheel progressWheel;
    Handler handler;
    ImageView refreshButton;
    Context context;

    // Strips the escaping the server puts around nested JSON objects
    public String formatString(String text) {

        // Unwraps nested objects the server sends as quoted strings. Escaped slashes and quotes
        // lose their backslash first, then the quotes around braces are dropped, so "a":"{"b":1}" becomes
        // "a":{"b":1}.
        return text.replace("\\/", "/").replace("\\\"", "\"").replace("\"{", "{")
                .replace("}\",", "},").replace("}\"", "}");

    }

    /**
     * Blocking network call, run from doInBackground. It posts id_num, num and the saved user_id
     * (default "0") as a UTF-8 form. It returns the body passed through formatString, or null on a
     * non-200 status or an I/O failure.
     */
    public String requestLikes(int num, String id_number) {

        InputStream inputStream = null;
        String result = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(webserviceUrl);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id_num", "" + id_number));
        nameValuePairs.add(new BasicNameValuePair("num", "" + num));
        nameValuePairs.add(new BasicNameValuePair("user_id", preferences.getString("user_id", "0")));

        UrlEncodedFormEntity postData = null;
        try {
            postData = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setEntity(postData);

        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {

                inputStream = httpResponse.getEntity().getContent();
                // Lines are joined with no separator, so line breaks in the reply are dropped
                // before parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                String responseJson = builder.toString();
                result = formatString(responseJson);

            } else
                return null;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Hides the container that the delayed handler message made visible, then plays the
        // zoom-out exit animation.
        findViewById(R.id.cnt).setVisibility(View.GONE);
        overridePendingTransition(R.anim.non, R.anim.like_zoom_out);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        if (!loading) {
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END
                    || items.size() == 0) {
                loadTask = new LoadLikes(false, refreshView);
                loadTask.execute();
            } else {
                loadTask = new LoadLikes(true, refreshView);
                loadTask.execute();
            }
        } else {
            // Ends the gesture at once so the pull indicator doesn't keep spinning while the
            // running task finishes.
            refreshView.onRefreshComplete();
            Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.dialog_like);
        // Preferences must be ready before the first load, because requestLikes reads user_id from
        // them.
        preferences = getSharedPreferences("init", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Set before any LoadLikes runs, since requestLikes posts to this URL.
        webserviceUrl = getString(R.string.webservice);
        errorMessage = (TextView) findViewById(R.id.error_msg);
        progressWheel = (com.pnikosis.materialishprogress.ProgressWheel) findViewById(R.id.loading);
        progressWheel.setBarColor(Color.argb(180, 194, 0, 0));
        refreshButton = (ImageView) findViewById(R.id.refresh);

        listView = (PullToRefreshListView) findViewById(R.id.post_listview);

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks only count while the button is shown after an error. Hiding and disabling
                // it stops a second tap from queueing another task.
                if (!loading && refreshButton.getVisibility() == View.VISIBLE) {
                    refreshButton.setEnabled(false);
                    refreshButton.setVisibility(View.INVISIBLE);
                    errorMessage.setVisibility(View.INVISIBLE);
                    // A null refreshView means there is no pull gesture to complete when the task
                    // ends.
                    loadTask = new LoadLikes(false, null);
                    loadTask.execute();
                }
            }
        });

        items = new LinkedList<>();
        adapter = new RankingAdapter(items, context, 1) {};
        listView.setAdapter(adapter);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setRefreshingLabel(getString(R.string.refreshing));
        listView.setReleaseLabel(getString(R.string.releasing));

        listView.setPullLabel(getString(R.string.pulling));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row id, not the position, indexes the list, so the adapter's ids must match
                // indices into items.
                int i = (int) id;

                if (items != null) {
                    // Another user's row opens their timeline with the name and user_id; the
                    // current user's own row opens ProfileActivity instead.
                    if (!adapter.items.get(i).userId.trim()
                            .equals(preferences.getString("user_id", "0").trim())) {

                        Intent otherTimeLineActivity = new Intent(context,
                                TimeLineOtherActivity.class).putExtra("name", items.get(i).viewName);
                        otherTimeLineActivity.putExtra("user_id", items.get(i).userId);
                        startActivity(otherTimeLineActivity);
                    }

                }

                if (items != null) {
                    if (adapter.items.get(i).userId.trim()
                            .equals(preferences.getString("user_id", "0").trim())) {

                        context.startActivity(new Intent(context, ProfileActivity.class));

                    }

                }

            }

        });

        // Reveals the content container 130 ms after creation; onDestroy drops the message if it
        // is still pending.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                findViewById(R.id.cnt).setVisibility(View.VISIBLE);
            }
        };
        TextView likeNum = ((TextView) findViewById(R.id.like_num));
        // The like count is passed in by the caller as the "num" extra.
        likeNum.setText(getIntent().getStringExtra("num"));
        handler.sendEmptyMessageDelayed(0, 130);
        listView.setOnRefreshListener(this);

        progressWheel.setVisibility(View.VISIBLE);

        progressWheel.setVisibility(View.VISIBLE);

        // The first load appends from offset "0" because the list is still empty.
        loadTask = new LoadLikes(false, null);
        loadTask.execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The title is a TextView with a fixed id (144) and padding spaces, colored by a span over
        // its whole text and always shown in the action bar.
        TextView titleTextview = new TextView(this);
        Spannable actionBarTitle = new SpannableString("   " + getString(R.string.like_title) + "  ");
        actionBarTitle.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.actionbar_text)), 0,
                actionBarTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        titleTextview.setText(actionBarTitle);
        titleTextview.setPadding(5, 0, 5, 0);
        titleTextview.setTextSize(15);
        menu.add(0, 144, 1, "").setActionView(titleTextview)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        // Removes the delayed show message so it can't reach the views after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        // The "wake" preference (default true) is re-read on each resume, so a change made
        // elsewhere applies when the user returns.
        preferences = getSharedPreferences("init", MODE_PRIVATE);
        if (preferences.getBoolean("wake", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onResume();
    }

    /**
     * resultCode records why a load failed: 1 means no reply or an empty reply, 2 means the server
     * sent result "false" or no users array, and 3 means the JSON was malformed. It stays 0 on
     * success.
     */
    private class LoadLikes extends AsyncTask<Boolean, Boolean, Boolean> {
        PullToRefreshBase<?> refreshView;
        int resultCode = 0;
        boolean refresh = false;
        List<RankedUser> loadedUsers = new ArrayList<RankedUser>();

        public LoadLikes(boolean refresh, PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
            this.refresh = refresh;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            String result;

            // Each request asks for 800 users; a refresh always starts from offset "0".
            if (refresh)
                result = requestLikes(800, "0");
            else {
                // This reads items on the background thread. The offset equals the count loaded,
                // so after one full page of 800 the next call sends "800".
                if (items == null || items.size() == 0)
                    lastId = "0";
                else
                    lastId = "" + items.size();

                result = requestLikes(800, lastId);
            }

            // A null reply from requestLikes, meaning a network or status failure, is reported as
            // a connection error.
            if (result == null) {
                resultCode = 1;
                return false;
            } else if (!result.trim().equals("")) {

                try {
                    JSONArray resultJSON = new JSONArray(result);
                    for (int i = 0; i < resultJSON.length(); i++) {
                        JSONObject element = resultJSON.getJSONObject(i);

                        // Any element with result "false" fails the whole load. Users parsed from
                        // earlier elements are dropped, since onPostExecute only appends when the
                        // result is true.
                        if (element.getString("result").trim().equals("false")) {
                            resultCode = 2;
                            return false;
                        }

                        JSONArray users = null;

                        // getJSONArray throws when "users" is missing or isn't an array. The
                        // exception is swallowed, users stays null, and the load ends with code 2.
                        try {
                            users = element.getJSONArray("users");

                        } catch (Exception e) {

                        }

                        if (users == null) {
                            resultCode = 2;
                            return false;
                        } else {

                            for (int j = 0; j < users.length(); j++) {
                                // A user missing any of the five fields is skipped; the rest of
                                // the array is still read.
                                try {
                                    RankedUser user = new RankedUser();
                                    JSONObject likeObject = users.getJSONObject(j);

                                    user.imageUrl = likeObject.getString("image_user_app");
                                    user.viewName = likeObject.getString("view_name_app");
                                    user.status = likeObject.getString("status_app");
                                    user.userId = likeObject.getString("user_id");
                                    user.level = likeObject.getString("music_type_price");
                                    loadedUsers.add(user);

                                } catch (Exception e) {
                                }
                            }
                        }

                    }
                } catch (JSONException e) {
                    resultCode = 3;
                    return false;
                }

                // Returns true even if nothing was parsed; for "[]" the list stays empty and no
                // error is shown.
                return true;
            } else {
                resultCode = 1;
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the flag and ends the gesture so that later refreshes are not blocked.
            loading = false;
            if (refreshView != null)
                refreshView.onRefreshComplete();
            progressWheel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The adapter shows this same list, so it changes here on the main thread, right before
            // notifyDataSetChanged.
            if (result) {
                // A refresh clears the list before adding, so it replaces every row. A paging load
                // appends after the existing rows.
                if (items == null) {
                    items = new LinkedList<>();
                }
                if (refresh)
                    items.clear();
                for (int i = 0; i < loadedUsers.size(); i++) {
                    items.add(loadedUsers.get(i));
                }
            }
            // A toast is shown on every failure. The inline message and refresh button only appear
            // when there are no rows, so existing rows stay visible after a failed page load.
            if (resultCode == 1) {
                Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT)
                        .show();
                if (items.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getString(R.string.connection_error));
                }
            } else if (resultCode == 3) {
                Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT)
                        .show();
                if (items.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getString(R.string.programm_error));
                }

            } else if (resultCode == 2) {
                Toast.makeText(context, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                if (items.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getString(R.string.no_data));
                }
            } else if (result && items.size() != 0) {
                // Both adapter fields point at the same list object filled above.
                adapter.items = items;
                adapter.itemsCopy = items;

                // The error view is hidden once a load adds rows, which covers a retry from the
                // refresh button.
                if (refreshButton.getVisibility() == View.VISIBLE) {
                    refreshButton.setEnabled(false);
                    refreshButton.setVisibility(View.INVISIBLE);
                    errorMessage.setVisibility(View.INVISIBLE);
                }

            }
            // Runs for every outcome so the view reflects whatever the list now holds.
            adapter.notifyDataSetChanged();
            // The flag is cleared last, after the UI reflects the outcome, so a new pull can start
            // only once this task has finished.
            progressWheel.setVisibility(View.INVISIBLE);
            loading = false;

            if (refreshView != null)
                refreshView.onRefreshComplete();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            // The progress wheel only shows when the list is empty; pull-triggered loads rely on
            // the list's own refresh indicator.
            if (items != null && items.size() == 0) {
                progressWheel.setVisibility(View.VISIBLE);
            }
        }
    }
}
