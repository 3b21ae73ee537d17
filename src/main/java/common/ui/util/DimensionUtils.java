/*
 * Converts dp to pixels through one shared instance, since the constructor is private.
 */
package common.ui.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to pixels for the current display.
 */
public final class DimensionUtils {

    public static final DimensionUtils INSTANCE = new DimensionUtils();

    private DimensionUtils() {
    }

    public float dpToPx(Context context, float dp) {
        // Scales by the display's density; for example, 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
