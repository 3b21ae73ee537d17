/*
 * Shows a paged activity timeline in a pull-to-refresh list, filled from a web service by HTTP
 * POST. onViewCreated wires up the views and starts the first LoadPostsTask. Later loads come from
 * pulling either end of the list or from tapping the retry button. Each task calls loadPage off
 * the UI thread and parses the JSON array into ActivityItem objects, then on the UI thread merges
 * them into the posts list that the adapter shows. All loads share the page counter and the
 * isLoading flag, and the retry and pull paths start a task only while isLoading is false.
 */
package com.multiplatform.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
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

import app.remix.ActivityListAdapter;
import app.model.ActivityItem;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.multiplatform.helper.Logger;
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

public class TimelineFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {

    public ActivityListAdapter adapter;

    /**
     * Sent as the "num" form field with every page request.
     */
    public int actionCode = 10038;
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Backing list for the adapter; a successful load appends to it or, for a reset, replaces its
     * contents.
     */
    LinkedList<ActivityItem> posts;

    LoadPostsTask loadTask;

    String webServiceUrl = "";
    TextView errorView;
    /**
     * Set in onPreExecute and cleared when a task finishes or is cancelled; retryLoad and
     * onRefresh check it so a second load does not start while one runs.
     */
    boolean isLoading = false;
    ImageView refreshButton;

    ProgressWheel progressWheel;
    /**
     * Index of the next page to request. It starts at 0, goes up by one after each response that
     * parses as a JSON array, and a reset load sets it back to 0.
     */
    int page = 0;
    PullToRefreshListView listView;

