/*
 * Shows a paged list of music posts from a web service, with pull-to-refresh and search by title.
 * Each load is a LoadPostsTask that POSTs the current page, actionCode and searchTitle from the
 * background thread. It parses the JSON reply into MusicItems and merges them into the shared
 * posts list on the UI thread, where SingListAdapter displays it. The loading flag blocks
 * overlapping loads, and pageNumber advances after each parsed reply. onViewCreated must run first
 * because it sets webserviceUrl, prefs, the views and the adapter that the load and search paths
 * use. Errors show a toast, plus an error text and retry button when the list is empty.
 */
package com.multiplatform.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.remix.SingListAdapter;

import app.model.MusicItem;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.multiplatform.helper.Logger;
import com.multiplatform.microphone.R;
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

public class TimelineFragment2 extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Sent as "num" on every request. 19 is the default list; 22 is the value title searches
     * use.
     */
    public int actionCode = 19;
    /**
     * Compared with the category passed to startSearch to decide whether a titled search reloads
     * the list.
     */
    public int category = 0;
    /**
     * Together with previousCategory, these hold the action and category in effect before a titled
     * search switched category.
     */
    public int previousActionCode = 19;
    public int previousCategory = 0;
    public SingListAdapter adapter;
    Context context;
    /**
     * Used from the background task to store the "level" value from replies.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    LoadPostsTask loadTask;
    LinkedList<MusicItem> posts;
    ProgressWheel loadingWheel;
    TextView errorView;
    ImageView refreshButton;
    PullToRefreshListView pullToRefreshList;
    /**
     * Filled from a string resource in onViewCreated; fetchPage posts every request to it.
     */
    String webserviceUrl = "";
    String defaultPageId = "0";
    /**
     * The page sent on the next fetch. It is reset to 0 by startSearch and by reset loads, and
     * rises by one for each element of a parsed reply.
     */
    int pageNumber = 0;
    /**
     * True from onPreExecute until onPostExecute or onCancelled; refresh, retry and search check
     * it to avoid starting a second load.
     */
    boolean loading = false;
    /**
     * Sent as the "title" form field on every fetch; an empty value means no title filter is sent.
     */
    String searchTitle = "";

    public TimelineFragment2() {
    }

    /**
     * Both title search paths use action 22 and category 5.
     */
    private void searchByTitle(String title) {
        startSearch(22, 5, title);
    }

    private void searchByTitleFromAdapter(String title) {
        startSearch(22, 5, title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return, in case the shown data changed while the fragment was
        // paused.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void resetAdapter() {
        if (adapter != null)
            adapter.clearSearch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        webserviceUrl = getString(R.string.webservice);
        // The "init" preferences supply user_id for requests and receive the "level" value from
        // replies.
        prefs = getActivity().getSharedPreferences("init", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        loadingWheel = (ProgressWheel) view.findViewById(R.id.loading);
        errorView = (TextView) view.findViewById(R.id.error_msg);
        // The alpha of 180 makes the dark red bar partly transparent.
        loadingWheel.setBarColor(Color.argb(180, 194, 0, 0));
        refreshButton = (ImageView) view.findViewById(R.id.refresh);
        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.post_listview);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a load runs; otherwise it hides the error UI and retries the
                // current page without a reset.
                if (!loading) {
                    if (refreshButton.getVisibility() == View.VISIBLE) {
                        refreshButton.setEnabled(false);
                        refreshButton.setVisibility(View.INVISIBLE);
                        errorView.setVisibility(View.INVISIBLE);
                    }
                    loadTask = new LoadPostsTask(false, null);
                    loadTask.execute();
                }
            }
        });

        //set up the pull to refresh list
        posts = new LinkedList<>();
        // The adapter is given the same posts list that the load tasks fill, and its title
        // callback routes to searchByTitle.
        adapter = new SingListAdapter(getActivity(), posts, context, title -> searchByTitle(title)) {
        };
        pullToRefreshList.setAdapter(adapter);
        // BOTH lets onRefresh tell a pull from the start apart from a pull from the end.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshList.setRefreshingLabel(getString(R.string.refreshing));
        pullToRefreshList.setReleaseLabel(getString(R.string.releasing));
        pullToRefreshList.setPullLabel(getString(R.string.pulling));
        pullToRefreshList.setOnRefreshListener(this);

        // The first load fetches page 0 of action 19 with an empty title.
        loadTask = new LoadPostsTask(false, null);
        loadTask.execute();
    }

    /**
     * Logs the reply at error level and returns it unchanged, so it can wrap fetchPage's result.
     */
    public String logJson(String json) {
        Log.e("jsonnnnn", json);
        return json;
    }

    /**
     * This is a blocking network call and is only called from doInBackground. It returns the body
     * with its lines joined and no line breaks, or null on a non-200 status or an I/O error. For
     * example, actionCode 19 and pageNo 2 post page=2 and num=19.
     */
    public String fetchPage(int actionCode, int pageNo) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(webserviceUrl);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("page", pageNo + ""));
        params.add(new BasicNameValuePair("num", actionCode + ""));
        // A user with no stored id is sent as "0".
        params.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "0") + ""));
        params.add(new BasicNameValuePair("title", searchTitle));
        params.add(new BasicNameValuePair("version_code", String.valueOf(43)));
        UrlEncodedFormEntity entity = null;
        HttpResponse response;

        try {
            // If UTF-8 encoding fails, entity stays null and the POST is sent without a body.
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httpPost.setEntity(entity);
        StringBuilder ret = new StringBuilder();

        try {
            response = httpClient.execute(httpPost);

            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream content = response.getEntity().getContent();
                // The reader uses the platform default charset, not the encoding the server
                // declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;

                // readLine drops line breaks, so "[\n{...}\n]" becomes "[{...}]", which parses as
                // the same JSON.
                while ((line = reader.readLine()) != null)
                    ret.append(line);
            } else
                return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return logJson(ret.toString());
    }

    /**
     * @param searchingAction   searching action
     * @param searchingCategory searching category
     * @param searchTitle       searching title
     */
    public void startSearch(int searchingAction, int searchingCategory, String searchTitle) {
        // While a load runs, no search starts, and the user is asked to wait as on a pull.
        if (loading) {
            Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();
            return;
        }
        // Every call restarts from page 0. An empty title takes the given action and category,
        // clears the stored searchTitle and reloads.
        pageNumber = 0;
        // Logs the requested action and title before any state changes.
        Logger.logWithTag("set_action", searchingAction);
        Logger.logWithTag("search_str", searchTitle);
        if (searchTitle.isEmpty()) {
            actionCode = searchingAction;
            category = searchingCategory;
            this.searchTitle = searchTitle;
            if (posts == null)
                posts = new LinkedList<>();
            else
                posts.clear();
            // Showing the cleared list now keeps the old rows from staying on screen while the
            // reload runs.
            if (adapter != null)
                adapter.notifyDataSetChanged();
            loadTask = new LoadPostsTask(false, null);
            loadTask.execute();
        } else {
            //keep previous category and action
            if (searchingCategory != category) {
                // Only a change of category saves the old pair, so repeated searches in one
                // category keep the first saved values.
                previousCategory = category;
                previousActionCode = actionCode;
            }
            this.searchTitle = searchTitle;
            // A reload happens when the category changes, or in the same category when the action
            // is 22. For example, searchByTitle("x") while category is 5 gives (22, 5), same
            // category and action 22, so it reloads. By contrast, (19, 0, "x") while category is 0
            // only stores the title, which the next page fetch sends.
            if (searchingCategory != category || (searchingCategory == category && searchingAction == 22)) {
                actionCode = searchingAction;
                category = searchingCategory;
                if (posts == null)
                    posts = new LinkedList<>();
                else
                    posts.clear();
                if (adapter == null)
                    adapter = new SingListAdapter(getActivity(), posts, context, title -> searchByTitleFromAdapter(title)) {
                    };

                // Points both of the adapter's lists at the cleared posts object, so the rows it
                // shows match what the load fills.
                adapter.allItems = adapter.items = posts;
                adapter.notifyDataSetChanged();
                loadTask = new LoadPostsTask(false, null);
                loadTask.execute();
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull from end, or any pull on an empty list, appends the next page. A pull from start
        // with items present uses reset = true, which goes back to page 0 and replaces the list.
        if (!loading)
            if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END || posts.size() == 0) {
                loadTask = new LoadPostsTask(false, refreshView);
                loadTask.execute();
            } else {
                loadTask = new LoadPostsTask(true, refreshView);
                loadTask.execute();
            }
        else {
            // While busy, the pull gesture still has to end, so its completion is posted through
            // RefreshCompleteTask.
            new RefreshCompleteTask(refreshView).execute();
            Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline, container, false);
    }

    /**
     * Runs one fetch-and-parse cycle. reset makes it start at page 0 and replace the list, and
     * refreshView, when given, is completed when the task ends. The results are gathered in fields
     * during doInBackground and applied only in onPostExecute.
     */
    private class LoadPostsTask extends AsyncTask<Boolean, Boolean, Boolean> {
        boolean reset = false;
        PullToRefreshBase<?> refreshView = null;
        /**
         * 0 means success; 1 means no reply or a blank reply; 2 means a "result" of false or no
         * "posts" array; 3 means a JSON parse error.
         */
        int errorCode = 0;
        String banner = "";
        String bannerUrl = "";
        List<MusicItem> newPosts = new ArrayList<>();

        public LoadPostsTask(boolean reset, PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
            this.reset = reset;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String response;
            // Both branches fetch the same way; only a reset sets the page to 0 first.
            if (reset) {
                pageNumber = 0;
                response = fetchPage(actionCode, pageNumber);
            } else
                response = fetchPage(actionCode, pageNumber);
            if (response == null) {
                errorCode = 1;
                return false;
            }
            if (!response.trim().equals("")) {
                try {
                    // The reply must be a JSON array of objects, each with "result", optional
                    // banner fields and a "posts" array.
                    JSONArray jsonArray = new JSONArray(response);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // A missing "result" key throws JSONException, which is caught below as
                        // code 3.
                        if (jsonObject.getString("result").trim().equals("false")) {
                            errorCode = 2;
                            return false;
                        }
                        try {
                            // The banner is optional, and a later array element overwrites values
                            // read from an earlier one.
                            banner = jsonObject.getString("banner");
                            bannerUrl = jsonObject.getString("banner_url");
                        } catch (Exception e) {
                        }

                        try {
                            // Only "1", "2" or "3" is stored; commit writes synchronously on this
                            // background thread.
                            String level = jsonObject.getString("music_type_price");
                            if (level.equals("1") || level.equals("2") || level.equals("3"))
                                prefsEditor.putString("level", level).commit();
                        } catch (Exception e) {
                        }

                        JSONArray postArray = null;
                        try {
                            postArray = jsonObject.getJSONArray("posts");
                        } catch (Exception ignored) {

                        }

                        // A missing "posts" array fails the whole load, so posts parsed from
                        // earlier elements are discarded too.
                        if (postArray == null) {
                            errorCode = 2;
                            return false;
                        }
                        for (int j = 0; j < postArray.length(); j++) {

                            // A post missing any field is skipped on its own, and the rest of the
                            // page is still kept.
                            try {
                                MusicItem musicItem = new MusicItem();
                                JSONObject object = postArray.getJSONObject(j);

                                musicItem.id = object.getString("post_id");
                                musicItem.title = object.getString("title");
                                musicItem.content = object.getString("content");
                                musicItem.artist = object.getString("singer_name");

                                musicItem.highLink = object.getString("music_high_link");
                                musicItem.fileUrl = object.getString("music_low_link");
                                musicItem.textLink = object.getString("music_text_link");

                                musicItem.special = object.getString("music_type_price");
                                musicItem.downloadCounter = object.getString("music_download_counter");
                                musicItem.likeCount = object.getString("music_like_counter");
                                musicItem.category = object.getString("category_name");
                                musicItem.commentCounter = object.getString("comments_count");

                                musicItem.image1URL = object.getString("image1");
                                musicItem.image2URL = object.getString("image2");
                                musicItem.thumbnail = object.getString("thumbnail");

                                musicItem.liked = object.getString("user_liked");

                                newPosts.add(musicItem);
                            } catch (Exception e) {
                            }
                        }
                        // For example, with pageNumber at 0, a reply holding one element makes the
                        // next fetch send page=1.
                        pageNumber++;
                    }
                } catch (JSONException e) {
                    errorCode = 3;
                    return false;
                }

                // Success holds even when no post parsed, so an empty page still counts as new
                // data.
                return true;
            } else {
                // A whitespace-only body is treated like no reply.
                errorCode = 1;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean newData) {
            // The list is changed only after the whole response parsed. A failed load keeps the
            // items already shown. It is changed here, on the UI thread, because the adapter shows
            // it.
            if (newData) {
                if (posts == null)
                    posts = new LinkedList<>();
                // A reset clears the old items only on success, so a failed pull from the start
                // keeps the current list.
                if (reset)
                    posts.clear();
                posts.addAll(newPosts);
            }
            // The list is already updated above, but once the fragment is detached the views and
            // resources are not touched; only the loading flag is cleared.
            if (!(isAdded())) {
                loading = false;
                return;
            }

            if (errorCode == 1) {
                Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                // The error text and retry button appear only when nothing is shown; otherwise the
                // toast alone reports the error.
                if (posts.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.connection_error));
                }
            } else if (errorCode == 3) {
                Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                if (posts.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.programm_error));
                }
            } else if (errorCode == 2) {
                Toast.makeText(context, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                if (posts.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.no_data));
                }
            } else if (newData) {
                Logger.logMessage("sending data to adapter");
                // Both adapter lists point to posts, and the adapter receives the reply's "banner"
                // as bannerUrl and its "banner_url" as linkUrl.
                adapter.allItems = adapter.items = posts;
                adapter.bannerUrl = banner;
                adapter.linkUrl = bannerUrl;
                if (refreshButton.getVisibility() == View.VISIBLE) {
                    refreshButton.setEnabled(false);
                    refreshButton.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.INVISIBLE);
                }
            }

            // These closing steps run after an error as well, so the wheel hides and loading is
            // cleared on every attached result.
            adapter.notifyDataSetChanged();
            loadingWheel.setVisibility(View.INVISIBLE);
            loading = false;
            if (refreshView != null)
                refreshView.onRefreshComplete();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task clears loading and the indicators but leaves posts unchanged.
            loading = false;
            if (refreshView != null)
                refreshView.onRefreshComplete();
            loadingWheel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loading = true;
            // The wheel shows only for an empty list, so appending or refreshing over existing
            // items does not show it.
            if (posts != null && posts.size() == 0)
                loadingWheel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does no background work. It only runs onRefreshComplete() on the given view from
     * onPostExecute, after a busy onRefresh.
     */
    private class RefreshCompleteTask extends AsyncTask<Void, Void, Void> {

        /**
         * The pull view whose refresh indicator is to be stopped.
         */
        PullToRefreshBase<?> listView;

        public RefreshCompleteTask(PullToRefreshBase<?> listView) {
            this.listView = listView;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs on the UI thread after the empty background step, so the pull ends after
            // onRefresh has already returned.
            listView.onRefreshComplete();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
