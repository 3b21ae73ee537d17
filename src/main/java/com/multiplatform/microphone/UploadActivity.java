/*
 * Uploads a recorded audio file with its song details as a multipart HTTP POST, shows the progress
 * in a circular bar, and then closes with a result code. onCreate reads the stored upload record
 * for the user, sets up the screen and starts UploadTask. On the worker thread, uploadFile sends
 * the request and its response handler stores the reply in responseBody, which doInBackground
 * cleans and checks as a JSON array. onPostExecute turns the outcome into a finishWithResult call.
 * The cancel button and the back key both go through cancelUpload, which sets the shared cancelled
 * flag so a later onPostExecute does nothing.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.hdodenhof.circleimageview.CircleImageView;
import com.multiplatform.helper.ProgressMultipartEntity;
import com.multiplatform.helper.DeviceIdHelper;
import com.multiplatform.helper.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import java.io.File;
import java.nio.charset.Charset;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends AppCompatActivity {

    UploadTask uploadTask;
    HoloCircularProgressBar progressBar;
    TextView downloadText;
    Context context;
    String webserviceUrl = "";
    /**
     * Set by cancelUpload and cleared by onPostExecute, so a task that completes after a cancel
     * does not finish the activity a second time.
     */
    boolean cancelled = false;
    /**
     * Loaded from the stored "date*count" record in onCreate and raised by one after each
     * successful upload.
     */
    int uploadCount = 0;
    /**
     * Length of the text parts only, because uploadFile reads it before the file part is added.
     */
    long contentLength = 0;
    HttpPost uploadRequest;
    static DisplayImageOptions displayOptions;
    static ImageLoaderConfiguration imageLoaderConfig;
    static ImageLoader imageLoader;
    SharedPreferences.Editor editor;
    private String userRecord;
    private String lastUploadDate;
    SharedPreferences preferences;


    public class UploadTask extends AsyncTask<Boolean, Integer, Boolean> {

        UploadTask self = this;
        int resultCode = 0;
        String responseBody;

        /**
         * Unwraps JSON objects that the server sent as quoted strings, for example
         * ["{\"result\":\"true\"}"] becomes [{"result":"true"}]. It unescapes \" and \/ first,
         * then drops the quote before "{" and after "}".
         */
        public String sanitizeJson(String json) {

            Logger.logWithTag("errr333", json);
            return json
                    .replace("\\/", "/")
                    .replace("\\\"", "\"")
                    .replace("\"{", "{")
                    .replace("}\",", "},")
                    .replace("}\"", "}");

        }


        @Override
        protected Boolean doInBackground(Boolean... params) {

            try {

                // Cleared first, so a request that never reaches the handler leaves an empty body,
                // which is reported as resultCode 1.
                responseBody = "";
                // Blocks until the response handler has filled responseBody, because
                // client.execute runs on this same worker thread.
                uploadFile(new File(getIntent().getStringExtra("final")));

                String parsableString = sanitizeJson(responseBody);

                if (parsableString == null) {
                    resultCode = 1;
                    return false;
                } else {
                    // An empty or blank reply maps to code 1, which finishWithResult shows as a
                    // connection error.
                    if (parsableString.trim().equals("")) {
                        resultCode = 1;
                        return false;
                    }
                }


                // Every array element must carry a "result" field that is not "false". A missing
                // field or text that is not valid JSON throws here and gives code 4. An empty
                // array passes as success.
                try {
                    final JSONArray result = new JSONArray(parsableString);
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject item = result.getJSONObject(i);
                        String result_data = item.getString("result").trim();

                        Logger.logWithTag("errr", result_data);

                        if (result_data.equals("false")) {
                            resultCode = 4;
                            return false;
                        }
                    }

                } catch (final JSONException e) {
                    resultCode = 4;
                    return false;
                }

            } catch (Exception ex) {
                resultCode = 4;
                Logger.logWithTag("errr", "5");
                return false;
            }


            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            try {

                // A cancelled upload has already called finishWithResult(5), so the flag is reset
                // and nothing else happens.
                if (cancelled) {
                    cancelled = false;
                    return;
                }

                if (success) {

                    // Uses a fixed locale so the date part of the stored record is always eight
                    // ASCII digits.
                    Format formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

                    Date todayDate = new Date();
                    String thisDay = formatter.format(todayDate);

                    uploadCount++;


                    // The record is stored under the user id key as "yyyyMMdd*count", the same
                    // form onCreate splits on "*".
                    String record = thisDay + "*" + uploadCount;
                    editor.putString(preferences.getString("user_id", "0").trim(), record).commit();


                    editor.putBoolean("help9", true).commit();
                    finishWithResult(0);
                } else {
                    // Only codes 1 and 4 finish the activity here; any other code on failure
                    // leaves it open.
                    if (resultCode == 1)
                        finishWithResult(1);
                    if (resultCode == 4) {
                        finishWithResult(4);
                        Logger.logWithTag("errr", "4");
                    }
                }

            } catch (Exception ex) {
                finishWithResult(4);
                Logger.logWithTag("errr", "3");
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {
                // Clamps values above 100. For example, 150 becomes 100, which draws as 1.0f and
                // the text "100 %", while 42 draws as 0.42f.
                if (values[0] > 100) values[0] = 100;
                double fraction = (double) values[0];
                fraction = fraction / 100.0;
                progressBar.setProgress((float) fraction);
                downloadText.setText(values[0] + " %");
            } catch (Exception ex) {
            }

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Runs on the upload thread and saves the whole response text into the task's
         * responseBody. It returns null because the caller reads the body from that field, not
         * from the return value.
         */
        private class ResponseBodyHandler implements ResponseHandler<Object> {
            @Override
            public Object handleResponse(HttpResponse response)  {

                try {

                    HttpEntity entity = response.getEntity();
                    String body = EntityUtils.toString(entity);

                    Logger.logWithTag("errr444", body);

                    responseBody = body;
                    Log.d("UPLOAD",body);

                } catch (Exception ex) {
                    // A failure while reading the body closes the activity with code 4 and leaves
                    // responseBody empty.
                    finishWithResult(4);
                    Logger.logWithTag("errr", "1");
                }

                return null;
            }
        }


        /**
         * Builds a multipart request from the intent extras and stored preferences, then sends it
         * and waits for the reply. Any exception, including a missing intent extra, is caught and
         * closes the activity with code 4.
         */
        public void uploadFile(final File file) {
            try {
                // Kept in a field so cancelUpload can abort this request while it runs.
                uploadRequest = new HttpPost(webserviceUrl);
                MultipartEntity entity = new ProgressMultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE,
                        new ProgressMultipartEntity.ProgressListener() {
                            private long progressRatio;

                            @Override
                            public void onProgress(long current) {
                                if (file != null) {
                                    double sent = current;
                                    double total = file.length();
                                    // The percentage is taken against the file size, for example
                                    // 512000 of 1024000 bytes gives 50. onProgressUpdate clamps
                                    // values over 100.
                                    double percentage = (sent / total) * 100.0;
                                    long scaledKilobytes = (current / 1024) * 100;
                                    progressRatio = scaledKilobytes / contentLength;
                                    // publishProgress is forwarded through the running task, so
                                    // onProgressUpdate updates the bar on the UI thread.
                                    if (uploadTask != null)
                                        uploadTask.publishProgress((int) (percentage));
                                }
                            }
                        });


                String cat = "";
                try {
                    cat = getIntent().getStringExtra("cat");
                } catch (Exception ex) {
                }
                // A missing category becomes a single space, so the contains checks below do not
                // fail on null.
                if (cat == null) cat = " ";
                // The checks run in order, and a later match overwrites an earlier one. If nothing
                // matches, the raw extra is sent as the category.
                if (cat.contains(getString(R.string.cat_pop))) cat = "2";
                if (cat.contains(getString(R.string.cat_old))) cat = "3";
                if (cat.contains(getString(R.string.cat_speak))) cat = "4";


                final Charset utf8Charset = Charset.forName("UTF-8");




                // These text fields are added before the file, so contentLength below measures
                // them alone.
                entity.addPart("num", new StringBody("15"));
                entity.addPart("device_id", new StringBody(DeviceIdHelper.getDeviceIdentifier(context)));
                // Uses "0" when no display name is stored, and sends the text as UTF-8.
                entity.addPart("user_name", new StringBody(new String(preferences.getString("view_name", "0").getBytes("UTF-8"), "UTF-8"), utf8Charset));
                entity.addPart("music_orginal_name", new StringBody(new String(getIntent().getStringExtra("name").getBytes("UTF-8"), "UTF-8"), utf8Charset));
                entity.addPart("music_singer_name", new StringBody(new String(getIntent().getStringExtra("singer_name").getBytes("UTF-8"), "UTF-8"), utf8Charset));
                entity.addPart("music_orginal_id", new StringBody(new String(getIntent().getStringExtra("id").getBytes("UTF-8"), "UTF-8"), utf8Charset));
                entity.addPart("user_id", new StringBody(new String(preferences.getString("user_id", "0").toString().getBytes("UTF-8"), "UTF-8"), utf8Charset));
                entity.addPart("post_category", new StringBody(new String(cat.getBytes("UTF-8"), "UTF-8"), utf8Charset));
                entity.addPart("user_music_link", new StringBody(new String("".getBytes("UTF-8"), "UTF-8"), utf8Charset));
                entity.addPart("content", new StringBody(new String(getIntent().getStringExtra("content").getBytes("UTF-8"), "UTF-8"), utf8Charset));

                contentLength = entity.getContentLength();

                // With a null file the request carries only the text fields.
                if (file != null) {
                    entity.addPart("music_file", new FileBody(file));

                    Logger.logWithTag("errrrr", String.valueOf(new FileBody(file)));
                }

                uploadRequest.setEntity(entity);

                ResponseBodyHandler handler = new ResponseBodyHandler();
                HttpParams httpParameters = new BasicHttpParams();
                httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                HttpClient client = new DefaultHttpClient(httpParameters);
                // Sends the request with HTTP/1.1 set on the client and passes the response to the
                // handler before returning.
                client.execute(uploadRequest, handler);

            } catch (Exception ex) {
                Logger.logWithTag("UPLOADDDDDDDDDDDDD", ex.toString());
                finishWithResult(4);
                Logger.logWithTag("errr", "2");
            }

        }
    }


    /**
     * Flags the cancel, stops the task, aborts any open request and closes at once with code 5,
     * which shows no toast. An exception on the way closes with code 4 instead.
     */
    public void cancelUpload() {
        try {
            cancelled = true;
            if (uploadTask != null) {
                uploadTask.cancel(true);
            }
            if (uploadRequest != null) {
                uploadRequest.abort();
            }
            finishWithResult(5);
        } catch (Exception ex) {
            finishWithResult(4);
        }

    }

    @Override
    public void onBackPressed() {
        cancelUpload();
    }

    /**
     * The activity works only from its intent extras: "final" holds the file path, and "name",
     * "singer_name", "id", "content", "cat" and "image" fill the form and the screen. Any failure
     * during setup closes it with code 4.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_layout);
        context = this;
        webserviceUrl = getString(R.string.webservice);

        preferences = getSharedPreferences("init", Context.MODE_PRIVATE);
        editor = preferences.edit();

        // Cached image options with a default picture shown while loading, on failure and for an
        // empty URI.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc()
                .showImageOnFail(R.drawable.def_music)
                .showImageOnLoading(R.drawable.def_music)
                .showImageForEmptyUri(R.drawable.def_music)
                .build();
        // These static fields are rebuilt, and the shared loader set up again, each time the
        // activity is created.
        imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheSize(40 * 1024 * 1024) // 40 MB
                .discCacheSize(100 * 1024 * 1024) // 100 MB
                .threadPoolSize(10)
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfig);

        try {
            TextView name = (TextView) findViewById(R.id.name);
            downloadText = (TextView) findViewById(R.id.dl_tv);
            progressBar = (HoloCircularProgressBar) findViewById(R.id.loading);
            CircleImageView image = (CircleImageView) findViewById(R.id.image);
            Button cancel = (Button) findViewById(R.id.cancel_btn);

            imageLoader.displayImage(getIntent().getStringExtra("image"), image, displayOptions);

            Typeface typeFace = Typeface.createFromAsset(getAssets(), "font1.ttf");
            cancel.setTypeface(typeFace);
            name.setTypeface(typeFace);
            downloadText.setTypeface(typeFace);

            name.setText(getIntent().getStringExtra("singer_name"));






            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelUpload();
                }
            });



            // Reads the record stored under the user id. With no record the default "0" has no "*"
            // part, so reading index 1 throws. The catch then blanks both fields and uploadCount
            // stays 0.
            userRecord = preferences.getString(preferences.getString("user_id", "0").trim(), "0");


                try {
                    lastUploadDate = userRecord.split(Pattern.quote("*"))[0];
                    uploadCount = Integer.valueOf(userRecord.split(Pattern.quote("*"))[1]);
                }
                catch (Exception ex)
                {
                    lastUploadDate="";
                    userRecord="";
                }


            // Resets the bar and clears its background before the task starts publishing progress.
            progressBar.setProgress(0.0f);
            progressBar.setProgressBackgroundColor(ContextCompat.getColor(this,R.color.transparent));
            // Started with no arguments, because doInBackground reads everything from the intent
            // and preferences.
            uploadTask = new UploadTask();
            uploadTask.execute();
        } catch (Exception ex) {
            finishWithResult(4);
        }
    }

    /**
     * Always returns RESULT_OK and puts the outcome in the "code" extra. Code 0 shows a success
     * toast, 1 a connection error and 4 a program error, while 5 and any other code show none.
     */
    public void finishWithResult(int code) {
        Intent intent = new Intent();
        if (code == 1) Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        if (code == 4) Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
        if (code == 0) Toast.makeText(context, getString(R.string.share_complete), Toast.LENGTH_SHORT).show();
        intent.putExtra("code", code);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * The "wake" preference decides on each resume whether the screen stays on. It keeps the
     * screen on when the preference is unset.
     */
    @Override
    protected void onResume() {


        preferences = getSharedPreferences("init", Context.MODE_PRIVATE);
        boolean wake = preferences.getBoolean("wake", true);
        if (wake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onResume();
    }
    

}
