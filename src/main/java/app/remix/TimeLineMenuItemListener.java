/*
 * Handles the item chosen in a post's popup menu, acting on the adapter and position captured by
 * TimeLineMenuOpener. Edit, delete and report open the adapter's dialogs. Share sends a text
 * message built from the post, but only for users whose stored level is "1", "2" or "3". Boost
 * opens BoostPostActivity with the serialized post, except for drafts, which get a toast. Every
 * branch returns true, so the click always counts as handled.
 */
package app.remix;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.common.json.ItemSerializer;

import com.multiplatform.microphone.BoostPostActivity;
import com.multiplatform.microphone.R;

class TimeLineMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final TimeLineMenuOpener opener;

    TimeLineMenuItemListener(TimeLineMenuOpener opener) {
        this.opener = opener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {

        if (item.getItemId() == R.id.edit)
            opener.adapter.showEditDialog(opener.position);
        else if (item.getItemId() == R.id.share)
        {
            // The stored level is read three times. Any other value, including the default "0",
            // shows the not-available toast instead of sharing.
            if (opener.adapter.prefs.getString("level", "0").trim().equals("1") || opener.adapter.prefs.getString("level", "0").trim().equals("2") || opener.adapter.prefs.getString("level", "0").trim().equals("3"))
            {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The message joins the share1 to share4 strings with the quoted title, artist and
                // user name, then the post URL on its own line.
                String shareBody = opener.adapter.context.getString(R.string.share1) + " \"" + opener.adapter.remixes.get(opener.position).title + "\" " + opener.adapter.context.getString(R.string.share2) + " \"" + opener.adapter.remixes.get(opener.position).artist + "\" " + opener.adapter.context.getString(R.string.share3) + " \"" + opener.adapter.remixes.get(opener.position).userName + "\" " + opener.adapter.context.getString(R.string.share4) + "\n" + opener.adapter.remixes.get(opener.position).url;
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                opener.adapter.context.startActivity(Intent.createChooser(sharingIntent, "Share"));

            } else
            {
                Toast.makeText(opener.adapter.context, opener.adapter.context.getString(R.string.share_not_avalable), Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.delete)
            opener.adapter.confirmDelete(opener.position);

        else if (item.getItemId() == R.id.report)
            opener.adapter.showReportDialog(opener.position);

        else if (item.getItemId() == R.id.boost)
        {
            // Draft posts cannot be boosted. A long toast is shown and true is returned before any
            // intent is built.
            if (opener.adapter.remixes.get(opener.position).status != null && opener.adapter.remixes.get(opener.position).status.contains("draft"))
            {
                Toast.makeText(opener.adapter.context, "\u067e\u0633 \u0627\u0632 \u062a\u0627\u06cc\u06cc\u062f \u0648 \u0627\u0646\u062a\u0634\u0627\u0631 \u0628\u0627\u0632\u062e\u0648\u0627\u0646\u06cc \u0645\u062c\u062f\u062f\u0627 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f!", Toast.LENGTH_LONG).show();
                return true;
            }
            Intent i = new Intent(opener.adapter.context, BoostPostActivity.class);
            // The post is sent as a string extra named "string_model", produced by ItemSerializer.
            i.putExtra("string_model", new ItemSerializer().serialize(opener.adapter.remixes.get(opener.position)));
            opener.adapter.context.startActivity(i);
        }

        return true;
    }
}
