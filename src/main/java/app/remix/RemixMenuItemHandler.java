/*
 * Carries out the chosen popup menu action for one feed row, using the adapter and row position
 * held by the RemixMenuOpener that built the menu. Edit, delete and report hand off to the
 * adapter's dialogs, which then start the matching tasks. Sharing is allowed only when the stored
 * user level is "1", "2" or "3". Boosting is refused for draft posts; otherwise the post is
 * serialized and handed to BoostPostActivity. Every choice is reported as handled.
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

/**
 * Stateless apart from the opener it serves; one instance is created each time a menu is opened.
 */
class RemixMenuItemHandler implements PopupMenu.OnMenuItemClickListener {
    final RemixMenuOpener opener;

    RemixMenuItemHandler(RemixMenuOpener opener) {
        this.opener = opener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ((HomeActivity) opener.adapter.context).showHelp(1);

        // Edit action.
        if (item.getItemId() == R.id.edit) {
            // The position is the one captured when the row was bound, so it refers to the same
            // index in the adapter's current items list.
            opener.adapter.showEditDialog(opener.position);
        }

        // Sharing action.
        else if (item.getItemId() == R.id.share) {

            // The check reads the signed-in user's own level from preferences, not the post
            // author's level.
            if (opener.adapter.prefs.getString("level", "0").trim().equals("1") || opener.adapter.prefs.getString("level", "0").trim().equals("2") || opener.adapter.prefs.getString("level", "0").trim().equals("3")) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text joins the four share strings with the quoted title, artist and
                // uploader name, then the post url on a new line.
                sendIntent.putExtra(Intent.EXTRA_TEXT, opener.adapter.context.getString(R.string.share1) + " \"" + opener.adapter.items.get(opener.position).title + "\" " + opener.adapter.context.getString(R.string.share2) + " \"" + opener.adapter.items.get(opener.position).artist + "\" " + opener.adapter.context.getString(R.string.share3) + " \"" + opener.adapter.items.get(opener.position).userName + "\" " + opener.adapter.context.getString(R.string.share4) + "\n" + opener.adapter.items.get(opener.position).url);
                opener.adapter.context.startActivity(Intent.createChooser(sendIntent, "Share"));
            } else {
                Toast.makeText(opener.adapter.context, opener.adapter.context.getString(R.string.share_not_avalable), Toast.LENGTH_SHORT).show();
            }
        }

        // Delete action.
        else if (item.getItemId() == R.id.delete) {
            opener.adapter.confirmDelete(opener.position);
        }

        // Report action.
        else if (item.getItemId() == R.id.report) {
            opener.adapter.showReportDialog(opener.position);

        }

        // Boosting action.
        else if (item.getItemId() == R.id.boost) {
            // A status containing "draft" shows a long toast and stops without opening the boost
            // screen; a null status is let through.
            if (opener.adapter.items.get(opener.position).status != null
                && opener.adapter.items.get(opener.position).status.contains("draft")) {
                Toast.makeText(opener.adapter.context, "\u067e\u0633 \u0627\u0632 \u062a\u0627\u06cc\u06cc\u062f \u0648 \u0627\u0646\u062a\u0634\u0627\u0631 \u0628\u0627\u0632\u062e\u0648\u0627\u0646\u06cc \u0645\u062c\u062f\u062f\u0627 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f!", Toast.LENGTH_LONG).show();
                return true;
            }
            // The whole Post is serialized with ItemSerializer into the "string_model" extra for
            // BoostPostActivity.
            Intent intent = new Intent(opener.adapter.context, BoostPostActivity.class);
            intent.putExtra("string_model",
                new ItemSerializer().serialize(opener.adapter.items.get(opener.position)));
            opener.adapter.context.startActivity(intent);
        }

        // Returning true marks every menu click as consumed, even ids that match no branch.
        return true;
    }
}
