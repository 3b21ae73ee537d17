/*
 * Looks up a row's four views once by id, so later code reaches them through these fields without
 * searching again.
 */
package app.remix;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.multiplatform.microphone.R;

/**
 * Holds the views of a row_like or row_like2 row.
 */
class RankingViewHolder {

    public ImageView levelIcon;
    public ImageView thumbnail;
    public TextView nameText;
    public TextView followersText;

    /**
     * findViewById gives null for an id the inflated layout lacks, so a field can be null for a
     * row layout without that view.
     */
    public RankingViewHolder(View rootView) {
        levelIcon = (ImageView) rootView.findViewById(R.id.level);
        thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
        nameText = (TextView) rootView.findViewById(R.id.name);
        followersText = (TextView) rootView.findViewById(R.id.followers);
    }

}
