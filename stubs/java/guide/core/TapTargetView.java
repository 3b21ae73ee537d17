// A small replacement for a tour-guide library's controller (guide.core.TapTargetView), written from the app's
// calls: playOn(view) adds an overlay to the activity's decor view that dims everything but the target, with
// the tooltip's title and description beside it. A tap on the target goes through to the target (whose own
// click listener runs the app's next step and cleanUp()); a tap elsewhere on the overlay dismisses it.
package guide.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TapTargetView {

    public enum TapEventType { CLICK }

    private final Activity activity;
    private TapTarget tapTarget;
    private TapTargetStyle style;
    private Overlay overlay;

    private TapTargetView(Activity activity) {
        this.activity = activity;
    }

    public static TapTargetView init(Activity activity) {
        return new TapTargetView(activity);
    }

    /** CLICK, the only type there is here: a tap on the target goes through to it. */
    public TapTargetView with(TapEventType type) {
        return this;
    }

    public TapTargetView setTapTarget(TapTarget target) {
        tapTarget = target;
        return this;
    }

    public TapTargetView setStyle(TapTargetStyle style) {
        this.style = style;
        return this;
    }

    public TapTargetView playOn(View target) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        overlay = new Overlay(activity, target);
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    /** Removes the overlay; safe to call more than once. */
    public void cleanUp() {
        if (overlay == null) return;
        overlay.detach();
        overlay = null;
    }

    private class Overlay extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {
        private final View target;
        private final LinearLayout tooltip;
        private final Paint dim = new Paint();
        private final Rect hole = new Rect(), lastHole = new Rect();
        private final int pad;
        private final int[] loc = new int[2];

        Overlay(Context context, View target) {
            super(context);
            this.target = target;
            setWillNotDraw(false);
            pad = (int) (8 * getResources().getDisplayMetrics().density);
            dim.setColor(style.backgroundColor);
            tooltip = new LinearLayout(context);
            tooltip.setOrientation(LinearLayout.VERTICAL);
            tooltip.setBackgroundColor(tapTarget.backgroundColor);
            tooltip.setPadding(2 * pad, pad, 2 * pad, pad);
            tooltip.addView(text(context, tapTarget.title, true));
            tooltip.addView(text(context, tapTarget.description, false));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, pad, pad, pad);
            addView(tooltip, lp);
            target.getViewTreeObserver().addOnPreDrawListener(this);
        }

        private TextView text(Context context, String s, boolean bold) {
            TextView t = new TextView(context);
            t.setText(s);
            t.setTextColor(0xFFFFFFFF);
            if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
            return t;
        }

        void detach() {
            if (target.getViewTreeObserver().isAlive())
                target.getViewTreeObserver().removeOnPreDrawListener(this);
            ((ViewGroup) getParent()).removeView(this);
        }

        /** The target's bounds in this overlay's coordinates, padded a little. */
        private void computeHole() {
            target.getLocationInWindow(loc);
            int x = loc[0], y = loc[1];
            getLocationInWindow(loc);
            x -= loc[0];
            y -= loc[1];
            hole.set(x - pad, y - pad, x + target.getWidth() + pad, y + target.getHeight() + pad);
        }

        @Override
        public boolean onPreDraw() {
            computeHole();
            if (!hole.equals(lastHole)) {
                lastHole.set(hole);
                requestLayout();
                invalidate();
            }
            return true;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            computeHole();
            lastHole.set(hole);
            int w = tooltip.getMeasuredWidth(), h = tooltip.getMeasuredHeight();
            int x = hole.centerX() - w / 2;
            int y = (tapTarget.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? hole.top - h : hole.bottom;
            x = Math.max(pad, Math.min(x, getWidth() - w - pad));
            y = Math.max(pad, Math.min(y, getHeight() - h - pad));
            tooltip.layout(x, y, x + w, y + h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Dim the four sides around the hole, leaving the target uncovered.
            int w = getWidth(), h = getHeight();
            canvas.drawRect(0, 0, w, Math.max(0, hole.top), dim);
            canvas.drawRect(0, hole.bottom, w, h, dim);
            canvas.drawRect(0, hole.top, Math.max(0, hole.left), hole.bottom, dim);
            canvas.drawRect(hole.right, hole.top, w, hole.bottom, dim);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                computeHole();
                if (hole.contains((int) ev.getX(), (int) ev.getY()))
                    return false; // the gesture goes on to the target below
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) post(new Runnable() {
                @Override
                public void run() {
                    cleanUp();
                }
            });
            return true;
        }
    }
}
