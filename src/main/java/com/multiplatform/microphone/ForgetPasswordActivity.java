/*
 * Runs a two-step password reset against the web service. The first step posts the email; a
 * successful SendCodeTask stores the returned identifier and userId and switches to the reset
 * layout with showStep(1). ResetPasswordTask then posts those values with the code and the new
 * password, and closes the activity on success. Both tasks go through postRequest, which adds the
 * device fields, keep the modal progressDialog open while they run, and show failures through
 * showError for three seconds.
 */
package com.multiplatform.microphone;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.multiplatform.helper.DeviceIdHelper;
import com.multiplatform.helper.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends AppCompatActivity {
    LinearLayout sendCodeLayout, resetLayout;
    TextView titleView, errorView;
    Button sendCodeButton, confirmButton, changeEmailButton;

    EditText emailField, codeField, passwordField, confirmField;

    /**
     * Set only by SendCodeTask and sent back by ResetPasswordTask; they stay null until a
     * send-code response has been parsed.
     */
    String identifier, userId;

    ProgressDialog progressDialog;

    String serverUrl;

    /**
     * Returns to the email step; the stored identifier and userId are kept.
     */
    private void onChangeEmailClicked(View view) {
        showStep(0);
    }

    /**
     * The email is checked locally first, so a malformed address never reaches the server.
     */
    private void onSendCodeClicked(View view) {
        if (isValidEmail(emailField.getText().toString())) {
            new SendCodeTask().execute();
        } else {
            showError("ایمیل وارد شده اشتباه است!");
        }
    }

    /**
     * Checks run in order and stop at the first failure: the trimmed code must be exactly 6
     * characters, and the trimmed password must be longer than 6 (e.g. "abc1234" passes, "abc123"
     * fails). The untrimmed password and confirmation must then match.
     */
    private void onConfirmResetClicked(View view) {

        if (codeField.getText().toString().trim().length() != 6) {
            showError("کد تایید وارد شده باید 6 رقمی باشد!");
            return;
        }

        if (passwordField.getText().toString().trim().length() <= 6) {
            showError(getString(R.string.error_pass));
            return;
        }

        if (!passwordField.getText().toString().equals(confirmField.getText().toString())) {
            showError("رمز های عبور وارد شده همخوانی ندارند!");
            return;
        }

        new ResetPasswordTask().execute();
    }

    /**
     * Does the same rewriting as FollowListActivity.unescapeJson, turning quoted embedded objects
     * into nested JSON.
     */
    public String unescapeJson(String resultJson) {
        resultJson = resultJson.replace("\\/", "/");
        resultJson = resultJson.replace("\\\"", "\"");
        resultJson = resultJson.replace("\"{", "{");
        resultJson = resultJson.replace("}\",", "},");
        resultJson = resultJson.replace("}\"", "}");
        return resultJson;
    }

    /**
     * Sends the caller's fields plus the device identifier (under two names), num and
     * version_code, and blocks until the reply arrives; returns null on a non-200 status or an I/O
     * failure.
     */
    public String postRequest(int num, List<NameValuePair> params) {
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(this.serverUrl);

        UrlEncodedFormEntity entity = null;

        // Copied first, so the caller's list is not changed by the fields added below.
        params = new ArrayList<>(params);
        params.add(new BasicNameValuePair("imei", DeviceIdHelper.getDeviceIdentifier(this)));
        params.add(new BasicNameValuePair("device_id", DeviceIdHelper.getDeviceIdentifier(this)));
        params.add(new BasicNameValuePair("num", num + ""));
        params.add(new BasicNameValuePair("version_code", String.valueOf(43)));

        try {
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        request.setEntity(entity);

        // Making HTTP Post
        StringBuilder response = new StringBuilder();

        try {
            HttpResponse httpResponse = client.execute(request);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream is = httpResponse.getEntity().getContent();
                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = bufferReader.readLine()) != null) {
                    response.append(line);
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

        Logger.logWithTag("json", response.toString());
        return unescapeJson(response.toString());
    }

    /**
     * Shows the message and starts a 3000 ms timer that hides it again; onTick does nothing, and
     * the 1000 ms interval only paces unused ticks.
     */
    public void showError(String errorMsg) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(errorMsg);

        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                try {
                    if (errorView != null)
                        errorView.setVisibility(View.GONE);
                } catch (Exception ignored) {

                }

            }
        }.start();
    }

    /**
     * Step 1 shows the new-password layout, and every other value shows the email layout; both
     * clear any visible error.
     */
    public void showStep(int step) {
        if (step == 1) {
            titleView.setText("تعیین رمز عبور جدید");
            sendCodeLayout.setVisibility(View.GONE);
            resetLayout.setVisibility(View.VISIBLE);
        } else {
            titleView.setText("فراموشی رمز عبور");
            sendCodeLayout.setVisibility(View.VISIBLE);
            resetLayout.setVisibility(View.GONE);
        }
        errorView.setVisibility(View.GONE);
    }

    public boolean isValidEmail(final String email) {
        Pattern pattern = Pattern.compile("^[(a-zA-Z-0-9-\\_\\+\\.)]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forget_password);

        serverUrl = getString(R.string.webservice);

        sendCodeLayout = (LinearLayout) findViewById(R.id.rl_send_code);
        resetLayout = (LinearLayout) findViewById(R.id.rl_reset_password);

        titleView = (TextView) findViewById(R.id.title);
        errorView = (TextView) findViewById(R.id.error_msg);

        sendCodeButton = (Button) findViewById(R.id.send_code_btn);
        confirmButton = (Button) findViewById(R.id.confirm_reset_btn);
        changeEmailButton = (Button) findViewById(R.id.change_email_btn);

        // showStep touches only the layouts, title and error view, so it can run before the input
        // fields are looked up.
        showStep(0);

        changeEmailButton.setOnClickListener(view -> onChangeEmailClicked(view));
        sendCodeButton.setOnClickListener(view -> onSendCodeClicked(view));
        confirmButton.setOnClickListener(view -> onConfirmResetClicked(view));

        emailField = (EditText) findViewById(R.id.email_et);

        codeField = (EditText) findViewById(R.id.verification_code_et);
        passwordField = (EditText) findViewById(R.id.pass_et);
        confirmField = (EditText) findViewById(R.id.pass_conf_et);

        progressDialog = new ProgressDialog(ForgetPasswordActivity.this);
        // Not cancelable, so the user cannot dismiss it mid-request; each task dismisses it in
        // onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("لطفا کمی صبر نمایید...");
    }

    @SuppressLint("StaticFieldLeak")
    public class SendCodeTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Starts as the connection-error text and is replaced by the server's message once the
         * JSON has been parsed.
         */
        String errorMessage;

        public SendCodeTask() {
            errorMessage = getString(R.string.connection_error);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("email", emailField.getText().toString().trim()));
            String response = postRequest(10036, params);
            if (response == null || response.trim().equals("")) return false;

            try {
                JSONObject resultObj = new JSONObject(response);
                // The message, identifier and userId are stored before result is read, so a reply
                // with result false still overwrites them. A missing key throws and returns false,
                // keeping whatever message was already read.
                errorMessage = resultObj.getString("message");
                identifier = resultObj.getString("identifier");
                userId = resultObj.getString("userId");
                return resultObj.getBoolean("result");
            } catch (JSONException e) {
                Logger.logWithTag("JSONException", e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            progressDialog.dismiss();
            if (!success) {
                showError(errorMessage);
            } else {
                showStep(1);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {

        String errorMessage;

        public ResetPasswordTask() {
            errorMessage = getString(R.string.connection_error);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("email", emailField.getText().toString().trim()));
            params.add(new BasicNameValuePair("code", codeField.getText().toString().trim()));
            params.add(new BasicNameValuePair("identifier", identifier));
            params.add(new BasicNameValuePair("user_id", userId));
            // The trimmed password is sent, the same value that was length-checked in
            // onConfirmResetClicked.
            params.add(new BasicNameValuePair("password", passwordField.getText().toString().trim()));
            String response = postRequest(10037, params);
            if (response == null || response.trim().equals("")) return false;

            try {
                JSONObject resultObj = new JSONObject(response);
                errorMessage = resultObj.getString("message");
                // A parse failure or missing key falls through to false and shows the last message
                // set, by default the connection error.
                return resultObj.getBoolean("result");
            } catch (JSONException e) {
                Logger.logWithTag("JSONException", e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            progressDialog.dismiss();
            if (!success) {
                showError(errorMessage);
            } else {
                Toast.makeText(ForgetPasswordActivity.this, "رمز عبور شما باموفقیت تغییر کرد!", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
    }
}
