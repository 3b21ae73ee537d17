/*
 * Binds a LinkedList of Post objects to list rows and carries out each row's actions: like
 * toggling, comment and like lists, download, profile navigation, edit, delete and report. getView
 * wires every row's listeners to its position in items; those listeners open dialogs whose confirm
 * buttons start AsyncTasks, and each task sends a numbered form POST through postToServer and
 * reads the JSON array that comes back. items is the list currently shown and allItems the full
 * list; PostFilter swaps items between them, so a position always indexes items. The context is
 * cast to HomeActivity in many listeners, so it must be one.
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

/**
 * Adapter class for populating home activity adapter
 */
public abstract class RemixListAdapter extends BaseAdapter implements Filterable {
    /**
     * Used for resources, dialogs and activity starts, and cast to HomeActivity for the showHelp
     * and showTip calls.
     */
    public Context context;
    int lastPosition = 0;
    /**
     * Shared by every row: animateLikeState overwrites these on each call, so they refer only to
     * the most recent like animation.
     */
    ObjectAnimator scaleXAnimator;
    ObjectAnimator alphaAnimator;
    //webservice url
    String webServiceUrl = "";
    /**
     * True from the start to the end of a like animation's scaleX animator; only
     * animateLikeState's listener sets it.
     */
    public boolean animating;
    //Save and edit data in sharedpreference
    SharedPreferences prefs;
    /**
     * A single editor is kept for the adapter's lifetime; getView commits the help1 flag through
     * it. The "init" preferences also supply user_id and the help0 flag here, and level to the
     * menu listener.
     */
    SharedPreferences.Editor prefsEditor;
    //Activity reference
    private Activity activity;
    RemixListAdapter adapterRef;
    //LinekdList of data
    public LinkedList<Post> items;
    /**
     * allItems keeps the unfiltered list, while items is what getCount, getItem and getView read.
     * Both start as the same list object, so until a filter runs, a change to one shows in the
     * other.
     */
    public LinkedList<Post> allItems;
    private LayoutInflater inflater = null;
    public boolean loading = false;
    /**
     * Every row inflates this one layout, so a recycled view always carries a RemixViewHolder in
     * its tag.
     */
    private int rowLayoutId = R.layout.row_remix;
    /**
     * Both dialogs are rebuilt each time they open; the latest one is kept so its confirm button
     * can dismiss it.
     */
    Dialog editDialog;
    Dialog reportDialog;
    /**
     * items and allItems are both assigned the passed list itself, so removals through either name
     * act on the caller's list.
     */
    public RemixListAdapter(Activity activity, LinkedList<Post> posts, Context ctx) {
        this.activity = activity;
        context = ctx;
        adapterRef = this;
        //set webservice url
        webServiceUrl = ctx.getString(R.string.webservice);
        //set adapter posts
        items = posts;
        allItems = posts;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //init sharedpreferences
        prefs = context.getSharedPreferences("init", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // self and adapterRef both hold this adapter, for use from inner classes and from the row
        // holder.
        self = this;
    }

    RemixListAdapter self;

    @Override
    public int getCount() {
        // Counts items, so while a filter is active only matching posts are counted.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever a filter or a delete changes items.
        return position;
    }

    /**
     * Opens the booster info dialog in special mode for a special post and in highlight mode for
     * any other.
     */
    private void showRowHighlight(int pos, View v) {
        BoosterInfoDialog helpDialog = new BoosterInfoDialog(context);
        helpDialog.showForMode(activity, items.get(pos).special ? BoosterInfoDialog.Mode.special : BoosterInfoDialog.Mode.highlight);
    }

    /**
     * Flips the post's liked flag, then animates icon to match. If the state contains "1" (liked),
     * liked becomes "0" and the icon fades and shrinks from alpha 1, scale 1 to 0 over 500 ms.
     * Otherwise liked becomes "1" and it grows and fades in from 0 to 1. Because the flag flips
     * here, callers pass the state as it was before the toggle, as onDoubleClick does.
     */
    public void animateLikeState(String currentState, final View icon, int position) {
        ObjectAnimator scaleYAnimator;
        if (currentState.trim().contains("1")) {
            items.get(position).liked = "0";
            alphaAnimator = ObjectAnimator.ofFloat(icon, "alpha", 1.0f, 0.0f).setDuration(500);
            scaleXAnimator = ObjectAnimator.ofFloat(icon, "scaleX", 1.0f, 0.0f).setDuration(500);
            scaleYAnimator = ObjectAnimator.ofFloat(icon, "scaleY", 1.0f, 0.0f).setDuration(500);
        } else {
            items.get(position).liked = "1";
            alphaAnimator = ObjectAnimator.ofFloat(icon, "alpha", 0.0f, 1.0f).setDuration(500);
            scaleXAnimator = ObjectAnimator.ofFloat(icon, "scaleX", 0.0f, 1.0f).setDuration(500);
            scaleYAnimator = ObjectAnimator.ofFloat(icon, "scaleY", 0.0f, 1.0f).setDuration(500);

        }
        // Only the scaleX animator has the listener; making the icon visible on start matters if
        // it was hidden, and animating covers the 500 ms run.
        scaleXAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                icon.setVisibility(View.VISIBLE);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // The three animators share one duration and start together, so they finish together.
        alphaAnimator.start();
        scaleXAnimator.start();
        scaleYAnimator.start();
    }

    //normalize the escaped json returned by the webservice
    public String unescapeJson(String in) {
        // Example: the body ["{\"result\":\"true\"}"] becomes ["{"result":"true"}"] after the
        // quote step, then [{"result":"true"}"] after the "{ step, then [{"result":"true"}] after
        // the }" step, which JSONArray can parse as an array of objects.
        String out = in.replace("\\/", "/");
        out = out.replace("\\\"", "\"");
        out = out.replace("\"{", "{");
        out = out.replace("}\",", "},");
        out = out.replace("}\"", "}");
        return out;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        RemixViewHolder holder;
        // A new row inflates the layout and stores a holder in its tag; a recycled row reuses that
        // holder. Every view state below must therefore be set for each post, which is why each
        // branch sets both alternatives.
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(rowLayoutId, parent, false);
            holder = new RemixViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RemixViewHolder) convertView.getTag();
        }
        // The holder's player is bound first, given the activity, the post, its position and this
        // adapter.
        holder.bindPlayer(activity, items.get(position), position, adapterRef);
        //find views by id
        TextView musicName = (TextView) holder.rootView.findViewById(R.id.music_name);
        musicName.setText(items.get(position).title + " / " + items.get(position).artist);
        // Highlighted takes precedence when a post is both highlighted and special. Clearing the
        // background for a plain post removes one left on a recycled row.
        if (items.get(position).highlighted)
            holder.remixContainer.setBackgroundResource(R.drawable.bg_container_main_highlight);
        else if (items.get(position).special)
            holder.remixContainer.setBackgroundResource(R.drawable.bg_container_main_special);
        else
            holder.remixContainer.setBackground(null);
        // The lambda captures position, like every listener below, so each bind replaces the
        // previous listeners with ones for the current post.
        holder.adInfoIcon.setOnClickListener(v -> showRowHighlight(position, v));

