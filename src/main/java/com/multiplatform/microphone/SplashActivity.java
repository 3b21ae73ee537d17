/*
 * Shows the splash screen, restores the saved night mode, then checks with a web service in the
 * background before sending the user on. onCreate loads the "init" preferences and starts
 * StartupTask. Its doInBackground posts form fields through requestWebservice, reads the first
 * JSON object of the reply, stores a level and a launch counter, and may report a registration id
 * through fetchUrl. onPostExecute hides the progress view and opens the rules, home or login
 * screen from stored flags. On failure it shows a retry dialog or a server message instead. The
 * prefs, prefsEditor and context fields must be set in onCreate before the task starts, because
 * the task and the dialogs read them.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.multiplatform.helper.DeviceIdHelper;
import com.multiplatform.helper.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    public boolean finished = false;
    boolean dialogShown = false;
    boolean loaded = false;
    /**
     * Read only by StartupTask; when it is null or blank, no new id is saved or sent.
     */
    private String registrationId;
    /**
     * Backed by the "init" preferences file, the same one applySavedDarkMode reads; assigned in
     * onCreate.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Context context;
    /**
     * Base address taken from a string resource; the regId query is appended to it when reporting.
     */
    String gcmWebserviceUrl;


    /**
     * Reads versionCode for this app's own package; a NameNotFoundException is rethrown unchecked
     * instead of being returned.
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }


    /**
     * Stores the id together with the current version code; commit writes synchronously, which is
     * acceptable because the caller runs on the background thread.
     */
    private void saveRegistrationId(String regId) {
        //save registration id on SharedPreferences
        int appVersion = getVersionCode(context);
        prefsEditor.putString("regId", regId);
        prefsEditor.putInt("appVersion", appVersion);
        prefsEditor.commit();
    }


    /**
     * Posts one form field to url and returns the body as text, or null when there is no entity or
     * any exception is thrown.
     */
    public String fetchUrl(String url) {
        String responseBody = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("num", "1003"));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                responseBody = EntityUtils.toString(resEntity);
                Log.i("RESPONSE", "" + responseBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseBody;
    }

    // region http method
    public String requestWebservice(String url) {

        // Posts the stored user_id (default "0"), fixed version and market fields and the device
        // identifier. It returns the body or null; only encoding, protocol and IO exceptions are
        // caught and logged.
        String responseBody = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("num", "10030"));
            nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "0")));
            nameValuePairs.add(new BasicNameValuePair("version_code", String.valueOf(43)));
            nameValuePairs.add(new BasicNameValuePair("market_id", String.valueOf(2)));
            nameValuePairs.add(new BasicNameValuePair("device_id", DeviceIdHelper.getDeviceIdentifier(context)));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                responseBody = EntityUtils.toString(resEntity);
                Logger.logWithTag("RESPONSE", "" + responseBody);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.logWithTag("UnsupportedEncodingExp", e.getMessage());
        } catch (ClientProtocolException e) {
            Logger.logWithTag("ClientProtocolException", e.getMessage());
        } catch (IOException e) {
            Logger.logWithTag("IOException", e.getMessage());
        }
        return responseBody;
    }


    // endregion
    @SuppressLint("StaticFieldLeak")
    public class StartupTask extends AsyncTask<Boolean, Boolean, Boolean> {
        /**
         * Runs off the UI thread, so both network calls and the synchronous commits below are made
         * here; false sends onPostExecute to a dialog.
         */
        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            Logger.logWithTag("debug", "doInBackground");
            String data = requestWebservice(getString(R.string.webservice));
            Logger.logWithTag("t", data);
            // An empty or missing reply fails while allowLogin is still true, so it is shown as a
            // connection problem.
            if (data == null || data.isEmpty()) {
                return false;
            }

            JSONArray array;
            try {
                // Any missing key or parse error falls into the catch and returns false; fields
                // assigned before the error keep their new values for onPostExecute.
                array = new JSONArray(data);
                JSONObject object = array.getJSONObject(0);
                int purchaseCount = object.getInt("purchase_count");
                hasNewActivity = object.getBoolean("is_have_new_activity");
                int level = object.getInt("music_type_price");
                allowLogin = object.getBoolean("allowLogin");
                message = object.getString("message");
                link = object.getString("link");
                JSONObject extra = new JSONObject(object.getString("extra"));
                welcomeText = extra.getString("welcome");
                // Denial is checked after message and link are set, so the dialog in onPostExecute
                // can show them; level is then not stored.
                if (!allowLogin)
                    return false;
                prefsEditor.putString("level", String.valueOf(level)).commit();

                // The level is already committed when this check runs, so a result other than
                // exactly "true" still leaves the new level saved.
                String check = object.getString("result");
                if (!check.contentEquals("true")) {
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
            // Counts only launches that get this far, for example 0 becomes 1 after the first
            // successful check.
            int score_repeat = prefs.getInt("score_repeat", 0);
            score_repeat++;
            prefsEditor.putInt("score_repeat", score_repeat).commit();
            // "unregister" is the default that marks no stored id.
            String regid = prefs.getString("regId", "unregister");

            Boolean regIdExist = regid.equals("unregister") ? false : true;
            // Once a report has succeeded, the flag stays true and this whole block is skipped on
            // later launches.
            if (!prefs.getBoolean("isGcmRegister", false)) {
                if (!regIdExist) {
                    // The id is saved before it is reported, so if the report fails the next
                    // launch takes the else branch and resends the stored id.
                    if (registrationId != null && !registrationId.trim().equals("")) {
                        saveRegistrationId(registrationId);
                        String gcm_result = fetchUrl(gcmWebserviceUrl + "?regId=" + registrationId);
                        // Success is recognised only by the marker text inside the reply.
                        if (gcm_result != null && gcm_result.contains("multiplatformgcmregister")) {
                            prefsEditor.putBoolean("isGcmRegister", true);
                            prefsEditor.commit();
                        }
                    }

                } else {
                    String gcm_result = fetchUrl(gcmWebserviceUrl + "/?regId=" + prefs.getString("regId", ""));
                    if (gcm_result != null && gcm_result.contains("multiplatformgcmregister")) {
                        prefsEditor.putBoolean("isGcmRegister", true);
                        prefsEditor.commit();
                    }
                }
            }

            return true;
        }

        boolean loaded = false;
        /**
         * Stays null if parsing stops before it is read; it is passed on only on the success path,
         * where it is set.
         */
        Boolean hasNewActivity;

        /**
         * Defaults to true so that failures before the flag is read are treated as connection
         * errors.
         */
        boolean allowLogin = true;
        String message = "";
        String link = "";

        String welcomeText = "";

        /**
         * Opens the link in a viewer only when it is not blank, then finishes the activity in
         * either case.
         */
        private void openLinkAndFinish(DialogInterface dialog, int id) {
            if (!link.trim().isEmpty())
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            finish();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Logger.logWithTag("debug", "onPostExecute");
            // Runs on the UI thread after doInBackground; the progress view is hidden for every
            // outcome.
            View progressBar = findViewById(R.id.loading);
            progressBar.setVisibility(View.GONE);
            super.onPostExecute(success);

            if (!success) {

                if (allowLogin)
                    showNoInternetDialog();
                else {
                    // The dialog cannot be cancelled, so its button is the only way out and it
                    // always closes the activity.
                    new AlertDialog.Builder(SplashActivity.this)
                            .setTitle("پیام سیستم")
                            .setMessage(message)
                            .setIcon(getResources().getDrawable(R.drawable.ic_wsmediaplayer_notification_icon))
                            .setPositiveButton("تایید", (dialog, id) -> {
                                openLinkAndFinish(dialog, id);

                            }).setCancelable(false)
                            .show();
                }
            } else {
                // "first" defaults to true, so a fresh install goes to RulesActivity; nothing here
                // clears that flag.
                if (prefs.getBoolean("first", true)) {
                    Intent intent = new Intent(context, RulesActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // The welcome text and new-activity flag from the reply go only to the home
                    // screen.
                    if (prefs.getBoolean("login", false)) {
                        Intent intent = new Intent(context, HomeActivity.class);
                        intent.putExtra("str_welcome", welcomeText);
                        intent.putExtra("isHaveNewActivity", hasNewActivity);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }

                }
            }
        }

        /**
         * Shows the progress view on the UI thread before the background work starts, including on
         * each retry.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.logWithTag("debug", "onPreExecute");
            View progressBar = findViewById(R.id.loading);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing or zero value leaves the system default; any positive value other than 2 selects
     * light, so 3 would also give MODE_NIGHT_NO.
     */
    public void applySavedDarkMode() {
        SharedPreferences prefsInit = getSharedPreferences("init",
                MODE_PRIVATE);
        int darkModeOn = prefsInit.getInt("dark_mode", 0);
        // jika bernilai 1 atau 2 akan di setting ke mode yang sama
        // 1 = light
        // 2 = dark
        if (darkModeOn > 0) {
            AppCompatDelegate.setDefaultNightMode((darkModeOn == 2) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Retry starts a new StartupTask because an AsyncTask instance can run only once; exit
     * dismisses the dialog and finishes.
     */
    public void showNoInternetDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // buton ta'kid arzyabi mojadad
                        new StartupTask().execute();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // buton  inser, khoruj az app
                        dialog.dismiss();
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.error_internet))
                .setPositiveButton(getString(R.string.try_again),
                        dialogClickListener)
                .setNegativeButton(getString(R.string.exit), dialogClickListener)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(final DialogInterface dialog,
                                         final int keyCode, final KeyEvent event) {
                        // The dialog is not cancellable, so back does not dismiss it; releasing
                        // back finishes the activity, and returning false leaves the event
                        // unconsumed.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            finish();
                        }
                        return false;
                    }
                });
        Dialog noInternetDialog = builder.create();
        // Must be requested before show, because window features cannot change once the dialog is
        // displayed.
        noInternetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noInternetDialog.setCancelable(false);
        noInternetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
            }
        });
        noInternetDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the window extend past the screen edges, behind the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Runs before setContentView so the chosen night mode applies when the layout is inflated.
        applySavedDarkMode(); // restore mode layout when startup again

        setContentView(R.layout.splash_layout);

        // These fields must be ready before the task starts, because doInBackground and the
        // dialogs read them.
        prefs = getSharedPreferences("init", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        context = this;
        gcmWebserviceUrl = getString(R.string.gcm_webservice);
        new StartupTask().execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // back is ignored on the splash screen
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
