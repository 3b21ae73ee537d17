/*
 * Binds a list of Post objects into a ListView with two row kinds: position 0 is a profile header
 * that also shows the first post, and every later position is a plain post row. The header shows
 * name, status, level badge, follower and following counts, a follow button and a profile-wide
 * like toggle. Row listeners start the nested AsyncTasks, which post form fields to one
 * web-service URL, parse the JSON reply, then patch adapter state and call notifyDataSetChanged.
 * Like taps change the screen first and are rolled back in onPostExecute if the request fails.
 * Header fields are public and are set by the owner, except on the own profile, where getView
 * reloads them from the "init" preferences.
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
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.Post;

import com.multiplatform.helper.DoubleClickListener;
import com.multiplatform.helper.ImageLoader2;
import com.multiplatform.helper.Logger;
import com.multiplatform.helper.RelativeTimeFormatter;
import com.multiplatform.microphone.CommentListActivity;
import com.multiplatform.microphone.FollowListActivity;
import com.multiplatform.microphone.HomeActivity;
import com.multiplatform.microphone.LikeListActivity;
import com.multiplatform.microphone.LikeProfileActivity;
import com.multiplatform.microphone.OtherProfileActivity;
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

public abstract class RemixAdapter extends BaseAdapter {
    /**
     * animating is set to true by the start listener of each like animation and set back to false
     * when that animation ends.
     */
    public boolean busy = false, animating;
    /**
     * These animators are shared by animateLike and animateLikeCount, so each call replaces the
     * references left by the previous one. The listener is only ever attached to the scaleX
     * animator.
     */
    ObjectAnimator scaleXAnimator, alphaAnimator;
    /**
     * true makes the header read its data from preferences and open the own-profile screens. false
     * makes it use the public fields below and show the follow and like controls.
     */
    boolean isOwnProfile = true;
    /**
     * Guards the profile-like request. It is set when animateLikeCount's animation ends and a
     * LoadProfileLikesTask starts, and cleared in that task's onPostExecute. While it is set,
     * header like taps on another user's profile are ignored.
     */
    boolean likePending = false;
    public Context context;
    /**
     * Both fields are assigned the same list object the caller passed in, with no copy. Every
     * method here reads and changes remixes, so DeleteRemixTask's removals also show in the
     * caller's list.
     */
    public LinkedList<Post> remixes, remixList;
    /**
     * Header state. liked counts as on only when its trimmed value equals "1". likeCount is a raw
     * number string that formatCount shortens for display. level selects the badge.
     */
    public String viewName = "", status = "", likeCount = "", level = "", image = "", liked = "";
    public boolean following = false;
    public int followerCount = 0, followingCount = 0;
    /**
     * Id of the profile being shown. It is sent as user_id in post actions and as target_user_id
     * in follow requests.
     */
    public String userId = "0";
    int selectedIndex = 0;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Fields rather than locals: postActionRequest reads the text of these inputs later, on a
     * background thread, for the edit and report tasks.
     */
    EditText editInput, reportInput;
    Dialog editDialog, reportDialog;
    private Activity activity;
    String url = "";
    private LayoutInflater inflater = null;
    /**
     * adapterRef and self both hold this adapter, so anonymous classes and the nested tasks can
     * refer to it.
     */
    RemixAdapter adapterRef;
    /**
     * Any message delivered to this handler clears clickBlocked, whatever its contents, because
     * dispatchMessage itself is overridden. The no-argument Handler binds to the looper of the
     * constructing thread, so the adapter must be built on a thread that has one, normally the
     * main thread.
     */
    Handler delayHandler;
    boolean clickBlocked;

    RemixAdapter self;

    /**
     * context supplies strings, preferences and the inflater. activity is used to start download
     * intents, to show the boost dialog and to tell which host screen gets told about a download.
     */
    public RemixAdapter(Activity activity, LinkedList<Post> remixes, Context context, boolean isOwnProfile) {
        this.activity = activity;
        this.isOwnProfile = isOwnProfile;
        this.context = context;
        self = this;
        // The endpoint is read once. Every request goes to this same URL, and the server tells
        // actions apart by the "num" form field.
        url = context.getString(R.string.webservice);
        // The "init" preferences hold the signed-in user's user_id, level and own-profile data.
        // Both request builders and the header read from them.
        this.prefs = this.context.getSharedPreferences("init", Context.MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        this.remixes = remixes;
        this.remixList = remixes;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.adapterRef = this;
        // Together with clickBlocked this debounces the own-profile like button: a tap sets the
        // flag and posts a message 500 ms later, and the message clears the flag.
        delayHandler = new Handler()
        {
            @Override
            public void dispatchMessage(Message msg)
            {
                clickBlocked = false;
            }
        };

        // Starts unblocked so that the first tap is always accepted.
        clickBlocked = false;
    }

    /**
     * Updates the button at once, before the request. FollowTask then overwrites following with
     * the server's answer, so a failed request puts the button back to its follow state. The View
     * argument is unused; it is only there to fit the click-listener method reference.
     */
    private void follow(View v)
    {
        following = true;
        notifyDataSetChanged();
        new FollowTask().execute();
    }

    /**
     * Same optimistic pattern as follow. UnfollowTask sets following to the negation of the reply,
     * so any failure leaves the user shown as still following.
     */
    private void unfollow(View v)
    {
        following = false;
        notifyDataSetChanged();
        new UnfollowTask().execute();
    }

    /**
     * On the own profile the target id is the literal string "null", not userId. The "mode" extra
     * picks which list FollowListActivity shows.
     */
    private void showFollowers(View v)
    {
        Logger.logWithTag("user_id", userId);
        Intent intent = new Intent(context, FollowListActivity.class)
                .putExtra("target_user_id", isOwnProfile ? "null" : userId)
                .putExtra("mode", "followers");
        context.startActivity(intent);
    }

    /**
     * Same as showFollowers, but with mode "followings".
     */
    private void showFollowings(View v)
    {
        Logger.logWithTag("user_id", userId);
        Intent intent = new Intent(context, FollowListActivity.class)
                .putExtra("target_user_id", isOwnProfile ? "null" : userId)
                .putExtra("mode", "followings");
        context.startActivity(intent);
    }

    /**
     * Picks the dialog mode from the post at this position. A special post gets Mode.special;
     * every other post, highlighted or not, gets Mode.highlight. The header row's info icon uses
     * this method.
     */
    private void onBoostClickSpecial(int position, View v)
    {
        BoosterInfoDialog boosterInfoDialog = new BoosterInfoDialog(context);
        boosterInfoDialog.showForMode(activity, remixes.get(position).special ? BoosterInfoDialog.Mode.special : BoosterInfoDialog.Mode.highlight);
    }

    /**
     * Used by the plain post rows. It makes the same mode choice as onBoostClickSpecial.
     */
    private void onBoostClickHighlight(int position, View v)
    {
        BoosterInfoDialog boosterInfoDialog = new BoosterInfoDialog(context);
        boosterInfoDialog.showForMode(activity, remixes.get(position).special ? BoosterInfoDialog.Mode.special : BoosterInfoDialog.Mode.highlight);
    }

    /**
     * Flips the post's liked flag before animating, so the argument must be the state from before
     * the tap. If it contains "1" (so "10" also counts), the post becomes "0" and the filled heart
     * fades and shrinks from 1 to 0 over 500 ms. Otherwise it becomes "1" and the heart grows back
     * in. The server call is made separately by UpdateLikeTask, which undoes this flip if the call
     * fails.
     */
    public void animateLike(String remixLike, View view, int position) {
        ObjectAnimator scaleYAnimator;
        if (remixLike.trim().contains("1")) {
            remixes.get(position).liked = "0";
            alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f).setDuration(500);
            scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.0f).setDuration(500);
            scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.0f).setDuration(500);
        } else {
            remixes.get(position).liked = "1";
            alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f).setDuration(500);
            scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0.0f, 1.0f).setDuration(500);
            scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0.0f, 1.0f).setDuration(500);
        }
        // The start callback forces the view visible so that a heart left hidden by an earlier
        // state can fade in. The listener sits only on scaleX, which runs exactly as long as the
        // other two animators.
        scaleXAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {
                view.setVisibility(View.VISIBLE);
                animating = true;
            }

            public void onAnimationRepeat(Animator animator) {
            }

            public void onAnimationEnd(Animator animator) {
                animating = false;
            }

            public void onAnimationCancel(Animator animator) {
            }
        });
        alphaAnimator.start();
        scaleXAnimator.start();
        scaleYAnimator.start();
    }

    /**
     * Toggles the header's profile-wide like. Unliking fades the icon out while it grows from 1x
     * to 2x; liking fades it in while it shrinks from 2x to 1x. Unlike animateLike, it compares
     * liked with equals("1") and only sends the request after the animation has finished.
     */
    public void animateLikeCount(View view, TextView textView) {
        ObjectAnimator scaleYAnimator;
        if (liked.trim().equals("1")) {
            liked = "0";
            alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f).setDuration(500);
            scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 2.0f).setDuration(500);
            scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 2.0f).setDuration(500);
        } else {
            liked = "1";
            alphaAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f).setDuration(500);
            scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 2.0f, 1.0f).setDuration(500);
            scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 2.0f, 1.0f).setDuration(500);
        }
        scaleXAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {
                view.setVisibility(View.VISIBLE);
                animating = true;
            }

            public void onAnimationRepeat(Animator animator) {
            }

            // The request is sent only after the 500 ms animation. liked has already been flipped
            // above, so code 1002 is sent when the new state is "0" and 1001 when it is "1". The
            // view is cast to ImageView, so the caller must pass an ImageView.
            public void onAnimationEnd(Animator animator) {
                animating = false;
                // Starts at most one LoadProfileLikesTask at a time. The flag stays set until that
                // task's onPostExecute, and the header click handler checks it before starting
                // another toggle.
                if (!likePending) {
                    likePending = true;
                    if (liked.trim().equals("0")) {
                        new LoadProfileLikesTask(textView, (ImageView) view, 1002).execute();
                    } else {
                        new LoadProfileLikesTask(textView, (ImageView) view, 1001).execute();
                    }
                }
            }

            public void onAnimationCancel(Animator animator) {
            }
        });
        alphaAnimator.start();
        scaleXAnimator.start();
        scaleYAnimator.start();
    }

    /**
     * Never returns less than 1, so the header still renders when there are no posts. With three
     * posts it returns 3: row 0 is the header showing post 0, and rows 1 and 2 show posts 1 and 2.
     */
    public int getCount() {
        int size = this.remixes.size();
        return size == 0 ? 1 : size;
    }

    /**
     * With an empty list getCount still reports one row, but this would throw for position 0, so
     * callers must not fetch that item.
     */
    public Object getItem(int position) {
        return this.remixes.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Because getViewTypeCount and getItemViewType split rows into two types, ListView only hands
     * back a convertView of the same type. That makes it safe to cast the tag to TimelineHolder or
     * TrackViewHolder. Every listener and visibility is set again on each bind because rows are
     * recycled.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View singleRow;
        TrackViewHolder trackViewHolder;
        TimelineHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (getItemViewType(position) != 0) {
                singleRow = inflater.inflate(R.layout.row_remix, null);
                trackViewHolder = new TrackViewHolder(singleRow);
                singleRow.setTag(trackViewHolder);
            } else {
                singleRow = inflater.inflate(R.layout.row_remix_time_line, null);
                holder = new TimelineHolder(singleRow);
                singleRow.setTag(holder);
                trackViewHolder = null;
            }
        } else if (getItemViewType(position) != 0) {
            singleRow = convertView;
            trackViewHolder = (TrackViewHolder) convertView.getTag();
        } else {
            singleRow = convertView;
            holder = (TimelineHolder) convertView.getTag();
            trackViewHolder = null;
        }
        // Header branch: first the profile block, then, if any post exists, post 0 bound the same
        // way as a plain row.
        if (getItemViewType(position) == 0) {
            // The own profile is refreshed from preferences on every bind, so values saved there
            // show without the owner resetting the fields. Missing keys fall back to empty
            // strings, "0" and 0.
            if (isOwnProfile) {
                viewName = prefs.getString("view_name", "");
                status = prefs.getString("status", "");
                level = prefs.getString("level", "0").trim();
                image = prefs.getString("image", "");
                followingCount = prefs.getInt("followings", 0);
                followerCount = prefs.getInt("followers", 0);
            }
            // The filled like icon is always shown on the own profile; on another user's profile
            // it follows liked.
            if (isOwnProfile)
                holder.timelineLikeOn.setVisibility(View.VISIBLE);
            else if (liked.trim().equals("1"))
                holder.timelineLikeOn.setVisibility(View.VISIBLE);
            else
                holder.timelineLikeOn.setVisibility(View.INVISIBLE);

            // final copy of the holder for the listeners below
            TimelineHolder timelineRow = holder;
            // On another user's profile a tap toggles the profile like unless a request is
            // pending. On the own profile it opens LikeProfileActivity with the count text, at
            // most once per 500 ms. The cast means context must be an Activity for the transition
            // call.
            holder.timelineLikeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!isOwnProfile && !likePending)
                        animateLikeCount(timelineRow.timelineLikeOn, timelineRow.timelineLikeText);
                    if (isOwnProfile && !clickBlocked)
                    {
                        clickBlocked = true;
                        delayHandler.sendEmptyMessageDelayed(0, 500);
                        context.startActivity(
                                new Intent(context, LikeProfileActivity.class)
                                        .putExtra("num", likeCount + " " + context.getString(R.string.prs)));
                        ((Activity) context).overridePendingTransition(R.anim.like_zoom_in, R.anim.non);
                    }
                }
            });
            // Hidden on the own profile, and also while viewName is empty, which covers a header
            // whose data has not been filled in yet.
            holder.followButton.setVisibility(viewName.equals("") || isOwnProfile ? View.GONE : View.VISIBLE);

            // Both the label and the listener are swapped by state, so the same button toggles
            // between follow and unfollow. Each row rebuild after a follow task re-runs this
            // choice.
            if (!following)
            {
                holder.followButton.setBackgroundResource(R.drawable.bg_button_blue_rounded);
                holder.followButton.setText("\u062f\u0646\u0628\u0627\u0644 \u06a9\u0631\u062f\u0646");
                holder.followButton.setOnClickListener(this::follow);
            }
            else
            {
                holder.followButton.setBackgroundResource(R.drawable.bg_button_red_rounded);
                holder.followButton.setText("\u062f\u0646\u0628\u0627\u0644 \u0646\u06a9\u0631\u062f\u0646");
                holder.followButton.setOnClickListener(this::unfollow);
            }
            holder.followersText.setText(String.valueOf(followerCount));
            holder.followersLayout.setOnClickListener(this::showFollowers);
            holder.followingsText.setText(String.valueOf(followingCount));
            holder.followingsLayout.setOnClickListener(this::showFollowings);
            // For example a likeCount of "1500" shows as "+1K"; see formatCount.
            holder.timelineLikeText.setText(formatCount(likeCount));
            holder.profileName.setText(viewName);
            holder.status.setText(status);
            holder.profileName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isOwnProfile)
                        context.startActivity(new Intent(context, ProfileActivity.class));
                    else {
                        Logger.logWithTag("user_id", userId);
                        Intent i = new Intent(context, OtherProfileActivity.class).putExtra("user_id", userId);
                        i.putExtra("name", viewName);
                        context.startActivity(i);
                    }
                }
            });
            // The icon marks which screen opens: the own profile's settings, or another user's
            // info page. Both routes match the profile-name listener above.
            if (isOwnProfile)
                holder.profileSetting.setImageResource(R.drawable.setting_timeline);
            else
                holder.profileSetting.setImageResource(R.drawable.info);
            holder.profileSetting.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isOwnProfile)
                        context.startActivity(new Intent(context, ProfileActivity.class));
                    else {
                        Intent intent = new Intent(context, OtherProfileActivity.class).putExtra("user_id", userId);
                        intent.putExtra("name", viewName);
                        context.startActivity(intent);
                    }
                }
            });
            // Levels "1", "2" and "3" map to the bronze, silver and gold badges. Any other value,
            // including the default "0", makes the badge INVISIBLE, so it still keeps its space in
            // the layout.
            if (level.equals("1")) {
                holder.levelImage.setVisibility(View.VISIBLE);
                holder.levelImage.setImageResource(R.drawable.bronze);
            } else if (level.equals("2")) {
                holder.levelImage.setVisibility(View.VISIBLE);
                holder.levelImage.setImageResource(R.drawable.silver);
            } else if (level.equals("3")) {
                holder.levelImage.setVisibility(View.VISIBLE);
                holder.levelImage.setImageResource(R.drawable.gold);
            } else {
                holder.levelImage.setVisibility(View.INVISIBLE);
            }
            // One image path feeds both the round profile picture and the blurred cover, which
            // falls back to def2.
            ImageLoader2.loadProfileImage(image,holder.profileImage);
            ImageLoader2.loadBlurredImage(image, holder.coverImage, R.drawable.def2);
            // The counts block is shown only when there is at least one post.
            if (remixes.size() != 0)
                holder.countLayout.setVisibility(View.VISIBLE);
            else
                holder.countLayout.setVisibility(View.GONE);
            // Required guard: for an empty list getCount still yields this header row, and
            // remixes.get(0) would throw.
            if (this.remixes.size() != 0) {
                ImageLoader2.loadProfileImage(remixes.get(position).thumbnail, holder.thumbnail);
                holder.bindMediaPlayer(activity, remixes.get(position),position,self);
                ((TextView) holder.rootView.findViewById(R.id.music_name)).setText(remixes.get(position).title + " / " + remixes.get(position).artist);

                // Recycled rows may still carry a highlight background, so non-highlighted posts
                // clear it explicitly.
                if (remixes.get(position).highlighted)
                    holder.remixContainer.setBackgroundResource(R.drawable.bg_container_main_highlight);
                else
                    holder.remixContainer.setBackground(null);


                holder.advertisementInfoImage.setOnClickListener(v -> onBoostClickSpecial(position, v));

                // The info icon appears for highlighted or special posts only.
                if (remixes.get(position).highlighted || remixes.get(position).special)
                    holder.advertisementInfoImage.setVisibility(View.VISIBLE);
                else
                    holder.advertisementInfoImage.setVisibility(View.GONE);

                holder.advertisementText.setVisibility(View.GONE);

                // Opens the post URL in whatever app handles ACTION_VIEW. Then, if the host is one
                // of the two known activities, it calls that activity's method with the post id;
                // other hosts are not notified.
                holder.downloadImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(remixes.get(position).url));
                        activity.startActivity(i);

                        if (activity instanceof TimeLineOtherActivity)
                            ((TimeLineOtherActivity) activity).runViewTask(remixes.get(position).postId);
                        else if (activity instanceof HomeActivity)
                            ((HomeActivity) activity).runPostTask(remixes.get(position).postId);
                    }
                });
                holder.name.setText(this.remixes.get(position).userName);
                // A status containing "draft" shows the draft label instead of a date. A null
                // status counts as not a draft, so the relative date is shown.
                if (remixes.get(position).status == null || !remixes.get(position).status.contains("draft"))
                    holder.date.setText(RelativeTimeFormatter.describeRelativeDate(remixes.get(position).date));
                else
                    holder.date.setText(context.getString(R.string.draft));
                // Both text views carry the same content, and a tap swaps which one is visible.
                // The choice is stored in post.expanded so that a recycled row restores it on the
                // next bind.
                holder.text1.setText(remixes.get(position).content);
                holder.text2.setText(remixes.get(position).content);
                if (!remixes.get(position).expanded) {
                    holder.text2.setVisibility(View.GONE);
                    holder.text1.setVisibility(View.VISIBLE);
                } else {
                    holder.text1.setVisibility(View.GONE);
                    holder.text2.setVisibility(View.VISIBLE);
                }
                holder.commentCount.setText(remixes.get(position).commentCount);
                holder.likeCount.setText(remixes.get(position).likeCount);
                holder.downloadCount.setText(remixes.get(position).downloadCount);

                // Zero- and one-millisecond animators snap the heart to fully shown or hidden and
                // reset its scale to 1. The reset is needed because animateLike may have left a
                // recycled view scaled to 0.
                if (remixes.get(position).liked.trim().contains("1")) {
                    ObjectAnimator.ofFloat(holder.likeOnImage, "alpha", 0.0f, 1.0f).setDuration(0).start();
                    ObjectAnimator.ofFloat(holder.likeOnImage, "scaleX", 1.0f, 1.0f).setDuration(1).start();
                    ObjectAnimator.ofFloat(holder.likeOnImage, "scaleY", 1.0f, 1.0f).setDuration(1).start();
                } else {
                    ObjectAnimator.ofFloat(holder.likeOnImage, "alpha", 1.0f, 0.0f).setDuration(0).start();
                    ObjectAnimator.ofFloat(holder.likeOnImage, "scaleX", 1.0f, 1.0f).setDuration(1).start();
                    ObjectAnimator.ofFloat(holder.likeOnImage, "scaleY", 1.0f, 1.0f).setDuration(1).start();
                }
                // Same level-to-badge mapping as the header, but driven by the post's own level.
                if (remixes.get(position).level.equals("1")) {
                    holder.levelIcon.setVisibility(View.VISIBLE);
                    holder.levelIcon.setImageResource(R.drawable.bronze);
                } else if (remixes.get(position).level.equals("2")) {
                    holder.levelIcon.setVisibility(View.VISIBLE);
                    holder.levelIcon.setImageResource(R.drawable.silver);
                } else if (remixes.get(position).level.equals("3")) {
                    holder.levelIcon.setVisibility(View.VISIBLE);
                    holder.levelIcon.setImageResource(R.drawable.gold);
                } else {
                    holder.levelIcon.setVisibility(View.INVISIBLE);
                }
                holder.text1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        timelineRow.text1.setVisibility(View.GONE);
                        timelineRow.text2.setVisibility(View.VISIBLE);
                        remixes.get(position).expanded = true;
                    }
                });

                holder.text2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        timelineRow.text2.setVisibility(View.GONE);
                        timelineRow.text1.setVisibility(View.VISIBLE);
                        remixes.get(position).expanded = false;
                    }
                });
                // A new opener is made on each bind so that the popup acts on this row's current
                // position.
                holder.settingImage.setOnClickListener(new TimeLineMenuOpener(this,position));

                // Both the post author and the post id are passed as strings.
                holder.commentImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(context, CommentListActivity.class).putExtra("post_author", "" + remixes.get(position).userId)
                                .putExtra("post_id", "" + remixes.get(position).postId);
                        context.startActivity(i);
                    }
                });

                // Single tap opens the list of users who liked the post; double tap toggles the
                // like, as dispatched by DoubleClickListener.
                holder.likeButton.setOnClickListener(new DoubleClickListener()
                {
                    @Override
                    public void onSingleClick(View v)
                    {
                        Intent i = new Intent(context, LikeListActivity.class).putExtra("post_id", "" + remixes.get(position).postId);
                        context.startActivity(i);
                    }

                    @Override
                    public void onDoubleClick(View v)
                    {
                        // Works out the new count locally; a non-numeric likeCount counts as 0. A
                        // liked post goes down by one (never below 0) with action 40; otherwise it
                        // goes up by one with action 12. Example: "7" not liked becomes "8" with
                        // action 12.
                        int count = 0;
                        try {
                            count = Integer.valueOf(remixes.get(position).likeCount.trim());
                        } catch (Exception e) {
                        }
                        int action = 40;
                        if (remixes.get(position).liked.trim().contains("1")) {
                            count--;
                            if (count < 0) {
                                count = 0;
                            }
                            action = 40;
                        } else if (!remixes.get(position).liked.trim().contains("1")) {
                            count++;
                            action = 12;
                        }
                        // The request starts first and the screen is updated right away.
                        // animateLike must run last because it flips liked, and the branch above
                        // has to read the pre-tap value.
                        new UpdateLikeTask(timelineRow.likeCount, timelineRow.likeOnImage, action, position).execute();
                        timelineRow.likeCount.setText("" + count);
                        remixes.get(position).likeCount = "" + count;
                        animateLike(remixes.get(position).liked.trim(), timelineRow.likeOnImage, position);
                    }
                });
            }
        } else {
            // Plain post row: the same bindings as the header's post section, but on
            // TrackViewHolder views and with onBoostClickHighlight for the info icon.
            trackViewHolder.bindPlayer(activity,remixes.get(position),position,self);
            ((TextView) trackViewHolder.rootView.findViewById(R.id.music_name)).setText(remixes.get(position).title + " / " + remixes.get(position).artist);

            // The highlight background is cleared again here because this row may be recycled.
            if (remixes.get(position).highlighted)
                trackViewHolder.remixContainer.setBackgroundResource(R.drawable.bg_container_main_highlight);
            else
                trackViewHolder.remixContainer.setBackground(null);


            trackViewHolder.adInfoIcon.setOnClickListener(v -> onBoostClickHighlight(position, v));

            if (remixes.get(position).highlighted || remixes.get(position).special)
                trackViewHolder.adInfoIcon.setVisibility(View.VISIBLE);
            else
                trackViewHolder.adInfoIcon.setVisibility(View.GONE);

            trackViewHolder.adText.setVisibility(View.GONE);

            // Same download flow as the header row: the external viewer first, then the host
            // activity is notified with the post id.
            trackViewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(remixes.get(position).url));
                    activity.startActivity(i);

                    if (activity instanceof TimeLineOtherActivity)
                        ((TimeLineOtherActivity) activity).runViewTask(remixes.get(position).postId);
                    else if (activity instanceof HomeActivity)
                        ((HomeActivity) activity).runPostTask(remixes.get(position).postId);
                }
            });
            // Level "1" to "3" picks a badge; any other value hides the icon but keeps its space.
            if (remixes.get(position).level.equals("1")) {
                trackViewHolder.levelIcon.setVisibility(View.VISIBLE);
                trackViewHolder.levelIcon.setImageResource(R.drawable.bronze);
            } else if (remixes.get(position).level.equals("2")) {
                trackViewHolder.levelIcon.setVisibility(View.VISIBLE);
                trackViewHolder.levelIcon.setImageResource(R.drawable.silver);
            } else if (remixes.get(position).level.equals("3")) {
                trackViewHolder.levelIcon.setVisibility(View.VISIBLE);
                trackViewHolder.levelIcon.setImageResource(R.drawable.gold);
            } else {
                trackViewHolder.levelIcon.setVisibility(View.INVISIBLE);
            }
            ImageLoader2.loadProfileImage(remixes.get(position).thumbnail ,trackViewHolder.thumbnail);

            trackViewHolder.name.setText(remixes.get(position).userName);
            // Draft posts show the draft label; a null status is treated as published.
            if (remixes.get(position).status == null || !remixes.get(position).status.contains("draft"))
                trackViewHolder.date.setText(RelativeTimeFormatter.describeRelativeDate(remixes.get(position).date));
            else
                trackViewHolder.date.setText(context.getString(R.string.draft));
            trackViewHolder.text1.setText(remixes.get(position).content);
            trackViewHolder.text2.setText(remixes.get(position).content);
            // Restores the expanded state stored on the post, since the view may have last shown
            // another post.
            if (!remixes.get(position).expanded) {
                trackViewHolder.text2.setVisibility(View.GONE);
                trackViewHolder.text1.setVisibility(View.VISIBLE);
            } else {
                trackViewHolder.text1.setVisibility(View.GONE);
                trackViewHolder.text2.setVisibility(View.VISIBLE);
            }
            trackViewHolder.commentCount.setText(remixes.get(position).commentCount);
            trackViewHolder.likeCount.setText(remixes.get(position).likeCount);
            trackViewHolder.downloadCount.setText(remixes.get(position).downloadCount);

            // Snaps the heart to the post's stored liked state, undoing any scale left on a
            // recycled view.
            if (remixes.get(position).liked.trim().contains("1")) {
                ObjectAnimator.ofFloat(trackViewHolder.likeOnImage, "alpha", 0.0f, 1.0f).setDuration(0).start();
                ObjectAnimator.ofFloat(trackViewHolder.likeOnImage, "scaleX", 1.0f, 1.0f).setDuration(1).start();
                ObjectAnimator.ofFloat(trackViewHolder.likeOnImage, "scaleY", 1.0f, 1.0f).setDuration(1).start();
            } else {
                ObjectAnimator.ofFloat(trackViewHolder.likeOnImage, "alpha", 1.0f, 0.0f).setDuration(0).start();
                ObjectAnimator.ofFloat(trackViewHolder.likeOnImage, "scaleX", 1.0f, 1.0f).setDuration(1).start();
                ObjectAnimator.ofFloat(trackViewHolder.likeOnImage, "scaleY", 1.0f, 1.0f).setDuration(1).start();
            }
            // final copy of the holder for the listeners below
            TrackViewHolder trackRow = trackViewHolder;
            trackViewHolder.text1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    trackRow.text1.setVisibility(View.GONE);
                    trackRow.text2.setVisibility(View.VISIBLE);
                    remixes.get(position).expanded = true;
                }
            });

            trackViewHolder.text2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    trackRow.text2.setVisibility(View.GONE);
                    trackRow.text1.setVisibility(View.VISIBLE);
                    remixes.get(position).expanded = false;
                }
            });
            // The popup reads the position captured here when a menu item is chosen.
            trackViewHolder.settingButton.setOnClickListener(new TimeLineMenuOpener(this,position));

            trackViewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(context, CommentListActivity.class).putExtra("post_author", "" + remixes.get(position).userId)
                            .putExtra("post_id", "" + remixes.get(position).postId);
                    context.startActivity(i);
                }
            });

            // Same single-tap and double-tap behaviour as the header row's like button.
            trackViewHolder.likeContainer.setOnClickListener(new DoubleClickListener()
            {
                @Override
                public void onSingleClick(View v)
                {
                    Intent i = new Intent(context, LikeListActivity.class).putExtra("post_id", "" + remixes.get(position).postId);
                    context.startActivity(i);
                }
                @Override
                public void onDoubleClick(View v)
                {
                    // Same count rule: liked goes down by one, floored at 0, with action 40; not
                    // liked goes up by one with action 12. A non-numeric count starts from 0.
                    int count = 0;
                    try {
                        count = Integer.valueOf(remixes.get(position).likeCount.trim());
                    } catch (Exception e) {
                    }
                    int action = 40;
                    if (remixes.get(position).liked.trim().contains("1")) {
                        count--;
                        if (count < 0) {
                            count = 0;
                        }
                        action = 40;
                    } else if (!remixes.get(position).liked.trim().contains("1")) {
                        count++;
                        action = 12;
                    }
                    // Same order as the header row: start the request, write the new count, then
                    // let animateLike flip liked.
                    new UpdateLikeTask(trackRow.likeCount, trackRow.likeOnImage, action, position).execute();
                    trackRow.likeCount.setText("" + count);
                    remixes.get(position).likeCount = "" + count;
                    animateLike(remixes.get(position).liked.trim(), trackRow.likeOnImage, position);
                }
            });
        }
        return singleRow;
    }

    /**
     * Builds a new dialog on every call and keeps its input in reportInput for ReportRemixTask.
     * Blank or whitespace-only text shows a toast and leaves the dialog open; only non-empty text
     * dismisses it and sends the report.
     */
    @SuppressLint("ResourceAsColor")
    public void showReportDialog(final int position) {
        this.reportDialog = new Dialog(this.context);
        this.reportDialog.setTitle(this.context.getString(R.string.report));
        // requestWindowFeature must run before setContentView, or Android throws. The title set
        // just above is therefore never shown.
        this.reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.reportDialog.setContentView(R.layout.dialog_report);
        this.reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        this.reportInput = (EditText) this.reportDialog.findViewById(R.id.report_et);
        Button reportBtn = (Button) this.reportDialog.findViewById(R.id.report_btn);
        // The button font is loaded from the font1.ttf asset each time the dialog opens.
        reportBtn.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "font1.ttf"));
        reportBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (reportInput.getText().toString().trim().length() == 0) {
                    Toast.makeText(context, context.getString(R.string.report_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                reportDialog.dismiss();
                new ReportRemixTask(position).execute();
            }
        });
        this.reportDialog.show();
    }

    /**
     * One listener serves both buttons. Only BUTTON_POSITIVE starts DeleteRemixTask; the negative
     * button just closes the dialog.
     */
    public void confirmDelete(final int position) {
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    new DeleteRemixTask(position).execute();
                }
            }
        };
        new AlertDialog.Builder(this.context).setTitle(this.context.getString(R.string.delete)).setMessage(this.context.getString(R.string.delete_desc)).setPositiveButton(this.context.getString(R.string.yes), confirmListener).setNegativeButton(this.context.getString(R.string.no), confirmListener).show();
    }

    /**
     * Opens prefilled with the post's current content. Trimmed text shorter than 10 characters is
     * refused, so "  hello  " (5) shows a toast and the dialog stays open.
     */
    @SuppressLint("ResourceAsColor")
    public void showEditDialog(final int position) {
        this.editDialog = new Dialog(this.context);
        this.editDialog.setTitle(this.context.getString(R.string.edit_title));
        this.editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.editDialog.setContentView(R.layout.dialog_edit);
        this.editDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        this.editInput = (EditText) this.editDialog.findViewById(R.id.edit_et);
        this.editInput.setText(remixes.get(position).content);
        Button editBtn = (Button) this.editDialog.findViewById(R.id.edit_btn);
        editBtn.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "font1.ttf"));
        editBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editInput.getText().toString().trim().length() < 10) {
                    Toast.makeText(context, context.getString(R.string.music_desc_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                editDialog.dismiss();
                new EditRemixTask(position).execute();
            }
        });
        this.editDialog.show();
    }

    /**
     * Blocking HTTP POST, so it is only called from the tasks' doInBackground. Form fields:
     * post_id, the profile's user_id, the stored id as user_id_cr, and num = task. Task 40 or 12
     * appends another user_id carrying the stored id. Task 18 adds the title and report text, task
     * 16 the title and edited text. Returns the unescaped body, or null on a non-200 status or an
     * I/O error.
     */
    public String postActionRequest(int task, String postId, int position) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(this.url);
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("post_id", postId));
        list.add(new BasicNameValuePair("user_id", "" + userId));
        if (task == 40 || task == 12)
            list.add(new BasicNameValuePair("user_id", "" + prefs.getString("user_id", "0")));
        list.add(new BasicNameValuePair("user_id_cr", "" + prefs.getString("user_id", "0")));
        list.add(new BasicNameValuePair("num", "" + task));
        // position is only read for tasks 18 and 16, so other callers can pass any index.
        if (task == 18) {
            list.add(new BasicNameValuePair("title", "" + remixes.get(position).title));
            list.add(new BasicNameValuePair("content", "" + reportInput.getText().toString().trim()));
        }
        if (task == 16) {
            list.add(new BasicNameValuePair("title", "" + remixes.get(position).title));
            list.add(new BasicNameValuePair("content", "" + editInput.getText().toString().trim()));
        }
        UrlEncodedFormEntity entity = null;
        try {
            // UTF-8 is always available on Java platforms, so this catch is not expected to run.
            entity = new UrlEncodedFormEntity(list, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setEntity(entity);
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            InputStream inputStream = httpResponse.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            // Lines are joined with no separator, so line breaks in the reply are dropped before
            // parsing.
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            return unescapeJson(sb.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Blocking POST for follow and unfollow: target_user_id, the stored user_id and num = action.
     * It returns null on a non-200 status or an I/O error, otherwise the unescaped body. The raw
     * body is logged first.
     */
    public String postUserRequest(int action, String targetUserId) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(this.url);
        Logger.logMessage(action);
        List<NameValuePair> list = new ArrayList<>();
        list.add(new BasicNameValuePair("target_user_id", targetUserId));
        list.add(new BasicNameValuePair("user_id", "" + prefs.getString("user_id", "0")));
        list.add(new BasicNameValuePair("num", "" + action));
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(list, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        httpPost.setEntity(entity);
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            InputStream inputStream = httpResponse.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            Logger.logMessage(sb.toString());
            return unescapeJson(sb.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shortens large counts with integer division. "1500" gives "+1K" and "2500000" gives "+2M".
     * "1000" and smaller, negative numbers and non-numeric text are returned unchanged, as are
     * values beyond the int range, because parsing them throws. A null input also comes back as
     * null through the catch.
     */
    public String formatCount(String count) {
        String result = count;
        try {
            int countInt = Integer.valueOf(count.trim());
            if (countInt > 1000 && countInt < 1000000) {
                result = "+" + (countInt / 1000) + "K";
            } else if (countInt >= 1000000) {
                result = "+" + (countInt / 1000000) + "M";
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Plain text replacements applied in order to the whole body, string values included, so that
     * objects sent as quoted strings parse as nested JSON. Example: ["{\"result\":\"true\"}"]
     * becomes [{"result":"true"}] after the \" and "{ and }" steps.
     */
    public String unescapeJson(String json) {
        return json.replace("\\/", "/").replace("\\\"", "\"").replace("\"{", "{").replace("}\",", "},").replace("}\"", "}");
    }

    /**
     * Sends action 16 with the edited text. An empty or failed reply sets errorCode 1 and shows a
     * connection toast. Any element whose "result" is "false", a missing key or a reply that is
     * not an array sets 4 and shows a program-error toast. Success shows a toast only.
     */
    public class EditRemixTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int errorCode = 0;
        int position = 0;

        public EditRemixTask(int position) {
            this.position = position;
        }

        public void onPreExecute() {
            super.onPreExecute();
        }

        public Boolean doInBackground(Boolean... params) {
            // Runs off the main thread and reads the post and editInput there, so both must still
            // be in place when the task runs.
            String result = postActionRequest(16, remixes.get(this.position).postId, this.position);
            if (result == null) {
                this.errorCode = 1;
                return false;
            } else if (result.trim().equals("")) {
                this.errorCode = 1;
                return false;
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getJSONObject(i).getString("result").trim().equals("false")) {
                            this.errorCode = 4;
                            return false;
                        }
                    }
                    return true;
                } catch (JSONException e) {
                    this.errorCode = 4;
                    return false;
                }
            }
        }

        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                if (this.errorCode == 1) {
                    Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (this.errorCode == 4) {
                    Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            Toast.makeText(context, context.getString(R.string.edit_complete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends action 17. Only on success is the post removed and the list redrawn. errorCode 2, the
     * server answering "false", shows no toast.
     */
    public class DeleteRemixTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int errorCode = 0;
        int position = 0;

        public DeleteRemixTask(int position) {
            this.position = position;
        }

        public void onPreExecute() {
            super.onPreExecute();
        }

        public Boolean doInBackground(Boolean... params) {
            // The index comes from the moment the menu was opened; the post id is looked up again
            // here.
            String result = postActionRequest(17, remixes.get(this.position).postId, this.position);
            if (result == null) {
                this.errorCode = 1;
                return false;
            } else if (result.trim().equals("")) {
                this.errorCode = 1;
                return false;
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getJSONObject(i).getString("result").trim().equals("false")) {
                            this.errorCode = 2;
                            return false;
                        }
                    }
                    return true;
                } catch (JSONException e) {
                    this.errorCode = 4;
                    return false;
                }
            }
        }

        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                if (this.errorCode == 1) {
                    Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (this.errorCode == 4) {
                    Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            // Removes by index from the shared list, then redraws through adapterRef.
            remixes.remove(this.position);
            adapterRef.notifyDataSetChanged();
            Toast.makeText(context, context.getString(R.string.delete_complete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends action 18 with the text from reportInput. errorCode 1 and 4 show toasts, 2 fails
     * silently, and success shows report_complete.
     */
    public class ReportRemixTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int errorCode = 0;
        int position = 0;

        public ReportRemixTask(int position) {
            this.position = position;
        }

        public void onPreExecute() {
            super.onPreExecute();
        }

        public Boolean doInBackground(Boolean... params) {
            String result = postActionRequest(18, remixes.get(this.position).postId, this.position);
            if (result == null) {
                this.errorCode = 1;
                return false;
            } else if (result.trim().equals("")) {
                this.errorCode = 1;
                return false;
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getJSONObject(i).getString("result").trim().equals("false")) {
                            this.errorCode = 2;
                            return false;
                        }
                    }
                    return true;
                } catch (JSONException e) {
                    this.errorCode = 4;
                    return false;
                }
            }
        }

        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                if (this.errorCode == 1) {
                    Toast.makeText(context, context.getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
                if (this.errorCode == 4) {
                    Toast.makeText(context, context.getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            Toast.makeText(context, context.getString(R.string.report_complete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirms a like toggle that is already shown on screen. On success nothing changes. On
     * failure onPostExecute reverses the count, the heart and the liked flag. Example: a liked "8"
     * is double-tapped to show "7" with action 40; if the request fails, the count returns to "8"
     * and liked returns to "1".
     */
    public class UpdateLikeTask extends AsyncTask<Boolean, Boolean, Boolean> {
        ImageView likeIcon;
        TextView likeCountView;
        int actionCode;
        int errorCode = 0;
        int position = 0;

        public UpdateLikeTask(TextView likeCountView, ImageView likeIcon, int actionCode, int position) {
            this.likeIcon = likeIcon;
            this.likeCountView = likeCountView;
            this.actionCode = actionCode;
            this.position = position;
        }

        public void onPreExecute() {
            super.onPreExecute();
        }

        public Boolean doInBackground(Boolean... params) {
            // actionCode is 40 or 12, which also makes postActionRequest add the extra user_id
            // field.
            String result = postActionRequest(this.actionCode, remixes.get(this.position).postId, this.position);
            if (result == null) {
                this.errorCode = 1;
                return false;
            } else if (result.trim().equals("")) {
                this.errorCode = 1;
                return false;
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getJSONObject(i).getString("result").trim().equals("false")) {
                            this.errorCode = 2;
                            return false;
                        }
                    }
                    return true;
                } catch (JSONException e) {
                    this.errorCode = 4;
                    return false;
                }
            }
        }

        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Rollback happens only when the request failed.
            if (!result) {
                int count = 0;
                try {
                    count = Integer.valueOf(remixes.get(this.position).likeCount.trim());
                } catch (Exception e) {
                }
                // Undo of an unlike: the count goes back up and the heart is snapped visible. The
                // 510 ms delay lands just after animateLike's 500 ms fade-out.
                if (this.actionCode == 40) {
                    count++;
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this.likeIcon, "alpha", 0.0f, 1.0f).setDuration(1);
                    alphaAnimator.setStartDelay(510);
                    alphaAnimator.start();
                    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this.likeIcon, "scaleX", 1.0f, 1.0f).setDuration(1);
                    scaleXAnimator.setStartDelay(510);
                    scaleXAnimator.start();
                    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this.likeIcon, "scaleY", 1.0f, 1.0f).setDuration(1);
                    scaleYAnimator.setStartDelay(510);
                    scaleYAnimator.start();
                }
                // Undo of a like: the count goes back down, never below 0, and the heart is hidden
                // after the same 510 ms delay.
                if (this.actionCode == 12) {
                    count--;
                    if (count < 0) {
                        count = 0;
                    }
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this.likeIcon, "alpha", 1.0f, 0.0f).setDuration(1);
                    alphaAnimator.setStartDelay(510);
                    alphaAnimator.start();
                    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this.likeIcon, "scaleX", 1.0f, 1.0f).setDuration(1);
                    scaleXAnimator.setStartDelay(510);
                    scaleXAnimator.start();
                    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this.likeIcon, "scaleY", 1.0f, 1.0f).setDuration(1);
                    scaleYAnimator.setStartDelay(510);
                    scaleYAnimator.start();
                }
                this.likeCountView.setText("" + count);
                remixes.get(this.position).likeCount = "" + count;
                // Flips liked back, since animateLike already flipped it when the tap happened.
                if (remixes.get(this.position).liked.trim().contains("1"))
                    remixes.get(this.position).liked = "0";
                else
                    remixes.get(this.position).liked = "1";

                adapterRef.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the profile-wide like or unlike (1001 or 1002) and reads back the new total from the
     * "profile_like_app" key.
     */
    public class LoadProfileLikesTask extends AsyncTask<Boolean, Boolean, Boolean> {
        int errorCode = 0;
        ImageView likeIcon;
        TextView likeCountView;
        String profileLike = "";
        int likeType;

        public LoadProfileLikesTask(TextView likeCountView, ImageView likeIcon, int type) {
            this.likeIcon = likeIcon;
            this.likeCountView = likeCountView;
            likeType = type;
        }

        public void onPreExecute() {
            super.onPreExecute();
        }

        public Boolean doInBackground(Boolean... params) {
            // There is no post involved, so a fixed "0" post id and index 0 are passed; the index
            // is unused for these codes.
            String result = postActionRequest(likeType, "0", 0);
            if (result == null) {
                this.errorCode = 1;
                return false;
            } else if (result.trim().equals("")) {
                this.errorCode = 1;
                return false;
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.getString("result").trim().equals("false")) {
                            this.errorCode = 2;
                            return false;
                        }
                        // A missing key is ignored, and when several elements carry the key the
                        // last one wins. profileLike stays empty if none has it.
                        try {
                            this.profileLike = jsonObject.getString("profile_like_app").trim();
                        } catch (Exception e) {
                        }
                    }
                    return true;
                } catch (JSONException e) {
                    this.errorCode = 4;
                    return false;
                }
            }
        }

        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Cleared before anything else so that the next header tap is accepted whether the
            // request succeeded or not.
            likePending = false;
            if (!result) {
                // Failure reverts liked to its pre-tap value. The alpha from 0 to 0 hides the
                // icon, 0 to 1 shows it, and scale is reset to 1 from animateLikeCount's 2x.
                if (liked.trim().equals("1")) {
                    liked = "0";
                    ObjectAnimator.ofFloat(this.likeIcon, "alpha", 0.0f, 0.0f).setDuration(1).start();
                } else {
                    liked = "1";
                    ObjectAnimator.ofFloat(this.likeIcon, "alpha", 0.0f, 1.0f).setDuration(1).start();
                }

                ObjectAnimator.ofFloat(this.likeIcon, "scaleX", 1.0f, 1.0f).setDuration(1).start();
                ObjectAnimator.ofFloat(this.likeIcon, "scaleY", 1.0f, 1.0f).setDuration(1).start();
                adapterRef.notifyDataSetChanged();
            } else {
                // On success the count comes from the server. If no element had the key it becomes
                // "", which formatCount shows unchanged.
                likeCount = profileLike;
                likeCountView.setText(formatCount(likeCount));
            }
        }
    }


    /**
     * Sends action 10034 for the profile's userId. It expects one JSON object, not an array, with
     * a boolean "result". A null or blank reply, a missing key or a parse error all give false.
     */
    public class UnfollowTask extends AsyncTask<Boolean, Boolean, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            String result = postUserRequest(10034, userId);

            if (result == null)
                return false;
            else if (!result.trim().equals(""))
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.has("result"))
                    {
                        // org.json's getBoolean also accepts the strings "true" and "false"; any
                        // other value throws and is logged.
                        return jsonObject.getBoolean("result");
                    }
                }
                catch (JSONException e)
                {
                    Logger.logWithTag("JSONException", e.getMessage());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            Logger.logWithTag("result", result);
            // following becomes the negation of the reply: true means unfollowed, false leaves the
            // user shown as following.
            following = !result;
            adapterRef.notifyDataSetChanged();
        }
    }

    /**
     * Sends action 10033 with the same reply rules as UnfollowTask. Any failure leaves following
     * false.
     */
    public class FollowTask extends AsyncTask<Boolean, Boolean, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            String result = postUserRequest(10033, userId);

            if (result == null)
                return false;
            else if (!result.trim().equals(""))
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.has("result"))
                    {
                        return jsonObject.getBoolean("result");
                    }
                }
                catch (JSONException e)
                {
                    Logger.logWithTag("JSONException", e.getMessage());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Overwrites the optimistic value set in follow with the server's answer, then
            // redraws.
            following = result;
            adapterRef.notifyDataSetChanged();
        }
    }


    /**
     * Must match the values 0 and 1 returned by getItemViewType so that ListView recycles each
     * holder type into the right row.
     */
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    /**
     * Only the first row is the profile header; every other row is a plain post row.
     */
    @Override
    public int getItemViewType(int position)
    {
        return position == 0 ? 0 : 1;
    }

}
