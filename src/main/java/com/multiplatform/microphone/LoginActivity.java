/*
 * Runs the login screen: it checks the terms checkbox and the email and password fields on the UI
 * thread, then starts LoginTask, which posts the credentials and the device identifier to the web
 * service and reads back a JSON array. On success the task caches the returned profile in the
 * "init" preferences through the shared prefsEditor, then opens HomeActivity and closes this
 * screen. The view fields, prefs and prefsEditor are all set in onCreate, and both the task and
 * the click handlers rely on them. A billing inventory listener compares purchases against the
 * stored "level" before it marks the user as logged in.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.multiplatform.helper.ActivityHelper;
import com.multiplatform.helper.DeviceIdHelper;
import com.multiplatform.helper.Logger;
import com.multiplatform.microphone.billing.BillingHelper;
import com.multiplatform.microphone.billing.IabResult;
import com.multiplatform.microphone.billing.Inventory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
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

public class LoginActivity extends AppCompatActivity {

    EditText emailField;
    Button loginButton;
    Button registerButton;
    EditText passwordField;
    /**
     * Both fields point at the "init" preferences file; the editor is shared by LoginTask and
     * inventoryListener, and every write through it is committed at once.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Context context;
    String webServiceUrl;
    TextView passwordRecovery;
    boolean busy = false;

    /**
     * Blocks on network I/O, so it must run off the main thread; LoginTask calls it from
     * doInBackground. It returns the cleaned response body for HTTP 200, and null for any other
     * status or an I/O failure, so callers treat null as a connection error.
     */
    @SuppressLint("MissingPermission")
    public String requestLogin(int num) {
        String jsonResult = null;
        InputStream inputStream = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(webServiceUrl);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The same device identifier is sent under both the "imei" and "device_id" keys.
        nameValuePairs.add(new BasicNameValuePair("imei", DeviceIdHelper.getDeviceIdentifier(context)));
        nameValuePairs.add(new BasicNameValuePair("device_id", DeviceIdHelper.getDeviceIdentifier(context)));
        // The email and password are trimmed before sending; "num" carries the caller's argument,
        // and LoginTask passes 2.
        nameValuePairs.add(new BasicNameValuePair("email", emailField.getText().toString().trim() + ""));
        nameValuePairs.add(new BasicNameValuePair("password", passwordField.getText().toString().trim() + ""));
        nameValuePairs.add(new BasicNameValuePair("num", "" + num));
        // The fixed version code is sent as a decimal string.
        nameValuePairs.add(new BasicNameValuePair("version_code", String.valueOf(43)));
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setEntity(entity);
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int currentCode = httpResponse.getStatusLine().getStatusCode();
            if (currentCode == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                inputStream = httpEntity.getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                // The response lines are joined with no separator, because readLine drops the
                // newlines. This is harmless for JSON, where newlines are only whitespace.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                jsonResult = stringBuilder.toString();
                jsonResult = cleanJson(jsonResult);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (jsonResult);
    }

    // Unwraps JSON objects that the server sends as escaped strings
    public String cleanJson(String json) {
        // Unescaping the quotes first is what creates the "{ and }" pairs that the later
        // replacements strip. For example, "data":"{\"x\":\"y\"}" becomes "data":"{"x":"y"}" and
        // then "data":{"x":"y"}. The replacements run over the whole text, not only over the
        // wrapped objects.
        json = json.replace("\\/", "/");
        json = json.replace("\\\"", "\"");
        json = json.replace("\"{", "{");
        json = json.replace("}\",", "},");
        json = json.replace("}\"", "}");
        return json;
    }

    /**
     * Runs the login request in the background and records why it failed in errorCode: 1 means a
     * null or blank response, 2 means the result was "false", 5 means the result was "false_imei",
     * and 4 means the JSON could not be parsed or a key was missing. onPostExecute reads this code
     * on the UI thread.
     */
    public class LoginTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int errorCode = 0;
        @Override
        protected Boolean doInBackground(Boolean... params) {
            String response = requestLogin(2);

            if (response == null) {
                errorCode = 1;
                return false;
            } else {
                // A blank body counts as a connection error, the same as null, because neither can
                // be parsed.
                if (response.trim().equals("")) {
                    errorCode = 1;
                    return false;
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // Each element is checked in order, and the first one marked "false" or
                        // "false_imei" ends the task at once. Preferences written for earlier
                        // elements stay committed. An empty array skips the loop and returns true
                        // without storing any profile.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String result = jsonObject.getString("result");
                            result = result.trim();
                            if (result.equals("false")) {
                                errorCode = 2;
                                return false;
                            } else if (result.equals("false_imei")) {
                                errorCode = 5;
                                return false;
                            } else {
                                // The email is saved exactly as typed, without trimming, and the
                                // saved password is set to the empty string.
                                prefsEditor.putString("email", emailField.getText().toString()).commit();
                                prefsEditor.putString("password", "").commit();
                                result = jsonObject.getString("image_user_app");
                                prefsEditor.putString("image", result.trim()).commit();
                                // The getInt call throws JSONException if the value is missing or
                                // not numeric, which gives errorCode 4. The number is stored as a
                                // string under "level", and inventoryListener compares it with
                                // "1", "2" and "3".
                                int price = jsonObject.getInt("music_type_price");
                                Logger.logWithTag("priceeee", String.valueOf(price));
                                prefsEditor.putString("level", String.valueOf(price)).commit();
                                result = jsonObject.getString("first_name_app");
                                prefsEditor.putString("first_name", result.trim()).commit();
                                result = jsonObject.getString("view_name_app");
                                prefsEditor.putString("view_name", result.trim()).commit();
                                result = jsonObject.getString("status_app");
                                prefsEditor.putString("status", result.trim()).commit();
                                result = jsonObject.getString("birthday_app");
                                prefsEditor.putString("birthday", result.trim()).commit();
                                result = jsonObject.getString("province_app");
                                prefsEditor.putString("province", result.trim()).commit();
                                result = jsonObject.getString("city_app");
                                prefsEditor.putString("city", result.trim()).commit();
                                result = jsonObject.getString("gender_app");
                                prefsEditor.putString("gender", result.trim()).commit();
                                result = jsonObject.getString("singer_counter_app");
                                prefsEditor.putString("singer_counter", result.trim()).commit();
                                result = jsonObject.getString("profile_like_app");
                                prefsEditor.putString("profile_like", result.trim()).commit();
                                result = jsonObject.getString("singer_like_app");
                                prefsEditor.putString("singer_like", result.trim()).commit();
                                result = jsonObject.getString("user_id");
                                prefsEditor.putString("user_id", result.trim()).commit();
                                // Sets every flag from help0 to help15 to true on each login.
                                prefsEditor.putBoolean("help0", true).commit();
                                prefsEditor.putBoolean("help1", true).commit();
                                prefsEditor.putBoolean("help2", true).commit();
                                prefsEditor.putBoolean("help3", true).commit();
                                prefsEditor.putBoolean("help4", true).commit();
                                prefsEditor.putBoolean("help5", true).commit();
                                prefsEditor.putBoolean("help6", true).commit();
                                prefsEditor.putBoolean("help7", true).commit();
                                prefsEditor.putBoolean("help8", true).commit();
                                prefsEditor.putBoolean("help9", true).commit();
                                prefsEditor.putBoolean("help10", true).commit();
                                prefsEditor.putBoolean("help11", true).commit();
                                prefsEditor.putBoolean("help12", true).commit();
                                prefsEditor.putBoolean("help13", true).commit();
                                prefsEditor.putBoolean("help14", true).commit();
                                prefsEditor.putBoolean("help15", true).commit();

                                // Resets the score state on each login.
                                prefsEditor.putInt("score_repeat", 0).commit();
                                prefsEditor.putBoolean("set_score", false).commit();
                            }
                        }
                    } catch (JSONException e) {
                        errorCode = 4;
                        return false;
                    }
                    return true;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            emailField.setEnabled(true);
            passwordField.setEnabled(true);
            progressDialog.dismiss();
            if (result) {
                prefsEditor.putBoolean("login", true).commit();
                errorMessage.setText(getString(R.string.login_complete));
                Toast.makeText(context, getString(R.string.login_complete), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(context, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                // Failure codes 1, 2 and 4 each set the matching message and show a toast, and
                // both the error container and the toast use the same string resource.
                errorContainer.setVisibility(View.VISIBLE);
                if (errorCode == 1) {
                    errorMessage.setText(getString(R.string.connection_error));
                    Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (errorCode == 2) {
                    errorMessage.setText(getString(R.string.login_fail));
                    Toast.makeText(context, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                }

                if (errorCode == 4) {
                    errorMessage.setText(getString(R.string.programm_error));
                    Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                }
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emailField.setEnabled(false);
            passwordField.setEnabled(false);
            progressDialog.show();
        }

    }

    /**
     * Called when a billing inventory query finishes. A failed query shows an error and stops.
     * Otherwise, for level "1", "2" or "3" it needs a purchase of "bronze", "silver" or "gold"
     * respectively. If that purchase is missing it shows the duplicate_account message and stops
     * without logging in.
     */
    BillingHelper.OnInventoryListener inventoryListener = new
        BillingHelper.OnInventoryListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                Log.d("", "Query inventory finished.");

                if (result.isFailure()) {
                    errorMessage.setText(getString(R.string.error_connection_bazaar));
                    Toast.makeText(context, getString(R.string.error_connection_bazaar), Toast.LENGTH_SHORT).show();
                    return;
                }
                    // Bronz
                if(prefs.getString("level", "0").trim().equals("1")) {
                    if (inventory.getPurchase("bronze") == null) {
                        errorMessage.setText(getString(R.string.duplicate_account));
                        Toast.makeText(context, getString(R.string.duplicate_account), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Silver
                if(prefs.getString("level", "0").trim().equals("2")) {
                    if (inventory.getPurchase("silver") == null) {
                        errorMessage.setText(getString(R.string.duplicate_account));
                        Toast.makeText(context, getString(R.string.duplicate_account), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Gold
                if(prefs.getString("level", "0").trim().equals("3")) {
                    if (inventory.getPurchase("gold") == null) {
                        errorMessage.setText(getString(R.string.duplicate_account));
                        Toast.makeText(context, getString(R.string.duplicate_account), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }


                // This is the same success path as LoginTask.onPostExecute: it sets the login
                // flag, starts HomeActivity on top and finishes this screen.
                prefsEditor.putBoolean("login", true).commit();
                errorMessage.setText(getString(R.string.login_complete));
                Toast.makeText(context, getString(R.string.login_complete), Toast.LENGTH_SHORT).show();
                Intent intent1 = new Intent(context, HomeActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent1);
                finish();

                Log.d("", "Initial inventory query finished; enabling main UI.");

            }
        };

    ProgressDialog progressDialog;
    ImageView passwordIcon;
    ImageView emailIcon;
    TextView errorMessage;
    RelativeLayout errorContainer;

    public boolean isValidEmail(String email) {
        if (Pattern.compile("^[(a-zA-Z-0-9-\\_\\+\\.)]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}$").matcher(email).matches()) {
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        context = this;
        webServiceUrl = getString(R.string.webservice);
        prefs = getSharedPreferences("init", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        loginButton = (Button) findViewById(R.id.login_btn);
        registerButton = (Button) findViewById(R.id.register_btn);
        passwordRecovery = (TextView) findViewById(R.id.password_recovery);
        // Loads the font from the font1.ttf asset and applies it to both buttons and the recovery
        // link.
        Typeface font = Typeface.createFromAsset(getAssets(), "font1.ttf");
        loginButton.setTypeface(font);
        registerButton.setTypeface(font);
        passwordRecovery.setTypeface(font);
        // Opens the password recovery screen without finishing this one, so Back returns to the
        // login screen.
        passwordRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });
        ActivityHelper.setup(this);

        passwordField = (EditText) findViewById(R.id.pass_et);
        emailField = (EditText) findViewById(R.id.email_et);
        passwordIcon = (ImageView) findViewById(R.id.img_pass);
        emailIcon = (ImageView) findViewById(R.id.img_email);
        errorMessage = (TextView) findViewById(R.id.error_msg);
        // The link movement method makes any links in the error text clickable.
        errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
        errorContainer = (RelativeLayout) findViewById(R.id.error_cnt);
        // The dialog cannot be cancelled, so the user cannot dismiss it while the request runs.
        // LoginTask shows and dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        passwordIcon.setImageResource(R.drawable.login_pass_icon_off);
        // INVISIBLE keeps the error area's space in the layout, so the form does not shift when an
        // error first appears.
        errorContainer.setVisibility(View.INVISIBLE);
        // The icon next to each field shows whether that field has focus.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    passwordIcon.setImageResource(R.drawable.login_pass_icon);
                else
                    passwordIcon.setImageResource(R.drawable.login_pass_icon_off);
            }
        });

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) emailIcon.setImageResource(R.drawable.login_email_icon);
                else emailIcon.setImageResource(R.drawable.login_email_icon_off);
            }
        });
        // Starts registration with a fade transition and finishes this activity, so Back from
        // registration does not return here.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, RegisterActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        findViewById(R.id.btn_read_laws).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this , RulesActivity.class));
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The terms checkbox is checked before the fields, and no request is sent unless
                // it is ticked.
                if (((CheckBox) findViewById(R.id.chk_laws)).isChecked()) {
                    // The checks run in a fixed order and only the first failure is shown: both
                    // fields empty, email empty, password empty, email invalid, and password too
                    // short. All of them use trimmed text.
                    if (emailField.getText().toString().trim().length() == 0 && passwordField.getText().toString().trim().length() == 0) {
                        errorContainer.setVisibility(View.VISIBLE);
                        errorMessage.setText(getString(R.string.error_all_empty));
                    } else if (emailField.getText().toString().trim().length() == 0) {
                        errorContainer.setVisibility(View.VISIBLE);
                        errorMessage.setText(getString(R.string.error_email_empty));
                    } else if (passwordField.getText().toString().trim().length() == 0) {
                        errorContainer.setVisibility(View.VISIBLE);
                        errorMessage.setText(getString(R.string.error_pass_empty));
                    } else if (!isValidEmail(emailField.getText().toString().trim())) {
                        errorContainer.setVisibility(View.VISIBLE);
                        errorMessage.setText(getString(R.string.error_email));
                    } else if (passwordField.getText().toString().trim().length() <= 6) {
                        errorContainer.setVisibility(View.VISIBLE);
                        errorMessage.setText(getString(R.string.error_pass));
                    } else {
                        // Each valid tap starts a new LoginTask.
                        new LoginTask().execute();
                    }
                } else {
                    errorContainer.setVisibility(View.VISIBLE);
                    // Shown when the terms checkbox is not ticked.
                    errorMessage.setText("\u0627\u06af\u0631 \u0628\u0627 \u0642\u0648\u0627\u0646\u06cc\u0646 \u0645\u0634\u06a9\u0644\u06cc \u0646\u062f\u0627\u0631\u06cc\u062f \u0622\u0646\u0631\u0627 \u0642\u0628\u0648\u0644 \u06a9\u0646\u06cc\u062f");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        prefs = getSharedPreferences("init", MODE_PRIVATE);
        if (prefs.getBoolean("wake", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onResume();
    }
}
