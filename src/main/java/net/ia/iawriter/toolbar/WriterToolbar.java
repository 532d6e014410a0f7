/*
 * A support-library Toolbar that hosts drop-down menus anchored below its text items. showMenu
 * places a menu and a pointer image under the anchor, tints the anchor, reveals overlay views
 * taken from the hosting Activity and rewires D-pad focus into the menu, while resetMenu reverses
 * all of it. setStyler must run before menus open, because it looks up the overlay, toolbar
 * overlay and pointer views, which stay null and are skipped until then. Clicks on the overlay and
 * touches on the toolbar's own area close the open menu.
 */
package net.ia.iawriter.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.AppStyleables;
import unnamed.ToolbarStyler;

public class WriterToolbar extends Toolbar implements View.OnClickListener {
    /**
     * Currently open menu and its anchor. Both are null while no menu is open, which isMenuShown
     * relies on.
     */
    private View menuView = null;
    private TextView menuAnchor = null;
    private View overlay = null;
    private View toolbarOverlay = null;
    private ImageView menuPointer = null;
    private ToolbarStyler styler;
    /**
     * Id of the view focus leaves the menu for, read from the first styleable attribute. At -1 no
     * focus rewiring is done at all.
     */
    private int menuTargetId = -1;
    private MenuUpdateCallback menuUpdateCallback = null;
    private Context context;

    public WriterToolbar(Context context) {
        super(context);
        this.context = context;
    }

