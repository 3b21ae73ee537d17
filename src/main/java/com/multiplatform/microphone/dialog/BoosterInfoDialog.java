/*
 * Explains a booster mode and offers two buttons: one starts boosting and one opens a web page
 * about the mode. The constructor only inflates the layout and looks up the views. showForMode
 * must be called to display it, because that call sets the texts, picks the url later read by the
 * more button, and attaches click listeners that capture the calling activity.
 */
package com.multiplatform.microphone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.multiplatform.microphone.HomeActivity;
import com.multiplatform.microphone.R;
import com.multiplatform.microphone.TimeLineActivity;

public class BoosterInfoDialog extends Dialog {
    /**
     * Empty until showForMode assigns the page for the chosen mode.
     */
    String url = "";
    TextView messageView;
    TextView titleView;
    TextView moreButton;
    TextView boostButton;

    public BoosterInfoDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_dialog_booster_info);

        messageView = (TextView) findViewById(R.id.message);
        titleView = (TextView) findViewById(R.id.title);
        moreButton = (TextView) findViewById(R.id.more);
        boostButton = (TextView) findViewById(R.id.start_boost);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * From HomeActivity the player dialog opens in place; from any other activity TimeLineActivity
     * is started instead. The dialog is hidden first and dismissed afterwards.
     */
    private void onBoostClicked(Activity activity, View view) {
        hide();
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).showPlayerDialog();
        } else {
            activity.startActivity(new Intent(activity, TimeLineActivity.class));
        }
        dismiss();
    }
    private void onMoreClicked(Activity activity, View view) {
        // If launching fails, the exception is caught, a toast is shown, and the dialog stays open
        // because dismiss is skipped.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            dismiss();
        } catch (Exception e){
            Toast.makeText(getContext(), "خطای ناشناخته!", Toast.LENGTH_LONG).show();
        }
    }


    public enum Mode {
        special,
        highlight
    }

    public void showForMode(Activity activity, Mode mode) {
        // Any mode that is not highlight, including special, gets the special texts and page.
        switch (mode) {
            case highlight:
                titleView.setText(R.string.dialog_booster_info_highlight_mode_title);
                messageView.setText(R.string.dialog_booster_info_highlight_mode_message);
                url = "http://site.example/?page_id=515515155237969";
                break;
            case special:
            default:
                titleView.setText(R.string.dialog_booster_info_special_mode_title);
                messageView.setText(R.string.dialog_booster_info_special_mode_message);
                url = "http://site.example/?page_id=515515155237912";
                break;
        }

        // Listeners are reattached on each call, so they use the activity passed this time rather
        // than an earlier one.
        boostButton.setOnClickListener(v -> this.onBoostClicked(activity, v));
        moreButton.setOnClickListener(v -> this.onMoreClicked(activity, v));

        super.show();
    }
}
