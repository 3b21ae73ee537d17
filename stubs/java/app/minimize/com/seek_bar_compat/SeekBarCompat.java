// A small replacement for the SeekBarCompat library (app.minimize.com.seek_bar_compat), written from the app's
// calls: a SeekBar whose thumb, progress and track colours are set by tinting its drawables.
package app.minimize.com.seek_bar_compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarCompat extends SeekBar {

    public SeekBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThumbColor(int color) {
        setThumbTintList(ColorStateList.valueOf(color));
    }

    public void setProgressColor(int color) {
        setProgressTintList(ColorStateList.valueOf(color));
    }

    public void setProgressBackgroundColor(int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }
}
