// A small replacement for a guide library's helper (guide.layout.tools.GuideViewUtils), written from the app's
// calls: prepares a group so guide views drawn in it are not clipped to its children's bounds or padding.
package guide.layout.tools;

import android.view.ViewGroup;

public final class GuideViewUtils {
    public static void prepare(ViewGroup group) {
        group.setClipChildren(false);
        group.setClipToPadding(false);
    }
}
