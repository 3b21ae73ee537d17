/*
 * Binds one activity-feed row. It builds a sentence from the user name, post title and comment,
 * turns the name into a bold link without underline to that user's timeline, and loads the avatar
 * and relative date. Tapping the avatar opens the same timeline through
 * ActivityListAdapter.openTimeline, and tapping the text opens CommentListActivity for the post.
 */
package app.remix;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.multiplatform.microphone.CommentListActivity;
import com.multiplatform.microphone.R;

/**
 * Holds one activity-feed row. adapter supplies the userId passed on when a type 3 item is
 * opened.
 */
class NotificationViewHolder {
    public View view;
    public CircleImageView avatar;
    public TextView contentText;
    public TextView dateText;
    ActivityListAdapter adapter;

    public NotificationViewHolder(View view, ActivityListAdapter adapter) {
        this.view = view;
        this.adapter = adapter;
        avatar = (CircleImageView) view.findViewById(R.id.thumbnail);
        dateText = (TextView) view.findViewById(R.id.date_ago);
        contentText = (TextView) view.findViewById(R.id.txt);
    }

    public void bind(final ActivityItem item,int position) {
        // Type 4 gets the reply wording and every other type the comment wording. The name comes
        // first, so the spans from 0 to userName.length() cover exactly the name; for "abc" that
        // is characters 0 to 3.
        SpannableString spannable = new SpannableString(
                item.userName
                        + " برای بازخوانی '"
                        + item.postTitle
                        + ((item.type == 4) ? "' به دیدگاه شما پاسخ داد : "
                        : "' دیدگاهی نوشت : ") + item.content);
        // Tapping the name opens the author's timeline with the context of the view that was
        // tapped.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ActivityListAdapter.openTimeline(widget.getContext(), item.userName, item.userId);

            }
        }, 0, item.userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, item.userName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new NoUnderlineSpan(), 0, item.userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setText(spannable);
        // LinkMovementMethod is what lets the ClickableSpan receive taps inside the TextView.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        ImageLoader2.loadProfileImage(item.userImage, avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvatarClick(item, v);

            }
        });
        String time = RelativeTimeFormatter.describeRelativeDate(item.date);
        dateText.setText(time);
        contentText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onContentClick(item, v);
            }
        });
    }

    private void onAvatarClick(ActivityItem item, View v) {
        // Uses the row view's context, not the tapped view's, to open the timeline.
        ActivityListAdapter.openTimeline(view.getContext(), item.userName, item.userId);
    }

    /**
     * post_author carries adapter.userId only for type 3 items. Every other type sends "0".
     */
    private void onContentClick(ActivityItem item, View v) {
        // post_id lets CommentListActivity load the comments of the post named in the row.
        Intent intent = new Intent(v.getContext(), CommentListActivity.class).putExtra(
                "post_author", (item.type == 3) ? adapter.userId : "0").putExtra("post_id",
                item.postId);
        v.getContext().startActivity(intent);

    }
}
