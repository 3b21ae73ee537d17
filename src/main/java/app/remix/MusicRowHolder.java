/*
 * Caches the views of one track row for SingListAdapter, including the embedded player view and
 * the root view, which the adapter uses for the row click. playTrack sets that player up for one
 * track: it builds a controller from the track's file URL, the play and pause icons and the row's
 * index, then hands the adapter to it.
 */
package app.remix;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.MusicItem;

import com.multiplatform.WSMediaPlayer.WSMediaPlayerView;
import com.multiplatform.microphone.R;

class MusicRowHolder {
    public ImageView thumbnail;
    public TextView musicName;
    public TextView catName;
    public TextView specialText;
    public TextView likeCount;
    public ImageView likeIcon;
    public ImageView likeOnIcon;
    public Button likeButton;
    public WSMediaPlayerView player;
    public View rootView;
    public MusicRowHolder(View v) {
        rootView=v;
        thumbnail=(ImageView)v.findViewById(R.id.thumbnail_img);
        musicName=(TextView)v.findViewById(R.id.music_name);
        catName=(TextView)v.findViewById(R.id.cat_name);
        specialText=(TextView)v.findViewById(R.id.special_txt);
        likeCount=(TextView)v.findViewById(R.id.like_count);
        likeIcon=(ImageView)v.findViewById(R.id.like);
        likeOnIcon=(ImageView)v.findViewById(R.id.like_on);
        likeButton=(Button)v.findViewById(R.id.like_btn);
        player=(WSMediaPlayerView)v.findViewById(R.id.wsm);
    }
    /**
     * index is the position in the adapter's items list, one less than the list position because
     * of the header row.
     */
    public void playTrack(Activity activity,MusicItem item,int index,SingListAdapter adapter){
        player.createController(activity,item.fileUrl, R.drawable.ic_play_v2, R.drawable.ic_pause_v2,index).setAdapter(adapter);
    }
}
