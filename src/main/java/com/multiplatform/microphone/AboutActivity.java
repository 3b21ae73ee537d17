/*
 * Shows an about screen whose text, footer and three link targets come from a web service.
 * onCreate wires the views and starts a ContentLoadTask. That task calls fetchContent on a
 * background thread, parses the returned JSON array into fields the activity shares with its click
 * handlers, and then fills the views on the UI thread. The loading flag is set in onPreExecute and
 * cleared in onPostExecute, so the refresh button starts a new task only when none is running.
 * onResume applies the stored keep-screen-on preference.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class AboutActivity extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous listeners and the inner task can show toasts and read
     * strings.
     */
    Context context;
    String webserviceUrl;

    ImageView refreshButton, facebookButton, twitterButton, googlePlusButton;
    TextView errorMessage;
    ProgressWheel loadingWheel;
    /**
     * Read and written only on the UI thread: the refresh handler reads it, and the task's
     * onPreExecute and onPostExecute write it.
     */
    boolean loading = false;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Written in doInBackground and read in onPostExecute, which runs after doInBackground
     * returns.
     */
    String contentText;
    TextView contentView, footerView;

    /**
     * These stay null until a load succeeds; the social button handlers ignore any exception from
     * opening them.
     */
    String socialLink1,socialLink2,socialLink3,domainAddress;

    /**
     * Escaped slashes and quotes lose their backslash; other escapes are left to the parser. A
     * quoted object such as `"{...}"` loses its quotes so it parses as a nested object.
     */
    public String unescapeJson(String escapedJson) {
        // The backslashes go first, so quoted objects are plain quotes before the quote-stripping
        // passes run. For example, "{\"k\":1}" becomes "{"k":1}", then {"k":1}", then {"k":1}.
        return escapedJson.replace("\\/", "/").replace("\\\"", "\"").replace("\"{", "{").replace("}\",", "},").replace("}\"", "}");
    }

    /**
     * Blocks until the request finishes, so it is called only from ContentLoadTask.doInBackground.
     * It returns null when the status is not 200 or the request throws, and the caller treats null
     * as a connection error.
     */
    public String fetchContent(int appID) {
        String fetchedJson = null;

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(webserviceUrl);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("num", "" + appID));
        nameValuePairs.add(new BasicNameValuePair("post_id", "" + 63));

        UrlEncodedFormEntity encodedFormEntity = null;
        try {
            // Encodes the form as UTF-8 for the POST body.
            encodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httppost.setEntity(encodedFormEntity);

        HttpResponse response = null;
        try {
            response = httpclient.execute(httppost);
            // Only a 200 response is read; any other status leaves fetchedJson null.
            if (response.getStatusLine().getStatusCode() == 200) {
                StringBuilder fetchedStringBuilder = new StringBuilder();
                InputStream fetchedStream = response.getEntity().getContent();
                BufferedReader fetchedReader = new BufferedReader(new InputStreamReader(fetchedStream));
                String line;
                // readLine drops line terminators, so the body's lines are joined with no
                // separator.
                while ((line = fetchedReader.readLine()) != null)
                    fetchedStringBuilder.append(line);

                fetchedJson = fetchedStringBuilder.toString();
                // Unescaping happens here, before JSONArray parses the text in the task.
                fetchedJson = unescapeJson(fetchedJson);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fetchedJson;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        context = this;
        webserviceUrl = getString(R.string.webservice);

        // The same "init" preference file is read again in onResume for the wake setting.
        preferences = getSharedPreferences("init", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        loadingWheel = (ProgressWheel) findViewById(R.id.loading);
        errorMessage = (TextView) findViewById(R.id.error_msg);
        loadingWheel.setBarColor(Color.argb(180, 194, 0, 0));

        refreshButton = (ImageView) findViewById(R.id.refresh);
        facebookButton = (ImageView) findViewById(R.id.facebook);
        twitterButton = (ImageView) findViewById(R.id.twitter);
        googlePlusButton = (ImageView) findViewById(R.id.google_plus);

        contentView = (TextView) findViewById(R.id.content);
        footerView = (TextView) findViewById(R.id.footer);


        // The empty listeners make these views clickable without giving them any action.
        findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a task only when loading is false stops two loads from writing the
                // shared fields at once.
                if (loading == false) {
                    // Clears the previous error text before retrying; onPostExecute shows it again
                    // if the retry fails.
                    errorMessage.setVisibility(View.GONE);
                    new ContentLoadTask().execute();
                } else
                    Toast.makeText(context, getString(R.string.wait), Toast.LENGTH_SHORT).show();
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure to open the link is ignored without feedback, including a link that
                // has not been loaded yet.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(socialLink1));
                    startActivity(i);
                } catch (Exception e) {

                }
            }
        });

        googlePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(socialLink2));
                    startActivity(i);
                } catch (Exception e) {

                }
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(socialLink3));
                    startActivity(i);
                } catch (Exception e) {

                }
            }
        });

        // The first load starts as soon as the views are wired.
        new ContentLoadTask().execute();
    }

    @Override
    protected void onResume() {
        preferences = getSharedPreferences("init",
                Context.MODE_PRIVATE);
        // A missing "wake" key defaults to true, so the screen stays on unless the setting was
        // stored as false.
        if (preferences.getBoolean("wake", true))
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onResume();
    }

    /**
     * AsyncTask to fetch content
     */
    public class ContentLoadTask extends AsyncTask<Boolean, Boolean, Boolean> {
        /**
         * 0 means no error. 1 means there was no response or an empty body. 4 means a JSON failure
         * or a result of "false". onPostExecute picks its message from this value.
         */
        int errorCode = 0;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String fetchedJson = fetchContent(33);

            if (fetchedJson == null) {
                errorCode = 1;
                return false;
            }

            // A blank body is reported with the same code as a missing response.
            if (!fetchedJson.trim().equals("")) {
                try {
                    JSONArray jsonArray = new JSONArray(fetchedJson);

                    // Every element overwrites the same fields, so the last element's values are
                    // shown. A "false" result in any element stops the loop and fails the load.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // getString throws JSONException when a key is missing, which the catch
                        // below turns into error code 4.
                        String result = jsonObject.getString("result").trim();
                        if (result.equals("false")) {
                            errorCode = 4;
                            return false;
                        }

                        // The server sends line breaks and tabs as "/n", "/r" and "/t". Any
                        // literal "/n" in the content also becomes a line break.
                        contentText = jsonObject.getString("content").trim()
                                .replace("/n", (char) 10 + "").replace("/r", "\r").replace("/t", "\t");
                        socialLink1 = jsonObject.getString("social_link_1").trim();
                        socialLink2 = jsonObject.getString("social_link_2").trim();
                        socialLink3 = jsonObject.getString("social_link_3").trim();
                        domainAddress = jsonObject.getString("domain_address").trim();
                    }

                    return true;

                } catch (JSONException e) {
                    errorCode = 4;
                    return false;
                }
            } else {
                errorCode = 1;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so it resets loading and re-enables refresh
            // whatever the result.
            loading = false;
            refreshButton.setEnabled(true);
            loadingWheel.setVisibility(View.GONE);

            // On failure, content and footer keep their previous text, and the refresh button is
            // made visible for a retry.
            if (result == false) {
                errorMessage.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);

                //error in connection
                if (errorCode == 1) {
                    errorMessage.setText(context.getString(R.string.connection_error));
                    Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }

                //programm error   e.g result=false
                if (errorCode == 4) {
                    errorMessage.setText(context.getString(R.string.programm_error));
                    Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                contentView.setText(contentText);
                footerView.setText(domainAddress);

                findViewById(R.id.loading_cnt).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // The loading container is hidden only on success; after a failure it stays with
                // the error text and refresh button.
                findViewById(R.id.loading_cnt).setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            // loading is set before the background work starts, so a click during the load gets
            // the wait toast.
            loading = true;
            loadingWheel.setVisibility(View.VISIBLE);
            refreshButton.setEnabled(false);
            super.onPreExecute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up/Home button behaves like the back button; other items go to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
