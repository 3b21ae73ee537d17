/*
 * Holds the views of one activity row and fills them from an ActivityItem. The constructor finds
 * the thumbnail, date and text views once. bind writes a sentence that begins with the user's
 * name, makes that name a bold link with no underline to the user's timeline, loads the profile
 * picture and shows the item's date in relative form.
 */
package app.remix;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import app.model.ActivityItem;

import de.hdodenhof.circleimageview.CircleImageView;
import com.multiplatform.helper.ImageLoader2;
import com.multiplatform.helper.NoUnderlineSpan;
import com.multiplatform.helper.RelativeTimeFormatter;
import com.multiplatform.microphone.R;

class ActivityViewHolder {
    public View rootView;
    public CircleImageView thumbnail;
    public TextView dateAgo;
    public TextView text;
    ActivityListAdapter adapter;

    public ActivityViewHolder(View rootView, ActivityListAdapter adapter) {
        this.rootView = rootView;
        this.adapter = adapter;
        this.thumbnail = (CircleImageView) rootView.findViewById(R.id.thumbnail);
        this.dateAgo = (TextView) rootView.findViewById(R.id.date_ago);
        this.text = (TextView) rootView.findViewById(R.id.txt);
    }

    /**
     * The clicked view is not used; the context comes from the row's root view.
     */
    private void openProfile(final ActivityItem item, View v) {
        ActivityListAdapter.openTimeline(rootView.getContext(), item.userName, item.userId);
    }

    public void bind(final ActivityItem item, int position) {

        SpannableString spannable;
        // userName must stay first and be non-null because the spans use 0 to userName.length(). A
        // null postTitle appears as "null".
        spannable = new SpannableString(item.userName + " بازخوانی '" + item.postTitle + "' را پسندید");
        // A tap on the name opens that user's timeline, using the context of the tapped TextView.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityListAdapter.openTimeline(widget.getContext(), item.userName, item.userId);
            }
        }, 0, item.userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, item.userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new NoUnderlineSpan(), 0, item.userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        text.setText(spannable);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
        // name would not work as a link.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        ImageLoader2.loadProfileImage(item.userImage, thumbnail);
        // The picture opens the same timeline as the name link.
        thumbnail.setOnClickListener(v -> openProfile(item, v));

        dateAgo.setText(RelativeTimeFormatter.describeRelativeDate(item.date));
    }
}
