/*
 * Adds one optional listener to ScrollView, which is called after each scroll change with the new
 * and previous offsets.
 */
package com.bravalio.platform.android.customerservice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to a listener (the chat list, inflated as
 * scrollViewMessage).
 */
public class ScrollListenerScrollView extends ScrollView {
    /**
     * Null until set, and only one listener is held, so a later setScrollChangedListener call
     * replaces the earlier one and passing null stops notifications.
     */
    private ScrollChangedListener scrollChangedListener = null;

    public ScrollListenerScrollView(Context context) {
        super(context);
    }

    public ScrollListenerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListenerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollChangedListener(ScrollChangedListener scrollChangedListener) {
        this.scrollChangedListener = scrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base class handles the change first, so the listener is told only after ScrollView's
        // own processing.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangedListener != null) {
            // l and t are the new horizontal and vertical offsets in pixels, oldl and oldt the
            // previous ones.
            scrollChangedListener.onScroll(this, l, t, oldl, oldt);
        }
    }

    public interface ScrollChangedListener {
        void onScroll(ScrollView scrollView, int l, int t, int oldl, int oldt);
    }
}
