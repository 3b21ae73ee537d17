/*
 * Binds a list of Post records into rows of a music feed and runs each row's follow, like, edit,
 * report and delete actions against one web service. getView fills a recycled row through
 * FeedHolder and attaches click handlers. These handlers change the Post in place and start
 * AsyncTask subclasses. The tasks post form data through sendPostRequest or sendFollowRequest on a
 * worker thread, then confirm or roll back the row in onPostExecute. items is the list on screen
 * and allItems the full list, and RemixFilter swaps items for a copy filtered by title or artist.
 * Many handlers cast context or activity to HomeActivity, so the adapter has to be hosted by that
 * activity.
 */
package app.remix;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.Post;

import com.multiplatform.helper.DoubleClickListener;
import com.multiplatform.helper.ImageLoader2;
import com.multiplatform.helper.Logger;
import com.multiplatform.helper.RelativeTimeFormatter;
import com.multiplatform.microphone.CommentListActivity;
import com.multiplatform.microphone.HomeActivity;
import com.multiplatform.microphone.LikeListActivity;
import com.multiplatform.microphone.ProfileActivity;
import com.multiplatform.microphone.R;
import com.multiplatform.microphone.TimeLineOtherActivity;
import com.multiplatform.microphone.dialog.BoosterInfoDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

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

/**
 * This class is responsible to create views in music explorer list.
 */

abstract public class RemixListAdapter2 extends BaseAdapter implements Filterable {

    /**
     * Starts the external viewer for downloads, opens the booster info dialog and is passed to
     * FeedHolder.bindMediaPlayer; the download click also casts it to HomeActivity.
     */
    private Activity activity;
    // list of post items
    public LinkedList<Post> items;
    /**
     * The full unfiltered list. RemixFilter always searches this list, so successive queries never
     * narrow an earlier result.
     */
    public LinkedList<Post> allItems;
    // true while the like animation is running
    public boolean animating;
    /**
     * Holds the animators built by the most recent animateLike call; each call replaces them, so
     * they never refer to an earlier row's animation.
     */
    ObjectAnimator alphaAnimator;
    ObjectAnimator scaleXAnimator;
    int pendingPosition = 0;
    // webservice url
    String serviceUrl = "";
    // report & edit will be done from these inputs
    EditText reportInput, editInput;
    // edit, report input boxes will be shown in these dialogs
    Dialog editDialog, reportDialog;
    // context for this class. Mostly this is the home activity.
    public Context context;
    private LayoutInflater inflater = null;
    /**
     * The "init" preferences supply the signed-in user_id (default "0"), the help tip flags and
     * the user's level, which the share menu checks.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    // A variable that is used by Nested classes
    RemixListAdapter2 owner;
    // A variable that is used by Nested classes
    RemixListAdapter2 self;
    /**
     * Public flag that callers outside this class may read or set.
     */
    public boolean busy = false;
    /**
     * Created lazily by getFilter and reused for every query.
     */
    private Filter filter;
    // Layout of items in explorer list.
    private int rowLayout = R.layout.row_remix_explorer;

    /**
     * Constructor of the adapter
     * @param parentActivity Parent activity of the adapter
     * @param feedItems Items of the list
     * @param context Context of the adapter. Mostly current activity or home activity
     */
    public RemixListAdapter2(Activity parentActivity, LinkedList<Post> feedItems, Context context) {
        activity = parentActivity;
        this.context = context;
        owner = this;
        // Every request posts to this single endpoint, and the num form field selects the
        // operation.
        serviceUrl = this.context.getString(R.string.webservice);
        // items and allItems start as the same LinkedList instance, so until a filter runs, a
        // change made through either field is seen by both.
        items = feedItems;
        allItems = feedItems;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = this.context.getSharedPreferences("init", Context.MODE_PRIVATE);
        // One editor is kept for the adapter's lifetime; getView uses it to record that a help tip
        // was shown.
        prefsEditor = prefs.edit();
        self = this;
    }

