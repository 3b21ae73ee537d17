/*
 * Shows FAQ entries as rows that expand or collapse when tapped. getView binds title and content
 * through a FaqViewHolder kept in the row's tag. It reads each FaqItem's expanded flag, so a
 * recycled row shows the state of the entry it now holds.
 */
package app.remix;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.model.FaqItem;

import com.multiplatform.microphone.R;

import java.util.LinkedList;

abstract public class FaqAdapter extends BaseAdapter {
    public LinkedList<FaqItem> items;
    public Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int counter = 0;
    private LayoutInflater inflater = null;
    FaqAdapter self;

    public FaqAdapter(LinkedList<FaqItem> data, Context context) {
        this.context = context;
        this.items = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = this.context.getSharedPreferences("init", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        self = this;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FaqViewHolder holder;
        // A row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_faq, null);
            holder = new FaqViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FaqViewHolder) convertView.getTag();
        }
        holder.title.setText(items.get(position).title);
        holder.content.setText(items.get(position).content);
        // A tap flips the item's flag and sets the divider and content visibility at once, without
        // notifyDataSetChanged. The listener is set again on each bind so it acts on the current
        // position.
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (items.get(position).expanded) {
                    holder.divider.setVisibility(View.GONE);
                    holder.content.setVisibility(View.GONE);
                    items.get(position).expanded = false;
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.content.setVisibility(View.VISIBLE);
                    items.get(position).expanded = true;
                }
            }
        });
        // Applies the stored state, because a recycled view may keep the previous row's
        // visibility. For example, a view reused from expanded entry 2 for collapsed entry 7 is
        // hidden here.
        if (items.get(position).expanded) {
            holder.divider.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
            holder.content.setVisibility(View.GONE);
        }
        return convertView;
    }
}
