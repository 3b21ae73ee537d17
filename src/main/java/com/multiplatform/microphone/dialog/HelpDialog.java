/*
 * Shows a fixed help layout with no title bar, closed by its close button or by the back key.
 */
package com.multiplatform.microphone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.multiplatform.microphone.R;

public class HelpDialog extends Dialog {



    public HelpDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Called before setContentView, as the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_booster_help);

        // The button handler only dismisses; nothing else reacts to closing.
        findViewById(R.id.close).setOnClickListener(this::close);

        setCancelable(true);
    }

    private void close(View view) {
        dismiss();
    }
}
