/*
 * Shows collaboration texts as list rows, reusing inflated row views and caching a ViewHolder in
 * each row's tag. getView inflates or recycles a row, then rebinds it to the item at that
 * position. Binding marks the last shared text, shows a markdown-styled preview capped at 750
 * characters, tints locked items with a theme color and sets the app's semi-light font. Every row
 * gets the same item click listener. The context menu button carries its holder as its tag, so the
 * menu listener can tell which position and item were tapped.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.firebase.CollaborationHelper;

/**
 * getView reads rows from the items field by position, so that list must stay in step with the
 * list given to the base adapter, whose size sets the row count.
 */
class CollaborationAdapter extends ArrayAdapter<CollaborationHelper.FirebaseText> {

    private final WriterApplication application;
    private final View.OnClickListener menuClickListener;
    private final View.OnClickListener itemClickListener;
    private final ArrayList<CollaborationHelper.FirebaseText> items;
    private final LayoutInflater inflater;


    /**
     * The Activity's Application must be a WriterApplication, or the cast throws
     * ClassCastException.
     */
    CollaborationAdapter(Activity context, ArrayList<CollaborationHelper.FirebaseText> items, View.OnClickListener itemClickListener, View.OnClickListener menuClickListener) {
        super(context, R.layout.item_collaboration_list, items);

        this.application = (WriterApplication) context.getApplication();
        this.itemClickListener = itemClickListener;
        this.menuClickListener = menuClickListener;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.item_collaboration_list, parent, false);
        }

        // A recycled row already carries its holder in the tag; a row without one gets a new
        // holder once, so findViewById runs only then.
        ViewHolder holder = (ViewHolder) v.getTag();

        if (holder == null) {
            holder = new ViewHolder(v);
            v.setTag(holder);
        }

        // Binding runs on every call, because a recycled row still shows whatever item it last
        // displayed.
        holder.bind(position, items.get(position), application, menuClickListener);
        v.setOnClickListener(itemClickListener);

        return v;
    }


    /**
     * Holds the row's child views so lookups happen once per row; position and item are kept so
     * click listeners can read them back from the tag.
     */
    public final static class ViewHolder {
        View activeMarker = null;
        View text = null;
        View contextMenuButton = null;
        CollaborationHelper.FirebaseText item = null;
        int position = 0;

        ViewHolder(View v) {
            activeMarker = v.findViewById(R.id.active_marker);
            text = v.findViewById(R.id.text);
            contextMenuButton = v.findViewById(R.id.context_menu_button);
        }

        void bind(int position, CollaborationHelper.FirebaseText item, final WriterApplication application, View.OnClickListener menuClickListener) {
            this.position = position;
            this.item = item;

            // Marks only the row whose id equals lastSharedTextId, which may be null.
            activeMarker.setVisibility(((application.lastSharedTextId != null) && application.lastSharedTextId.equals(this.item.id)) ? View.VISIBLE : View.GONE);

            // A 2000-character text shows only its first 750 characters, while a 300-character
            // text shows in full; markdown styling then runs only over this preview.
            SpannableString spannableString = new SpannableString((this.item.content.length() > 750) ? this.item.content.substring(0, 750) : this.item.content);

            application.markdownStyler.styleRange(spannableString, 0, spannableString.length());

            // Added after markdown styling and over the whole preview, so locked items show in the
            // editor_blind theme color.
            if (item.locked) {
                int color = WriterApplication.getThemeColor(R.attr.editor_blind);
                spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ((TextView) text).setText(spannableString);
            ((TextView) text).setTypeface(application.typographyMetrics.semiLightFont);

            contextMenuButton.setOnClickListener(menuClickListener);
            // The menu listener gets the button as its view and reads this holder from its tag to
            // find the position and item.
            contextMenuButton.setTag(this);
        }
    }
}
