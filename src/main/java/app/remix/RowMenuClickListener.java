/*
 * Opens a row's popup menu when its setting button is tapped and sends the chosen item to
 * MenuItemClickListener, which reads this object's adapter and position.
 */
package app.remix;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.multiplatform.microphone.R;

class RowMenuClickListener implements View.OnClickListener {
    final RemixListAdapter adapter;
    final int position;

    RowMenuClickListener(RemixListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Anchored to the tapped view. Ownership compares the stored user_id with the post's
        // trimmed userId; the default "0" matches only a post whose userId is "0".
        PopupMenu popup = new PopupMenu(adapter.context, v);
        popup.setOnMenuItemClickListener(new MenuItemClickListener(this));
        //own posts get the owner menu, other posts the visitor menu
        if (adapter.prefs.getString("user_id", "0").equals(adapter.items.get(position).userId.trim()))
            popup.inflate(R.menu.remix_setting1);
        else
            popup.inflate(R.menu.remix_setting2);

        popup.show();
    }

}
