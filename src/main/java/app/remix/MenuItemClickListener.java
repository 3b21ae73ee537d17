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
    final RowMenuClickListener rowListener;

    MenuItemClickListener(RowMenuClickListener rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ((HomeActivity) rowListener.adapter.context).showHelp(1);
        if (item.getItemId() == R.id.edit)
            rowListener.adapter.showEditDialog(rowListener.position);
        else if (item.getItemId() == R.id.share) {
            //sharing is only available for users with level 1, 2 or 3
            if (rowListener.adapter.prefs.getString("level", "0").trim().equals("1") || rowListener.adapter.prefs.getString("level", "0").trim().equals("2") || rowListener.adapter.prefs.getString("level", "0").trim().equals("3")) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, rowListener.adapter.context.getString(R.string.share1) + " \"" + rowListener.adapter.items.get(rowListener.position).title + "\" " + rowListener.adapter.context.getString(R.string.share2) + " \"" + rowListener.adapter.items.get(rowListener.position).artist + "\" " + rowListener.adapter.context.getString(R.string.share3) + " \"" + rowListener.adapter.items.get(rowListener.position).userName + "\" " + rowListener.adapter.context.getString(R.string.share4) + "\n" + rowListener.adapter.items.get(rowListener.position).url);
                rowListener.adapter.context.startActivity(Intent.createChooser(intent, "Share"));
            }
            else {
                Toast.makeText(rowListener.adapter.context, rowListener.adapter.context.getString(R.string.share_not_avalable), Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.delete)
            rowListener.adapter.confirmDelete(rowListener.position);
        else if (item.getItemId() == R.id.report)
            rowListener.adapter.showReportDialog(rowListener.position);
        else if (item.getItemId() == R.id.boost) {
            if (rowListener.adapter.items.get(rowListener.position).status != null && rowListener.adapter.items.get(rowListener.position).status.contains("draft")) {
                Toast.makeText(rowListener.adapter.context, "پس از تایید و انتشار بازخوانی مجددا امتحان کنید!", Toast.LENGTH_LONG).show();
                return true;
            }
            Intent i = new Intent(rowListener.adapter.context, BoostPostActivity.class);
            i.putExtra("string_model", new ItemSerializer().serialize(rowListener.adapter.items.get(rowListener.position)));
            rowListener.adapter.context.startActivity(i);
        }
        return true;
    }
}
