/*
 * Shows one user in a follow list: the name as a bold link to that user's timeline, the profile
 * picture, and a button to follow or unfollow. The date view is hidden. A tap on the button flips
 * the boolean following at once and refreshes the adapter. A FollowTask or UnfollowTask then posts
 * to the web service through sendFollowRequest, and on the UI thread it sets following from the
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

import app.model.FollowItem;

import de.hdodenhof.circleimageview.CircleImageView;
import com.multiplatform.helper.ImageLoader2;
import com.multiplatform.helper.Logger;
import com.multiplatform.helper.NoUnderlineSpan;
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

class FollowingViewHolder {
    public View rootView;
    public CircleImageView thumbnail;
    public TextView dateAgo;
    public TextView text;
    /**
     * Supplies userId for the user_id field and is refreshed with notifyDataSetChanged whenever
     * following changes.
     */
    FollowAdapter adapter;
    Context context;
    public TextView followButton;

    /**
     * Read once from the string resources in the constructor; every request from this row posts to
     * it.
     */
    public String endpoint;

    public FollowingViewHolder(View rootView, FollowAdapter adapter) {
        this.rootView = rootView;
        this.adapter = adapter;
        context = rootView.getContext();
        this.endpoint = context.getString(R.string.webservice);

        this.thumbnail = (CircleImageView) rootView.findViewById(R.id.thumbnail);
        this.dateAgo = (TextView) rootView.findViewById(R.id.date_ago);
        this.text = (TextView) rootView.findViewById(R.id.txt);
        this.followButton = (TextView) rootView.findViewById(R.id.btn_follow);
    }

    private void openProfile(final FollowItem item, View v) {
        ActivityListAdapter.openTimeline(rootView.getContext(), item.userName, item.userId);
    }

    /**
     * Shows the followed state before the server answers; FollowTask keeps or reverts it.
     */
    private void follow(final FollowItem item, View v) {
        item.following = true;
        adapter.notifyDataSetChanged();
        new FollowTask(item).execute();
    }

    /**
     * Shows the unfollowed state at once; UnfollowTask sets true again if the request fails.
     */
    private void unfollow(final FollowItem item, View v) {
        item.following = false;
        adapter.notifyDataSetChanged();
        new UnfollowTask(item).execute();
    }

    public void bind(final FollowItem item, int position) {
        SpannableString spannable;
        // The text is the name alone, so each span covers the whole string; userName must not be
        // null.
        spannable = new SpannableString(item.userName);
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

        // Rows in this list have no date, so the view is removed from the layout.
        dateAgo.setVisibility(View.GONE);

        // following is a boolean field here: false shows the blue button wired to follow, and true
        // shows the red button wired to unfollow.
        if (!item.following) {
            followButton.setBackgroundResource(R.drawable.bg_button_blue_rounded);
            followButton.setText("دنبال کردن");

            followButton.setOnClickListener(v -> follow(item, v));

        } else {
            followButton.setBackgroundResource(R.drawable.bg_button_red_rounded);
            followButton.setText("دنبال نکردن");
            followButton.setOnClickListener(v -> unfollow(item, v));
        }
    }

    /**
     * Removes escaping so the reply parses as a JSON object. Example: a\/b becomes a/b in the
     * first step. A body such as "{\"result\":false}" in quotes loses its backslashes in step two,
     * and then the quote before { and the quote after } in steps three and five, leaving
     * {"result":false}.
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
     * A blocking POST of target_user_id, user_id and num as a UTF-8 form; it must run on a
     * background thread. It returns null on a non-200 status or on a protocol or I/O error.
     * Otherwise it returns the body lines joined with no separator and passed through
     * cleanResponse.
     */
    public String sendFollowRequest(int num, String id) {

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(endpoint);

        Logger.logMessage(num);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("target_user_id", id));
        nameValuePairs.add(new BasicNameValuePair("user_id", adapter.userId));
        // FollowTask passes 10033 and UnfollowTask passes 10034; nothing else in the request
        // differs.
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
            // Only 200 counts as success; any other code returns null without reading the body.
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
     * Sends the follow request off the UI thread. It yields true only for a JSON reply whose
     * "result" member getBoolean reads as true. A reply that is null, blank or unparseable, or
     * that has no "result", yields false.
     */
    public class FollowTask extends AsyncTask<Boolean, Boolean, Boolean> {

        FollowItem item;

        public FollowTask(FollowItem item) {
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
            // Runs on the UI thread after doInBackground. A false result reverts the true that
            // follow set.
            item.following = aBoolean;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Does the same background work and reply parsing as FollowTask, but sends num 10034.
     */
    public class UnfollowTask extends AsyncTask<Boolean, Boolean, Boolean> {

        FollowItem item;

        public UnfollowTask(FollowItem item) {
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
            // Inverted on purpose: success leaves following false, while a failure, including a
            // null or unparsable reply, restores true.
            item.following = !aBoolean;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
