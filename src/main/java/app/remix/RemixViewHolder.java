/*
 * Caches the views of one post row so an adapter can fill them through public fields without
 * looking them up again. The views are picture, date, name, two text lines, level icon, settings
 * button, advertisement label and info icon, the download, comment and like controls with their
 * counts, and a container for remixes. bindPlayer attaches a media player controller for the post
 * to the row.
 */
package app.remix;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Post;

import com.multiplatform.WSMediaPlayer.WSMediaPlayerView;
import de.hdodenhof.circleimageview.CircleImageView;
import com.multiplatform.microphone.R;

class RemixViewHolder {
    public CircleImageView thumbnail;
    public View rootView;
    public TextView date;
    public TextView name;
    public TextView text1;
    public TextView text2;
    public ImageView levelIcon;
    public ImageView settingButton;

    public TextView adText;
    public ImageView adInfoIcon;


    public TextView downloadCount;
    public ImageView downloadButton;

    public TextView commentCount;
    public ImageView commentButton;

    public TextView likeCount;
    public ImageView likeImage;
    /**
     * Two separate like images are kept, one for each look of the like control, and likeContainer
     * holds the view found by like_btn.
     */
    public ImageView likeOnImage;
    public View likeContainer;
    public LinearLayout remixContainer;

    /**
     * Each lookup is cast to the widget type the field expects; an id missing from the layout
     * leaves its field null.
     */
    public RemixViewHolder(View rootView) {
        this.rootView = rootView;
        this.thumbnail = (CircleImageView) rootView.findViewById(R.id.thumbnail);
        this.date = (TextView) rootView.findViewById(R.id.date);
        this.name = (TextView) rootView.findViewById(R.id.name);
        this.text1 = (TextView) rootView.findViewById(R.id.txt1);
        this.text2 = (TextView) rootView.findViewById(R.id.txt2);
        this.settingButton = (ImageView) rootView.findViewById(R.id.setting);

        this.downloadCount = (TextView) rootView.findViewById(R.id.download_count);
        this.downloadButton = (ImageView) rootView.findViewById(R.id.download);

        this.commentCount = (TextView) rootView.findViewById(R.id.comment_count);
        this.commentButton = (ImageView) rootView.findViewById(R.id.comment);

        this.likeCount = (TextView) rootView.findViewById(R.id.like_count);
        this.likeImage = (ImageView) rootView.findViewById(R.id.like);
        this.likeOnImage = (ImageView) rootView.findViewById(R.id.like_on);
        this.likeContainer = rootView.findViewById(R.id.like_btn);

        this.levelIcon = (ImageView) rootView.findViewById(R.id.level);
        this.remixContainer = (LinearLayout) rootView.findViewById(R.id.remix_container);


        this.adText = (TextView) rootView.findViewById(R.id.txt_advertisement);
        this.adInfoIcon = (ImageView) rootView.findViewById(R.id.img_advertisement_info);

    }

    /**
     * Finds the player view again on every call, creates a controller for post.url with the play
     * and pause icons and the row position, and gives it this RemixListAdapter.
     */
    public void bindPlayer(Activity activity, Post post,int position,RemixListAdapter adapter) {
        WSMediaPlayerView wsmPlayer = rootView.findViewById(R.id.wsm);
        wsmPlayer.createController(activity, post.url, R.drawable.ic_play_v2, R.drawable.ic_pause_v2,position).setAdapter(adapter);
    }
}
