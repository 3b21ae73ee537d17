// A small replacement for a tour-guide library's pointer settings (guide.core.TapTargetConfig), written from the
// app's calls: the app builds one and sets its colour, but never hands it to a TapTargetView.
package guide.core;

public class TapTargetConfig {
    int color;

    public TapTargetConfig setColor(int color) {
        this.color = color;
        return this;
    }
}
