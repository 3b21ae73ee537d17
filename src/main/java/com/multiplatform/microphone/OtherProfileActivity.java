/*
 * Shows another user's profile screen. onCreate binds the views, prepares the shared image loader
 * and the local province/city database, and starts a ProfileLoadTask right away. The task posts
 * the user_id from the intent to the web service, copies the fields of the JSON reply into the
 * activity's String fields, and then either shows an error with a retry icon or calls showProfile.
 * showProfile fills the views, turns the numeric province and city codes into names through SQLite
 * lookups, and loads the avatar into both a blurred cover and a square-cropped round image.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import jp.wasabeef.blurry.Blurry;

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

public class OtherProfileActivity extends AppCompatActivity {

    TextView usernameView, statusView, nameView, genderView, ageView, cityView, emailView;
    ImageView coverImage, refreshView, testImageView;
    CircleImageView profileImage;
    TextView errorMsgView;
    ProgressWheel loadingWheel;
    SharedPreferences prefs;
    Editor prefsEditor;
    Context context;
    String webserviceUrl;

    String viewName;
    String statusText;
    String genderCode;
    String birthday;
    String provinceCode;
    String cityCode;
    String level;

    /**
     * True from onPreExecute until onPostExecute, so the retry icon cannot start a second load
     * while one is still running.
     */
    boolean loading = false;
    /**
     * Set by showProfile from the server codes, with 1 as the fallback when parsing fails.
     */
    int cityId = -1;
    int provinceId = -1;
    int pageCount = 0;

    /**
     * Escaped slashes and quotes lose their backslash, and quotes around embedded objects are dropped, so
     * ["{...}"] becomes [{...}] and the result parses as an array of objects.
     */
    public String unescapeJson(String text) {
        text = text.replace("\\/", "/");
        text = text.replace("\\\"", "\"");
        // This must run after the escaped-quote step. For "{\"a\":1}", that step first gives
        // "{"a":1}", this line gives {"a":1}", and the final replace gives {"a":1}.
        text = text.replace("\"{", "{");
        text = text.replace("}\",", "},");
        text = text.replace("}\"", "}");
        return text;
    }

    public String getCityName(String provinceId, String cityId) {

        // The ids are concatenated into the SQL as given, so showProfile passes them as decimal
        // strings built from parsed ints.
        String selectQuery = "SELECT  fa , c_id   FROM  city where p_id =  " + provinceId + " and c_id = " + cityId;
        cityIds.clear();
        String name = "";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        // If several rows match, the loop keeps the last name. If no row matches, the method
        // returns the empty string, and the city text then ends in " - ".
        if (c.moveToFirst()) {
            do {
                name = c.getString(0);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return name;
    }

    String[] provinceNames;
    LinkedList<Integer> provinceIds, cityIds;
    DatabaseHelper dbHelper;

    /**
     * Fills provinceIds in the same order as the returned names, so index i in the array and in
     * the list refer to the same province. Both are rebuilt on every call.
     */
    public String[] getProvinceNames() {

        String selectQuery = "SELECT  fa , p_id   FROM  province ";

        ArrayList<String> names = new ArrayList<String>();
        provinceIds.clear();

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        if (c.moveToFirst()) {
            do {
                names.add(c.getString(0));
                provinceIds.add(c.getInt(1));
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        // Copies the names into a plain array of the same size. An empty province table gives a
        // zero-length array.
        String[] list = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            list[i] = names.get(i);
        }
        return list;
    }

    public String getProvinceName(String provinceId) {

        // The result is the province's fa column, or the empty string when no row has that p_id.
        String selectQuery = "SELECT  fa    FROM  province where p_id =  " + provinceId;

        String name = "";
        cityIds.clear();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);
        c.moveToFirst();
        if (c.moveToFirst()) {
            do {
                name = c.getString(0);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        return name;

    }

    String imageUrl, firstName;

    /**
     * Sends a form-encoded POST with user_id, taken from the launching intent, and num. It returns
     * the response body passed through unescapeJson, or null for any non-200 status or I/O
     * failure, which ProfileLoadTask reports as a connection error.
     */
    public String requestProfile(int num) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(webserviceUrl);

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // String concatenation turns a missing user_id extra into the literal text "null" rather
        // than failing.
        pairs.add(new BasicNameValuePair("user_id", "" + getIntent().getStringExtra("user_id")));

        pairs.add(new BasicNameValuePair("num", "" + num));

        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(pairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httppost.setEntity(entity);
        StringBuilder builder = new StringBuilder();
        HttpResponse response;

        try {
            response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (statusCode == 200) {

                HttpEntity responseEntity = response.getEntity();
                InputStream content = responseEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                String line;
                // Lines are appended without separators, so any newlines in the reply are dropped
                // before the JSON is parsed.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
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

        return unescapeJson(builder.toString());

    }

    /**
     * These are static, so every instance of this activity shares them, and each onCreate rebuilds
     * and reassigns them.
     */
    static ImageLoaderConfiguration imageLoaderConfig;
    static DisplayImageOptions displayOptions;
    static ImageLoader imageLoader;

    /**
     * Must run only after a successful ProfileLoadTask, because it reads the String fields that
     * doInBackground set and uses dbHelper, which is created in onCreate.
     */
    public void showProfile() {

        // Any level other than "1", "2" or "3", including an empty string, shows the level0 text.
        if (level.equals("1")) {
            emailView.setText(getText(R.string.level1));
        } else if (level.equals("2")) {
            emailView.setText(getText(R.string.level2));
        } else if (level.equals("3")) {
            emailView.setText(getText(R.string.level3));
        } else {
            emailView.setText(getText(R.string.level0));
        }

        provinceNames = getProvinceNames();
        ageView.setText(birthday + " " + getString(R.string.year));

        nameView.setText(firstName);
        usernameView.setText(viewName);
        statusView.setText(statusText);
        genderView.setText(genderCode);

        // If either code fails to parse, both ids fall back to 1. For example, province "5" with
        // city "x" first sets provinceId to 5 and then resets it to 1 together with cityId.
        try {
            provinceId = Integer.valueOf(provinceCode);
            cityId = Integer.valueOf(cityCode);
        } catch (Exception e) {
            cityId = 1;
            provinceId = 1;
        }

        cityView.setText(getProvinceName("" + provinceId) + " - " +
                getCityName(provinceId + "", cityId + ""));

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(viewName);

        // The target is a throwaway ImageView, so the loader's placeholder images never reach the
        // screen, and the views change only in onLoadingComplete.
        imageLoader.displayImage(imageUrl, new ImageView(context), displayOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    profileImage.setVisibility(View.VISIBLE);
                    coverImage.setImageBitmap(bitmap);
                    try {
                        // Blurs the cover in place from the bitmap just set. Any failure is
                        // swallowed, which leaves the unblurred image showing.
                        Blurry.with(context).radius(25).sampling(1).capture(coverImage).into(coverImage);
                    } catch (Exception ex) {

                    }
                    int bheight = bitmap.getHeight();
                    int bwidth = bitmap.getWidth();
                    // centered square crop, never wider than the bitmap
                    int radius = Math.min((int) ((double) bheight * 0.8), bwidth);
                    Bitmap square = Bitmap.createBitmap(bitmap,
                            bwidth / 2 - radius / 2, bheight / 2 - radius / 2, radius, radius);
                    profileImage.setImageBitmap(square);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_profile_layout);

        context = this;
        webserviceUrl = getString(R.string.webservice);

        prefs = getSharedPreferences("init", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        errorMsgView = (TextView) findViewById(R.id.error_msg);
        loadingWheel = (ProgressWheel) findViewById(R.id.loading);
        // Alpha 180 makes the red bar partly transparent.
        loadingWheel.setBarColor(Color.argb(180, 194, 0, 0));

        refreshView = (ImageView) findViewById(R.id.refresh2);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!loading) {
                    // The visibility check is needed because the icon is hidden (INVISIBLE) rather
                    // than removed during a load, and disabling it right away blocks repeated
                    // taps.
                    if (refreshView.getVisibility() == View.VISIBLE) {
                        refreshView.setEnabled(false);
                        refreshView.setVisibility(View.INVISIBLE);
                        errorMsgView.setVisibility(View.INVISIBLE);
                        new ProfileLoadTask().execute();
                    }
                }
            }
        });
        // This runs before the remaining views and dbHelper are assigned. onPreExecute only uses
        // the views found above, and onPostExecute is delivered on the main thread after onCreate
        // returns, so showProfile finds everything ready.
        new ProfileLoadTask().execute();

        usernameView = (TextView) findViewById(R.id.tv_username);
        statusView = (TextView) findViewById(R.id.tv_status);
        nameView = (TextView) findViewById(R.id.tv_name);
        genderView = (TextView) findViewById(R.id.tv_gender);
        ageView = (TextView) findViewById(R.id.tv_age);
        cityView = (TextView) findViewById(R.id.tv_city);
        emailView = (TextView) findViewById(R.id.tv_email);
        coverImage = (ImageView) findViewById(R.id.cover_image);
        testImageView = (ImageView) findViewById(R.id.test);
        profileImage = (CircleImageView) findViewById(R.id.profile_image);

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory().cacheOnDisc()
                .showImageOnFail(R.drawable.def)
                .showImageOnLoading(R.drawable.def)
                .showImageForEmptyUri(R.drawable.def)
                .build();

        // 40 MB memory cache, 100 MB disc cache and ten loader threads. Calling init on the
        // singleton here makes it use these settings.
        imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheSize(1024 * 1024 * 40)
                .discCacheSize(1024 * 1024 * 100)
                .threadPoolSize(10)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfig);

        provinceIds = new LinkedList<Integer>();
        cityIds = new LinkedList<Integer>();
        dbHelper = new DatabaseHelper(context);

        // A failed copy or create ends the activity with an Error, and an open failure is rethrown
        // unchanged. The title shows the intent's "name" extra until showProfile replaces it with
        // the server's view name.
        try {
            dbHelper.createDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        try {
            dbHelper.openDatabase();
        } catch (SQLException sqle) {
            throw sqle;
        }

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getIntent().getStringExtra("name"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        prefs = getSharedPreferences("init", MODE_PRIVATE);

        // The "wake" preference defaults to true, so the screen stays on unless the user turned
        // that option off.
        boolean keepScreenOn = prefs.getBoolean("wake", true);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onResume();
    }

    public class ProfileLoadTask extends AsyncTask<Boolean, Boolean, Boolean> {

        /**
         * 0 means no error, 1 means no reply or a blank reply, and 3 means the reply could not be
         * used: bad JSON, an empty array, or a result that is not true.
         */
        int errorCode = 0;

        @Override
        protected Boolean doInBackground(Boolean... params) {

            // num is always 6 here.
            String profileDetails = requestProfile(0 + 6);
            if (profileDetails == null) {
                errorCode = 1;
                return false;
            } else if (!profileDetails.trim().equals("")) {
                try {
                    JSONArray array = new JSONArray(profileDetails);
                    // An empty array holds no profile, so it fails like a "false" result.
                    if (array.length() == 0) {
                        errorCode = 3;
                        return false;
                    }
                    // Every element must report a true result. The fields are overwritten on each
                    // pass, so when there are several elements, the last one decides what is
                    // shown.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);

                        String result = object.getString("result");
                        // contains is used rather than equals, so any result text that includes
                        // "true" counts as a success.
                        if (result.contains("true")) {

                            imageUrl = object.getString("image_user_app").trim();
                            level = object.getString("music_type_price").trim();
                            firstName = object.getString("first_name_app").trim();
                            viewName = object.getString("view_name_app").trim();
                            statusText = object.getString("status_app").trim();
                            birthday = object.getString("birthday_app").trim();
                            provinceCode = object.getString("province_app").trim();
                            cityCode = object.getString("city_app").trim();
                            genderCode = object.getString("gender_app").trim();

                        } else {
                            errorCode = 3;
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    errorCode = 3;
                    return false;
                }
                return true;
            } else {
                errorCode = 1;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            loadingWheel.setVisibility(View.INVISIBLE);
            loading = false;

            // errorCode is checked before success, so either failure kind shows a toast, an error
            // message and the retry icon. The profile is shown only when no error code was set and
            // the task returned true.
            if (errorCode == 1) {
                Toast.makeText(context, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                refreshView.setEnabled(true);
                refreshView.setVisibility(View.VISIBLE);
                errorMsgView.setVisibility(View.VISIBLE);
                errorMsgView.setText(getString(R.string.error_internet));
            } else if (errorCode == 3) {
                Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                refreshView.setEnabled(true);
                refreshView.setVisibility(View.VISIBLE);
                errorMsgView.setVisibility(View.VISIBLE);
                errorMsgView.setText(getString(R.string.programm_error));
            } else if (success) {
                findViewById(R.id.loading_cnt).setVisibility(View.GONE);
                showProfile();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            loadingWheel.setVisibility(View.VISIBLE);
            refreshView.setVisibility(View.INVISIBLE);
            errorMsgView.setVisibility(View.INVISIBLE);

            // loading_cnt covers the profile again while a retry runs, and it is hidden only after
            // a success.
            findViewById(R.id.loading_cnt).setVisibility(View.VISIBLE);
        }
    }

}
