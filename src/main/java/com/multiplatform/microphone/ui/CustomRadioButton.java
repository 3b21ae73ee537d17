/*
 * Radio button that, when inflated, sets 14sp text and, outside the layout editor, the app's asset
 * font in bold.
 */
package com.multiplatform.microphone.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatRadioButton;

public class CustomRadioButton extends AppCompatRadioButton {
    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    private void applyFont(Context context) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The font is skipped while isInEditMode is true, that is, in the layout editor's preview.
        if (!isInEditMode())
            setTypeface(FontLoader.loadFont(context), Typeface.BOLD);
    }
}
