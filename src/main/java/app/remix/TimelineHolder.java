/*
 * Caches the views of a timeline row that pairs a profile header with the same post fields the
 * feed row uses. The header holds the cover and profile images, name, status, level image, follow
 * button, and follower and following counts. The constructor resolves every view by id from the
 * root once. bindMediaPlayer then connects the row's player view to a post's url and row position,
 * with a RemixAdapter attached to the controller. Because findViewById returns null for ids
 * missing from the inflated layout, fields for views that a layout lacks stay null, and callers
 * must check them before use.
 */
package app.remix;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Post;

import com.multiplatform.WSMediaPlayer.WSMediaPlayerView;
import de.hdodenhof.circleimageview.CircleImageView;
import com.multiplatform.microphone.R;

class TimelineHolder {

    public View rootView;

    public ImageView coverImage;
    public CircleImageView profileImage;

    /**
     * Like controls for the profile header, kept apart from likeOnImage, likeButton and likeCount
     * below, which belong to the post part.
     */
    public ImageView timelineLikeOn;
    public Button timelineLikeButton;
    public TextView timelineLikeText;

    public ImageView levelImage;
    public ImageView profileSetting;
    public TextView profileName;
    public TextView followButton;
    public TextView followersText;
    public TextView followingsText;
    public LinearLayout followersLayout;
    public LinearLayout followingsLayout;
    public TextView status;
    public LinearLayout countLayout;

    public ImageView testImage;

    /**
     * From here on, the fields and ids match those of FeedHolder, except that this row has no
     * follow text field.
     */
    public CircleImageView thumbnail;
    public TextView date;
    public TextView name;
    public TextView text1;
    public TextView text2;
    public ImageView settingImage;
    public TextView downloadCount;
    public ImageView downloadImage;
    public TextView commentCount;
    public ImageView commentImage;
    public TextView likeCount;
    public ImageView likeImage;
    public ImageView likeOnImage;
    public View likeButton;
    public ImageView levelIcon;
    public LinearLayout remixContainer;
    public TextView advertisementText;
    public ImageView advertisementInfoImage;

    public TimelineHolder(View rootView) {
        this.rootView = rootView;

        coverImage = (ImageView) rootView.findViewById(R.id.cover_image);
        profileImage = (CircleImageView) rootView.findViewById(R.id.profile_image);

        timelineLikeOn = (ImageView) rootView.findViewById(R.id.timeline_like_on);
        // The header's like control is cast to Button, unlike the post's likeButton, which is kept
        // as a plain View. A layout holding a different widget type under this id would fail the
        // cast.
        timelineLikeButton = (Button) rootView.findViewById(R.id.timeline_like_btn);
        timelineLikeText = (TextView) rootView.findViewById(R.id.timeline_like_tv);

        levelImage = (ImageView) rootView.findViewById(R.id.level_img);
        profileSetting = (ImageView) rootView.findViewById(R.id.profile_setting);
        profileName = (TextView) rootView.findViewById(R.id.profile_name);
        followButton = (TextView) rootView.findViewById(R.id.btn_follow);
        followersText = (TextView) rootView.findViewById(R.id.txt_followers);
        followingsText = (TextView) rootView.findViewById(R.id.txt_followings);
        followersLayout = (LinearLayout) rootView.findViewById(R.id.rl_followers);
        followingsLayout = (LinearLayout) rootView.findViewById(R.id.rl_followings);
        status = (TextView) rootView.findViewById(R.id.status);
        countLayout = (LinearLayout) rootView.findViewById(R.id.cnt);

        testImage = (ImageView) rootView.findViewById(R.id.test);

        thumbnail = (CircleImageView) rootView.findViewById(R.id.thumbnail);
        date = (TextView) rootView.findViewById(R.id.date);
        name = (TextView) rootView.findViewById(R.id.name);
        text1 = (TextView) rootView.findViewById(R.id.txt1);
        text2 = (TextView) rootView.findViewById(R.id.txt2);
        settingImage = (ImageView) rootView.findViewById(R.id.setting);
        downloadCount = (TextView) rootView.findViewById(R.id.download_count);
        downloadImage = (ImageView) rootView.findViewById(R.id.download);
        commentCount = (TextView) rootView.findViewById(R.id.comment_count);
        commentImage = (ImageView) rootView.findViewById(R.id.comment);
        likeCount = (TextView) rootView.findViewById(R.id.like_count);
        likeImage = (ImageView) rootView.findViewById(R.id.like);
        likeOnImage = (ImageView) rootView.findViewById(R.id.like_on);
        likeButton = rootView.findViewById(R.id.like_btn);
        levelIcon = (ImageView) rootView.findViewById(R.id.level);

        remixContainer = (LinearLayout) rootView.findViewById(R.id.remix_container);
        advertisementText = (TextView) rootView.findViewById(R.id.txt_advertisement);
        advertisementInfoImage = (ImageView) rootView.findViewById(R.id.img_advertisement_info);
    }

    /**
     * Follows the same steps as FeedHolder.bindMediaPlayer but takes a RemixAdapter. The player
     * view is looked up on each call, and its controller is built from the post's url, the play
     * and pause icons and the position, then handed the adapter.
     */
    public void bindMediaPlayer(Activity activity, Post post, int position, RemixAdapter listener) {
        WSMediaPlayerView wsm = (WSMediaPlayerView) rootView.findViewById(R.id.wsm);
        wsm.createController(activity, post.url, R.drawable.ic_play_v2, R.drawable.ic_pause_v2, position).setAdapter(listener);
    }



}
