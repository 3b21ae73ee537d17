/*
 * Controls the soft keyboard for an activity's window.
 */
package com.multiplatform.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard handling for the text-entry screens.
 */
public class ActivityHelper {
    /** Keeps the soft keyboard hidden when the screen opens. */
    public static void setup(Activity activity) {
        // ALWAYS_HIDDEN keeps the keyboard down even when a text field takes focus as the screen
        // opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /** Hides the soft keyboard, e.g. before a form's result is shown. */
    public static void prepare(Activity activity) {
        // With no focused view there is no window token to use, so nothing is hidden. Otherwise
        // the focused view's token picks the window, and flag 0 asks for no extra behaviour.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
