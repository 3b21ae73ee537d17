/*
 * Caches the ranking list's header views, looked up by id once so the adapter can refill them on
 * each bind.
 */
package app.remix;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;
import com.multiplatform.microphone.R;

class TopRankHolder {

    public CircleImageView thumbnailImage;
    public TextView nameText;
    public TextView statusText;
    public TextView rankText;
    public TextView starText;
    public ImageView levelIcon;

    public TopRankHolder(View rootView) {
        // The image is found under thumbnail_img, not the thumbnail id that the feed rows use.
        thumbnailImage = (CircleImageView) rootView.findViewById(R.id.thumbnail_img);
        nameText = (TextView) rootView.findViewById(R.id.name);
        statusText = (TextView) rootView.findViewById(R.id.status);
        rankText = (TextView)rootView.findViewById(R.id.rank);
        starText = (TextView)rootView.findViewById(R.id.star);
        levelIcon = (ImageView) rootView.findViewById(R.id.level);
    }

}
