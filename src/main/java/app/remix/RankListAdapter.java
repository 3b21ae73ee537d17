/*
 * Feeds a ranking list of users into a ListView using two row layouts. Position 0 is a header
 * bound through TopRankHolder. It shows the current user's name, status and level badge from the
 * private "init" preferences, next to the score and level of the first list entry. Every later
 * position uses RankRowHolder. Rows 1 to 3 get medal images and white text, and all other rows are
 * set back to the plain look, because ListView recycles row views and a reused view may still
 * carry medal styling.
 */
package app.remix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.model.RankUser;

import com.multiplatform.helper.ImageLoader2;
import com.multiplatform.microphone.ProfileActivity;
import com.multiplatform.microphone.R;

import common.ui.util.DimensionUtils;

import java.util.LinkedList;

public class RankListAdapter extends BaseAdapter {

    /**
     * Backs getCount, getItem and getView; positions index straight into it, with the header entry
     * at 0.
     */
    public LinkedList<RankUser> items;
    /**
     * Assigned the same list object as items, not a copy, so a change made through either field
     * shows in both.
     */
    public LinkedList<RankUser> displayItems;
    int itemOffset = 0;
    String webServiceUrl = "";
    public Context context;

    private LayoutInflater inflater = null;
    public boolean dirty = false;
    boolean ready = false;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Opens the "init" preferences once here, so getView can read profile values without reopening
     * them for every row.
     */
    public RankListAdapter(LinkedList<RankUser> items, Context context) {
        this.context = context;
        webServiceUrl = context.getString(R.string.webservice);
        this.items = items;
        this.displayItems = items;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = this.context.getSharedPreferences(
                "init", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    @Override
    public int getCount() {
        // Counts every entry including the header, so a list of n users gives n rows, the first
        // being the header.
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns (0 and 1), so that ListView only
        // recycles a view into a position of the same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header; positions 0, 1 and 5 map to types 0, 1 and 1.
        return (position == 0) ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        TopRankHolder headerHolder = null;
        RankRowHolder rowHolder = null;
        // With nothing to recycle, the layout for this position's type is inflated and its holder
        // is stored as the tag for later reuse.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int type = getItemViewType(position);
            if (type != 0) {
                view = inflater.inflate(R.layout.row_rank2, null);
                rowHolder = new RankRowHolder(view);
                view.setTag(rowHolder);
            } else {
                view = inflater.inflate(R.layout.row_rank1, null);
                headerHolder = new TopRankHolder(view);
                view.setTag(headerHolder);
            }
        }
        else {
            // A recycled view always has the same type as this position, so its tag can be cast to
            // the matching holder class.
            int type = getItemViewType(position);
            if (type != 0) {
                rowHolder = (RankRowHolder) view.getTag();
            } else {
                headerHolder = (TopRankHolder) view.getTag();
            }
        }

        int type = getItemViewType(position);
        if (type == 0) {
            // The first row is filled from the stored profile preferences
            ImageLoader2.loadProfileImage(items.get(position).image, headerHolder.thumbnailImage);
            // Name and status come from preferences, not the list entry, and show empty text when
            // the key is missing.
            headerHolder.nameText.setText(prefs.getString("view_name", ""));
            headerHolder.statusText.setText(prefs.getString("status", ""));
            // The score is joined as text, so a score of "120" shows as "120 Points".
            headerHolder.rankText.setText(items.get(position).score + " Points");
            headerHolder.starText.setText(items.get(position).level + " Level");

            headerHolder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    context.startActivity(intent);
                }
            });

