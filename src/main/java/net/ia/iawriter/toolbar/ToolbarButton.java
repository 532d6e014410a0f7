/*
 * An image button that closes any open toolbar drop-down menu when it gains focus. It finds the
 * WriterToolbar with id toolbar through the root view and calls hideMenu, and does nothing when no
 * such toolbar is in the hierarchy.
 */
package net.ia.iawriter.toolbar;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.ia.iawriter.R;

public class ToolbarButton extends ImageView {
    public ToolbarButton(Context context) {
        super(context);
    }

    public ToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void dismissMenu() {
        WriterToolbar toolbar = (WriterToolbar) this.getRootView().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.hideMenu();
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Only gaining focus closes the menu; losing focus leaves it as it is.
        if (gainFocus) {
            dismissMenu();
        }
    }
}