    /**
     * Handler for the refresh button that appears after a failed load on an empty list. It hides
     * the button and message, then loads without reset, so it asks again for the same page that
     * failed.
     */
    private void retryLoad(View view) {
        if (!isLoading) {
            if (refreshButton.getVisibility() == View.VISIBLE) {
                refreshButton.setEnabled(false);
                refreshButton.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.INVISIBLE);

            }

            loadTask = new LoadPostsTask(false, null);
            loadTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the current list when the fragment returns to the foreground;
        // adapter is null until onViewCreated has run.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        webServiceUrl = getString(com.multiplatform.microphone.R.string.webservice);
        prefs = getActivity().getSharedPreferences("init", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        progressWheel = (ProgressWheel) view.findViewById(com.multiplatform.microphone.R.id.loading);
        errorView = (TextView) view.findViewById(com.multiplatform.microphone.R.id.error_msg);

        progressWheel.setBarColor(Color.argb(180, 194, 0, 0));
        refreshButton = (ImageView) view.findViewById(com.multiplatform.microphone.R.id.refresh);
        listView = (PullToRefreshListView) view.findViewById(com.multiplatform.microphone.R.id.post_listview);
        refreshButton.setOnClickListener(v -> retryLoad(v));
        posts = new LinkedList<>();
        // The adapter holds the same posts list object, so changes to posts show after
        // notifyDataSetChanged; "0" is used when no user_id is stored.
        adapter = new ActivityListAdapter(getActivity(),posts, context, prefs.getString("user_id", "0")) {
        };
        listView.setAdapter(adapter);

        // Pulling from either end is allowed; onRefresh tells the two apart with getCurrentMode.
        listView.setMode(PullToRefreshBase.Mode.BOTH);

        listView.setRefreshingLabel(getString(com.multiplatform.microphone.R.string.refreshing));
        listView.setReleaseLabel(getString(com.multiplatform.microphone.R.string.releasing));
        listView.setPullLabel(getString(com.multiplatform.microphone.R.string.pulling));

        listView.setOnRefreshListener(this);

        // First load: page is 0, so this asks for page 0 and, on success, leaves page at 1.
        loadTask = new LoadPostsTask(false, null);
        loadTask.execute();

    }

    /**
     * Blocking request, called from LoadPostsTask.doInBackground. It returns null for a status
     * other than 200 or an I/O error, and otherwise the body passed through parseResponse.
     */
    public String loadPage(int page) {
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(webServiceUrl);

        List<NameValuePair> postData = new ArrayList<>();
        postData.add(new BasicNameValuePair("page", "" + page));
        postData.add(new BasicNameValuePair("num", "" + actionCode));
        postData.add(new BasicNameValuePair("user_id", "" + prefs.getString("user_id", "0")));
        postData.add(new BasicNameValuePair("version_code", String.valueOf(43)));

        UrlEncodedFormEntity urlEncodedFormEntity = null;
        try {
            urlEncodedFormEntity = new UrlEncodedFormEntity(postData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setEntity(urlEncodedFormEntity);

        try {
            HttpResponse httpResponse = client.execute(httpPost);
            InputStream inputStream;
            StringBuilder stringBuilder = new StringBuilder();

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                inputStream = httpResponse.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));

                String bufferedStrChunk;

                // readLine drops the line breaks, so a multi-line body is joined into one string.
                while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                    stringBuilder.append(bufferedStrChunk);
                }


            } else {
                return null;
            }
            Logger.logWithTag("response", stringBuilder.toString());

            return parseResponse(stringBuilder.toString());

        } catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return null;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {

        if (!isLoading) {
            // A pull from the bottom, or any pull while the list is empty, appends the next page;
            // a pull from the top reloads from page 0 and replaces the list. Example: after two
            // loads page is 2, so a bottom pull asks for page 2, while a top pull asks for page 0
            // and leaves page at 1.
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END || posts.size() == 0) {
                loadTask = new LoadPostsTask(false, refreshView);
                loadTask.execute();
            } else {
                loadTask = new LoadPostsTask(true, refreshView);
                loadTask.execute();
            }
        } else {
            // Closes the pull indicator without starting a new load while one is running.
            new RefreshCompleteTask(refreshView).execute();
            Toast.makeText(context, getString(com.multiplatform.microphone.R.string.wait), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The views inside this layout are looked up later, in onViewCreated.
        return inflater.inflate(com.multiplatform.microphone.R.layout.fragment_timeline, container, false);
    }

    /**
     * Returns the body unchanged; being public, it can be overridden to change the text before
     * doInBackground parses it as a JSON array.
     */
    public String parseResponse(String response) {
        return response;
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadPostsTask extends AsyncTask<Boolean, Boolean, Boolean> {
        PullToRefreshBase<?> refreshView;
        /**
         * When true, the load sets page to 0 first and onPostExecute clears posts before adding
         * the new items.
         */
        boolean reset = false;
        /**
         * Filled on the background thread and handed to posts only in onPostExecute.
         */
        List<ActivityItem> itemsToAdd = new ArrayList<>();

        public LoadPostsTask(boolean reset, PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
            this.reset = reset;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String response;

            // Both branches request the current page; reset only moves it to 0 first.
            if (reset) {
                page = 0;
                response = loadPage(page);
            } else
                response = loadPage(page);

            if (response != null) {
                // A blank body counts as a failed load and leaves page unchanged.
                if (!response.trim().equals("")) {
                    JSONArray array;

                    try {
                        array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {

                            // A broken array entry aborts the load; a bad field only skips that item
                            JSONObject jo = array.getJSONObject(i);

                            try {
                                ActivityItem item = new ActivityItem();

                                item.id = jo.getInt("id");

                                item.userName = jo.getString("user");
                                item.userImage = jo.getString("user_image");
                                item.userId = jo.getString("user_id");
                                item.date = jo.getString("date");
                                item.type = jo.getInt("mode");
                                item.targetRowId = jo.getInt("target_row_id");
                                item.content = jo.getString("content");
                                item.postTitle = jo.getString("post_title");
                                item.postId = jo.getString("post_id");

                                item.isSeen = jo.getBoolean("is_seen");

                                itemsToAdd.add(item);

                            } catch (Exception e) {
                                Logger.logWithTag("Exception", e.getMessage());
                            }

                        }
                        // page advances once per parsed array, even if the array was empty or
                        // every item was skipped. Example: an array of three entries where one
                        // lacks post_id adds two items and still moves page from 1 to 2.
                        page++;


                        return true;

                    } catch (JSONException e) {
                        Logger.logWithTag("JSONException", e.getMessage());
                        return false;
                    }
                } else
                    return false;
            } else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is cleared only once the new page has parsed, so a failed reload keeps the
            // old items. It is changed here, on the UI thread, because the adapter shows it.
            if (result) {
                if (posts == null)
                    posts = new LinkedList<>();
                if (reset)
                    posts.clear();
                posts.addAll(itemsToAdd);
            }
            // The UI is touched only when isAdded() returns true; isLoading is cleared either way.
            if (isAdded()) {
                // The refresh button and error text appear only when a failed load leaves nothing
                // to show.
                if (!result) {
                    Toast.makeText(context, getString(com.multiplatform.microphone.R.string.error_internet), Toast.LENGTH_SHORT).show();
                    if (posts.size() == 0) {
                        refreshButton.setEnabled(true);
                        refreshButton.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(getString(com.multiplatform.microphone.R.string.error_internet));
                    }
                } else {
                    // Points the adapter at the current list, which is created above if it
                    // was null.
                    adapter.items = posts;

                    if (refreshButton.getVisibility() == View.VISIBLE) {
                        refreshButton.setEnabled(false);
                        refreshButton.setVisibility(View.INVISIBLE);
                        errorView.setVisibility(View.INVISIBLE);
                    }
                }
                adapter.notifyDataSetChanged();
                progressWheel.setVisibility(View.INVISIBLE);
                isLoading = false;

                // refreshView is null for loads started by onViewCreated and retryLoad, which have
                // no pull gesture to finish.
                if (refreshView != null)
                    refreshView.onRefreshComplete();
            } else {
                isLoading = false;
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the loading state the same way onPostExecute does and leaves posts as they
            // were.
            isLoading = false;
            if (refreshView != null)
                refreshView.onRefreshComplete();
            progressWheel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread inside execute(), so isLoading is already true when execute()
            // returns and a second tap or pull sees it.
            isLoading = true;
            if (posts != null) {
                // The wheel shows only for an empty list; a pull on a filled list uses the pull
                // view's own refreshing label instead.
                if (posts.size() == 0)
                    progressWheel.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Does no background work, so that onRefreshComplete on the given view runs later in
     * onPostExecute on the UI thread instead of inside the onRefresh call.
     */
    private class RefreshCompleteTask extends AsyncTask<Void, Void, Void> {
        PullToRefreshBase<?> listView;

        public RefreshCompleteTask(PullToRefreshBase<?> listView) {
            this.listView = listView;
        }

        @Override
        protected void onPostExecute(Void result) {
            listView.onRefreshComplete();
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
}
