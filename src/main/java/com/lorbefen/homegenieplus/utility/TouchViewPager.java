/*
 * A ViewPager that lets a registered listener veto touch interception. When the listener returns
 * true, the pager declines to intercept and the event goes on to the child. Otherwise the normal
 * paging interception applies.
 */
package com.lorbefen.homegenieplus.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class TouchViewPager extends ViewPager{

    private InterceptTouchListener listener;

    public TouchViewPager(@NonNull Context context) {
        super(context);
    }

    public TouchViewPager(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {

        // With no listener set, the pager behaves exactly like a plain ViewPager. Only
        // interception is consulted here, not the pager's own onTouchEvent.
        if (listener == null || !listener.onTouch(motionEvent)) {
            return super.onInterceptTouchEvent(motionEvent);
        }
        else {
            return false;
        }
    }

    public void setOnInterceptTouchListener(InterceptTouchListener listener){
        this.listener = listener;
    }

    public interface InterceptTouchListener{
        boolean onTouch(MotionEvent event);
    }
}
