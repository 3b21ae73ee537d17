/*
 * Opens a post's settings popup anchored to the tapped view. It uses the remix_setting1 menu when
 * the stored user_id equals the post's trimmed userId and remix_setting2 otherwise, and routes
 * item clicks to TimeLineMenuItemListener.
 */
package app.remix;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.multiplatform.microphone.R;

class TimeLineMenuOpener implements View.OnClickListener
{
    final int position;
    final RemixAdapter adapter;

    TimeLineMenuOpener(RemixAdapter adapter,int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v)
    {
        PopupMenu popup = new PopupMenu(adapter.context, v);
        popup.setOnMenuItemClickListener(new TimeLineMenuItemListener(this));
        if (adapter.prefs.getString("user_id", "0").equals(adapter.remixes.get(position).userId.trim()))
            popup.inflate(R.menu.remix_setting1);
        else
            popup.inflate(R.menu.remix_setting2);
        popup.show();
    }
}
