/*
 * Lets a context menu handler learn which adapter row was long-pressed. showContextMenuForChild
 * stores the child's adapter position and the adapter's item id in a ContextMenuItemInfo before
 * asking the superclass to show the menu, and getContextMenuInfo hands that object to the
 * framework.
 */
package net.ia.iawriter.filelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that reports the long-pressed item's position and id as its
 * context menu info.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    /**
     * Null until the first long press on a bound row, replaced on each later one, and never
     * cleared.
     */
    private ContextMenuItemInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    @Override
    protected android.view.ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // RecyclerView.NO_POSITION (-1) means the view is not a bound adapter child.
        final int longPressPosition = getChildAdapterPosition(originalView);

        // Unbound views get no menu, and returning false reports the request as not handled.
        if (longPressPosition >= 0) {
            // Needs a non-null adapter; adapters without stable ids give NO_ID here.
            final long longPressId = getAdapter().getItemId(longPressPosition);
            contextMenuInfo = new ContextMenuItemInfo(longPressPosition, longPressId);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }

    public static class ContextMenuItemInfo implements ContextMenu.ContextMenuInfo {
        final public int position;
        final public long id;

        public ContextMenuItemInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }
    }
}
