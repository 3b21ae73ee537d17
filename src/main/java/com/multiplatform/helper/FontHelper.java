/*
 * Loads a font file from assets and puts it into a named static Typeface field, so later uses of
 * that field in the process get the asset font.
 */
package com.multiplatform.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces with a font from assets. Failures are swallowed,
 * so the caller's following steps still run.
 */
public class FontHelper {
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // The target is null because the field is static. A wrong field name or missing asset
            // throws, and the exception's message goes to Logger.
            field.set(null, typeface);
        } catch (Exception ex) {
            Logger.logWithTag("setDefaultFont", ex.getMessage());
        }
    }
}