    public WriterToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public WriterToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Returns the id of the first visible RelativeLayout met depth-first, which becomes the first
     * focus target inside a menu, or -1 if none is found. On reaching the first child that is a
     * ViewGroup without being a visible RelativeLayout, it returns that subtree's result, so later
     * siblings are not examined.
     */
    private int findMenuId(ViewGroup g) {
        int n = g.getChildCount();
        for (int i = 0; i < n; i++) {
            if (g.getChildAt(i) instanceof RelativeLayout && g.getChildAt(i).getVisibility() == View.VISIBLE) {
                return g.getChildAt(i).getId();
            }
            if (g.getChildAt(i) instanceof ViewGroup) {
                return findMenuId((ViewGroup) g.getChildAt(i));
            }
        }
        return -1;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppStyleables.Styleable.WriterToolbar);
        menuTargetId = typedArray.getResourceId(0, -1);
        typedArray.recycle();
    }

    /**
     * Hides the overlays, the pointer and the given menu, restores the anchor's regular text color
     * and clears the open-menu state. Toolbar items then point focus down to menuTargetId directly
     * again, undoing the redirection that showMenu sets.
     */
    private void resetMenu(View menu, TextView menuAnchor) {
        if (overlay != null) overlay.setVisibility(View.GONE);
        if (toolbarOverlay != null) toolbarOverlay.setVisibility(View.GONE);
        if (menuPointer != null) menuPointer.setVisibility(View.GONE);
        if (menuAnchor != null) {
            menuAnchor.setTextColor(WriterApplication.getThemeColor(R.attr.toolbar_text_regular));
        }
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }
        menuView = null;
        // The parameter shadows the field, so the stored anchor is cleared here.
        this.menuAnchor = null;
        if (menuTargetId != -1) {
            setNextFocusDownIds(this, menuTargetId);
        }
    }

    /**
     * Only ToolbarItem views get the new down target, and every other ViewGroup is searched
     * recursively.
     */
    private void setNextFocusDownIds(ViewGroup g, int id) {
        int n = g.getChildCount();
        View c;
        for (int i = 0; i < n; i++) {
            c = g.getChildAt(i);
            if (c instanceof ToolbarItem) {
                c.setNextFocusDownId(id);
            } else if (c instanceof ViewGroup) {
                setNextFocusDownIds((ViewGroup) c, id);
            }
        }
    }

    /**
     * TextViews always get the listener, while ImageViews and RelativeLayouts get it only when
     * clickable. Any other ViewGroup, including a non-clickable RelativeLayout, is descended into
     * instead.
     */
    private void setClickListeners(ViewGroup g, OnClickListener listener) {
        int n = g.getChildCount();
        View c;
        for (int i = 0; i < n; i++) {
            c = g.getChildAt(i);
            if (c instanceof TextView) {
                c.setOnClickListener(listener);
            } else if (c instanceof ImageView && c.isClickable()) {
                c.setOnClickListener(listener);
            } else if (c instanceof RelativeLayout && c.isClickable()) {
                c.setOnClickListener(listener);
            } else if (c instanceof ViewGroup) {
                setClickListeners((ViewGroup) c, listener);
            }
        }
    }

    /**
     * Uses styler, so setStyler must assign it before this walk. Text views go to the styler, and
     * image drawables are tinted with the theme's iconic_blue.
     */
    private void styleChildren(ViewGroup g) {
        int n = g.getChildCount();
        View c;
        for (int i = 0; i < n; i++) {
            c = g.getChildAt(i);
            if (c instanceof TextView) {
                styler.styleTextView((TextView) c);
            } else if (c instanceof ImageView) {
                Drawable drawable = ((ImageView) c).getDrawable();
                if (drawable != null) {
                    drawable.setColorFilter(WriterApplication.getThemeColor(R.attr.iconic_blue), PorterDuff.Mode.SRC_ATOP);
                }
                if (!c.isClickable()) {
                    // Non-clickable images become squares of 1.5 times the scaled base size, for
                    // example baseSize 16 at scale 2 gives 48, with the cast truncating any
                    // fraction.
                    int d = (int) (styler.getStyle().baseSize * styler.getScale() * 1.5);
                    c.getLayoutParams().width = d;
                    c.getLayoutParams().height = d;
                }
            } else if (c instanceof ViewGroup) {
                styleChildren((ViewGroup) c);
            }
        }
    }

    /**
     * Walking children from last to first means each visible RelativeLayout already knows the id
     * of the next visible one when it is linked. A nested ViewGroup gets its own separate chain
     * ending at the same target.
     */
    private void linkFocusChain(ViewGroup menu, int targetId) {
        int n = menu.getChildCount();
        View c;
        int lastVisible = -1;

        // each visible menu item moves focus to the next visible one; the last one moves it to targetId
        for (int i = n - 1; i >= 0; i--) {
            c = menu.getChildAt(i);
            if (c instanceof RelativeLayout && c.getVisibility() == View.VISIBLE) {
                if (lastVisible == -1) {
                    c.setNextFocusDownId(targetId);
                    c.setNextFocusForwardId(targetId);
                } else {
                    c.setNextFocusDownId(lastVisible);
                    c.setNextFocusForwardId(lastVisible);
                }
                lastVisible = c.getId();
            } else if (c instanceof ViewGroup) {
                linkFocusChain((ViewGroup) c, targetId);
            }
        }
    }

    /**
     * Styles every child, then finds the overlay, toolbar_overlay and menu_pointer views. The
     * context must be an Activity, or the cast throws ClassCastException.
     */
    public void setStyler(ToolbarStyler styler) {
        this.styler = styler;
        styleChildren(this);

        overlay = ((Activity) context).findViewById(R.id.overlay);
        toolbarOverlay = ((Activity) context).findViewById(R.id.toolbar_overlay);
        menuPointer = (ImageView) ((Activity) context).findViewById(R.id.menu_pointer);
    }

    public void showMenu(TextView menuAnchor, View menu) {
        if (!menu.isShown()) {
            // Switching straight from one open menu to another only hides the old one. The
            // callback fires only when a menu opens from the closed state.
            if (this.menuView != null) {
                this.menuView.setVisibility(GONE);
            } else if (menuUpdateCallback != null) {
                menuUpdateCallback.onMenuUpdate(this);
            }

            if (this.menuAnchor != null) {
                this.menuAnchor.setTextColor(WriterApplication.getThemeColor(R.attr.toolbar_text_regular));
            }
            int toolbarHeight = (int) getResources().getDimension(R.dimen.toolbar_height);
            int menuTopOffset = (int) getResources().getDimension(R.dimen.toolbar_menu_top_offset);
            int right = this.getRight();
            int pointerSize = (int) getResources().getDimension(R.dimen.toolbar_pointer_size);
            int padding = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            int maxMenuSize = (int) getResources().getDimension(R.dimen.toolbar_menu_max_width);
            int left, node;
            int[] location = new int[2];

            menuAnchor.getLocationOnScreen(location);

            left = location[0];
            node = location[0] + menuAnchor.getWidth();

            // Centers the pointer under the anchor; for an anchor at x 100 with width 80 and
            // pointerSize 20, (100 + 180) / 2 - 10 gives 130.
            left = (left + node) / 2 - pointerSize / 2;

            // how much space do we have for margins?
            int available = right - padding - padding - maxMenuSize;

            int availableOverleft, availableOverRight;
            int leftMargin, rightMargin;

            // Width beyond the maximum menu width is split between the margins in proportion to
            // the free space on each side of the anchor. With right 1000, padding 20 and
            // maxMenuSize 600, available is 360; for the anchor above, the sides are 80 and 800,
            // giving margins 52 and 347 and a 601-wide menu. If both sides are 0, the division
            // yields NaN, which casts to 0, leaving both margins at padding.
            if (available > 0) {
                availableOverleft = location[0] - padding;
                if (availableOverleft < 0) availableOverleft = 0;
                availableOverRight = right - node - padding;
                if (availableOverRight < 0) availableOverRight = 0;

                leftMargin = (int) (available / ((double) availableOverleft + availableOverRight) * availableOverleft) + padding;
                rightMargin = (int) (available / ((double) availableOverleft + availableOverRight) * availableOverRight) + padding;
            } else {
                leftMargin = padding;
                rightMargin = padding;
            }

            // Keeps the pointer at least a quarter of its size inside the menu edges. The left
            // clamp runs last, so it wins when the two conflict.
            if (left + pointerSize > right - rightMargin - pointerSize / 4) {
                left = right - rightMargin - pointerSize - pointerSize / 4;
            }

            if (left < leftMargin + pointerSize / 4) {
                left = leftMargin + pointerSize / 4;
            }

            if (menuPointer != null) {
                FrameLayout.LayoutParams pointerParams = (FrameLayout.LayoutParams) menuPointer.getLayoutParams();
                pointerParams.leftMargin = left;
                // Places the pointer's bottom edge at toolbar height plus the menu top offset.
                pointerParams.topMargin = toolbarHeight - pointerSize + menuTopOffset;
                menuPointer.setLayoutParams(pointerParams);
                menuPointer.setVisibility(VISIBLE);
            }

            // The cast requires the menu to sit in a LinearLayout, just as the pointer must sit in
            // a FrameLayout.
            LinearLayout.LayoutParams menuParams = (LinearLayout.LayoutParams) menu.getLayoutParams();
            menuParams.leftMargin = leftMargin;
            menuParams.rightMargin = rightMargin;

            menu.setLayoutParams(menuParams);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
                // An overlay click reaches onClick, which closes the menu.
                overlay.setOnClickListener(this);
            }
            if (toolbarOverlay != null) {
                toolbarOverlay.setVisibility(View.VISIBLE);
            }
            menuAnchor.setTextColor(WriterApplication.getThemeColor(R.attr.iconic_blue));
            menu.setVisibility(View.VISIBLE);

            this.menuView = menu;
            this.menuAnchor = menuAnchor;

            // Toolbar items now move focus down to the first visible item in the menu, and the
            // menu's last visible item leads on to menuTargetId.
            int menuId = findMenuId((ViewGroup) menu);
            if (menuTargetId != -1) {
                if (menuId != -1) {
                    setNextFocusDownIds(this, findMenuId((ViewGroup) menu));
                }
            }
            if (menuTargetId != -1) {
                linkFocusChain((ViewGroup) menu, menuTargetId);
            }
        } else {
            // Calling showMenu again for a menu already on screen closes it.
            resetMenu(menu, menuAnchor);
        }
    }

    public boolean isMenuShown() {
        return menuView != null;
    }

    public void hideMenu() {
        resetMenu(menuView, menuAnchor);
    }

    @Override
    public void onClick(View v) {
        resetMenu(menuView, menuAnchor);
    }

    /**
     * Always consumes the event, so the toolbar receives the rest of the gesture, and each event
     * closes the open menu.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        resetMenu(menuView, menuAnchor);
        return true;
    }

    public void setMenuUpdateCallback(MenuUpdateCallback menuUpdateCallback) {
        this.menuUpdateCallback = menuUpdateCallback;
    }

    /**
     * Passes the listener to the descendants through setClickListeners instead of the toolbar
     * itself.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        setClickListeners(this, listener);
    }

    /**
     * Invoked when a menu is opened while no other menu was open.
     */
    public interface MenuUpdateCallback {
        void onMenuUpdate(WriterToolbar toolbar);
    }
}
