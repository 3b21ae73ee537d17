/*
 * Shows a pull-to-refresh list of posts fetched page by page from a web service, along with its
 * loading, empty and error states. onViewCreated wires the views and starts the first
 * LoadPostsTask. The retry button and onRefresh start further tasks only while the shared loading
 * flag is false. Each task calls requestPage on a background thread and parses the JSON reply into
 * Post objects. Then, on the UI thread, it appends them to the posts list the adapter shows, or
 * replaces that list, or shows the toast and error text picked by resultCode. lastPostId and
 * currentPage carry the paging position from one task to the next.
 */
package com.multiplatform.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.remix.RemixListAdapter;

import app.model.Post;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.multiplatform.helper.Logger;
import com.multiplatform.microphone.HomeActivity;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {
    public PullToRefreshListView pullToRefreshList;
    public RemixListAdapter adapter;

    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * The list the adapter displays; it is changed only in onPostExecute or when the fragment's
     * views are created, so it is never modified from the background thread.
     */
    LinkedList<Post> posts;
    ProgressWheel loadingWheel;
    TextView errorMessage;
    ImageView refreshButton;

    /**
     * Read from resources in onViewCreated; requestPage posts to it, so no load can start before
     * the view exists.
     */
    String serviceUrl = "";
    /**
     * Paging cursor; requestPage sends it as both post_id and id_num, and "0" asks for the start
     * of the feed.
     */
    String lastPostId = "0";
    /**
     * True from a task's onPreExecute until its onPostExecute or onCancelled; the retry button and
     * onRefresh check it so two loads do not run at once through those paths.
     */
    boolean loading = false;
    /**
     * Sent to the service as the "num" form field on every request.
     */
    int actionCode = 10035;
    /**
     * When zero the cursor is the last loaded post's id; otherwise it is the number of posts
     * already loaded.
     */
    int usePostCount = 0;
    /**
     * Sent as "page"; reset to 0 for a fresh load and overwritten by the page_number of parsed
     * posts.
     */
    int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the current posts when the fragment returns to the foreground; the
        // check covers a resume before the adapter exists.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        serviceUrl = getString(R.string.webservice);
        preferences = getActivity().getSharedPreferences("init", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        loadingWheel = (ProgressWheel) view.findViewById(R.id.loading);
        errorMessage = (TextView) view.findViewById(R.id.error_msg);
        // Alpha 180 of 255 gives a partly transparent bar.
        loadingWheel.setBarColor(Color.argb(180, 194, 0, 0));
        refreshButton = (ImageView) view.findViewById(R.id.refresh);
        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.post_listview);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps during a running load are ignored rather than queued.
                if (!loading) {

                    if (refreshButton.getVisibility() == View.VISIBLE) {
                        refreshButton.setEnabled(false);
                        refreshButton.setVisibility(View.INVISIBLE);
                        errorMessage.setVisibility(View.INVISIBLE);
                    }

                    // The button is made visible only when the list is empty, so this non-reset
                    // load starts from cursor "0" and fetches the first page.
                    currentPage = 0;
                    LoadPostsTask task = new LoadPostsTask(false, null);
                    task.execute();
                }
            }
        });

        posts = new LinkedList<>();
        // The adapter receives the same posts instance, so items added to posts appear after
        // notifyDataSetChanged.
        adapter = new RemixListAdapter(getActivity(), posts, context) {
        };
        pullToRefreshList.setAdapter(adapter);

        // Both directions are enabled: onRefresh treats a pull from the end as "load more" and a
        // pull from the start as a full reload.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);

        pullToRefreshList.setRefreshingLabel(getString(R.string.refreshing));
        pullToRefreshList.setReleaseLabel(getString(R.string.releasing));
        pullToRefreshList.setPullLabel(getString(R.string.pulling));
        pullToRefreshList.setOnRefreshListener(this);

        currentPage = 0;

        LoadPostsTask task = new LoadPostsTask(false, null);
        task.execute();
    }

    /**
     * Runs one load; the AsyncTask parameters are unused and the outcome travels in resultCode: 0
     * success, 1 no or blank reply, 2 result "false" or no posts array, 3 malformed JSON.
     */
    private class LoadPostsTask extends AsyncTask<Boolean, Boolean, Boolean> {

        /**
         * Null when the load was started by the button or onViewCreated; otherwise its pull
         * indicator is closed when the task ends.
         */
        PullToRefreshBase<?> refreshView;
        // true reloads from the first page and replaces the current list
        boolean reset;
        int resultCode = 0;
        /**
         * Posts parsed on the background thread, held here until onPostExecute merges them.
         */
        ArrayList<Post> postArrayList = new ArrayList<>();

        public LoadPostsTask(boolean reset, PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
            this.reset = reset;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            // The wheel appears only when nothing is shown yet, so loading more posts under a
            // visible list does not cover it.
            if (posts != null && posts.size() == 0) {
                loadingWheel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            Logger.logMessage("doInBackground");
            String response = null;
            // A reset ignores the cursor and asks for page 0 from post "0".
            if (reset) {
                currentPage = 0;
                response = requestPage(actionCode, "0");
            } else {
                // Cursor choice for a non-reset load: empty list gives "0"; otherwise, if the last
                // post has id "57", the cursor is "57", or with usePostCount nonzero and 20 posts
                // it is "20".
                if (posts == null || posts.size() == 0) {
                    lastPostId = "0";
                } else {
                    if (usePostCount != 0)
                        lastPostId = "" + posts.size();
                    else {
                        lastPostId = posts.get(posts.size() - 1).postId;
                    }
                }

                response = requestPage(actionCode, lastPostId);
            }

            // requestPage returns null on a non-200 status or I/O failure; a whitespace-only body
            // is treated the same way.
            if (response == null) {
                resultCode = 1;
                return false;
            } else if (response.trim().equals("")) {
                resultCode = 1;
                return false;
            } else {
                JSONArray jsonArray;
                try {
                    // The reply must be a JSON array of objects, each carrying a "result" string
                    // and a "posts" array.
                    jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // One object with result "false" aborts the whole load, and posts already
                        // parsed from earlier objects are discarded because onPostExecute merges
                        // only on success; a missing "result" key throws and yields code 3.
                        if (obj.getString("result").trim().equals("false")) {
                            resultCode = 2;
                            return false;
                        }
                        JSONArray postArray = null;
                        // A missing or non-array "posts" leaves postArray null, which is reported
                        // as code 2.
                        try {
                            postArray = obj.getJSONArray("posts");
                        } catch (Exception e) {
                        }
                        if (postArray != null) {

                            for (int j = 0; j < postArray.length(); j++) {
                                // Each post is parsed in its own try, so a missing required key or
                                // a wrong type drops only that post and the rest still load.
                                try {
                                    Post post = new Post();
                                    JSONObject postJson = postArray.getJSONObject(j);


                                    post.postId = postJson.getString("post_id");
                                    post.postType = postJson.getString("post_type");
                                    post.title = postJson.getString("title");
                                    // Turns the two-character sequences "/n", "/r" and "/t" into
                                    // real control characters, e.g. "a/nb" becomes "a", newline,
                                    // "b".
                                    post.content = postJson.getString("content").replace("/n", "\n")
                                            .replace("/r", "\r").replace("/t", "\t");
                                    post.userName = postJson.getString("user_name");
                                    post.artist = postJson.getString("music_orginal_name");
                                    post.downloadCount = postJson.getString("music_download_counter");
                                    post.likeCount = postJson.getString("music_like_counter");
                                    post.userId = postJson.getString("user_id");
                                    post.date = postJson.getString("date_upload");
                                    post.url = postJson.getString("user_music_link");
                                    post.categoryName = postJson.getString("category_name");
                                    post.commentCount = postJson.getString("comments_count");
                                    post.image1 = postJson.getString("image1");
                                    post.image2 = postJson.getString("image2");
                                    post.thumbnail = postJson.getString("thumbnail");
                                    post.liked = postJson.getString("user_liked");
                                    post.level = postJson.getString("music_type_price");
                                    // The optional flags keep the Post defaults when their keys
                                    // are absent.
                                    if (postJson.has("is_highlight"))
                                        post.highlighted = postJson.getBoolean("is_highlight");
                                    if (postJson.has("is_special"))
                                        post.special = postJson.getBoolean("is_special");
                                    if (postJson.has("page_number")) {
                                        post.pageNumber = postJson.getInt("page_number");
                                        // After the loop currentPage holds the page_number of the
                                        // last post that had one, and the next request sends it.
                                        currentPage = post.pageNumber;
                                    }

                                    postArrayList.add(post);
                                } catch (Exception e) {
                                }

                            }
                        } else {
                            resultCode = 2;
                            return false;
                        }
                    }

                } catch (JSONException e) {
                    // Reached when the body is not a JSON array or an element lacks a required
                    // top-level value.
                    resultCode = 3;
                    return false;
                }

                // Success even if every post was skipped, which leaves the list unchanged.
                return true;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clearing the flag and closing the indicator lets later pulls and taps start a new
            // load.
            loading = false;
            if (refreshView != null)
                refreshView.onRefreshComplete();
            loadingWheel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The list is changed only after the whole response has parsed, so every early
            // return in doInBackground leaves the shown posts as they were. It is changed here,
            // on the UI thread, because the adapter shows this same list.
            if (result) {
                if (posts == null) {
                    posts = new LinkedList<>();
                }

                // A full reload replaces the shown posts instead of appending to them.
                if (reset) {
                    posts.clear();
                }
                for (int i = 0; i < postArrayList.size(); i++)
                    posts.add(postArrayList.get(i));
            }

            // getString and the views need the fragment to be attached, so a result that arrives
            // after it is detached is dropped, but the loading flag is still cleared.
            if (!isAdded()) {
                loading = false;
                return;
            }
            // A connection failure always toasts; the retry panel appears only when no posts are
            // shown, so an already loaded list stays visible.
            if (resultCode == 1) {
                Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (posts.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getString(R.string.connection_error));
                }
            } else if (resultCode == 2) {
                // Code 2 empties the list first, so the size check below always passes and the
                // explanatory panel is shown.
                posts.clear();
                if (posts.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    // The span offsets below index into this exact string, so changing the text
                    // moves the clickable range.
                    String text = "در این قسمت بازخوانی های دوستانتان را که دنبال می کنید میتونید مشاهده نمایید برای دنبال کردن دوستان به قسمت جستجو بروید و اشخاصی را که تمایل دارید دنبال نمایید تا فقط بازخوانی اشخاص دنبال شونده برایتان در این قسمت نمایان شود" + "\n" + "در حال حاضر شما هیچ شخصی را دنبال نمی کنید";
                    SpannableString textSpannable = new SpannableString(text);
                    // the clickable range opens the search section
                    textSpannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // The click can arrive after the fragment is detached; the cast
                            // requires the host activity to be HomeActivity.
                            if (getActivity() != null) {
                                ((HomeActivity) getActivity()).menu2Layout.performClick();
                            }
                        }
                    }, 108, 113, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    errorMessage.setText(textSpannable);
                    // Without LinkMovementMethod the TextView would not deliver taps to the
                    // ClickableSpan.
                    errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else if (resultCode == 3) {
                Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                if (posts.size() == 0) {
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getString(R.string.programm_error));
                }
            } else if (result && posts.size() != 0) {

                // posts may be a new instance created above, so both adapter fields are pointed
                // back at it.
                adapter.items = posts;
                adapter.allItems = adapter.items;

                if (refreshButton.getVisibility() == View.VISIBLE) {
                    refreshButton.setEnabled(false);
                    refreshButton.setVisibility(View.INVISIBLE);
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            }
            // Runs for every outcome, so the rows also reflect a list that code 2 cleared.
            adapter.notifyDataSetChanged();
            loadingWheel.setVisibility(View.INVISIBLE);
            loading = false;


            // Stops the pull indicator that started this load.
            if (refreshView != null)
                refreshView.onRefreshComplete();
        }
    }

    /**
     * Hook that requestPage passes the raw body through; here it returns the body unchanged.
     */
    public String processResponse(String response) {
        return response;
    }

    /**
     * Blocking network call that must run off the UI thread, as LoadPostsTask does. It returns the
     * concatenated body, or null for a non-200 status, a protocol error or an I/O error.
     */
    public String requestPage(int actionCode, String lastPostId) {

        String result = null;

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost method = new HttpPost(serviceUrl);
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("post_id", "" + lastPostId));
        postParameters.add(new BasicNameValuePair("num", "" + actionCode));
        // The stored user id from the "init" preferences, or "0" when none is saved.
        postParameters.add(new BasicNameValuePair("user_id", preferences.getString("user_id", "0") + ""));
        postParameters.add(new BasicNameValuePair("id_num", "" + lastPostId));
        postParameters.add(new BasicNameValuePair("page", String.valueOf(currentPage)));
        // A fixed number sent with every request.
        postParameters.add(new BasicNameValuePair("version_code", String.valueOf(43)));
        Logger.logWithTag("page", String.valueOf(currentPage));
        Logger.logWithTag("num", actionCode);


        UrlEncodedFormEntity urlEncodedFormEntity = null;
        try {
            // Fields are form-encoded as UTF-8.
            urlEncodedFormEntity = new UrlEncodedFormEntity(postParameters, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            Logger.logWithTag("ClientProtocolException", e.getMessage());
        }

        method.setEntity(urlEncodedFormEntity);

        StringBuilder body = new StringBuilder();
        String line;
        try {
            HttpResponse response = httpClient.execute(method);

            // Any status other than 200, redirects included, counts as a failure.
            if (response.getStatusLine().getStatusCode() != 200) {
                Logger.logMessage("statusCode not 200");
                return null;
            } else {
                InputStream inputStream = response.getEntity().getContent();
                // readLine drops line breaks, so lines are joined directly, e.g. "[{" and "}]"
                // become "[{}]".
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }

                Logger.logMessage("process ok");
                result = body.toString();
            }

        } catch (ClientProtocolException e) {
            Logger.logWithTag("ClientProtocolException", e.getMessage());
            return null;
        } catch (IOException e) {
            Logger.logWithTag("IOException", e.getMessage());
            return null;
        }

        Logger.logWithTag("response", result);

        return processResponse(result);
    }

    /**
     * A pull from the end, or any pull while the list is empty, appends the next page; a pull from
     * the start with posts shown reloads from the beginning.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        {
            if (!loading) {
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END || posts.size() == 0) {
                    LoadPostsTask task = new LoadPostsTask(false, refreshView);
                    task.execute();
                } else {
                    LoadPostsTask task = new LoadPostsTask(true, refreshView);
                    task.execute();
                }
            } else {
                // While a load runs, the new pull is refused: its indicator is closed from a later
                // turn of the UI thread instead of inside this callback, and a wait message is
                // toasted.
                RefreshCompleteTask completeTask = new RefreshCompleteTask(refreshView);
                completeTask.execute();
                Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Does no background work; it exists only so that onPostExecute closes the given pull
     * indicator on the UI thread after this callback has returned.
     */
    private class RefreshCompleteTask extends AsyncTask<Void, Void, Void> {
        PullToRefreshBase<?> refreshView;

        public RefreshCompleteTask(PullToRefreshBase<?> refreshView) {
            this.refreshView = refreshView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            refreshView.onRefreshComplete();
            super.onPostExecute(result);
        }

    }
}
