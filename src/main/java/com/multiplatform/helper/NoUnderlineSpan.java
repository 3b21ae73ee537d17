/*
 * A span that is still an UnderlineSpan by type but draws its text without an underline.
 */
package com.multiplatform.helper;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class NoUnderlineSpan extends UnderlineSpan{

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setUnderlineText(false);
    }
}
