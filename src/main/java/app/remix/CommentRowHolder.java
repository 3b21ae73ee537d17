/*
 * Caches the child views of one comment row, looked up once by id in the constructor. Binding code
 * can then set the text, author, date, avatar and level icon, and wire the three text buttons and
 * the background, without calling findViewById again. An id missing from the inflated layout
 * leaves its field null.
 */
package app.remix;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;
import com.multiplatform.microphone.R;

class CommentRowHolder {
    public TextView text;
    public TextView date;
    public TextView author;
    public CircleImageView avatar;
    public ImageView levelIcon;
    public TextView deleteButton;
    public TextView reportButton;
    public TextView replayButton;
    public LinearLayout background;

    public CommentRowHolder(View v) {
        text=(TextView)v.findViewById(R.id.txt);
        author=(TextView)v.findViewById(R.id.author);
        date=(TextView)v.findViewById(R.id.date);
        avatar=(CircleImageView) v.findViewById(R.id.thumbnail);
        levelIcon=(ImageView)v.findViewById(R.id.level);
        deleteButton=(TextView)v.findViewById(R.id.delete);
        reportButton=(TextView)v.findViewById(R.id.report);
        replayButton=(TextView)v.findViewById(R.id.replay);
        background=(LinearLayout)v.findViewById(R.id.bg);
    }
}
