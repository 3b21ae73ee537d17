/*
 * Creates a new Typeface from the bundled font1.ttf asset on every call, with no caching.
 */
package com.multiplatform.microphone.ui;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
    public static Typeface loadFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "font1.ttf");
    }
}
