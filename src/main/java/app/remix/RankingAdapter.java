/*
 * Supplies rows to an AdapterView for a list of RankedUser entries. The constructor sets up the
 * shared image loader with its display options and cache configuration. getView either inflates
 * one of two row layouts, chosen by the type argument, or reuses a recycled row and its
 * RankingViewHolder from the view tag. It then shows a level badge, the user's picture cropped to
 * a centred square, the display name or a placeholder, and the follower count when there is one.
 */
package app.remix;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.remix.model.RankedUser;

import com.multiplatform.microphone.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.LinkedList;

public class RankingAdapter extends BaseAdapter {
    int lastPosition = 0;
    public LinkedList<RankedUser> items;
    /**
     * Assigned the same list object as items, so both fields see the same entries.
     */
    public LinkedList<RankedUser> itemsCopy;
    public Context context;
    int layoutMode = 0;
    private LayoutInflater inflater = null;
    /**
     * These three fields are static, so each new adapter replaces the options and configuration
     * seen by all instances.
     */
    static DisplayImageOptions displayOptions; // imageLoader settings.

    static ImageLoaderConfiguration imageLoaderConfig;

    static ImageLoader imageLoader;

    public RankingAdapter(LinkedList<RankedUser> items, Context context, int type) {
        this.context = context;
        this.layoutMode = type;
        this.items = items;
        this.itemsCopy = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showImageOnFail(R.drawable.def_profile)
                .showImageOnLoading(R.drawable.def_profile)
                .showImageForEmptyUri(R.drawable.def_profile)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        // A memory cache of 40 MB, a disc cache of 100 MB and up to 10 loading threads.
        imageLoaderConfig = new ImageLoaderConfiguration.Builder(this.context)
                .memoryCacheSize(40 * 1024 * 1024)
                .discCacheSize(100 * 1024 * 1024)
                .threadPoolSize(10)
                .build();

        imageLoader = ImageLoader.getInstance();

        imageLoader.init(imageLoaderConfig);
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
        // Row ids are positions, so the id of an entry changes when entries before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final RankingViewHolder viewHolder;
        // A null convertView means there is no recycled row: inflate one and store its holder in
        // the tag. Otherwise the holder is taken from the tag, which skips the view lookups.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // layoutMode 0 uses row_like; any other value uses row_like2.
            if (layoutMode == 0) {
                rowView = inflater.inflate(R.layout.row_like, null);
            } else {
                rowView = inflater.inflate(R.layout.row_like2, null);
            }
            viewHolder = new RankingViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (RankingViewHolder) rowView.getTag();
        }

        // level "1", "2" and "3" show the bronze, silver and gold badges. Any other value hides
        // the badge with INVISIBLE, which keeps its space in the row.
        if (items.get(position).level.equals("1")) {
            viewHolder.levelIcon.setVisibility(View.VISIBLE);
            viewHolder.levelIcon.setImageResource(R.drawable.bronze);
        } else if (items.get(position).level.equals("2")) {
            viewHolder.levelIcon.setVisibility(View.VISIBLE);
            viewHolder.levelIcon.setImageResource(R.drawable.silver);
        } else if (items.get(position).level.equals("3")) {
            viewHolder.levelIcon.setVisibility(View.VISIBLE);
            viewHolder.levelIcon.setImageResource(R.drawable.gold);
        } else {
            viewHolder.levelIcon.setVisibility(View.INVISIBLE);
        }

        imageLoader.displayImage(items.get(position).imageUrl, viewHolder.thumbnail, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Replaces the loaded picture with a square taken from its middle; a null bitmap
                // leaves the view as the loader set it.
                if (loadedImage != null) {
                    int h = loadedImage.getHeight();
                    int w = loadedImage.getWidth();
                    int x = 0;
                    int y = 0;

                    // centered square crop of 80% of the height
                    double size = 0.80 * h;
                    // keep the crop inside narrow images
                    int finalSize = Math.min((int) size, w);

                    // For a 300x200 image: size 160, finalSize 160, x = 150 - 80 = 70, y = 100 -
                    // 80 = 20. For a 100x200 image the width is the limit: finalSize 100, x = 0, y
                    // = 50.
                    int halfWidth = finalSize / 2;
                    int halfHeight = finalSize / 2;

                    x = (w / 2) - halfWidth;
                    y = (h / 2) - halfHeight;


                    Bitmap croppedBitmap = Bitmap.createBitmap(loadedImage, x, y, finalSize, finalSize);
                    viewHolder.thumbnail.setImageBitmap(croppedBitmap);
                }
            }
        });


        // A null or blank viewName shows the no_name string instead.
        if (items.get(position).viewName != null && items.get(position).viewName.trim().length() != 0) {
            viewHolder.nameText.setText(items.get(position).viewName);
        } else {
            viewHolder.nameText.setText(context.getString(R.string.no_name));
        }

        // The follower count is shown only when it is not blank. Otherwise the view is GONE, so it
        // takes no space in the row.
        if (items.get(position).followers != null && items.get(position).followers.trim().length() != 0) {
            viewHolder.followersText.setText(items.get(position).followers);
            viewHolder.followersText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.followersText.setVisibility(View.GONE);
        }

        lastPosition = position;
        return rowView;
    }

}