    /**
     * Just shows the Boosting styles explanation dialog
     * @param position Position of the item
     * @param view Item that is clicked
     */
    private void showStyleDialog(int position, View view) {
        // A post that is both highlighted and special opens the special mode here, even though
        // getView paints it with the highlight background.
        new BoosterInfoDialog(context).showForMode(activity, items.get(position).special? BoosterInfoDialog.Mode.special: BoosterInfoDialog.Mode.highlight);
    }
    /**
     * Follow request will be sent to server & item will be updated
     * @param position Position of the item
     * @param view Item that is clicked
     */
    private void followUser(int position, View view) {
        // Optimistic update: the flag flips and the row redraws before the request finishes.
        // FollowTask.onPostExecute then stores the server's answer, so a failed follow sets
        // isFollowing back to false.
        new FollowTask(position).execute();
        items.get(position).isFollowing = true;
        self.notifyDataSetChanged();
    }
    /**
     * Unfollow request will be sent to server & item will be updated
     * @param position Position of the item
     * @param view Item that is clicked
     */
    private void unfollowUser(int position, View view) {
        // Same optimistic pattern. UnfollowTask stores the negated result, so a failed request
        // sets isFollowing back to true.
        new UnfollowTask(position).execute();
        items.get(position).isFollowing = false;
        self.notifyDataSetChanged();
    }
    /**
     * Does the like jump animation on the like button.
     * @param likeState If it is liked or not
     * @param likeImage The like button's image view
     * @param position Position of the like item
     */
    public void animateLike(String likeState, View likeImage, int position) {

        ObjectAnimator scaleYAnimator;
        // liked is flipped inside each branch before anything animates, so callers must read the
        // old state first; onDoubleClick picks its server action before calling this. A liked post
        // ("1") fades and shrinks the image from 1 to 0 over 500 ms. Any other value makes it grow
        // and fade in.
        if (likeState.trim().contains("1")) {

            items.get(position).liked = "0";
            alphaAnimator = ObjectAnimator.ofFloat(likeImage, "alpha", 1.0f, 0.0f).setDuration(500);
            scaleXAnimator = ObjectAnimator.ofFloat(likeImage, "scaleX", 1.0f, 0f).setDuration(500);
            scaleYAnimator = ObjectAnimator.ofFloat(likeImage, "scaleY", 1.0f, 0f).setDuration(500);

        } else {

            items.get(position).liked = "1";
            alphaAnimator = ObjectAnimator.ofFloat(likeImage, "alpha", 0.0f, 1.0f).setDuration(500);
            scaleXAnimator = ObjectAnimator.ofFloat(likeImage, "scaleX", 0.0f, 1f).setDuration(500);
            scaleYAnimator = ObjectAnimator.ofFloat(likeImage, "scaleY", 0.0f, 1f).setDuration(500);

        }

        // Only scaleX carries the listener. All three animators share the 500 ms duration, so its
        // start and end stand for the whole jump, and animating is true in between.
        scaleXAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                likeImage.setVisibility(View.VISIBLE);
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        alphaAnimator.start();
        scaleXAnimator.start();
        scaleYAnimator.start();
    }

    /**
     * Remove additional slashes for the JSON
     * @param string the JSON string
     * @return unescaped string
     */
    public String unescapeJson(String string) {
        // Strips one level of string escaping so embedded objects parse as JSON. For example,
        // ["{\"result\":\"true\"}"] becomes ["{"result":"true"}"] after the quote step, then
        // [{"result":"true"}"] after the "{ step, and finally [{"result":"true"}] after the }"
        // step. The }", rule runs before }" so commas between objects are kept.
        String result = string;
        result = result.replace("\\/", "/");
        result = result.replace("\\\"", "\"");
        result = result.replace("\"{", "{");
        result = result.replace("}\",", "},");
        result = result.replace("}\"", "}");
        return result;
    }

