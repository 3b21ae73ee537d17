/*
 * EditText that applies FontLoader's asset font when inflated from XML, so each instance loads the
 * font again.
 */
package com.multiplatform.microphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class IranYekanEditText extends EditText {

    public IranYekanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    void applyFont() {
        setTypeface(FontLoader.loadFont(getContext()));
    }
}
