/*
 * Shows a row for a user who follows the current user and lets the current user follow or unfollow
 * them back. bind writes the name as a bold link to the user's timeline, loads the picture, shows
 * the relative date and sets up the button from the item's following string. A tap on the button
 * changes following at once and refreshes the adapter. A FollowTask or UnfollowTask then posts to
 * the web service through sendFollowRequest, and on the UI thread sets following again from the
 * reply, so a failed request restores the earlier state.
 */
package app.remix;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import app.model.ActivityItem;

import de.hdodenhof.circleimageview.CircleImageView;
import com.multiplatform.helper.ImageLoader2;
import com.multiplatform.helper.Logger;
import com.multiplatform.helper.NoUnderlineSpan;
import com.multiplatform.helper.RelativeTimeFormatter;
import com.multiplatform.microphone.R;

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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class FollowerViewHolder {
    public View rootView;
    public TextView text;
    /**
     * notifyDataSetChanged on this adapter redraws the list after following changes, and its
     * userId is sent as user_id in every request.
     */
    ActivityListAdapter adapter;
    Context context;
    public TextView dateAgo;
    public TextView followButton;


    public CircleImageView thumbnail;
    /**
     * Web service address, read once from the string resources in the constructor; every follow
     * and unfollow request posts to it.
     */
    public String endpoint;

    public FollowerViewHolder(View rootView, ActivityListAdapter adapter) {
        this.rootView = rootView;
        this.adapter = adapter;
        context = rootView.getContext();
        this.endpoint = context.getString(R.string.webservice);
        this.thumbnail = (CircleImageView) rootView.findViewById(R.id.thumbnail);
        this.dateAgo = (TextView) rootView.findViewById(R.id.date_ago);
        this.text = (TextView) rootView.findViewById(R.id.txt);
        this.followButton = (TextView) rootView.findViewById(R.id.btn_follow);
    }

    private void openProfile(final ActivityItem item, View v) {
        ActivityListAdapter.openTimeline(rootView.getContext(), item.userName, item.userId);
    }

    /**
     * Sets "true" before the request so the button changes at once; FollowTask then keeps or
     * reverts the value.
     */
    private void follow(final ActivityItem item, View v) {
        item.following = "true";
        adapter.notifyDataSetChanged();
        new FollowTask(item).execute();
    }

    /**
     * Works like follow in reverse: the unfollowed state shows at once, and UnfollowTask puts
     * "true" back if the request fails.
     */
    private void unfollow(final ActivityItem item, View v) {
        item.following = "false";
        adapter.notifyDataSetChanged();
        new UnfollowTask(item).execute();
    }

    public void bind(final ActivityItem item, int position) {
        SpannableString spannable;
        // The spans below cover 0 to userName.length(), so the name must stay at the start of this
        // string and must not be null.
        spannable = new SpannableString(item.userName + " شمار را دنبال کرد");
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityListAdapter.openTimeline(widget.getContext(), item.userName, item.userId);
            }
        }, 0, item.userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, item.userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new NoUnderlineSpan(), 0, item.userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        text.setText(spannable);
        text.setMovementMethod(LinkMovementMethod.getInstance());

        ImageLoader2.loadProfileImage(item.userImage, thumbnail);
        thumbnail.setOnClickListener(v -> openProfile(item, v));

        dateAgo.setText(RelativeTimeFormatter.describeRelativeDate(item.date));

        // following is a string compared with "true". Any other value shows the blue button, which
        // is wired to follow. A null value throws here.
        if (!item.following.equals("true")) {
            followButton.setBackgroundResource(R.drawable.bg_button_blue_rounded);
            followButton.setText("دنبال کردن");

            followButton.setOnClickListener(v -> follow(item, v));

        } else {
            // Already following: the red button is wired to unfollow.
            followButton.setBackgroundResource(R.drawable.bg_button_red_rounded);
            followButton.setText("دنبال نکردن");
            followButton.setOnClickListener(v -> unfollow(item, v));
        }
    }

    /**
     * Removes escaping so the reply parses as a JSON object. Example: for "{\"result\":true}"
     * wrapped in quotes, step two gives "{"result":true}", step three drops the quote before the
     * brace and step five drops the quote after it, leaving {"result":true}. The order matters:
     * the quotes around the braces only show up as "{ and }" once the backslashes are gone.
     */
    public String cleanResponse(String result) {
        String cleaned = result.replace("\\/", "/");
        cleaned = cleaned.replace("\\\"", "\"");
        cleaned = cleaned.replace("\"{", "{");
        cleaned = cleaned.replace("}\",", "},");
        cleaned = cleaned.replace("}\"", "}");
        return cleaned;
    }

    /**
     * Posts target_user_id, user_id and num as a UTF-8 form and blocks until the reply is read, so
     * it must run off the UI thread, as the tasks do. It returns null on a status other than 200
     * or on a protocol or I/O error. Otherwise it returns the body's lines joined with no
     * separator, after cleanResponse.
     */
    public String sendFollowRequest(int num, String id) {

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(endpoint);

        Logger.logMessage(num);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("target_user_id", id));
        nameValuePairs.add(new BasicNameValuePair("user_id", adapter.userId));
        // num is the only field that differs between the two requests: FollowTask sends 10033 and
        // UnfollowTask sends 10034.
        nameValuePairs.add(new BasicNameValuePair("num", "" + num));

        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httppost.setEntity(entity);

        StringBuilder sb = new StringBuilder();
        try {

            HttpResponse response = httpclient.execute(httppost);
            // Any status other than 200 is handled like a network failure, and the body is not
            // read.
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity responseEntity = response.getEntity();
                InputStream in = responseEntity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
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

        Logger.logMessage(sb.toString());

        return cleanResponse(sb.toString());
    }

    /**
     * Runs the follow request on a background thread. It yields true only when the reply parses as
     * JSON with a "result" member that getBoolean reads as true. A reply that is null, blank,
     * unparseable or has no "result" yields false.
     */
    public class FollowTask extends AsyncTask<Boolean, Boolean, Boolean> {

        ActivityItem item;

        public FollowTask(ActivityItem item) {
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String stringResult = sendFollowRequest(10033, item.userId);

            if (stringResult == null) {
                return false;
            }
            if (!stringResult.trim().equals("")) {
                try {
                    JSONObject jResult = new JSONObject(stringResult);
                    if (jResult.has("result")) {
                        return jResult.getBoolean("result");
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    Logger.logWithTag("JSONException", e.getMessage());
                    return false;
                }
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the UI thread, so the item and the adapter can be changed here. A false
            // result undoes the "true" that follow set.
            item.following = aBoolean ? "true" : "false";
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Does the same background work and reply handling as FollowTask; only the num it sends is
     * different.
     */
    public class UnfollowTask extends AsyncTask<Boolean, Boolean, Boolean> {

        ActivityItem item;

        public UnfollowTask(ActivityItem item) {
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            String stringResult = sendFollowRequest(10034,item.userId);

            if (stringResult == null) {
                return false;
            }
            if (!stringResult.trim().equals("")) {
                try {
                    JSONObject jResult = new JSONObject(stringResult);
                    if (jResult.has("result")) {
                        return jResult.getBoolean("result");
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    Logger.logWithTag("JSONException", e.getMessage());
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Logger.logWithTag("result", aBoolean);
            // The result is inverted: true leaves following at "false", while false, which
            // includes any failed request, restores "true".
            item.following = !aBoolean ? "true" : "false";
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
