// A small replacement for a guide library's host layout (guide.layout.tools.GuideLayout), written from the app's
// calls: a transparent, touch-transparent layer for guide views that attaches on top of a given group,
// normally the activity's content frame.
package guide.layout.tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class GuideLayout extends FrameLayout {
    private final Activity activity;

    public GuideLayout(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** The window's decor view. */
    public ViewGroup getRootGroup() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /** The activity's content frame (android.R.id.content). */
    public View getContentGroup() {
        return activity.findViewById(android.R.id.content);
    }

    /** Adds this layer on top of the group's children, replacing an earlier GuideLayout there. */
    public void attach(ViewGroup group) {
        for (int i = group.getChildCount() - 1; i >= 0; i--)
            if (group.getChildAt(i) instanceof GuideLayout) group.removeViewAt(i);
        group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
