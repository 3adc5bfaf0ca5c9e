/*
 * A WebView that acts as a nested scrolling child, so a scrolling parent can take part of each
 * vertical drag before and after the page scrolls. The NestedScrollingChild methods all delegate
 * to one NestedScrollingChildHelper, and onTouchEvent drives the protocol. A down starts a
 * vertical nested scroll, and each move first offers its delta to the parent, lets the WebView
 * handle the event, then reports the leftover. Up or cancel ends the scroll. mLastY and
 * mNestedOffsetY carry state between the events of one gesture.
 */
package com.lorbefen.homegenieplus.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Reused buffers filled by the helper. Index 1 holds the vertical window offset or the
     * vertical distance the parent consumed.
     */
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    private NestedScrollingChildHelper mChildHelper;
    /**
     * Y of the previous event, corrected for any shift the parent caused, used to compute each
     * move's delta.
     */
    private int mLastY;
    /**
     * Total vertical distance the view has moved in the window during the current gesture. It is
     * added to each event so the WebView sees stable coordinates.
     */
    private int mNestedOffsetY;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    /**
     * The helper must exist before setNestedScrollingEnabled, which delegates to it.
     */
    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, @Nullable int[] consumed, @Nullable int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, @Nullable int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Works on a copy so that offsetting its location leaves the caller's event unchanged.
        final MotionEvent eventCompat = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(eventCompat);

        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no accumulated offset.
            mNestedOffsetY = 0;
        }
        final int y = (int) eventCompat.getY();

        eventCompat.offsetLocation(0, mNestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                result = super.onTouchEvent(eventCompat);
                mLastY = y;

                // start NestedScroll
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Positive dy means the finger moved up: a last y of 300 and a y of 280 give dy
                // 20.
                int dy = mLastY - y;
                // The next move's delta starts here, whether or not the parent takes a part.
                mLastY = y;
                //pre scroll, dispatch to its parents
                if (dispatchNestedPreScroll(0, dy, mScrollConsumed, mScrollOffset)) {
                    // If the parent consumed 15 of a dy of 20, 5 is left. The parent's window
                    // shift is taken out of the event and lastY and added to the running offset,
                    // so the view's own movement is not read as finger movement on the next event.
                    dy -= mScrollConsumed[1];
                    eventCompat.offsetLocation(0, -mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY = y - mScrollOffset[1];
                }
                // handle touch event itself
                result = super.onTouchEvent(eventCompat);

                // dispatch the remaining scroll to its parent
                if (dispatchNestedScroll(0, mScrollOffset[1], 0, dy, mScrollOffset)) {
                    eventCompat.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY -= mScrollOffset[1];
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel still reach the WebView so it can finish the gesture before the
                // nested scroll is stopped.
                result = super.onTouchEvent(eventCompat);
                // end NestedScroll
                stopNestedScroll();
                break;
        }
        // Other actions, such as extra pointers going down or up, never reach the WebView and
        // return false.
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }
}
