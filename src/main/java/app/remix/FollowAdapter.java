/*
 * Adapts a LinkedList of FollowItem to a list view with a single row type. getView inflates
 * row_activity_follow only when no recycled view exists, stores a FollowingViewHolder built with
 * this adapter in the row's tag, and leaves drawing to holder.bind(item, position). The
 * constructor reads the webservice URL from resources and keeps the given userId and activity.
 */
package app.remix;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.model.FollowItem;

import com.multiplatform.microphone.R;

import java.util.LinkedList;

abstract public class FollowAdapter extends BaseAdapter {
    public LinkedList<FollowItem> items;
    public boolean loading = false;
    public Context context;
    String webserviceUrl;
    FollowAdapter self;
    private LayoutInflater inflater;
    String userId;
    Activity activity;

    public FollowAdapter(Activity activity, LinkedList<FollowItem> data, Context context, String userId) {
        this.activity = activity;
        this.context = context;
        this.self = this;
        this.webserviceUrl = context.getString(R.string.webservice);
        this.items = data;
        this.userId = userId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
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
        // The id is the position, so it shifts whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FollowingViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_activity_follow, null);
            holder = new FollowingViewHolder(convertView, this);
            convertView.setTag(holder);
        } else {
            holder = (FollowingViewHolder) convertView.getTag();

        }
        // bind runs for both new and recycled rows, so the holder must reset every view it
        // changes.
        holder.bind(items.get(position), position);
        return convertView;
    }

}
