// A small replacement for the WaveformSeekBar library's Utils (com.masoudss.lib), written from the app's calls.
package com.masoudss.lib.utils;

import android.content.Context;
import android.util.TypedValue;

public final class Utils {
    /** dp to pixels for this context's display. */
    public static float dp(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
