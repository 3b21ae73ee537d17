/*
 * Shows the comments of one post in a pull-to-refresh list and lets the user post a comment or a
 * reply, talking to one web service URL through form-encoded POST requests. Loading and posting
 * both run as background tasks that call sendCommentRequest, which always sends the post id,
 * device id, user id, current input text and reply target; the two differ in the num value (9 to
 * load, 10 to post). LoadCommentsTask parses the JSON reply into Comment objects, advances the
 * shared page counter, and then on the main thread appends to or replaces the list the adapter
 * shows. setReplyTarget and hideReplyBox set and clear the parent id and reply target that the
 * next post carries, and the loading flag stops a second load from starting while one runs.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.remix.CommentAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.multiplatform.helper.DeviceIdHelper;
import com.multiplatform.helper.Logger;
import com.pnikosis.materialishprogress.ProgressWheel;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

import app.common.model.Comment;

/**
 * Acts as its own pull-to-refresh listener, so pulls on the list arrive in onRefresh.
 */
public class CommentListActivity extends AppCompatActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

    Context context;
    ProgressWheel progressWheel;
    TextView errorMsg;
    ImageView refreshButton;
    PullToRefreshListView listView;
    CommentAdapter adapter;
    /**
     * Created in onCreate and passed to the adapter, so changes to it show in the list after
     * notifyDataSetChanged.
     */
    LinkedList<Comment> comments;

    private class PostCommentTask extends AsyncTask<Boolean, Boolean, Boolean> {

        /**
         * 0 means no error, 1 means no reply or an empty reply, 2 means the server returned a
         * "false" result, and 3 means the reply was not valid JSON.
         */
        int errorCode=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Input and the send button stay disabled until onPostExecute, so the text cannot
            // change and no second send can start mid-request.
            sending = true;
            commentInput.setEnabled(false);
            sendButton.setEnabled(false);
            sendProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // The current page goes along with the post, exactly as the same field does for a
            // load.
            String response = sendCommentRequest(10, page);
            if(response == null){
                errorCode = 1;
                return false;
            }
            // A blank body counts as a connection error, the same as a null response.
            if(response.trim().equals("")){
                errorCode = 1;
                return false;
            }
            try {
                JSONArray jsonArray = new JSONArray(response);
                // Each object in the reply array needs a "result" key. A missing key throws
                // JSONException and gives code 3, and the first "false" gives code 2.
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject resultObject = jsonArray.getJSONObject(i);
                    if(resultObject.getString("result").trim().equals("false")){
                        errorCode = 2;
                        return false;
                    }
                }
            } catch (JSONException e) {
                errorCode = 3;
                return false;
            }

           return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // The input is re-enabled and cleared whatever the outcome.
            commentInput.setEnabled(true);
            sendButton.setEnabled(true);
            commentInput.setText("");
            sendProgress.setVisibility(View.GONE);

            // Error codes are checked before success, so each run shows exactly one message.
            if(errorCode==1){
                Toast.makeText(context,getString(R.string.connection_error),Toast.LENGTH_SHORT).show();
            } else if(errorCode==3) {
                Toast.makeText(context,getString(R.string.programm_error),Toast.LENGTH_SHORT).show();
            } else if(errorCode==2) {
                Toast.makeText(context, getString(R.string.no_data_comment),Toast.LENGTH_SHORT).show();
            } else if(success){
                Toast.makeText(context, getString(R.string.comment_complete),Toast.LENGTH_LONG).show();
                // Simulating the cancel click runs hideReplyBox, which drops any reply target so
                // the next comment is top-level.
                replyCancelButton.performClick();
            }

            sending = false;
        }
    }


    /**
     * The unused View parameter gives this method the OnClickListener shape, so onCreate can bind
     * it as a method reference.
     */
    private void hideReplyBox(View view){
        replyLayout.setVisibility(View.GONE);
        // An empty parent and reply target are what sendCommentRequest sends for a top-level comment.
        parentCommentId = "";
        replyTo = "";
    }

    /**
     * Fetches one page of comments. With clearFirst it restarts from page 0 and replaces the list;
     * without it, it requests the current page and appends. A non-null refreshable has its pull
     * indicator finished at the end.
     */
    private class LoadCommentsTask extends AsyncTask<Boolean,Boolean,Boolean>{

        int errorCode=0;
        boolean clearFirst;
        PullToRefreshBase<?> refreshable;
        /**
         * Filled on the background thread and kept apart from the shown list until onPostExecute
         * copies it in.
         */
        List<Comment> loadedComments = new ArrayList<>();

        public LoadCommentsTask(boolean clearFirst, PullToRefreshBase<?> refreshable){
            this.refreshable=refreshable;
            this.clearFirst=clearFirst;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {

            String jsonResult = null;

            if(clearFirst){
                // Resetting page before the request makes the increments below count up from zero
                // again.
                page=0;
                jsonResult = sendCommentRequest(9, 0);
            }else {
                jsonResult = sendCommentRequest(9, page);
            }
            if(jsonResult==null){
                errorCode = 1;
                return false;
            }
            if(jsonResult.trim().equals("")){
                errorCode = 1;
                return false;
            }
            try{
                JSONArray jsonArray = new JSONArray(jsonResult);
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // A missing "result" key throws JSONException here and ends the whole load
                    // with code 3.
                    if(jsonObject.getString("result").trim().equals("false")){
                        errorCode = 2;
                        return false;
                    }
                    JSONArray jsonCommentsArray = null;
                    // Any failure to read "comments" is swallowed and leaves the array null, so
                    // the check below turns it into code 2.
                    try {
                        jsonCommentsArray = jsonObject.getJSONArray("comments");
                    } catch (Exception ex){}
                    if(jsonCommentsArray==null){
                        errorCode = 2;
                        return false;
                    }
                    for(int j=0;j<jsonCommentsArray.length();j++) {
                        // The per-comment try drops a comment that lacks any field and keeps the
                        // rest of the page.
                        try {
                            Comment comment = new Comment();
                            jsonObject = jsonCommentsArray.getJSONObject(j);
                            comment.commentId = jsonObject.getString("comment_ID");
                            comment.authorId = jsonObject.getString("comment_author_id");
                            comment.authorImage = jsonObject.getString("comment_author_image");
                            comment.authorName = jsonObject.getString("comment_author_name");
                            // The text sequences "/n", "/r" and "/t" in the content become real
                            // newline, carriage return and tab characters.
                            comment.text = jsonObject.getString("comment_content").replace("/n","\n").replace("/r","\r").replace("/t","\t");
                            comment.date = jsonObject.getString("comment_date");
                            comment.level = jsonObject.getString("music_type_price");
                            comment.parentId = jsonObject.getString("comment_parent_id");
                            comment.replayedTo = jsonObject.getString("replayed_to");
                            // An empty replayed_to is stored as "0".
                            comment.replayedTo = comment.replayedTo.equals("")?"0":comment.replayedTo;
                            comment.replayedToName = jsonObject.getString("replayed_to_name");
                            loadedComments.add(comment);
                        }catch (Exception ex){
                            //skip inner error
                        }
                    }
                    // page grows once per object in the outer array, not once per comment. For
                    // example, at page 2 a reply with one object holding 9 comments sets page to
                    // 3, so the next append asks for page 3. This happens even if every comment in
                    // that object was skipped.
                    page++;
                }
            } catch (JSONException e) {
                errorCode = 3;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Every error shows a toast. The error text and refresh button appear only when
            // nothing is shown yet, so a failed next-page load leaves the existing list in place.
            if(errorCode==1){
                Toast.makeText(context,getString(R.string.connection_error),Toast.LENGTH_SHORT).show();
                if(comments.size()==0){
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMsg.setVisibility(View.VISIBLE);
                    errorMsg.setText(getString(R.string.connection_error));
                }
            } else if(errorCode==3) {
                Toast.makeText(context,getString(R.string.programm_error),Toast.LENGTH_SHORT).show();
                if(comments.size()==0){
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMsg.setVisibility(View.VISIBLE);
                    errorMsg.setText(getString(R.string.programm_error));
                }
            } else if(errorCode==2) {
                Toast.makeText(context, getString(R.string.no_data_comment),Toast.LENGTH_SHORT).show();
                if(comments.size()==0){
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorMsg.setVisibility(View.VISIBLE);
                    errorMsg.setText(getString(R.string.no_data_comment));
                }
            } else if(success){
                // This is the same list handed to the adapter in onCreate, so it is changed here on
                // the main thread, right before notifyDataSetChanged.
                if(comments==null){
                    comments = new LinkedList<>();
                }
                // Reloads replace the list, and next-page loads append to it.
                if(clearFirst)
                    comments.clear();
                for(int i=0;i<loadedComments.size();i++){
                    comments.add(loadedComments.get(i));
                }
                // An empty successful load leaves any error text and refresh button as they were.
                // A non-empty one points both adapter fields at this list and hides them.
                if(comments.size()!=0){
                    adapter.allComments = adapter.comments = comments;
                    if(refreshButton.getVisibility()==View.VISIBLE){
                        refreshButton.setEnabled(false);
                        refreshButton.setVisibility(View.INVISIBLE);
                        errorMsg.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // This runs for every outcome, so the spinner and the loading flag are reset after
            // errors too.
            adapter.notifyDataSetChanged();
            progressWheel.setVisibility(View.INVISIBLE);
            loading=false;

            // refreshable is null for the loads started from onCreate and from the refresh button.
            if(refreshable!=null)
                refreshable.onRefreshComplete();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading=true;
            if(comments!=null){
                // The wheel shows only while the list is empty, because pull refreshes have their
                // own indicator.
                if(comments.size()==0)
                    progressWheel.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            loading=false;
            if(refreshable!=null)
                refreshable.onRefreshComplete();
            progressWheel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the most recent load; each new load replaces it.
     */
    LoadCommentsTask loadTask;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    EditText commentInput;
    ImageView sendButton;
    SmoothProgressBar sendProgress;
    LinearLayout replyLayout;
    TextView replyToText;
    ImageView replyCancelButton;

    /**
     * Passed to the adapter. It comes from the intent extra and is null if that extra is absent.
     */
    String postAuthor = "0";
    String webserviceUrl = "",postId = "0",defaultParentId = "0";
    /**
     * True from onPreExecute until onPostExecute or onCancelled of a load. onRefresh and the
     * refresh button check it before starting another load.
     */
    boolean loading = false;
    /**
     * Index of the next page to request. LoadCommentsTask resets it on reload and advances it on
     * the background thread.
     */
    int page = 0;
    boolean sending = false;
    /**
     * Both are empty for a top-level comment. setReplyTarget fills them, and hideReplyBox empties
     * them again.
     */
    String parentCommentId = "",replyTo = "";
    InputMethodManager inputMethodManager = null;

    /**
     * Returns its argument unchanged so it can wrap a return value.
     */
    public String logResponse(String text){
        Logger.logWithTag("commm5", text);
        return text;
    }

    /**
     * Blocks until the server answers, so it is called from the tasks' doInBackground. Returns the
     * body text, or null on a network error, a non-200 status or a failed read.
     */
    public String sendCommentRequest(int num, int page){
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(webserviceUrl);
        Logger.logWithTag("comment_parent", parentCommentId);
        Logger.logWithTag("replay_to", replyTo);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("page", "" + page));
        nameValuePairs.add(new BasicNameValuePair("num", "" + num));
        nameValuePairs.add(new BasicNameValuePair("post_id", "" + postId));
        nameValuePairs.add(new BasicNameValuePair("device_id", DeviceIdHelper.getDeviceIdentifier(context)));
        // The trimmed input text goes out on every request, loads included.
        nameValuePairs.add(new BasicNameValuePair("comment_content", "" + commentInput.getText().toString().trim()));
        // Sends "0" when no user_id has been stored.
        nameValuePairs.add(new BasicNameValuePair("user_id",prefs.getString("user_id","0")));
        nameValuePairs.add(new BasicNameValuePair("comment_parent",parentCommentId));
        nameValuePairs.add(new BasicNameValuePair("replay_to",replyTo));

        UrlEncodedFormEntity formEntity = null;
        try {
            // If UTF-8 is not supported, the entity stays null and the request is sent with no
            // form body.
            formEntity = new UrlEncodedFormEntity(nameValuePairs,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setEntity(formEntity);

        HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        StatusLine statusLine = httpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if(statusCode == HttpStatus.SC_OK){
            InputStream is = null;
            try {
                is = httpResponse.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line body is joined with no separators;
                // JSON parsing is unaffected.
                while((line=bufferedReader.readLine())!=null){
                    stringBuilder.append(line);
                }
                return logResponse(stringBuilder.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        // Reached only when reading the body of a 200 response throws.
        return null;
    }

    @SuppressLint("SetTextI18n")
    public void setReplyTarget(Comment comment){
        // Replies stay one level deep. Replying to top-level comment 42 (parent "0") gives parent
        // 42, and replying to comment 50 whose parent is 42 also gives parent 42.
        parentCommentId = comment.parentId.equals("0")?comment.commentId:comment.parentId;
        replyTo = comment.authorId;
        // The label is a fixed prefix followed by the author's name.
        replyToText.setText("در حال پاسخ به : "+comment.authorName);
        replyLayout.setVisibility(View.VISIBLE);
        commentInput.requestFocus();
        // Opens the keyboard on the input only if the system service was obtained in onCreate.
        if(inputMethodManager!=null) {
            inputMethodManager.showSoftInput(commentInput, 0);
        }
        Logger.logWithTag("comment_parent",parentCommentId);
        Logger.logWithTag("replay_to",replyTo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        context = this;
        setContentView(R.layout.comment_layout);
        // A missing "user_id" is read as "0" wherever it is used.
        prefs = getSharedPreferences("init",MODE_PRIVATE);
        prefsEditor = prefs.edit();
        postId = getIntent().getStringExtra("post_id");
        postAuthor = getIntent().getStringExtra("post_author");
        webserviceUrl = getString(R.string.webservice);
        errorMsg = (TextView)findViewById(R.id.error_msg);
        progressWheel = (ProgressWheel) findViewById(R.id.loading);
        // Alpha 180 makes the wheel's red bar partly transparent.
        progressWheel.setBarColor(Color.argb(180, 194, 0, 0));
        refreshButton = (ImageView)findViewById(R.id.refresh);
        listView = (PullToRefreshListView)findViewById(R.id.post_listview);
        sendButton = (ImageView)findViewById(R.id.send);
        commentInput = (EditText)findViewById(R.id.pm);
        sendProgress = (SmoothProgressBar)findViewById(R.id.send_loading);
        replyLayout = (LinearLayout)findViewById(R.id.replay_rl);
        replyCancelButton = (ImageView)findViewById(R.id.btn_replay_cancel);
        replyToText = (TextView)findViewById(R.id.txt_replay_to);

        // Tapping cancel clears the reply target through hideReplyBox.
        replyCancelButton.setOnClickListener(this::hideReplyBox);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a load runs or while the button is hidden, since it is only
                // made invisible, not removed.
                if (loading || refreshButton.getVisibility() != View.VISIBLE)
                    return;

                refreshButton.setEnabled(false);
                refreshButton.setVisibility(View.INVISIBLE);
                errorMsg.setVisibility(View.INVISIBLE);

                // Retries at the current page without clearing; the button is shown only when the
                // list is empty.
                loadTask = new LoadCommentsTask(false, null);
                loadTask.execute();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is rejected here. sendCommentRequest sends the trimmed
                // text.
                if(commentInput.getText().toString().trim().length()==0){
                    Toast.makeText(context, getString(R.string.comment_field_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Each tap starts a new task. The task disables the button in onPreExecute, which
                // prevents overlapping sends.
                new PostCommentTask().execute();
            }
        });
        // The list must exist before the adapter is built around it and before any load adds to
        // it.
        comments = new LinkedList<>();
        adapter = new CommentAdapter(comments, context, postAuthor,CommentListActivity.this) {
        };
        listView.setAdapter(adapter);
        // Allowing pulls from both ends lets onRefresh tell a reload from a next-page request.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setRefreshingLabel(getString(R.string.refreshing));
        listView.setReleaseLabel(getString(R.string.releasing));
        listView.setPullLabel(getString(R.string.pulling));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The item id is used as an index into both adapter.comments and comments, which
                // are the same list after a successful load.
                int index = (int)id;
                if(comments==null)
                    return;
                // Compares the trimmed author id with the stored user_id. Other users open
                // TimeLineOtherActivity with their name and id, and the user's own comments open
                // ProfileActivity below. The two tests are opposites, so exactly one screen
                // starts.
                if(!adapter.comments.get(index).authorId.trim().equals(prefs.getString("user_id", "0").trim())){
                    Intent intent = new Intent(context, TimeLineOtherActivity.class)
                            .putExtra("name", comments.get(index).authorName);
                    intent.putExtra("user_id", comments.get(index).authorId);
                    CommentListActivity.this.startActivity(intent);
                }
                if(comments==null)
                    return;
                if(adapter.comments.get(index).authorId.trim().equals(prefs.getString("user_id","0").trim())) {
                    CommentListActivity.this.context.startActivity(new Intent(context, ProfileActivity.class));
                }
            }
        });
        listView.setOnRefreshListener(this);
        // The first load starts with an empty list, so the wheel shows until it finishes.
        progressWheel.setVisibility(View.VISIBLE);
        loadTask = new LoadCommentsTask(false, null);
        loadTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button acts like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Finishing the pull at once keeps its indicator from spinning while the running load
        // continues.
        if(loading){
            refreshView.onRefreshComplete();
            Toast.makeText(context,getString(R.string.wait),Toast.LENGTH_SHORT).show();
        } else {
            // pulling from the start reloads from the first page, pulling from the end loads the next page
            if (refreshView.getCurrentMode() != PullToRefreshBase.Mode.PULL_FROM_END && comments.size() != 0) {
                loadTask = new LoadCommentsTask(true, refreshView);
                loadTask.execute();
            } else {
                loadTask = new LoadCommentsTask(false, refreshView);
                loadTask.execute();
            }
        }
    }

    @Override
    protected void onResume() {
        prefs = getSharedPreferences("init",MODE_PRIVATE);
        // The screen stays on unless "wake" is stored as false; a missing key counts as true.
        if(prefs.getBoolean("wake",true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onResume();
    }
}
