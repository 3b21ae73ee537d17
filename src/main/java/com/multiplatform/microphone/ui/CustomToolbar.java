/*
 * Builds a flat card toolbar entirely in code: a centered bold title and three 55dp-wide icon
 * buttons (back, more, menu) inside a RelativeLayout. XML attributes, read once in init, set the
 * title and which buttons show. Back defaults to visible, while more and menu default to hidden.
 * Back calls onBackPressed on the hosting activity. More and menu run listeners that callers
 * supply later through the setters, which also update the live views.
 */
package com.multiplatform.microphone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.multiplatform.microphone.AttributeIds;
import com.multiplatform.microphone.R;

import common.ui.util.DimensionUtils;

public class CustomToolbar extends CardView {

    ImageView menuButton;
    ImageView backButton;
    ImageView moreButton;
    TextView titleView;
    /**
     * No-op defaults let init attach listeners to the buttons before callers supply real ones.
     */
    View.OnClickListener onMenuClickListener = (v) -> {
    };
    View.OnClickListener onMoreClickListener = (v) -> {
    };

    int backVisibility = View.VISIBLE;
    int moreVisibility = View.GONE;
    int menuVisibility = View.GONE;
    String title = "";

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Casts the context to Activity, so the toolbar has to be inflated with an activity context or
     * a click throws ClassCastException.
     */
    private void onBackClick(View v) {
        ((Activity) getContext()).onBackPressed();
    }

    void init(AttributeSet attrs) {
        if (attrs != null) {
            // Values are read by position in AttributeIds.customToolbarAttrs: 0 back, 1 menu, 2
            // more, 3 title. Reordering that array changes what each index means.
            TypedArray typedArr = getResources().obtainAttributes(attrs, AttributeIds.customToolbarAttrs);

            // getString returns null when the title attribute is absent, which replaces the empty
            // default.
            title = typedArr.getString(3);
            menuVisibility = typedArr.getBoolean(1, false) ? View.VISIBLE : View.GONE;
            moreVisibility = typedArr.getBoolean(2, false) ? View.VISIBLE : View.GONE;
            backVisibility = typedArr.getBoolean(0, true) ? View.VISIBLE : View.GONE;
            typedArr.recycle();
        }
        int dp55inPixels = (int) DimensionUtils.INSTANCE.dpToPx(getContext(), 55f);
        int paddingInPixels = (int) DimensionUtils.INSTANCE.dpToPx(getContext(), 14.5f);
        int buttonWidthInPixels = (int) DimensionUtils.INSTANCE.dpToPx(getContext(), 55f);
        // This one params object is shared by the back and more buttons, so both sit at the
        // container's top-left. The menu button gets a new object so that its right-align rule
        // does not move them.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonWidthInPixels, RelativeLayout.LayoutParams.MATCH_PARENT);
        setCardBackgroundColor(getResources().getColor(R.color.v2_color_toolbar_bg));
        setCardElevation(DimensionUtils.INSTANCE.dpToPx(getContext(), 4f));
        setMaxCardElevation(getCardElevation());
        setRadius(0f);
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp55inPixels
        ));

        RelativeLayout container = new RelativeLayout(getContext());
        titleView = new TextView(getContext());
        backButton = new ImageView(getContext());
        menuButton = new ImageView(getContext());
        moreButton = new ImageView(getContext());
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp55inPixels));

        titleView.setTextColor(getResources().getColor(R.color.v2_color_toolbar_text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (!isInEditMode())
            titleView.setTypeface(FontLoader.loadFont(getContext()), Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER);
        // FrameLayout params inside a RelativeLayout still fill the parent, so the title spans the
        // whole bar and is centered across it, beneath the buttons.
        titleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        backButton.setImageResource(R.drawable.ic_back_v2);
        backButton.setLayoutParams(layoutParams);
        backButton.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
        backButton.setOnClickListener((v) -> onBackClick(v));

        moreButton.setImageResource(R.drawable.ic_more_v2);
        moreButton.setLayoutParams(layoutParams);
        moreButton.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
        // Attaches the current no-op listener; setOnMoreClick swaps in the real one later.
        moreButton.setOnClickListener(onMoreClickListener);
        moreButton.setVisibility(View.GONE);


        menuButton.setImageResource(R.drawable.ic_menu_v2);
        layoutParams = new RelativeLayout.LayoutParams(buttonWidthInPixels, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menuButton.setLayoutParams(layoutParams);
        menuButton.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
        menuButton.setOnClickListener(onMenuClickListener);
        menuButton.setVisibility(View.GONE);


        // The values from the attributes are applied last, overriding the GONE set on more and
        // menu above.
        titleView.setText(title);
        menuButton.setVisibility(menuVisibility);
        moreButton.setVisibility(moreVisibility);
        backButton.setVisibility(backVisibility);

        // The title is added first, so the buttons added after it are drawn above it and get
        // touches where they overlap it.
        container.addView(titleView);
        container.addView(menuButton);
        container.addView(moreButton);
        container.addView(backButton);
        addView(container);

    }

    public View getMoreButtonView() {
        return moreButton;
    }

    public void setMoreButtonVisibility(int moreButtonVisibility) {
        // The field is stored only to mirror the view, since init has already run and will not
        // read it again.
        moreVisibility = moreButtonVisibility;
        moreButton.setVisibility(moreButtonVisibility);
    }

    public void setOnMenuClick(View.OnClickListener onMenuClickListener) {
        this.onMenuClickListener = onMenuClickListener;
        this.menuButton.setOnClickListener(onMenuClickListener);
    }

    public void setOnMoreClick(View.OnClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
        this.moreButton.setOnClickListener(onMoreClickListener);
    }

    /**
     * A null title is accepted, and the TextView shows it as empty text.
     */
    public void setTitle(String title) {
        this.title = title;
        titleView.setText(title);
    }
}
