/*
 * Lets a SwipeRefreshLayout coexist with horizontal scrolling children. The X of each down event
 * is stored, and once a move drifts farther sideways than the system touch slop the layout stops
 * intercepting, so the child keeps the gesture; otherwise the parent class decides.
 */
package com.norvodor.app.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class NMVerticalSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * System touch slop in pixels, scaled for the screen density.
     */
    private final int touchSlop;
    /**
     * X of the last down event, the baseline that moves are measured against.
     */
    private float downX;

    public NMVerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Does not intercept the touch once it has been dragged horizontally
     * beyond the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                downX = MotionEvent.obtain(ev).getX();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float moveX = ev.getX();
                // Scrolling Horizontally
                if (Math.abs(moveX - downX) > touchSlop) {
                    return false;
                }
                break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }
}