        // The info icon shows for highlighted or special posts; the ad text shows only for special
        // ones.
        holder.adInfoIcon.setVisibility(items.get(position).highlighted || items.get(position).special ? View.VISIBLE : View.GONE);
        holder.adText.setVisibility(items.get(position).special ? View.VISIBLE : View.GONE);
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post url opens in whatever app handles ACTION_VIEW, and the post id then
                // goes to HomeActivity.runPostTask, so activity must be a HomeActivity.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).url));
                activity.startActivity(i);
                ((HomeActivity) activity).runPostTask(items.get(position).postId);

            }
        });

        // Help tips run in sequence: tip 1 appears once, on the first bind after help0 has been
        // set. help1 is committed before the tip is shown, so later binds skip it.
        if (!prefs.getBoolean("help1", false)) {
            if (prefs.getBoolean("help0", false)) {
                prefsEditor.putBoolean("help1", true).commit();
                ((HomeActivity) context).showTip(1);
            }
        }

        // level is compared exactly, without trimming, to "1", "2" and "3" for the bronze, silver
        // and gold icons. Any other value hides the icon but keeps its space, because the icon is
        // set INVISIBLE rather than GONE.
        if (items.get(position).level.equals("1")) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelIcon.setImageResource(R.drawable.bronze);
        } else if (items.get(position).level.equals("2")) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelIcon.setImageResource(R.drawable.silver);
        } else if (items.get(position).level.equals("3")) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelIcon.setImageResource(R.drawable.gold);
        } else holder.levelIcon.setVisibility(View.INVISIBLE);

        //load profile image
        ImageLoader2.loadProfileImage(items.get(position).thumbnail, holder.thumbnail);
        //show profile of this user when its image clicked
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) context).showHelp(1);
                // A tap on your own avatar, where the stored user_id equals the trimmed post
                // userId, opens ProfileActivity. Any other avatar opens TimeLineOtherActivity with
                // the author's name and id.
                if (prefs.getString("user_id", "0").equals(items.get(position).userId.trim())) {
                    context.startActivity(new Intent(context, ProfileActivity.class));
                } else {
                    Intent i = new Intent(context, TimeLineOtherActivity.class).putExtra("name", items.get(position).userName);
                    i.putExtra("user_id", items.get(position).userId);
                    context.startActivity(i);
                }
            }
        });
        //set username
        holder.name.setText(items.get(position).userName);
        //set relative date
        holder.date.setText(RelativeTimeFormatter.describeRelativeDate(items.get(position).date));
        // Both views hold the same content in two presentations. The Post's expanded flag picks
        // which one is visible, so the choice survives view recycling.
        holder.text1.setText(items.get(position).content);
        holder.text2.setText(items.get(position).content);
        if (items.get(position).expanded == false) {
            holder.text2.setVisibility(View.GONE);
            holder.text1.setVisibility(View.VISIBLE);
        } else {
            holder.text1.setVisibility(View.GONE);
            holder.text2.setVisibility(View.VISIBLE);
        }

        //set comment, like and download counts
        holder.commentCount.setText(items.get(position).commentCount);
        // Counts are stored and shown as strings; onDoubleClick parses likeCount only when it
        // needs a number.
        holder.likeCount.setText(items.get(position).likeCount);
        holder.downloadCount.setText(items.get(position).downloadCount);
        //if this post is liked by you, show liked, otherwise show dislike imageview..
        if (items.get(position).liked.trim().contains("1")) {
            // These zero- and one-millisecond animators set the icon's state at once. Scale is
            // forced back to 1 because an earlier unlike animation can leave a recycled icon at
            // scale 0.
            ObjectAnimator.ofFloat(holder.likeOnImage, "alpha", 0.0f, 1.0f).setDuration(0).start();
            ObjectAnimator.ofFloat(holder.likeOnImage, "scaleX", 1.0f, 1.0f).setDuration(1).start();
            ObjectAnimator.ofFloat(holder.likeOnImage, "scaleY", 1.0f, 1.0f).setDuration(1).start();
        } else {
            ObjectAnimator.ofFloat(holder.likeOnImage, "alpha", 1.0f, 0.0f).setDuration(0).start();
            ObjectAnimator.ofFloat(holder.likeOnImage, "scaleX", 1.0f, 1.0f).setDuration(1).start();
            ObjectAnimator.ofFloat(holder.likeOnImage, "scaleY", 1.0f, 1.0f).setDuration(1).start();
        }
        //click on the description to expand or collapse it
        holder.text1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) context).showHelp(1);
                // Tapping either text swaps the two views and records expanded on the Post, so the
                // next bind shows the same state.
                holder.text1.setVisibility(View.GONE);
                holder.text2.setVisibility(View.VISIBLE);
                items.get(position).expanded = true;
            }
        });

        holder.text2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) context).showHelp(1);
                holder.text2.setVisibility(View.GONE);
                holder.text1.setVisibility(View.VISIBLE);
                items.get(position).expanded = false;
            }
        });
        // Opens the owner or the visitor popup menu for this position.
        holder.settingButton.setOnClickListener(new RowMenuClickListener(this, position));
        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) context).showHelp(1);
                // Ids are prefixed with "" so that both extras are always put as Strings.
                Intent i = new Intent(context, CommentListActivity.class).putExtra("post_author", "" + items.get(position).userId).putExtra("post_id", "" + items.get(position).postId);
                context.startActivity(i);
            }
        });
        // A single tap opens the list of likes; a double tap toggles your like.
        holder.likeContainer.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                ((HomeActivity) context).showHelp(1);
                Intent i = new Intent(context, LikeListActivity.class).putExtra("post_id", "" + items.get(position).postId);
                context.startActivity(i);

            }

            @Override
            public void onDoubleClick(View v) {
                ((HomeActivity) context).showHelp(1);
                // A missing or unparsable count is treated as 0.
                int count = 0;
                try {
                    count = Integer.valueOf(items.get(position).likeCount.trim());
                } catch (Exception e) {
                }
                //if this post is liked by you then dislike it otherwise like this post
                int action = 12;
                // The request type follows the current state: 40 when already liked and 12
                // otherwise, and LikeToggleTask's undo path relies on these two values. Example:
                // with likeCount "5" and liked "0" the row shows 6 and sends 12; with liked "1" it
                // shows 4 and sends 40, never going below 0.
                if (items.get(position).liked.trim().contains("1")) {
                    count--;
                    if (count < 0)
                        count = 0;
                    action = 40;

                } else {
                    count++;
                    action = 12;
                }
                // The task's result comes back on the UI thread after the local update below, so
                // if the request fails, it undoes a count and flag that are already changed.
                new LikeToggleTask(holder.likeCount, holder.likeOnImage, action, position).execute();
                holder.likeCount.setText("" + count);
                items.get(position).likeCount = "" + count;
                // Passes the state before the toggle, because animateLikeState flips liked itself.
                animateLikeState(items.get(position).liked.trim(), holder.likeOnImage, position);
            }


        });

        return convertView;
    }

    private Filter filter;

    @Override
    public Filter getFilter() {
        // The filter is created on first use and reused afterwards.
        if (filter == null)
            filter = new PostFilter();
        return filter;
    }

    private class PostFilter extends Filter {
        /**
         * Runs off the UI thread and reads only allItems. A null or blank constraint returns
         * allItems itself. Otherwise the lowercased constraint, which is not trimmed, is matched
         * as a substring of the lowercased title or artist. Example: "ab" keeps a post titled
         * "Abba" and one by artist "Fab", and drops the rest.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            LinkedList<Post> items = allItems;
            if (constraint != null && constraint.toString().trim().length() != 0) {
                LinkedList<Post> filterList = new LinkedList<Post>();
                String query = constraint.toString().toLowerCase();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).title.toLowerCase().contains(query) || items.get(i).artist.toLowerCase().contains(query)) {
                        filterList.add(items.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = allItems.size();
                results.values = allItems;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // items is replaced rather than edited, so filtering never changes allItems;
            // notifyDataSetChanged then rebinds the rows.
            items = (LinkedList<Post>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Deletion needs confirmation: both buttons share one listener, and only the positive button
     * starts DeletePostTask.
     */
    public void confirmDelete(final int position) {
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    new DeletePostTask(position).execute();
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delete))
                .setMessage(context.getString(R.string.delete_desc))
                .setPositiveButton(context.getString(R.string.yes), deleteListener)
                .setNegativeButton(context.getString(R.string.no), deleteListener)
                .show();
    }

    /**
     * Holds the input of the most recent edit dialog; postToServer reads it on the background
     * thread when it sends request 16.
     */
    EditText editInput;

    /**
     * Builds a new dialog on each call, filled with the post's current content. The confirm button
     * requires at least 10 characters after trimming. Shorter text leaves the dialog open and
     * shows a toast; longer text dismisses it and starts EditPostTask, which reads editInput while
     * it sends.
     */
    @SuppressLint("ResourceAsColor")
    public void showEditDialog(int position) {
        editDialog = new Dialog(context);
        editDialog.setTitle(context.getString(R.string.edit_title));
        editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editDialog.setContentView(R.layout.dialog_edit);
        editDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));

        //find edittext input
        editInput = (EditText) editDialog.findViewById(R.id.edit_et);

        //fill text inside editText input
        editInput.setText(items.get(position).content);
        //find edit button
        Button editButton = (Button) editDialog.findViewById(R.id.edit_btn);
        //set font
        editButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "font1.ttf"));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //the description needs at least 10 characters before the edit is sent to server
                if (editInput.getText().toString().trim().length() < 10) {
                    Toast.makeText(context, context.getString(R.string.music_desc_empty), Toast.LENGTH_SHORT).show();
                } else {
                    editDialog.dismiss();
                    new EditPostTask(position).execute();
                }
            }
        });
        editDialog.show();
    }

    /**
     * Holds the input of the most recent report dialog; postToServer reads it when it sends
     * request 18.
     */
    EditText reportInput;

    /**
     * Uses the same dialog pattern as edit but starts with an empty input. Any non-blank text
     * dismisses the dialog and starts ReportPostTask.
     */
    @SuppressLint("ResourceAsColor")
    public void showReportDialog(int position) {
        reportDialog = new Dialog(context);
        reportDialog.setTitle(context.getString(R.string.report));
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.setContentView(R.layout.dialog_report);
        reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        //find edittext input
        reportInput = (EditText) reportDialog.findViewById(R.id.report_et);
        //find report button
        Button reportButton = (Button) reportDialog.findViewById(R.id.report_btn);
        //set font
        reportButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "font1.ttf"));
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //the report text must not be empty before it is sent to server
                if (reportInput.getText().toString().trim().length() == 0) {
                    Toast.makeText(context, context.getString(R.string.report_empty), Toast.LENGTH_SHORT).show();
                } else {
                    reportDialog.dismiss();
                    new ReportPostTask(position).execute();
                }
            }
        });
        reportDialog.show();
    }

    //upload new post data to server and edit it
    public class EditPostTask extends AsyncTask<Boolean, Boolean, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the UI thread.
         */
        int errorCode = 0;
        int position = 0;

        public EditPostTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends request 16 with the edited content. A null result (non-200 status or I/O failure)
         * and an empty body both map to code 1. A body that is not a JSON array, an element
         * without result, or any element whose result is "false" maps to code 4. An empty array []
         * counts as success, since no element says false.
         */
        protected Boolean doInBackground(Boolean... args) {
            //get server response
            String response = postToServer(16, items.get(position).postId, position);
            if (response == null) {
                //if it is null set error code to 1 and problem is from connection
                errorCode = 1;
                return false;
            } else if (!response.trim().equals("")) {
                //if response is not null, get its json object and find result please
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getJSONObject(i).getString("result").trim().equals("false")) {
                            //if it has "false" result, so set error code to 4, thats mean
                            //programmer mistake
                            errorCode = 4;
                            return false;
                        }
                    }
                    //if json object has no "false" result, so problem is solved and all data
                    //updated
                    return true;
                } catch (JSONException e) {
                    //if exception occured, get error code = 4(programmer mistake)
                    errorCode = 4;
                    return false;
                }
            } else {
                //if there was no response, set error code to 1 and problem is from connection
                errorCode = 1;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success only a toast is shown; items is left as it was.
            if (result == false) {
                //if error code is 1, problem is from connection, show appropriate error
                if (errorCode == 1)
                    Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (errorCode == 4)
                    Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.edit_complete), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Follows the same flow as EditPostTask but sends request 17. A "false" result sets code 2,
     * for which onPostExecute shows no toast and the list is unchanged.
     */
    public class DeletePostTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int errorCode = 0;
        int position = 0;

        public DeletePostTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Boolean doInBackground(Boolean... args) {
            //get server response
            String response = postToServer(17, items.get(position).postId, position);
            if (response == null) {
                //if it is null set error code to 1 and problem is from connection
                errorCode = 1;
                return false;
            } else if (!response.trim().equals("")) {
                //if response is not null, get its json object and find result please
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getJSONObject(i).getString("result").trim().equals("false")) {
                            //if it has "false" result, so set error code to 2
                            errorCode = 2;
                            return false;
                        }
                    }
                    //if json object has no "false" result, so problem is solved and all data
                    //updated
                    return true;
                } catch (JSONException e) {
                    //if exception occured, get error code = 4(programmer mistake)
                    errorCode = 4;
                    return false;
                }
            } else {
                //if there was no response, set error code to 1 and problem is from connection
                errorCode = 1;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result == false) {
                //if error code is 1, problem is from connection, show appropriate error
                if (errorCode == 1)
                    Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (errorCode == 4)
                    Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            } else {
                // the post leaves the shown list and, while filtered, the full one
                allItems.remove(items.remove(position));
                // The line above removes the Post from items by position and, through
                // remove(Object), from allItems. With no filter active both names refer to one
                // list, so the second remove finds nothing. The rows are then rebound against the
                // shorter list.
                notifyDataSetChanged();
                Toast.makeText(context, context.getString(R.string.delete_complete), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Follows the same flow but sends request 18 with the report text from reportInput; a "false"
     * result maps to code 4.
     */
    public class ReportPostTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int errorCode = 0;
        int position = 0;

        public ReportPostTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Boolean doInBackground(Boolean... args) {
            //get server response
            String response = postToServer(18, items.get(position).postId, position);
            if (response == null) {
                //if it is null set error code to 1 and problem is from connection
                errorCode = 1;
                return false;
            } else if (!response.trim().equals("")) {
                //if response is not null, get its json object and find result please
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getJSONObject(i).getString("result").trim().equals("false")) {
                            //if it has "false" result, so set error code to 4, thats mean
                            //programmer mistake
                            errorCode = 4;
                            return false;
                        }
                    }
                    //if json object has no "false" result, so problem is solved and all data
                    //updated
                    return true;
                } catch (JSONException e) {
                    //if exception occured, get error code = 4(programmer mistake)
                    errorCode = 4;
                    return false;
                }
            } else {
                //if there was no response, set error code to 1 and problem is from connection
                errorCode = 1;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result == false) {
                //if error code is 1, problem is from connection, show appropriate error
                if (errorCode == 1)
                    Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                if (errorCode == 4)
                    Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.report_complete), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //send a request of the given type for this post to the webservice,
    //returns the unescaped response or null on failure
    public String postToServer(int num, String postId, int position) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(webServiceUrl);

        // The form always carries post_id, user_id (defaulting to "0") and num. Requests 18 and 16
        // also add the post title and the trimmed text of the report or edit input, so the
        // matching dialog must have been shown first.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("post_id", postId));
        nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "0") + ""));
        nameValuePairs.add(new BasicNameValuePair("num", num + ""));
        if (num == 18) {
            nameValuePairs.add(new BasicNameValuePair("title", items.get(position).title + ""));
            nameValuePairs.add(new BasicNameValuePair("content", reportInput.getText().toString().trim() + ""));
        }
        if (num == 16) {
            nameValuePairs.add(new BasicNameValuePair("title", items.get(position).title + ""));
            nameValuePairs.add(new BasicNameValuePair("content", editInput.getText().toString().trim() + ""));
        }
        UrlEncodedFormEntity entity = null;
        // UTF-8 is a charset every Java platform supports, so the catch is not expected to run.
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httppost.setEntity(entity);
        StringBuilder builder = new StringBuilder();
        HttpResponse response = null;
        try {
            response = httpclient.execute(httppost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only a 200 status yields a body: its lines are joined without separators and passed
            // through unescapeJson. Any other status, or a protocol or I/O exception, returns
            // null, which the tasks map to code 1. The call blocks on the network, and in this
            // adapter it is called only from doInBackground.
            if (statusCode == 200) {
                HttpEntity responseEntity = response.getEntity();
                InputStream content = responseEntity.getContent();
                // No charset is given, so the platform default decodes the body.
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                return unescapeJson(builder.toString());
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
    }

    /**
     * Sends the like or unlike request chosen in onDoubleClick and, if it fails, undoes the change
     * already shown there. It keeps the row's count view and icon so the undo can update them
     * directly.
     */
    public class LikeToggleTask extends AsyncTask<Boolean, Boolean, Boolean> {
        TextView countView;
        int requestType;
        int position;
        int errorCode = 0;
        ImageView likeIcon;

        public LikeToggleTask(TextView countView, ImageView likeIcon, int requestType, int position) {
            this.likeIcon = likeIcon;
            this.countView = countView;
            this.requestType = requestType;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Parses the response like the other tasks; a "false" result is code 2, but every failure
         * code takes the same undo path.
         */
        protected Boolean doInBackground(Boolean... args) {
            //get server response
            String response = postToServer(requestType, items.get(position).postId, position);
            if (response == null) {
                //if it is null set error code to 1 and problem is from connection
                errorCode = 1;
                return false;
            } else if (!response.trim().equals("")) {
                //if response is not null, get its json object and find result please
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getJSONObject(i).getString("result").trim().equals("false")) {
                            //if it has "false" result, so set error code to 2
                            errorCode = 2;
                            return false;
                        }
                    }
                    //if json object has no "false" result, so problem is solved and all data
                    //updated
                    return true;
                } catch (JSONException e) {
                    //if exception occured, get error code = 4(programmer mistake)
                    errorCode = 4;
                    return false;
                }
            } else {
                //if there was no response, set error code to 1 and problem is from connection
                errorCode = 1;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            //request failed: restore the previous like count and icon state
            if (result == false) {
                // Example of the undo: after an unlike showed 4 (request 40), failure adds 1 back
                // to 5 and fades the icon in. After a like showed 6 (request 12), failure
                // subtracts 1 to give 5, clamped at 0, and fades the icon out.
                int count = 0;
                try {
                    count = Integer.valueOf(items.get(position).likeCount.trim());
                } catch (Exception e) {
                }
                if (requestType == 40) {
                    count++;
                    ObjectAnimator likeAlphaAnimator = ObjectAnimator.ofFloat(likeIcon, "alpha", 0.0f, 1.0f).setDuration(1);
                    ObjectAnimator likeScaleXAnimator = ObjectAnimator.ofFloat(likeIcon, "scaleX", 1.0f, 1.0f).setDuration(1);
                    ObjectAnimator likeScaleYAnimator = ObjectAnimator.ofFloat(likeIcon, "scaleY", 1.0f, 1.0f).setDuration(1);
                    // The 510 ms delay lets the 500 ms animation started by animateLikeState
                    // finish before the icon is set back.
                    likeAlphaAnimator.setStartDelay(510);
                    likeScaleXAnimator.setStartDelay(510);
                    likeScaleYAnimator.setStartDelay(510);
                    likeAlphaAnimator.start();
                    likeScaleXAnimator.start();
                    likeScaleYAnimator.start();
                }
                if (requestType == 12) {
                    count--;
                    if (count < 0)
                        count = 0;
                    ObjectAnimator likeAlphaAnimator = ObjectAnimator.ofFloat(likeIcon, "alpha", 1.0f, 0.0f).setDuration(1);
                    ObjectAnimator likeScaleXAnimator = ObjectAnimator.ofFloat(likeIcon, "scaleX", 1.0f, 1.0f).setDuration(1);
                    ObjectAnimator likeScaleYAnimator = ObjectAnimator.ofFloat(likeIcon, "scaleY", 1.0f, 1.0f).setDuration(1);
                    likeAlphaAnimator.setStartDelay(510);
                    likeScaleXAnimator.setStartDelay(510);
                    likeScaleYAnimator.setStartDelay(510);
                    likeAlphaAnimator.start();
                    likeScaleXAnimator.start();
                    likeScaleYAnimator.start();

                }
                countView.setText("" + count);
                items.get(position).likeCount = count + "";
                // liked is flipped back, undoing animateLikeState's flip, and notifyDataSetChanged
                // rebinds the rows from the restored model.
                if (items.get(position).liked.trim().contains("1"))
                    items.get(position).liked = "0";
                else
                    items.get(position).liked = "1";
                self.notifyDataSetChanged();
            }
        }
    }
}
