/*
 * Forwards every scroll change to one optional listener as a ScrollEvent holding the new offsets,
 * so other views can follow the scroll position. The listener runs after the base class has
 * handled the change. With no listener set, the view scrolls like a plain HorizontalScrollView.
 */
package com.rennebex.netbox.vperf.result.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ScrollListenerHorizontalScrollView extends HorizontalScrollView {
    private ScrollViewListener scrollViewListener = null;

    public ScrollListenerHorizontalScrollView(Context context) {
        super(context);
    }

    public ScrollListenerHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // The old offsets are not passed on; the event carries only the new x and y.
        if (scrollViewListener != null)
            scrollViewListener.onScrollChanged(new ScrollEvent(x, y));
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public class ScrollEvent {
        public int scrollX;
        public int scrollY;

        ScrollEvent(int x, int y) {
            scrollX = x;
            scrollY = y;
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(ScrollEvent e);
    }
}
