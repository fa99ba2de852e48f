// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout): a FrameLayout whose second (main) child slides aside to reveal the first.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A horizontal swipe towards the first child's side opens, the other way closes. Opened, the main
 * child is shifted by the first child's width, away from the side that child is laid out on.
 */
public class SwipeRevealLayout extends FrameLayout {

    private final int touchSlop;
    private float downX, downY;
    private boolean dragged;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void open(boolean animation) {
        View secondary = getChildAt(0);
        if (getChildCount() > 1) slide(secondary.getLeft() > 0 ? -secondary.getWidth() : secondary.getWidth(), animation);
    }

    public void close(boolean animation) {
        if (getChildCount() > 1) slide(0, animation);
    }

    private void slide(float x, boolean animation) {
        View main = getChildAt(1);
        if (animation) main.animate().translationX(x);
        else main.setTranslationX(x);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (track(event)) event.setAction(MotionEvent.ACTION_CANCEL); // a swipe is no click
        super.onTouchEvent(event);
        return true;
    }

    private boolean track(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragged = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragged && getChildCount() > 1) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                dragged = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                if ((dx < 0) == (getChildAt(0).getLeft() > 0)) open(true);
                else close(true);
            }
        }
        return dragged;
    }
}
