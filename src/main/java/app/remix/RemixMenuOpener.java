/*
 * Opens the settings popup for one feed row and keeps the adapter and row position that the menu
 * handler uses. The menu inflated depends on whether the signed-in user wrote the post.
 */
package app.remix;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.multiplatform.microphone.R;

class RemixMenuOpener implements View.OnClickListener {
    final RemixListAdapter2 adapter;
    final int position;

    RemixMenuOpener(RemixListAdapter2 adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        PopupMenu popup = new PopupMenu(adapter.context, view);
        // The handler gets this opener, so every action works on the same adapter and position.
        popup.setOnMenuItemClickListener(new RemixMenuItemHandler(this));
        // the adapter of the post gets a different menu than other users
        if (adapter.prefs.getString("user_id", "0").equals(adapter.items.get(position).userId.trim())) {
            popup.inflate(R.menu.remix_setting1);
        }
        else {
            popup.inflate(R.menu.remix_setting2);
        }
        popup.show();
    }
}