    /**
     * Shows a dialog to ask user about deleting the music. If user click yes in dialog we will delete it.
     * @param position Position of the item in the list
     */
    public void confirmDelete(final int position) {
        // Only the positive button starts DeleteTask. The negative button's value matches no case,
        // so the dialog just closes.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        new DeleteTask(position).execute();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.delete)).setMessage(context.getString(R.string.delete_desc)).setPositiveButton(context.getString(R.string.yes), dialogClickListener).setNegativeButton(context.getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Shows the edit dialog to user(edit description of the music)
     * @param position Position of the item in the list.
     */
    @SuppressLint("ResourceAsColor")
    public void showEditDialog(final int position) {


        editDialog = new Dialog(context);
        editDialog.setTitle(context.getString(R.string.edit_title));
        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content is set.
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.dialog_edit);

        editDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));

        editInput = (EditText) editDialog.findViewById(R.id.edit_et);
        // The input is prefilled with the current description so the user edits it instead of
        // retyping it.
        editInput.setText(items.get(position).content);
        Button editBtn = (Button) editDialog.findViewById(R.id.edit_btn);
        editBtn.setTypeface(Typeface.createFromAsset(context.getAssets(), "font1.ttf"));
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A description with fewer than 10 non-space characters is refused with a toast
                // and the dialog stays open. For example, "  short  " trims to 5 characters and is
                // rejected.
                if (editInput.getText().toString().trim().length() < 10) {
                    Toast.makeText(context, context.getString(R.string.music_desc_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                // EditTask reads the new text later from the editInput field in sendPostRequest,
                // so that field must still refer to this dialog's input when the task runs.
                editDialog.dismiss();
                new EditTask(position).execute();

            }
        });

        editDialog.show();

    }
    /**
     * Shows the report dialog to user
     * @param position Position of the item in the list.
     */
    @SuppressLint("ResourceAsColor")
    public void showReportDialog(final int position) {
        // Each call builds a fresh dialog and replaces reportInput, which ReportTask later reads
        // in sendPostRequest.
        reportDialog = new Dialog(context);
        reportDialog.setTitle(context.getString(R.string.report));
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.setContentView(R.layout.dialog_report);

        reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));

        reportInput = (EditText) reportDialog.findViewById(R.id.report_et);
        Button reportBtn = (Button) reportDialog.findViewById(R.id.report_btn);
        reportBtn.setTypeface(Typeface.createFromAsset(context.getAssets(), "font1.ttf"));
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only empty or whitespace-only text is refused; a report of any other length is
                // accepted.
                if (reportInput.getText().toString().trim().length() == 0) {
                    Toast.makeText(context, context.getString(R.string.report_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                reportDialog.dismiss();
                new ReportTask(position).execute();

            }
        });

        reportDialog.show();


    }
    /**
     * Send data into server by Follow/Unfollow post
     * @param num It can be 10033 for follow or 10034 for Unfollow
     * @param id User id of user that we want to Follow/Unfollow. This is Receiving and the sender is prefs.getString("user_id", "0")
     * @return jsonString from server
     */
    public String sendFollowRequest(int num, String id) {

        // This is a blocking network call, made from the doInBackground of FollowTask and
        // UnfollowTask. It posts target_user_id, the signed-in user_id (default "0") and num as a
        // UTF-8 form.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serviceUrl);
        Logger.logMessage(num);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("target_user_id", id));
        nameValuePairs.add(new BasicNameValuePair("user_id", "" + prefs.getString("user_id", "0")));
        nameValuePairs.add(new BasicNameValuePair("num", ""+num));

        // Url Encoding the POST parameters
        UrlEncodedFormEntity urlEncodedFormEntity = null;
        try {
            urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httpPost.setEntity(urlEncodedFormEntity);

        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // Only status 200 yields a body. Any other status returns null, which both follow
            // tasks treat as failure.
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                InputStream inputStream = httpResponse.getEntity().getContent();

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();

                String bufferedStrChunk = null;

                // readLine drops the line breaks, so a multi-line body is joined into one line
                // before unescapeJson runs.
                while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                    stringBuilder.append(bufferedStrChunk);
                }
                Logger.logMessage(stringBuilder.toString());
                return unescapeJson(stringBuilder.toString());


            } else {
                return null;
            }

        } catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

    }

    /**
     * Supports responses from like,report,edit & delete requests
     * @param num Request code.
     * @param id Post id
     * @param position Position of the item in list
     * @return The response JSON string from server
     */
    public String sendPostRequest(int num, String id, int position) {

        // Shared by EditTask (16), DeleteTask (17), ReportTask (18) and LikeCountTask (12 or 40).
        // It is always called from a worker thread and builds the same base form of post_id,
        // user_id and num.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serviceUrl);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("post_id", id));
        nameValuePairs.add(new BasicNameValuePair("user_id", "" + prefs.getString("user_id", "0")));
        nameValuePairs.add(new BasicNameValuePair("num", ""+num));
        // For 18 the form adds the post title and the trimmed report text, and for 16 the title
        // and the trimmed edit text. Both are read from the dialog fields, so the matching dialog
        // must have been shown before the task runs.
        if (num == 18) {
            nameValuePairs.add(new BasicNameValuePair("title", "" + items.get(position).title));
            nameValuePairs.add(new BasicNameValuePair("content", "" + reportInput.getText().toString().trim()));
        }
        if (num == 16) {
            nameValuePairs.add(new BasicNameValuePair("title", "" + items.get(position).title));
            nameValuePairs.add(new BasicNameValuePair("content", "" + editInput.getText().toString().trim()));
        }
        // Url Encoding the POST parameters
        UrlEncodedFormEntity urlEncodedFormEntity = null;
        try {
            urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        httpPost.setEntity(urlEncodedFormEntity);
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // Same contract as sendFollowRequest: an unescaped body only on status 200, and null
            // for any other status or an I/O exception.
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                InputStream inputStream = httpResponse.getEntity().getContent();

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();

                String bufferedStrChunk = null;

                while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                    stringBuilder.append(bufferedStrChunk);
                }
                Logger.logWithTag("Response", stringBuilder.toString());
                return unescapeJson(stringBuilder.toString());


            } else {
                return null;
            }

        } catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so an item's ID changes when filtering or deleting
        // shifts the list.
        return position;
    }
    /**
     * Returns the title filter of the list
     */
    @Override
    public Filter getFilter() {
        // The filter is built once and reused for every query.
        if (filter == null) {
            filter = new RemixFilter();
        }
        return filter;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        getItemViewType(position);
        FeedHolder holder;

        // Standard row recycling. A row is inflated and its FeedHolder stored as the tag only when
        // no view is supplied; otherwise the tag is reused. Every field set below therefore has to
        // be set on every path, or the previous post's state would stay on a reused row.
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(rowLayout, parent, false);

            holder = new FeedHolder(view);
            view.setTag(holder);
        } else {
            holder = (FeedHolder) view.getTag();
        }

        holder.bindMediaPlayer(activity, items.get(position), position, owner);

        TextView musicName = (TextView) holder.rootView.findViewById(R.id.music_name);
        musicName.setText(items.get(position).title + " / " + items.get(position).artist);
        // highlighted takes precedence over special. A plain post clears the background so a
        // reused row drops the previous post's style.
        if (items.get(position).highlighted) {
            holder.remixContainer.setBackgroundResource(R.drawable.bg_container_main_highlight);
        } else if (items.get(position).special) {
            holder.remixContainer.setBackgroundResource(R.drawable.bg_container_main_special);
        } else {
            holder.remixContainer.setBackground(null);
        }
        holder.advertisementInfoImage.setOnClickListener(v -> showStyleDialog(position, v));
        // The info icon shows for highlighted or special posts, and the advertisement label only
        // for special ones.
        holder.advertisementInfoImage.setVisibility((items.get(position).highlighted || items.get(position).special) ? View.VISIBLE : View.GONE);
        holder.advertisementText.setVisibility(items.get(position).special ? View.VISIBLE : View.GONE);
        // The label, colour and listener are swapped together, so a reused row never keeps the
        // other action's handler.
        if (!items.get(position).isFollowing) {
            holder.followText.setText("\u062f\u0646\u0628\u0627\u0644 \u06a9\u0631\u062f\u0646");
            holder.followText.setTextColor(context.getResources().getColor(R.color.v2_color_follow));
            holder.followText.setOnClickListener(v -> followUser(position, v));
        } else {
            holder.followText.setText("\u062f\u0646\u0628\u0627\u0644 \u0646\u06a9\u0631\u062f\u0646");
            holder.followText.setTextColor(context.getResources().getColor(R.color.v2_color_unfollow));
            holder.followText.setOnClickListener(v -> unfollowUser(position, v));
        }
        holder.followText.setVisibility(View.VISIBLE);
        holder.downloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the post's url in an external viewer, then calls HomeActivity.runPostTask
                // with the post id; the cast requires activity to be a HomeActivity.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).url));
                activity.startActivity(browserIntent);
                ((HomeActivity) activity).runPostTask(items.get(position).postId);
            }
        });

        // Tip 1 appears at most once: only after help0 is set and while help1 is not. commit
        // writes help1 immediately, so the next row bound skips the tip.
        if (!prefs.getBoolean("help1", false)) {
            if (prefs.getBoolean("help0", false)) {
                prefsEditor.putBoolean("help1", true).commit();
                ((HomeActivity) context).showTip(1);
            }
        }

        // Levels "1", "2" and "3" select the bronze, silver and gold icons. Any other value hides
        // the icon with INVISIBLE, which keeps its space in the layout.
        if (items.get(position).level.equals("1")) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelIcon.setImageResource(R.drawable.bronze);
        } else if (items.get(position).level.equals("2")) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelIcon.setImageResource(R.drawable.silver);
        } else if (items.get(position).level.equals("3")) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelIcon.setImageResource(R.drawable.gold);
        } else {
            holder.levelIcon.setVisibility(View.INVISIBLE);
        }

        ImageLoader2.loadProfileImage(items.get(position).thumbnail, holder.thumbnail);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((HomeActivity) context).showHelp(1);

                // The signed-in user id is compared with the trimmed author id. The user's own
                // posts open ProfileActivity; other authors open TimeLineOtherActivity with the
                // name and user_id extras.
                if (prefs.getString("user_id", "0").equals(items.get(position).userId.trim())) {
                    context.startActivity(new Intent(context, ProfileActivity.class));
                } else {
                    Intent intent;
                    intent = new Intent(context, TimeLineOtherActivity.class).putExtra("name", items.get(position).userName);
                    intent.putExtra("user_id", items.get(position).userId);
                    context.startActivity(intent);
                }

            }
        });
        holder.name.setText(items.get(position).userName);

        holder.date.setText(RelativeTimeFormatter.describeRelativeDate(items.get(position).date));
        // text1 and text2 hold the same content. The Post's expanded flag decides which one shows,
        // so the choice survives scrolling and row reuse.
        holder.text1.setText(items.get(position).content);
        holder.text2.setText(items.get(position).content);

        if (!items.get(position).expanded) {
            holder.text2.setVisibility(View.GONE);
            holder.text1.setVisibility(View.VISIBLE);
        } else {
            holder.text1.setVisibility(View.GONE);
            holder.text2.setVisibility(View.VISIBLE);
        }

        holder.commentCount.setText(items.get(position).commentCount);
        holder.likeCount.setText(items.get(position).likeCount);
        holder.downloadCount.setText(items.get(position).downloadCount);

        // These 0–1 ms animators snap alpha to match liked and reset scale to 1. That undoes any
        // scale-to-zero a reused row kept from an earlier animateLike.
        if (items.get(position).liked.trim().contains("1")) {

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(holder.likeOnImage, "alpha", 0.0f, 1.0f).setDuration(0);
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(holder.likeOnImage, "scaleX", 1.0f, 1.0f).setDuration(1);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(holder.likeOnImage, "scaleY", 1.0f, 1.0f).setDuration(1);

            alphaAnimator.start();
            scaleXAnimator.start();
            scaleYAnimator.start();
        } else {
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(holder.likeOnImage, "alpha", 1.0f, 0.0f).setDuration(0);
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(holder.likeOnImage, "scaleX", 1.0f, 1.0f).setDuration(1);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(holder.likeOnImage, "scaleY", 1.0f, 1.0f).setDuration(1);

            alphaAnimator.start();
            scaleXAnimator.start();
            scaleYAnimator.start();
        }
        holder.text1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((HomeActivity) context).showHelp(1);
                // The toggle changes the views directly and also stores expanded on the Post, so
                // later binds show the same state.
                holder.text1.setVisibility(View.GONE);
                holder.text2.setVisibility(View.VISIBLE);
                items.get(position).expanded = true;

            }
        });
        holder.text2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((HomeActivity) context).showHelp(1);
                holder.text2.setVisibility(View.GONE);
                holder.text1.setVisibility(View.VISIBLE);
                items.get(position).expanded = false;
            }
        });

        // The opener keeps this adapter and the bound position, which its menu handler uses for
        // every action.
        holder.settingImage.setOnClickListener(new RemixMenuOpener(this, position));

        holder.commentImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((HomeActivity) context).showHelp(1);

                Intent intent = new Intent(context, CommentListActivity.class);
                intent = intent.putExtra("post_author", "" + items.get(position).userId);
                intent = intent.putExtra("post_id", "" + items.get(position).postId);
                context.startActivity(intent);

            }
        });

        // DoubleClickListener separates the two gestures: a single tap opens the list of likers,
        // and a double tap toggles this user's like.
        holder.likeButton.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ((HomeActivity) context).showHelp(1);

                Intent intent = new Intent(context, LikeListActivity.class);
                intent = intent.putExtra("post_id", "" + items.get(position).postId);
                context.startActivity(intent);
            }

            @Override
            public void onDoubleClick(View v) {
                ((HomeActivity) context).showHelp(1);

                // If likeCount does not parse, count stays 0; for example, "" becomes "1" after a
                // like.
                int count = 0;
                try {
                    count = Integer.valueOf(items.get(position).likeCount.trim());
                } catch (Exception e) {
                }

                // The action is chosen from the state before animateLike flips it. A liked post
                // sends 40 and decrements, with a floor of 0. Otherwise it sends 12 and
                // increments. For example, likeCount "5" and liked "0" give action 12, and 6 is
                // shown at once.
                int action = 0;
                if (items.get(position).liked.trim().contains("1")) {
                    action = 40;
                    count--;
                    if (count < 0) {
                        count = 0;
                    }
                } else {
                    action = 12;
                    count++;
                }
                // The task starts first, but its onPostExecute runs on the UI thread only after
                // this handler returns. By then animateLike has flipped liked, and the rollback
                // depends on that order.
                new LikeCountTask(holder.likeCount, holder.likeOnImage, action, position).execute();
                holder.likeCount.setText("" + count);
                items.get(position).likeCount = "" + count;

                animateLike(items.get(position).liked.trim(), holder.likeOnImage, position);

            }
        });

        return view;
    }



    private class RemixFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Filter runs performFiltering on a worker thread and publishResults on the UI thread.
            FilterResults results = new FilterResults();
            LinkedList<Post> items = allItems;// filter the full list, not the previous result
            // A null or blank constraint returns allItems itself, so items and allItems become the
            // same list again.
            if (constraint == null || constraint.toString().trim().length() == 0) {
                results.values = allItems;
                results.count = allItems.size();

            } else {
                LinkedList<Post> filteredList = new LinkedList<Post>();
                // The query is lowercased but not trimmed, so "Ro" matches the title "Rock" or the
                // artist "Ross", while " ro" needs a leading space in the text.
                String query = constraint.toString().toLowerCase();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).title.toLowerCase().contains(query) || items.get(i).artist.toLowerCase().contains(query)) {
                        filteredList.add(items.get(i));
                    }

                }
                results.values = filteredList;
                results.count = filteredList.size();

            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only the displayed list is replaced; allItems is left unchanged.
            items = (LinkedList<Post>) results.values;
            notifyDataSetChanged();

        }
    }


    public class EditTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int status = 0;
        int position = 0;

        public EditTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // The task reads items.get(position) on the worker thread when it runs. A null or
            // blank response sets status 1. A JSON parse error, or any array element whose
            // "result" is "false", sets status 4.
            String jsonString = sendPostRequest(16, items.get(position).postId, position);
            if (jsonString == null) {
                status = 1;
                return false;
            }
            if (!jsonString.trim().equals("")) {
                JSONArray jsonArray;
                JSONObject jsonObject;
                try {
                    jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);

                        if (jsonObject.getString("result").trim().equals("false")) {
                            status = 4;
                            return false;
                        }

                    }
                } catch (JSONException e) {
                    status = 4;
                    return false;
                }

                // Any array with no "false" result counts as success, including an empty array.
                return true;
            } else {
                status = 1;
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                // Status selects the toast: 1 gives the connection error and 4 the program error.
                if (status == 1)
                    Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (status == 4)
                    Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.edit_complete), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }

    public class ReportTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int status = 0;
        int position = 0;

        public ReportTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Posts request 18 with the report text taken from reportInput; the status codes
            // follow EditTask's.
            String jsonString = sendPostRequest(18, items.get(position).postId, position);
            if (jsonString == null) {
                status = 1;
                return false;
            }
            if (!jsonString.trim().equals("")) {
                JSONArray jsonArray;
                JSONObject jsonObject;
                try {
                    jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);

                        if (jsonObject.getString("result").trim().equals("false")) {
                            status = 4;
                            return false;
                        }

                    }
                } catch (JSONException e) {
                    status = 4;
                    return false;
                }

                return true;
            } else {
                status = 1;
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                if (status == 1)
                    Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (status == 4)
                    Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.report_complete), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }

    public class DeleteTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int status = 0;
        int position = 0;

        public DeleteTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Posts request 17. A JSON array reply is parsed the same way as EditTask's, but a
            // "false" result sets status 2.
            String jsonString = sendPostRequest(17, items.get(position).postId, position);
            if (jsonString == null) {
                status = 1;
                return false;
            }
            if (!jsonString.trim().equals("")) {
                JSONArray jsonArray;
                JSONObject jsonObject;
                try {
                    jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);

                        if (jsonObject.getString("result").trim().equals("false")) {
                            // onPostExecute shows toasts only for statuses 1 and 4, so this status
                            // produces no message, and the row stays in the list.
                            status = 2;
                            return false;
                        }

                    }
                } catch (JSONException e) {
                    status = 4;
                    return false;
                }

                return true;
            } else {
                status = 1;
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                if (status == 1)
                    Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (status == 4)
                    Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            } else {
                // the post leaves the shown list and, while filtered, the full one
                allItems.remove(items.remove(position));
                // The row is removed only on success; on any failure the list is left unchanged.
                notifyDataSetChanged();
                Toast.makeText(context, context.getString(R.string.delete_complete), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }

    /**
     * Keeps the row's count text and like image so a failed request can restore the same views the
     * tap changed.
     */
    public class LikeCountTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int status = 0;
        TextView likeCountText;
        ImageView likeImage;
        int likeAction;
        int position;

        public LikeCountTask(TextView likeCountText, ImageView likeImage, int likeAction, int position) {
            this.likeImage = likeImage;
            this.likeCountText = likeCountText;
            this.likeAction = likeAction;
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // likeAction is 12 to add a like or 40 to remove one, as chosen in onDoubleClick.
            String jsonString = sendPostRequest(likeAction, items.get(position).postId, position);

            if (jsonString == null) {
                status = 1;
                return false;
            }
            if (!jsonString.trim().equals("")) {
                JSONArray jsonArray;
                JSONObject jsonObject;
                try {
                    jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);

                        if (jsonObject.getString("result").trim().equals("false")) {
                            // A "false" result sets status 2 and a parse error sets status 4;
                            // onPostExecute rolls back on any failure, whatever the status.
                            status = 2;
                            return false;
                        }

                    }
                } catch (JSONException e) {
                    status = 4;
                    return false;
                }

                return true;
            } else {
                status = 1;
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {

                // the request failed, so the like count and state are reverted
                int count = 0;
                try {
                    count = Integer.valueOf(items.get(position).likeCount.trim());
                } catch (Exception e) {
                }

                // Undoing an unlike (40): the count goes back up and the image reappears. The 510
                // ms delay lets animateLike's 500 ms animation finish first, so it cannot
                // overwrite the restored state.
                if (likeAction == 40) {
                    count++;
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(likeImage, "alpha", 0.0f, 1.0f).setDuration(1);
                    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(likeImage, "scaleX", 1.0f, 1.0f).setDuration(1);
                    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(likeImage, "scaleY", 1.0f, 1.0f).setDuration(1);
                    alphaAnimator.setStartDelay(510);
                    scaleXAnimator.setStartDelay(510);
                    scaleYAnimator.setStartDelay(510);
                    alphaAnimator.start();
                    scaleXAnimator.start();
                    scaleYAnimator.start();
                }
                // Undoing a like (12): the count goes back down, with a floor of 0, and the image
                // is hidden after the same delay.
                if (likeAction == 12) {
                    count--;
                    if (count < 0) {
                        count = 0;
                    }
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(likeImage, "alpha", 1.0f, 0.0f).setDuration(1);
                    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(likeImage, "scaleX", 1.0f, 1.0f).setDuration(1);
                    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(likeImage, "scaleY", 1.0f, 1.0f).setDuration(1);
                    alphaAnimator.setStartDelay(510);
                    scaleXAnimator.setStartDelay(510);
                    scaleYAnimator.setStartDelay(510);
                    alphaAnimator.start();
                    scaleXAnimator.start();
                    scaleYAnimator.start();
                }

                likeCountText.setText("" + (count));
                items.get(position).likeCount = "" + (count);

                // animateLike already flipped liked, so flipping it again restores the value from
                // before the tap. notifyDataSetChanged then rebinds the rows.
                if (items.get(position).liked.trim().contains("1")) {
                    items.get(position).liked = "0";
                } else {
                    items.get(position).liked = "1";
                }
                self.notifyDataSetChanged();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }

    public class UnfollowTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int position;

        public UnfollowTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Sends request 10034 with the post author's userId. The reply is a single JSON
            // object. A null or blank reply, a parse error or a missing "result" key all yield
            // false.
            String jsonString = sendFollowRequest(10034, items.get(position).userId);

            if (jsonString == null) {
                return false;
            }
            if (!jsonString.trim().equals("")) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(jsonString);
                    if (jsonObject.has("result")) {
                        // org.json's getBoolean accepts a JSON boolean or the strings "true" and
                        // "false".
                        return jsonObject.getBoolean("result");
                    }
                } catch (JSONException e) {
                    Logger.logWithTag("JSONException", e.getMessage());
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Logger.logWithTag("result", result);
            // The negated result is stored: a successful unfollow (true) leaves isFollowing false,
            // and any failure sets it back to true.
            items.get(position).isFollowing = !result;
            self.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }

    public class FollowTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int position;

        public FollowTask(int position) {
            this.position = position;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Sends request 10033 and parses the reply by the same rules as UnfollowTask.
            String jsonString = sendFollowRequest(10033, items.get(position).userId);

            if (jsonString == null) {
                return false;
            }
            if (!jsonString.trim().equals("")) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(jsonString);
                    if (jsonObject.has("result")) {
                        return jsonObject.getBoolean("result");
                    }
                } catch (JSONException e) {
                    Logger.logWithTag("JSONException", e.getMessage());
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The server's answer is stored directly, so any failure sets isFollowing back to
            // false.
            items.get(position).isFollowing = result;
            self.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }
}
