// A small replacement for a tour-guide library's overlay style (guide.core.TapTargetStyle), written from the
// app's calls: the colour that dims the screen around the target.
package guide.core;

public class TapTargetStyle {
    int backgroundColor;

    public TapTargetStyle setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }
}
