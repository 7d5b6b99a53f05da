/*
 * A WebView that joins nested scrolling so a parent can take part of a vertical drag. onTouchEvent
 * copies each event, shifts it by nestedOffset, the distance the view has moved in the window
 * during the gesture, offers the drag to the parent before the WebView scrolls, then passes the
 * adjusted event to the WebView and reports the rest. Down starts a vertical nested scroll and up
 * or cancel ends it. Every nested-scrolling method forwards to a NestedScrollingChildHelper.
 */
package com.norvodor.app.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedWebView extends WebView implements NestedScrollingChild {
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private int nestedOffset;
    private final NestedScrollingChildHelper nestedHelper;

    private int lastY;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The helper must exist before enabling, since the override below forwards to it.
        nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = false;
        // Works on a copy so shifting its location does not change the caller's event.
        MotionEvent event = MotionEvent.obtain(e);
        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with no accumulated offset.
            nestedOffset = 0;
        }
        int y = (int) event.getY();
        event.offsetLocation(0, nestedOffset);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up.
                int deltaY = lastY - y;
                // By the helper's argument order, scrollOffset receives what the parent consumed
                // and scrollConsumed the view's shift in the window; the consumed part leaves
                // deltaY, and the shift adjusts lastY, the event and nestedOffset.
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    deltaY -= scrollOffset[1];
                    lastY = y - scrollConsumed[1];
                    event.offsetLocation(0, -scrollConsumed[1]);
                    nestedOffset += scrollConsumed[1];
                }
                result = super.onTouchEvent(event);
                // Reports deltaY as unconsumed; if the parent acts, the shift written into
                // scrollConsumed is applied to the event, nestedOffset and lastY.
                if (dispatchNestedScroll(0, scrollConsumed[1], 0, deltaY, scrollConsumed)) {
                    event.offsetLocation(0, scrollConsumed[1]);
                    nestedOffset += scrollConsumed[1];
                    lastY -= scrollConsumed[1];
                }
                break;
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(event);
                lastY = y;
                // Started on down so later moves have a parent to dispatch to.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(event);
                stopNestedScroll();
                break;
            // Other actions are not passed to the WebView, and false is returned.
            default:
                break;
        }
        return result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    // Nested Scroll implements

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
