/*
 * Gates both of ViewPager's touch hooks on one flag, so turning it off stops swipes without
 * blocking page changes made from code or touches handled by the pages themselves.
 */
package com.lorbefen.homegenieplus.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swipe paging can be switched off. Pages can still be changed from code with
 * setCurrentItem while paging is disabled.
 */
public class CustomViewPager extends ViewPager {

    /**
     * True by default, so the pager behaves like a plain ViewPager until setPagingEnabled(false)
     * is called.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(@NonNull Context context) {
        super(context);
    }

    public CustomViewPager(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // With paging off the pager neither consumes nor starts a drag.
        if (pagingEnabled) {
            return super.onTouchEvent(motionEvent);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // With paging off the children keep every gesture.
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(motionEvent);
        }
        return false;
    }

    /**
     * The flag is read on each touch event, so a change applies from the next event; nothing else
     * is reset.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
