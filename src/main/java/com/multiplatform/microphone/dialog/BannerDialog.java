/*
 * Shows a full-screen dialog with a transparent window background, a title, a description and one
 * action button whose behaviour depends on the action string given at construction. The
 * constructor stores all three strings before building the views, because initViews reads title
 * and description when it fills the labels. The back key closes the dialog, but a touch outside it
 * does not.
 */
package com.multiplatform.microphone.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.multiplatform.microphone.PaymentActivity;
import com.multiplatform.microphone.R;

public class BannerDialog extends Dialog {

    String title = "";
    String description = "";
    /**
     * Compared against "store" and tested for emptiness only when the button is pressed, not at
     * construction.
     */
    String action = "";

    public BannerDialog(Context context, String title, String description, String action) {
        super(context, R.style.FullScreenDialog);
        this.title = title;
        this.description = description;
        this.action = action;
        // Must run after the fields are assigned, or the labels would show the empty defaults.
        initViews();
    }

    @SuppressLint("ResourceAsColor")
    private void initViews() {
        // Must precede setContentView, since the platform rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Lets the window extend past the screen decorations so the full-screen style can cover
        // them.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.dialog_banner);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));

        findViewById(R.id.btn_act).setOnClickListener(this::onActionClicked);

        ((TextView)findViewById(R.id.lblTitle)).setText(title);
        ((TextView)findViewById(R.id.lblDesc)).setText(description);

        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * An action of "store" opens PaymentActivity, any other non-empty value is opened as a URI
     * where an app can open it, and an empty one only dismisses.
     */
    private void onActionClicked(View view) {
        if(!action.isEmpty()){
            if(action.equals("store")){
                getContext().startActivity(new Intent(getContext(), PaymentActivity.class));
            } else {
                try {
                    // When no installed app handles the parsed URI, the exception is swallowed so
                    // the dialog still dismisses below.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
        // Runs on every branch, so the dialog closes whether or not anything was launched.
        dismiss();
    }
}
