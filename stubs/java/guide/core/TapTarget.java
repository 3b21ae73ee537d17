// A small replacement for a tour-guide library's tooltip (guide.core.TapTarget), written from the app's calls:
// the title, description, placement gravity and background colour of the text shown beside the target.
package guide.core;

public class TapTarget {
    String title, description;
    int gravity, backgroundColor;

    public TapTarget setTitle(String title) {
        this.title = title;
        return this;
    }

    public TapTarget setDescription(String description) {
        this.description = description;
        return this;
    }

    /** Gravity.TOP puts the text above the target, anything else below it; it is centred on the target. */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }
}
