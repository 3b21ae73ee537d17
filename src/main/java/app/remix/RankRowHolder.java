/*
 * Caches the views of one ranked-user row, found by id from the row's root when it is inflated, so
 * getView can restyle and refill them on each rebind without repeated lookups.
 */
package app.remix;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.multiplatform.microphone.R;

class RankRowHolder {

    public TextView nameText;
    public TextView rankText;
    public TextView numberText;
    public RelativeLayout rankContainer;
    public RelativeLayout rankContainer2;
    public ImageView numberImage;
    public ImageView rankBackground;
    public ImageView rankIcon;

    /**
     * rankContainer and rankContainer2 are separate layouts: the adapter changes the background of
     * the first and the padding of the second.
     */
    public RankRowHolder(View rootView) {
        nameText = (TextView) rootView.findViewById(R.id.name);
        rankText = (TextView)rootView.findViewById(R.id.rank);
        numberText = (TextView) rootView.findViewById(R.id.number);
        rankContainer = (RelativeLayout) rootView.findViewById(R.id.rl_rank_container);
        rankContainer2 = (RelativeLayout) rootView.findViewById(R.id.rl_rank_container2);
        numberImage = (ImageView) rootView.findViewById(R.id.number_image);
        rankBackground = (ImageView) rootView.findViewById(R.id.rank_bg);
        rankIcon = (ImageView) rootView.findViewById(R.id.rank_icon);
    }

}
