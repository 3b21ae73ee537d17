/*
 * Looks up the title, content, divider and container views of one FAQ row once, so FaqAdapter can
 * reuse them through the row's tag.
 */
package app.remix;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.multiplatform.microphone.R;

class FaqViewHolder {
    public TextView title;
    public TextView content;
    public View divider;
    public RelativeLayout container;

    public FaqViewHolder(View v) {
        title = (TextView) v.findViewById(R.id.title);
        content = (TextView) v.findViewById(R.id.content);
        divider = v.findViewById(R.id.line);
        container = (RelativeLayout) v.findViewById(R.id.cnt);
    }
}
