/*
 * Shows a paged list of follow relationships for one user, fetched from a web service over HTTP
 * POST and shown in a pull-to-refresh list. onCreate reads the target user and mode from the
 * launching intent, gives the adapter the shared items list and starts the first FetchFollowsTask.
 * Each task calls fetchPage on a background thread, parses the JSON array into FollowItem objects
 * and advances page. It then merges the results into items on the main thread before notifying the
 * adapter. The loading flag is set in onPreExecute and cleared in onPostExecute or onCancelled,
 * and no new fetch starts while it is true.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.remix.FollowAdapter;
import app.model.FollowItem;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.multiplatform.helper.Logger;
import com.multiplatform.microphone.ui.CustomToolbar;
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
 * Registered as the list's refresh listener in onCreate, so pulls from either end of listView
 * arrive at onRefresh.
 */
public class FollowListActivity extends AppCompatActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
    CustomToolbar toolbar;

    ProgressWheel loadingWheel;
    TextView errorMessageView;
    ImageView refreshButton;

    Context context;

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    FollowAdapter adapter;
    /**
     * Created in onCreate and handed to the adapter, then changed only in onPostExecute on the
     * main thread.
     */
    LinkedList<FollowItem> items;

    /**
     * Filled from the webservice string resource in onCreate; fetchPage posts every request to it.
     */
    String serverUrl = "";
    String zeroId = "0";

    /**
     * Index of the next page to request: a reset task sets it back to 0, and every successful
     * parse adds one, even when the page came back as an empty array.
     */
    int page = 0;
    /**
     * Replaced in onCreate by the intent extra; the literal string "null" makes fetchPage ask for
     * the signed-in user's own list.
     */
    String targetUserId = "0";
    /**
     * Replaced in onCreate by the intent extra; sent as the mode parameter, and "followers" picks
     * the first toolbar title.
     */
    String mode = "followers";

    /**
     * True from a task's onPreExecute until its onPostExecute or onCancelled.
     */
    boolean loading = false;
    boolean finished = false;

    PullToRefreshListView listView;
    FetchFollowsTask currentTask;

    /**
     * Acts only when no fetch is running and the refresh button is showing, which happens after a
     * failed fetch left the list empty; it hides the error views and retries the current page
     * without a reset or a pull view.
     */
    private void onRefreshClicked(View v) {
        if (!loading)
            if (refreshButton.getVisibility() == View.VISIBLE) {
                refreshButton.setEnabled(false);
                refreshButton.setVisibility(View.INVISIBLE);
                errorMessageView.setVisibility(View.INVISIBLE);
                currentTask = new FetchFollowsTask(false, null);
                currentTask.execute();
            }
    }

    /**
     * Undoes escaping so that objects sent as quoted strings become nested JSON, e.g. "{\"a\":1}"
     * turns into "{"a":1}" after the second replace, then {"a":1} after the quote-and-brace
     * replaces. The replaces act on the whole body, including any text values that contain these
     * sequences.
     */
    public String unescapeJson(String resultJson) {
        resultJson = resultJson.replace("\\/", "/");
        resultJson = resultJson.replace("\\\"", "\"");
        resultJson = resultJson.replace("\"{", "{");
        resultJson = resultJson.replace("}\",", "},");
        resultJson = resultJson.replace("}\"", "}");
        return resultJson;
    }

    /**
     * Blocking network call, so it runs only from doInBackground; returns null on a non-200 status
     * or an I/O failure, otherwise the unescaped body.
     */
    public String fetchPage(final int page, String targetUserId, String mode) {
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(serverUrl);

        Logger.logWithTag("page", page);

        UrlEncodedFormEntity entity = null;

        List<NameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("mode", mode));
        params.add(new BasicNameValuePair("num", "10039"));
        // The signed-in id comes from the "init" preferences, and "0" is used when none is stored.
        params.add(new BasicNameValuePair("target_user_id", targetUserId.equals("null") ? preferences.getString("user_id", "0") : targetUserId));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        params.add(new BasicNameValuePair("user_id", preferences.getString("user_id", "0")));

        try {
            // If the encoding is rejected, entity stays null and the request is sent without a
            // body.
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        request.setEntity(entity);

        // Making HTTP Post
        StringBuilder response = new StringBuilder();

        try {
            HttpResponse httpResponse = client.execute(request);

            // Any status other than 200 returns null, which the task reports as a connection error
            // (resultCode 1).
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream is = httpResponse.getEntity().getContent();
                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
                String line;
                // readLine drops line breaks, so a multi-line body is joined into a single string.
                while ((line = bufferReader.readLine()) != null) {
                    response.append(line);
                }
            } else {
                return null;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Logger.logWithTag("response", response.toString());
        return unescapeJson(response.toString());
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        if (!loading) {
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END || items.size() == 0) {
                currentTask = new FetchFollowsTask(false, refreshView);
                currentTask.execute();
            } else {
                currentTask = new FetchFollowsTask(true, refreshView);
                currentTask.execute();
            }
        } else {
            // While a fetch runs, the gesture's spinner is ended at once and a "wait" toast is
            // shown instead of starting a second task.
            refreshView.onRefreshComplete();
            Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class FetchFollowsTask extends AsyncTask<Boolean, Boolean, Boolean> {

        /**
         * 0 means success, 1 a missing or empty response, 3 unparsable JSON.
         */
        int resultCode = 0;

        /**
         * When true, the task restarts from page 0 and replaces items instead of appending.
         */
        boolean reset;

        /**
         * Null for fetches started by onCreate or the refresh button, which have no pull gesture
         * to complete.
         */
        PullToRefreshBase<?> pullView;
        /**
         * Filled on the background thread and copied into items only on the main thread.
         */
        List<FollowItem> fetchedItems = new ArrayList<>();

        public FetchFollowsTask(boolean reset, PullToRefreshBase<?> pullView) {
            this.pullView = pullView;
            this.reset = reset;
        }

        protected Boolean doInBackground(Boolean... params) {

            String result;

            if (reset) {
                page = 0;
                result = fetchPage(page, targetUserId, mode);
            } else {
                result = fetchPage(page, targetUserId, mode);
            }

            if (result == null) {
                resultCode = 1;
                return false;
            }

            // A blank body is treated like a network failure, not as an empty page.
            if (result.trim().equals("")) {
                resultCode = 1;
                return false;
            }

            JSONArray jResultArr;
            JSONObject jObj;

            try {
                jResultArr = new JSONArray(result);
            } catch (JSONException e) {
                resultCode = 3;
                return false;
            }

            FollowItem item;

            // An element that is not an object fails the whole page with code 3, while an object
            // missing a field is only skipped.
            for (int i = 0; i < jResultArr.length(); ++i) {
                try {
                    jObj = jResultArr.getJSONObject(i);
                } catch (JSONException e) {
                    resultCode = 3;
                    return false;
                }
                try {
                    item = new FollowItem();
                    item.id = jObj.getInt("id");
                    item.userName = jObj.getString("user");
                    item.userId = jObj.getString("user_id");
                    item.userImage = jObj.getString("user_image");
                    item.following = jObj.getBoolean("is_followed");
                    fetchedItems.add(item);
                } catch (Exception e) {
                    // entries with missing fields are skipped
                }
            }

            // Runs only after a successful parse, so a failed request retries the same page next
            // time.
            page++;

            return true;
        }

        protected void onPostExecute(final Boolean success) {
            // The adapter shows this same list, so it changes here on the main thread, right before
            // notifyDataSetChanged.
            if (success) {
                // Appends fetched entries in server order; after a reset the old entries are
                // cleared first.
                if (items == null)
                    items = new LinkedList<>();

                if (reset)
                    items.clear();

                for (int i = 0; i < fetchedItems.size(); ++i)
                    items.add(fetchedItems.get(i));
            }
            // Each error branch shows the full-screen error and refresh button only when nothing
            // is listed; otherwise the existing items stay and only a toast appears.
            if (resultCode == 1) {
                Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (items.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessageView.setVisibility(View.VISIBLE);
                    errorMessageView.setText(getString(R.string.connection_error));
                }
            } else if (resultCode == 3) {
                Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                if (items.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessageView.setVisibility(View.VISIBLE);
                    errorMessageView.setText(getString(R.string.programm_error));
                }
            } else if (resultCode == 2) {
                Toast.makeText(context, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                if (items.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessageView.setVisibility(View.VISIBLE);
                    errorMessageView.setText(getString(R.string.no_data));
                }
            } else if (success) {
                // On success with entries, the adapter is pointed at items again, and any error
                // views from an earlier failure are hidden.
                if (items.size() != 0) {
                    adapter.items = items;
                    if (refreshButton.getVisibility() == View.VISIBLE) {
                        refreshButton.setEnabled(false);
                        refreshButton.setVisibility(View.INVISIBLE);
                        errorMessageView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Runs for every outcome, so the wheel, the loading flag and the pull spinner are
            // always released.
            adapter.notifyDataSetChanged();
            loadingWheel.setVisibility(View.INVISIBLE);
            loading = false;
            if (pullView != null)
                pullView.onRefreshComplete();
        }

        @Override
        protected void onCancelled() {
            // Releases the same state as onPostExecute, so a cancelled task does not leave loading
            // stuck at true.
            super.onCancelled();
            loading = false;
            if (pullView != null)
                pullView.onRefreshComplete();
            loadingWheel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            // The wheel appears only when the list is empty, so loading more pages keeps the list
            // in view.
            super.onPreExecute();
            loading = true;
            if (items != null)
                if (items.size() == 0)
                    loadingWheel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the toasts and the adapter, which use it from inside the task.
        context = this;

        setContentView(R.layout.like_layout);

        preferences = getSharedPreferences("init", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // Both values are read once here and used by every fetch the activity makes.
        targetUserId = getIntent().getStringExtra("target_user_id");
        mode = getIntent().getStringExtra("mode");

        serverUrl = getString(R.string.webservice);

        toolbar = (CustomToolbar) findViewById(R.id.toolbar);
        errorMessageView = (TextView) findViewById(R.id.error_msg);
        loadingWheel = (ProgressWheel) findViewById(R.id.loading);
        // A semi-transparent red bar (alpha 180 of 255).
        loadingWheel.setBarColor(Color.argb(180, 194, 0, 0));
        refreshButton = (ImageView) findViewById(R.id.refresh);

        listView = (PullToRefreshListView) findViewById(R.id.post_listview);

        if (mode.equals("followers")) {
            toolbar.setTitle("دنبال کننده ها");
        } else {
            toolbar.setTitle("دنبال شونده ها");
        }

        refreshButton.setOnClickListener(view -> onRefreshClicked(view));

        items = new LinkedList<>();
        adapter = new FollowAdapter(FollowListActivity.this, items, context, preferences.getString("user_id", "0")) {
        };

        listView.setAdapter(adapter);

        // BOTH lets either pull direction reach onRefresh, which tells them apart with
        // getCurrentMode.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setRefreshingLabel(getString(R.string.refreshing));
        listView.setReleaseLabel(getString(R.string.releasing));
        listView.setPullLabel(getString(R.string.pulling));
        listView.setOnRefreshListener(this);

        // The first fetch shows the wheel straight away and runs with no pull view.
        loadingWheel.setVisibility(View.VISIBLE);
        currentTask = new FetchFollowsTask(false, null);
        currentTask.execute();
    }
}
