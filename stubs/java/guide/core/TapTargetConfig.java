// A small replacement for a tour-guide library's pointer settings (guide.core.TapTargetConfig), written from the
// app's calls: the app builds one and sets its colour, but never hands it to a TapTargetView, so it holds nothing.
package guide.core;

public class TapTargetConfig {
    public void setColor(int color) {
    }
}
