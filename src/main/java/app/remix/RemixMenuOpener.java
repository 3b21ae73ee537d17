package app.remix;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.multiplatform.microphone.R;

class RemixMenuOpener implements View.OnClickListener {
    final RemixListAdapter2 owner;
    final int position;

    RemixMenuOpener(RemixListAdapter2 owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        PopupMenu settingsPopupMenu = new PopupMenu(owner.context, view);
        settingsPopupMenu.setOnMenuItemClickListener(new RemixMenuItemHandler(this));
        // the owner of the post gets a different menu than other users
        if (owner.prefs.getString("user_id", "0").equals(owner.items.get(position).userId.trim())) {
            settingsPopupMenu.inflate(R.menu.remix_setting1);
        }
        else {
            settingsPopupMenu.inflate(R.menu.remix_setting2);
        }
        settingsPopupMenu.show();
    }
}
