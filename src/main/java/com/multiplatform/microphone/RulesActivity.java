/*
 * Shows a rules text fetched from the web service and records that the user agreed to it. onCreate
 * wires the views and starts a RulesLoadTask. Its doInBackground calls requestRules, which cleans
 * the reply with unwrapJson, and stores the rules under "rules" in the "init" preferences. Its
 * onPostExecute then shows either that stored text or an error with a retry button. The isLoading
 * flag is set and cleared by the task on the UI thread, and it keeps the retry button from
 * starting a second load while one runs.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulesActivity extends AppCompatActivity {
    SharedPreferences prefs;
    TextView rulesText;
    SharedPreferences.Editor prefsEditor;
    Button agreeButton;
    /**
     * True from a task's onPreExecute until its onPostExecute; the refresh listener checks it so
     * only one load runs at a time.
     */
    boolean isLoading = false;
    ProgressWheel loadingWheel;
    ImageView refreshButton;
    TextView errorText;
    /**
     * Endpoint read from the webservice string resource in onCreate; requestRules posts to it, so
     * it must be set before any task starts.
     */
    String serviceUrl;
    Context context;

    /**
     * Strips the quotes around objects that arrive as JSON strings, e.g. ["{"a":1}","{"b":2}"]
     * loses each "{ quote to give [{"a":1}","{"b":2}"], then }", becomes }, and the final }"
     * becomes }, leaving [{"a":1},{"b":2}].
     */
    public String unwrapJson(String str) {
        str = str.replace("\"{", "{");
        str = str.replace("}\",", "},");
        str = str.replace("}\"", "}");
        return str;
    }

    /**
     * Sends post_id=type and num=version as a UTF-8 form POST and returns the body, or null on any
     * non-200 status or protocol or I/O failure. It blocks on the network, so in this document it
     * is called only from RulesLoadTask.doInBackground.
     */
    public String requestRules(int version, int type) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serviceUrl);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("post_id", type + ""));
        params.add(new BasicNameValuePair("num", version + ""));
        UrlEncodedFormEntity entity = null;

        try {
            entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httpPost.setEntity(entity);
        StringBuilder builder = new StringBuilder();

        try {
            HttpResponse response = httpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity httpEntity = response.getEntity();
                InputStream content = httpEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line = null;

                // readLine drops line terminators, so the lines are joined with no breaks between
                // them.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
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

        // The cleanup lets objects sent as quoted strings parse as JSON objects in doInBackground.
        return unwrapJson(builder.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rules_layout);
        context = this;
        serviceUrl = getString(R.string.webservice);
        // The "init" store is shared with SettingActivity, which writes the "wake" and "login"
        // keys read here.
        prefs = getSharedPreferences("init", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        agreeButton = findViewById(R.id.agree_btn);
        rulesText = findViewById(R.id.rules_txt);
        errorText = findViewById(R.id.error_msg);
        loadingWheel = findViewById(R.id.loading);
        loadingWheel.setBarColor(Color.argb(180, 194, 0, 0));
        refreshButton = findViewById(R.id.refresh2);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font1.ttf");
        agreeButton.setTypeface(typeface);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Retry runs only when no load is running and the button is showing; the button is
                // hidden and disabled at once so a double tap can't start a second task.
                if (!isLoading)
                    if (refreshButton.getVisibility() == View.VISIBLE) {
                        refreshButton.setEnabled(false);
                        refreshButton.setVisibility(View.INVISIBLE);
                        errorText.setVisibility(View.INVISIBLE);
                        new RulesLoadTask().execute();
                    }
            }
        });
        // First load starts right away; onPostExecute enables the agree button only after a
        // successful load.
        new RulesLoadTask().execute();

        // A logged-in user has no agree button, so the screen only displays the rules.
        if (prefs.getBoolean("login", false) == true) {
            agreeButton.setVisibility(View.GONE);
        }

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "first" is committed before navigating so it is stored even though the activity
                // may finish right after.
                prefsEditor.putBoolean("first", false).commit();

                if (prefs.getBoolean("login", false) == true) {
                    onBackPressed();
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Up/Home acts like Back; other items go to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Preferences are reread on each resume so a "wake" change made in SettingActivity applies
        // here; the default keeps the screen on.
        prefs = getSharedPreferences("init", Context.MODE_PRIVATE);

        if (prefs.getBoolean("wake", true) == true) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onResume();
    }

    /**
     * Loads the rules off the UI thread. errorCode tells onPostExecute which failure occurred: 0
     * none, 1 missing or blank reply, 3 unparseable JSON. The Boolean result is true only when
     * parsing succeeded.
     */
    public class RulesLoadTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int errorCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            loadingWheel.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.INVISIBLE);
            errorText.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            loadingWheel.setVisibility(View.INVISIBLE);
            isLoading = false;

            // Error cases are checked before success. Each shows a toast and the same message in
            // errorText, and re-enables the retry button.
            if (errorCode == 1) {
                Toast.makeText(context, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                refreshButton.setEnabled(true);
                refreshButton.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.error_internet));
            } else if (errorCode == 3) {
                Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                refreshButton.setEnabled(true);
                refreshButton.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getString(R.string.programm_error));
            } else if (success == true) {
                findViewById(R.id.loading_cnt).setVisibility(View.GONE);
                agreeButton.setEnabled(true);
                // The text comes from the stored preference, not from the reply, so an empty array
                // shows whatever was stored before, or nothing.
                rulesText.setText(prefs.getString("rules", ""));
            }

        }

        @Override
        protected Boolean doInBackground(Boolean... values) {
            // Fixed request: num 1, post_id 49.
            String json = requestRules(1, 49);

            // A null (status or network failure) and a blank body both count as connection errors.
            if (json == null) {
                errorCode = 1;
                return false;
            } else if (json.trim().equals("")) {
                errorCode = 1;
                return false;
            } else {
                try {
                    JSONArray jsonarray = new JSONArray(json);

                    // Each element overwrites the same "rules" key, so only the last element's
                    // content remains; e.g. contents A then B leave B.
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        String content = jsonobject.getString("content");
                        // Literal slash sequences become control characters, e.g. "a/nb" becomes
                        // two lines.
                        content = content.replace("/n", "\n");
                        content = content.replace("/r", "\r");
                        content = content.replace("/t", "\t");
                        prefsEditor.putString("rules", content).commit();
                    }

                } catch (JSONException e) {
                    errorCode = 3;
                    return false;
                }
                return true;
            }
        }
    }
}
