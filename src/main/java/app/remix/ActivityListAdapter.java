/*
 * Backs a list of activity entries, turning each entry's numeric type into one of three row
 * layouts: follow rows, comment rows and like rows. Like rows also take every type not otherwise
 * matched. getView inflates a row only when no recycled view is given, keeps its holder in the
 * view tag, and asks that holder to bind the entry and its position; each holder is built with
 * this adapter. Entries flagged as seen are drawn dimmed. The static openTimeline starts the
 * timeline screen for a given user.
 */
package app.remix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.model.ActivityItem;

import com.multiplatform.microphone.R;
import com.multiplatform.microphone.TimeLineOtherActivity;

import java.util.LinkedList;

public abstract class ActivityListAdapter extends BaseAdapter {
    Activity activity;
    private LayoutInflater inflater = null;
    public LinkedList<ActivityItem> items;
    public Context context;
    int itemOffset = 0;
    String userId;
    String serviceUrl;
    public boolean isBusy = false;
    ActivityListAdapter self;

    public ActivityListAdapter(Activity activity, LinkedList<ActivityItem> data, Context context, String userId) {
        this.activity = activity;
        this.context = context;
        self = this;
        serviceUrl = context.getString(R.string.webservice);
        // The caller's list is kept by reference, so entries it adds or removes show up here once
        // notifyDataSetChanged is called.
        items = data;
        this.userId = userId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {

        return items.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType returns, 0 to 2, because the list view keeps
        // one recycle pool per view type.
        return 3;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 maps to view type 1 (follow row), types 3 and 4 map to view type 2 (comment row),
        // and anything else, such as 0, 1 or 5, maps to view type 0 (like row).
        int type = items.get(position).type;
        if (type != 2) {
            if (type != 3 && type != 4) {
                return 0;
            } else {
                return 2;
            }
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActivityViewHolder likeHolder = null;
        FollowerViewHolder followHolder = null;
        NotificationViewHolder commentHolder = null;
        int type = this.getItemViewType(position);

        if (convertView == null) {
            if (type == 1) {
                convertView = inflater.inflate(R.layout.row_activity_follow, null);
                followHolder = new FollowerViewHolder(convertView, this);
                convertView.setTag(followHolder);
            } else if (type == 2) {
                convertView = inflater.inflate(R.layout.row_activity_comment, null);
                commentHolder = new NotificationViewHolder(convertView, this);
                convertView.setTag(commentHolder);
            } else {
                convertView = inflater.inflate(R.layout.row_activity_like, null);
                likeHolder = new ActivityViewHolder(convertView, this);
                convertView.setTag(likeHolder);
            }

        } else {
            // A recycled view comes from the pool of the same view type, so its tag holds the
            // matching holder class and the cast succeeds.
            if (type == 1) {
                followHolder = (FollowerViewHolder) convertView.getTag();
            } else if (type == 2) {
                commentHolder = (NotificationViewHolder) convertView.getTag();
            } else {
                likeHolder = (ActivityViewHolder) convertView.getTag();
            }
        }
        {
            switch (type) {
                case 1:
                    followHolder.bind(items.get(position), position);
                    break;
                case 2:
                    commentHolder.bind(items.get(position), position);
                    break;
                default:
                    likeHolder.bind(items.get(position), position);
                    break;
            }
        }
        // Alpha is set on every bind, not only for seen entries, because a recycled view would
        // otherwise keep the 0.6 of an earlier seen entry.
        convertView.setAlpha(items.get(position).isSeen ? 0.6f : 1.0f);
        return convertView;
    }

    public static void openTimeline(Context context, String name, String id) {
        // Passes the display name and user id to the other-user timeline screen as the extras name
        // and user_id.
        context.startActivity(new Intent(context, TimeLineOtherActivity.class).putExtra("name", name).putExtra("user_id", id));
    }
}