            headerHolder.thumbnailImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    context.startActivity(intent);
                }
            });

            // The stored level is trimmed and compared as text: "1", "2" and "3" select bronze,
            // silver and gold. Anything else hides the icon while keeping its space, including a
            // missing key that defaults to "0".
            if(prefs.getString("level", "0").trim().equals("1")) {
                headerHolder.levelIcon.setVisibility(View.VISIBLE);
                headerHolder.levelIcon.setImageResource(R.drawable.bronze);
            } else if(prefs.getString("level", "0").trim().equals("2")) {
                headerHolder.levelIcon.setVisibility(View.VISIBLE);
                headerHolder.levelIcon.setImageResource(R.drawable.silver);
            } else if(prefs.getString("level", "0").trim().equals("3")) {
                headerHolder.levelIcon.setVisibility(View.VISIBLE);
                headerHolder.levelIcon.setImageResource(R.drawable.gold);
            } else {
                headerHolder.levelIcon.setVisibility(View.INVISIBLE);
            }

        } else {
            // Shows the position as the rank number, so position 7 reads "7"; cases 1 to 3 below
            // clear it again in favour of a medal image.
            rowHolder.numberText.setText(String.valueOf(position));
            // 15 dp converted to pixels and truncated to an int, used as side padding for the top
            // three rows only.
            int px15 = (int) DimensionUtils.INSTANCE.dpToPx(context, 15);

            switch (position) {
                case 1:
                    rowHolder.rankContainer.setBackground(null);
                    rowHolder.rankContainer2.setPadding(px15,0,px15,0);
                    rowHolder.numberText.setText("");
                    rowHolder.numberText.setVisibility(View.GONE);
                    rowHolder.numberImage.setVisibility(View.VISIBLE);
                    rowHolder.numberImage.setImageResource(R.drawable.ic_rank_number_one);
                    rowHolder.rankBackground.setVisibility(View.VISIBLE);
                    rowHolder.rankBackground.setImageResource(R.drawable.ic_rank_one_bg);
                    rowHolder.nameText.setTextColor(context.getResources().getColor(R.color.white));
                    rowHolder.rankText.setTextColor(context.getResources().getColor(R.color.white));
                    rowHolder.rankIcon.setImageResource(R.drawable.rank_orange);
                    break;
                case 2:
                    rowHolder.rankContainer.setBackground(null);
                    rowHolder.rankContainer2.setPadding(px15,0,px15,0);
                    rowHolder.numberText.setText("");
                    rowHolder.numberText.setVisibility(View.GONE);
                    rowHolder.numberImage.setVisibility(View.VISIBLE);
                    rowHolder.numberImage.setImageResource(R.drawable.ic_rank_number_two);
                    rowHolder.rankBackground.setVisibility(View.VISIBLE);
                    rowHolder.rankBackground.setImageResource(R.drawable.ic_rank_two_bg);
                    rowHolder.nameText.setTextColor(context.getResources().getColor(R.color.white));
                    rowHolder.rankText.setTextColor(context.getResources().getColor(R.color.white));
                    rowHolder.rankIcon.setImageResource(R.drawable.rank_orange);
                    break;
                case 3:
                    rowHolder.rankContainer.setBackground(null);
                    rowHolder.rankContainer2.setPadding(px15,0,px15,0);
                    rowHolder.numberText.setText("");
                    rowHolder.numberText.setVisibility(View.GONE);
                    rowHolder.numberImage.setVisibility(View.VISIBLE);
                    rowHolder.numberImage.setImageResource(R.drawable.ic_rank_number_three);
                    rowHolder.rankBackground.setVisibility(View.VISIBLE);
                    rowHolder.rankBackground.setImageResource(R.drawable.ic_rank_three_bg);
                    rowHolder.nameText.setTextColor(context.getResources().getColor(R.color.white));
                    rowHolder.rankText.setTextColor(context.getResources().getColor(R.color.white));
                    rowHolder.rankIcon.setImageResource(R.drawable.rank_orange);
                    break;
                // Restores each property that cases 1 to 3 change: background, padding, images,
                // visibility and text colours. This is needed because the view may last have shown
                // a top-three row.
                default:
                    rowHolder.rankContainer.setBackgroundResource(R.drawable.bg_container_main);
                    rowHolder.rankContainer2.setPadding(0,0,0,0);
                    rowHolder.numberText.setBackgroundResource(R.drawable.bg_container_main);
                    rowHolder.numberText.setTextColor(context.getResources().getColor(R.color.v2_color_hint_text));
                    rowHolder.numberImage.setImageDrawable(null);
                    rowHolder.rankBackground.setImageDrawable(null);
                    rowHolder.numberImage.setVisibility(View.GONE);
                    rowHolder.rankBackground.setVisibility(View.GONE);
                    rowHolder.numberText.setVisibility(View.VISIBLE);
                    rowHolder.nameText.setTextColor(context.getResources().getColor(R.color.v2_color_text_light));
                    rowHolder.rankText.setTextColor(context.getResources().getColor(R.color.v2_color_text_light));
                    rowHolder.rankIcon.setImageResource(R.drawable.ic_rank_v2);
                    break;
            }

            // Name and score are set after the switch for every non-header row alike; the score
            // appears as stored, with no suffix.
            rowHolder.nameText.setText(items.get(position).name);

            String rank = items.get(position).score;

            rowHolder.rankText.setText(rank);
        }

        return view;
    }


}
