/*
 * A ScrollView that forwards each scroll-position change to a single optional listener after the
 * base class has handled it; this is the view SearchHelper scrolls to centre a match. Setting the
 * listener to null stops the callbacks.
 */
package net.ia.iawriter.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class WriterScrollView extends ScrollView {

    private ScrollViewListener scrollListener = null;

    public WriterScrollView(Context context) {
        super(context);
    }

    public WriterScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WriterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int ol, int ot) {
        super.onScrollChanged(l, t, ol, ot);
        // Without a listener, scrolling behaves like a plain ScrollView.
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, ol, ot);
        }
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    interface ScrollViewListener {
        void onScrolled(int left, int top, int oldLeft, int oldTop);
    }
}
