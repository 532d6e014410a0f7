/*
 * A text item in the toolbar that opens, toggles or closes a drop-down menu named by its styleable
 * attribute. Gaining focus opens that menu when it is hidden, while a click opens it when hidden
 * and otherwise closes whatever menu the WriterToolbar has open. The menu itself is looked up by
 * id from the root view on every update.
 */
package net.ia.iawriter.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.ia.iawriter.R;

import unnamed.AppStyleables;

public class ToolbarItem extends TextView {
    /**
     * Stays -1 when the single-argument constructor is used or the attribute is absent, and then
     * every update just closes the open menu.
     */
    private int menuTargetId = -1;

    public ToolbarItem(Context context) {
        super(context);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppStyleables.Styleable.ToolbarItem);
        menuTargetId = typedArray.getResourceId(0, -1);
        typedArray.recycle();
    }

    public ToolbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ToolbarItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void updateMenu(boolean force) {
        WriterToolbar toolbar = (WriterToolbar) this.getRootView().findViewById(R.id.toolbar);
        if (toolbar != null) {
            View menu = null;
            if (menuTargetId != -1) {
                menu = this.getRootView().findViewById(menuTargetId);
            }
            // On focus (force false) a visible menu stays open; on click (force true) it is
            // closed, so two clicks toggle it. A missing menu always closes the open one.
            if (menu != null && menu.getVisibility() != View.VISIBLE) {
                toolbar.showMenu(this, menu);
            } else if (menu == null || force) {
                toolbar.hideMenu();
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            updateMenu(false);
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        updateMenu(true);
        return handled;
    }
}
