// A small replacement for a tour-guide library's tooltip (guide.core.TapTarget), written from the app's calls:
// the title, description, placement gravity and background colour of the text shown beside the target.
package guide.core;

import android.graphics.Color;
import android.view.Gravity;

public class TapTarget {
    String title = "", description = "";
    int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    int backgroundColor = Color.DKGRAY;

    public TapTarget setTitle(String title) {
        this.title = title;
        return this;
    }

    public TapTarget setDescription(String description) {
        this.description = description;
        return this;
    }

    /** Where the text goes around the target: TOP/BOTTOM (above/below), LEFT/RIGHT, CENTER_HORIZONTAL. */
    public TapTarget setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public TapTarget setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }
}
