// A small replacement for the PullToRefresh library's PullToRefreshBase (com.handmark.pulltorefresh),
// written from the app's calls: a vertical layout around the refreshable view, with a text label above
// (pull from start) and below (pull from end). Dragging past the edge shows the pull/release label;
// letting go far enough shows the refreshing label and calls OnRefreshListener.onRefresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /**
         * Lacks DISABLED and MANUAL_REFRESH_ONLY, which the library's Mode also has.
         */
        PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() { return this == PULL_FROM_START || this == BOTH; }
        boolean allowsEnd() { return this == PULL_FROM_END || this == BOTH; }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final TextView headerLabel, footerLabel;
    private final int touchSlop, releaseDistance;
    private Mode mode = Mode.PULL_FROM_START;
    private Mode currentMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private CharSequence pullLabel = "", releaseLabel = "", refreshingLabel = "";
    private boolean refreshing, beingDragged, readyAtDown;
    private float initialX, initialY, pulled;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        releaseDistance = (int) (48 * context.getResources().getDisplayMetrics().density);
        headerLabel = newLabel(context);
        footerLabel = newLabel(context);
        refreshableView = createRefreshableView(context, attrs);
        addView(headerLabel);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerLabel);
    }

    private static TextView newLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        label.setVisibility(GONE);
        label.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return label;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public Mode getCurrentMode() {
        return currentMode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public void setPullLabel(CharSequence label) {
        pullLabel = label;
    }

    public void setReleaseLabel(CharSequence label) {
        releaseLabel = label;
    }

    public void setRefreshingLabel(CharSequence label) {
        refreshingLabel = label;
    }

    /** Ends the refreshing state: the labels are hidden and pulls are taken again. */
    public void onRefreshComplete() {
        // Resets even when not refreshing; the library does nothing in that case.
        refreshing = false;
        beingDragged = false;
        headerLabel.setVisibility(GONE);
        footerLabel.setVisibility(GONE);
    }

    private TextView activeLabel() {
        return currentMode == Mode.PULL_FROM_END ? footerLabel : headerLabel;
    }

    private void showLabel(CharSequence text) {
        TextView label = activeLabel();
        label.setText(text);
        label.setVisibility(VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && readyAtDown) startDragIfPulling(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    private void down(MotionEvent ev) {
        initialX = ev.getX();
        initialY = ev.getY();
        beingDragged = false;
        readyAtDown = isReadyForPullStart() || isReadyForPullEnd();
    }

    private void startDragIfPulling(MotionEvent ev) {
        float dy = ev.getY() - initialY;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(ev.getX() - initialX)) return;
        if (dy > 0 && mode.allowsStart() && isReadyForPullStart()) {
            currentMode = Mode.PULL_FROM_START;
            beingDragged = true;
        } else if (dy < 0 && mode.allowsEnd() && isReadyForPullEnd()) {
            currentMode = Mode.PULL_FROM_END;
            beingDragged = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch (e.g. an empty list).
                down(ev);
                return readyAtDown;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    if (readyAtDown) startDragIfPulling(ev);
                    if (!beingDragged) return readyAtDown;
                }
                // Only a label changes as the pull grows, whereas the library also scrolls its
                // loading layout into view by the pulled distance.
                pulled = (ev.getY() - initialY) / FRICTION;
                if (currentMode == Mode.PULL_FROM_END) pulled = -pulled;
                if (pulled <= 0) {
                    activeLabel().setVisibility(GONE);
                } else {
                    showLabel(pulled >= releaseDistance ? releaseLabel : pullLabel);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!beingDragged) return false;
                beingDragged = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled >= releaseDistance) {
                    refreshing = true;
                    showLabel(refreshingLabel);
                    if (onRefreshListener != null) onRefreshListener.onRefresh(this);
                } else {
                    onRefreshComplete();
                }
                return true;
        }
        return false;
    }
}
