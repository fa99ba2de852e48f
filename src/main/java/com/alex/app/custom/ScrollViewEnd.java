/*
 * NestedScrollView that reports each scroll offset change to at most one listener. The listener
 * gets the view itself, the new x and y, and the previous x and y. setScrollViewListener replaces
 * any earlier listener, and passing null stops the callbacks.
 */
package com.alex.app.custom;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

public class ScrollViewEnd extends NestedScrollView {

    private ScrollViewListener scrollViewListener = null;

    public ScrollViewEnd(Context context) {
        super(context);
    }

    public ScrollViewEnd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollViewEnd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // The field starts as null, so no callbacks happen until a listener is set.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    /**
     * Callers can compare y with the content height to detect when the view reaches the end.
     */
    public interface ScrollViewListener {

        void onScrollChanged(ScrollViewEnd scrollView,
                             int x, int y, int oldx, int oldy);

    }
}
