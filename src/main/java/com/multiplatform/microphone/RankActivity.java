/*
 * Shows a ranking list. On start, on a tap of the refresh image, or on a pull of the list, a
 * background task posts a form to the web service, turns the returned JSON into RankUser rows and,
 * on the main thread, copies them into the users list behind the adapter. The shared loading flag
 * keeps loads from overlapping; it is set in onPreExecute and cleared in onPostExecute or
 * onCancelled. A failed load is reported through a status code that picks a toast and, when no
 * rows are shown yet, an error text with a retry button. Tapping a row opens another user's
 * timeline, or the profile screen for the stored user's own row.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.model.RankUser;
import app.remix.RankListAdapter;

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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class RankActivity extends AppCompatActivity implements PullToRefreshBase.OnRefreshListener<ListView>{
    /**
     * Sent as the num form field of every request, so each load asks for 23 rows; no offset
     * changes between loads, since post_id is always "0".
     */
    int count=23;

    ImageView refreshButton;
    PullToRefreshListView listView;
    RankListAdapter adapter;
    LinkedList<RankUser> users;

    /**
     * execute runs onPreExecute on the calling main thread before it returns, so this flag is
     * already true when the next click or pull checks it.
     */
    boolean loading=false;
    RankLoadTask loadTask;
    Context context;
    /**
     * Set from the webservice string resource in onCreate before the first task is built;
     * requestRank posts to it.
     */
    String webServiceUrl="";

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    ProgressWheel progressWheel;
    TextView errorView;


    /**
     * Retry handler for the refresh image. It hides the button and error text only if they are
     * showing, then starts a load with no pull view to complete. A click during a load does
     * nothing.
     */
    private void onRefreshClicked(View view) {
        if(!loading){
            if(refreshButton.getVisibility()== View.VISIBLE){
                refreshButton.setEnabled(false);
                refreshButton.setVisibility(View.INVISIBLE);
                errorView.setVisibility(View.INVISIBLE);
            }
            loadTask=new RankLoadTask(false,null);
            loadTask.execute();
        }
    }

    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row id is used as the index into adapter.items and users rather than the position.
        int index=(int)id;
        // The two checks are opposites over the same values, so when users is set exactly one
        // screen opens. The trimmed user_id of the clicked row is compared with the stored
        // user_id, which defaults to "0".
        if(users!=null&&!adapter.items.get(index).userId.trim().equals(prefs.getString("user_id","0").trim())){
            Intent intent=new Intent(context, TimeLineOtherActivity.class).putExtra("name",users.get(index).name);
            intent.putExtra("user_id",users.get(index).userId);
            startActivity(intent);
        }
        if(users!=null&&adapter.items.get(index).userId.trim().equals(prefs.getString("user_id","0").trim())){
            Intent intent=new Intent(context, ProfileActivity.class);
            context.startActivity(intent);
        }
    }
    private class RankLoadTask extends AsyncTask<Boolean, Boolean, Boolean> {
        /**
         * Why the load failed: 1 for a null or blank response, 2 for a false result flag or a
         * missing top_users, and 3 for unparseable JSON. It stays 0 on success.
         */
        int status=0;
        /**
         * loadMore is not stored, so every instance does a full reload. _refreshable, when given,
         * is the pull view whose indicator is stopped when the task ends.
         */
        public RankLoadTask(boolean loadMore,PullToRefreshBase<?> _refreshable){
            refreshable=_refreshable;
        }
        PullToRefreshBase<?> refreshable;
        List<RankUser> rankUserList= new ArrayList<>();
        @Override
        protected Boolean doInBackground(Boolean... params) {
            // null means the reply was not 200 or a network error occurred.
            String resultStr=requestRank(count,"0");
            if(resultStr==null){
                status=1;
                return false;
            }
            if(resultStr.trim().equals("")){
                status=1;
                return false;
            }
                try {
                    // Each array element yields first a row for the stored user, built from the
                    // _cr fields, then that element's top_users rows, so the user's own entry
                    // comes before the ranking. An empty array passes with no rows.
                    JSONArray result=new JSONArray(resultStr);
                    for(int i=0;i<result.length();i++){
                        JSONObject usersJSON=result.getJSONObject(i);
                        // A false result ends the parse. Rows built so far are dropped, because
                        // onPostExecute copies rankUserList only when the result is true.
                        if(usersJSON.getString("result").trim().equals("false")){
                            status=2;
                            return false;
                        }
                        RankUser currentUser=new RankUser();
                        currentUser.userId=prefs.getString("user_id","");
                        currentUser.score=usersJSON.getString("score_cr");
                        currentUser.level=usersJSON.getString("level_cr");
                        currentUser.name=usersJSON.getString("view_name_app_cr");
                        currentUser.status=usersJSON.getString("status_app_cr");
                        currentUser.image=usersJSON.getString("image_user_app_cr");
                        rankUserList.add(currentUser);

                        JSONArray topUsersJSON=null;
                        // A missing or non-array top_users is caught here, so it gives status 2
                        // rather than the status 3 used for other JSON errors.
                        try{
                            topUsersJSON=usersJSON.getJSONArray("top_users");
                        }catch (Exception e){

                        }
                        if(topUsersJSON==null){
                            status=2;
                            return false;
                        }

                        for(int j=0;j<topUsersJSON.length();j++){
                            // A top user with any missing key is skipped alone and the rest still
                            // load. level is read from the music_type_price key.
                            try{
                                RankUser topUser=new RankUser();
                                JSONObject currentTopUserJSON=topUsersJSON.getJSONObject(j);
                                topUser.userId=currentTopUserJSON.getString("user_id");
                                topUser.score=currentTopUserJSON.getString("score");
                                topUser.name=currentTopUserJSON.getString("view_name_app");
                                topUser.status=currentTopUserJSON.getString("status_app");
                                topUser.image=currentTopUserJSON.getString("image_user_app");
                                topUser.level=currentTopUserJSON.getString("music_type_price");
                                rankUserList.add(topUser);
                            }catch (Exception e){

                            }
                        }
                    }
                }catch (JSONException e){
                    status=3;
                    return false;
                }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // users is replaced only after a full parse, so any failure leaves the previously shown
            // rows unchanged. It is the same list handed to the adapter in onCreate, so it is
            // refilled here on the main thread, right before notifyDataSetChanged.
            if(result){
                if(users==null)
                    users= new LinkedList<>();
                users.clear();
                for(int i=0;i<rankUserList.size();i++)
                    users.add(rankUserList.get(i));
            }
            // Every failure shows a toast. The error text and retry button appear only when no
            // rows are left to show; otherwise the old rows stay.
            if (status == 1) {
                Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if(users.size()==0){
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.connection_error));
                }
            }else if(status == 3) {
                Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                if(users.size()==0){
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.programm_error));
                }
            }else if(status == 2) {
                Toast.makeText(context, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                if(users.size()==0){
                    refreshButton.setEnabled(true);
                    refreshButton.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(getString(R.string.no_data));
                }
            }
            else if(result&&users.size()!=0){
                // items and displayItems both point to users, so later changes to users affect
                // both.
                adapter.displayItems=adapter.items=users;
                if(refreshButton.getVisibility()== View.VISIBLE){
                    refreshButton.setEnabled(false);
                    refreshButton.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.INVISIBLE);
                }
            }
            // Runs for every outcome, so the list redraws from users whether it was refilled or
            // left unchanged. Then the lock is released and any pull indicator is stopped.
            adapter.notifyDataSetChanged();
            progressWheel.setVisibility(View.INVISIBLE);
            loading=false;
            if(refreshable!=null)
                refreshable.onRefreshComplete();
        }
        @Override
        protected void onCancelled() {
            // Repeats the cleanup of onPostExecute without touching the rows, so a cancelled load
            // still frees the lock and stops the pull indicator.
            super.onCancelled();
            loading=false;
            if(refreshable!=null)
                refreshable.onRefreshComplete();
            progressWheel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            // The progress wheel is shown only while the list is empty, as on the first load.
            // Later reloads keep the old rows visible, with only the pull indicator if there is
            // one.
            super.onPreExecute();
            loading=true;
            if(users!=null&&users.size()==0)
                progressWheel.setVisibility(View.VISIBLE);
        }
    }


    // Undoes the escaping the web service puts around nested JSON objects
    public String cleanJson(String json){
        // Example: the text "x":"{\"a\":1}"} first loses its backslashes and becomes
        // "x":"{"a":1}"}. Then the quote before { and the quote after } are dropped, giving
        // "x":{"a":1}}. The replacements run over the whole body, including text inside ordinary
        // string values.
        return json.replace("\\/", "/").replace("\\\"","\"").replace("\"{", "{").replace("}\",", "},").replace("}\"", "}");
    }
    /**
     * Posts post_id, num and the stored user_id as user_id_cr (default "0") as a UTF-8 form. It
     * returns the body passed through cleanJson, or null for any status other than 200 or on a
     * protocol or I/O error.
     */
    public String requestRank(int count,String user_id) {
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(webServiceUrl);
        StringBuilder sb = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("post_id", "" + user_id));
        params.add(new BasicNameValuePair("num", "" + count));
        params.add(new BasicNameValuePair("user_id_cr", "" + prefs.getString("user_id","0")));
        UrlEncodedFormEntity ent = null;
        try {
            ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        post.setEntity(ent);

        sb = new StringBuilder();
        try {
            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                // InputStreamReader uses the platform default charset here. readLine drops the
                // line breaks, and the lines are joined with no separator.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String tmpString;
                while ((tmpString = reader.readLine()) != null) {
                    sb.append(tmpString);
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
        return cleanJson(sb.toString());
    }
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
             if(!loading){
                 // Both branches start the same full reload, because RankLoadTask ignores its
                 // loadMore argument. The pull view is passed so its indicator stops when the task
                 // ends.
                 if(refreshView.getCurrentMode()== PullToRefreshBase.Mode.PULL_FROM_END||users.size()==0){
                     loadTask=new RankLoadTask(false,refreshView);
                     loadTask.execute();
                 }else{
                     loadTask=new RankLoadTask(true,refreshView);
                     loadTask.execute();
                 }
             }
             else{
                 // While a load is running, the pull is not started again. onRefreshComplete is
                 // called on the refresh view from a later main-thread callback, after an empty
                 // background pass.
                 new CompleteRefreshTask(refreshView).execute();
                 Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();
             }

    }
    /**
     * refreshable must be non-null, because onPostExecute calls it without a check.
     */
    private class CompleteRefreshTask extends AsyncTask<Void, Void, Void> {
        PullToRefreshBase<?> refreshable;
        public CompleteRefreshTask(PullToRefreshBase<?> refreshView) {
            refreshable=refreshView;
        }
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            refreshable.onRefreshComplete();
            super.onPostExecute(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);
        context=this;
        webServiceUrl=getString(R.string.webservice);

        prefs=getSharedPreferences("init", Context.MODE_PRIVATE);
        prefsEditor=prefs.edit();

        progressWheel=(ProgressWheel)findViewById(R.id.loading);
        errorView=(TextView)findViewById(R.id.error_msg);
        progressWheel.setBarColor(Color.argb(180,194,0,0));

        refreshButton=(ImageView)findViewById(R.id.refresh);
        listView=(PullToRefreshListView)findViewById(R.id.post_listview);
        refreshButton.setOnClickListener(view -> onRefreshClicked(view));

        // Created empty before the first task, so that task's onPreExecute sees size 0 and shows
        // the progress wheel.
        users=new LinkedList<RankUser>();
        adapter=new RankListAdapter(users,context);

        listView.setAdapter(adapter);

        // Only pulling from the top is enabled.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setRefreshingLabel(getString(R.string.refreshing));
        listView.setReleaseLabel(getString(R.string.releasing));
        listView.setPullLabel(getString(R.string.pulling));
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener((adapterView, view, position, id) -> onItemClick( adapterView,  view,  position,  id));

        // The first load has no pull view to complete.
        loadTask=new RankLoadTask(false,null);
        loadTask.execute();
    }
    @Override
    public void onResume(){
        super.onResume();
        // Redraws from the adapter's current items on return to this screen; no new load is
        // started.
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }
}
