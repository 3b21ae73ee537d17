/*
 * Handles a choice from a post row's popup menu, reading the post and its position through the
 * RowMenuClickListener that opened the menu. Edit, delete and report are handed to that listener's
 * adapter, which opens a dialog and later starts a server task. Share and boost start activities
 * directly. Every choice first calls showHelp(1) on the adapter's context, so that context must be
 * a HomeActivity.
 */
package app.remix;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.common.json.ItemSerializer;

import com.multiplatform.microphone.BoostPostActivity;
import com.multiplatform.microphone.HomeActivity;
import com.multiplatform.microphone.R;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Supplies both the adapter and the row position on every click, so the post acted on is the
     * one at the position captured when the row was bound.
     */
    final RowMenuClickListener opener;

    MenuItemClickListener(RowMenuClickListener opener) {
        this.opener = opener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ((HomeActivity) opener.adapter.context).showHelp(1);
        // Item ids come from whichever menu RowMenuClickListener inflated; an id that matches no
        // branch falls through and is still reported as handled.
        if (item.getItemId() == R.id.edit)
            opener.adapter.showEditDialog(opener.position);
        else if (item.getItemId() == R.id.share) {
            //sharing is only available for users with level 1, 2 or 3
            if (opener.adapter.prefs.getString("level", "0").trim().equals("1") || opener.adapter.prefs.getString("level", "0").trim().equals("2") || opener.adapter.prefs.getString("level", "0").trim().equals("3")) {
                // Reached only when the stored level, trimmed, is "1", "2" or "3"; a missing level
                // reads as "0" and gets the toast below instead.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The share text joins four string resources with the quoted title, artist and
                // user name, then puts the post url on its own line.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, opener.adapter.context.getString(R.string.share1) + " \"" + opener.adapter.items.get(opener.position).title + "\" " + opener.adapter.context.getString(R.string.share2) + " \"" + opener.adapter.items.get(opener.position).artist + "\" " + opener.adapter.context.getString(R.string.share3) + " \"" + opener.adapter.items.get(opener.position).userName + "\" " + opener.adapter.context.getString(R.string.share4) + "\n" + opener.adapter.items.get(opener.position).url);
                // The chooser asks the user to pick the receiving app each time.
                opener.adapter.context.startActivity(Intent.createChooser(intent, "Share"));
            }
            else {
                Toast.makeText(opener.adapter.context, opener.adapter.context.getString(R.string.share_not_avalable), Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.delete)
            opener.adapter.confirmDelete(opener.position);
        else if (item.getItemId() == R.id.report)
            opener.adapter.showReportDialog(opener.position);
        else if (item.getItemId() == R.id.boost) {
            // A null status counts as publishable; any status containing "draft" shows a long
            // toast and returns before the boost screen is opened.
            if (opener.adapter.items.get(opener.position).status != null && opener.adapter.items.get(opener.position).status.contains("draft")) {
                Toast.makeText(opener.adapter.context, "پس از تایید و انتشار بازخوانی مجددا امتحان کنید!", Toast.LENGTH_LONG).show();
                return true;
            }
            Intent i = new Intent(opener.adapter.context, BoostPostActivity.class);
            // The whole Post travels as a serialized string under "string_model", because the new
            // activity can only receive it through the Intent.
            i.putExtra("string_model", new ItemSerializer().serialize(opener.adapter.items.get(opener.position)));
            opener.adapter.context.startActivity(i);
        }
        // Every item, including unmatched ones, is reported as consumed.
        return true;
    }
}
