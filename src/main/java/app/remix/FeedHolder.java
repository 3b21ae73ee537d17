/*
 * Caches the child views of one feed row so an adapter can look them up once, when the row is
 * inflated, and reuse them each time the row is rebound. The constructor resolves every view from
 * the root by id. bindMediaPlayer then wires the row's player view to a post's url and its list
 * position, with the given adapter attached to the controller.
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

class FeedHolder {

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
    public TextView followText;
    public ImageView advertisementInfoImage;

    public View rootView;

    /**
     * findViewById returns null for an id the inflated layout lacks, so a field for a view this
     * row does not contain stays null and must be checked before use.
     */
    public FeedHolder(View rootView) {
        this.rootView = rootView;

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
        followText = (TextView) rootView.findViewById(R.id.txt_follow);
        advertisementInfoImage = (ImageView) rootView.findViewById(R.id.img_advertisement_info);
    }

    /**
     * Looks up the player view on each call instead of caching it in a field. It then creates the
     * view's controller from the post's url, the play and pause icons and the row position, and
     * hands that controller the adapter.
     */
    public void bindMediaPlayer(Activity activity, Post post, int position, RemixListAdapter2 listener) {
        WSMediaPlayerView wsm = (WSMediaPlayerView) rootView.findViewById(R.id.wsm);
        wsm.createController(activity, post.url, R.drawable.ic_play_v2, R.drawable.ic_pause_v2, position).setAdapter(listener);
    }



}
