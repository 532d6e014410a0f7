/*
 * Turns a list of FileInfo entries into rows of item_directory_list, each showing the entry's
 * visible name, and gives every row the same click listener. Rows are recycled: a ViewHolder
 * stored in the row's tag caches the child views, so only a newly inflated row pays for
 * findViewById. The holder also records which FileInfo it currently shows, reachable through the
 * row's tag.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ia.iawriter.R;
import net.ia.iawriter.filesystem.FileInfo;

class FileListAdapter extends ArrayAdapter<FileInfo> {
    private final View.OnClickListener itemClickListener;
    private final LayoutInflater inflater;
    private final ArrayList<FileInfo> items;

    FileListAdapter(Activity activity, View.OnClickListener itemClickListener, ArrayList<FileInfo> items) {
        super(activity, R.layout.item_directory_list, items);
        this.itemClickListener = itemClickListener;
        // This is the same list object handed to the superclass, and getView reads rows from it by
        // position.
        this.items = items;
        this.inflater = activity.getLayoutInflater();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_directory_list, parent, false);
        }
        // A recycled row already carries its holder in the tag, while a freshly inflated row has
        // none, so one is created once and attached.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        holder.bind(items.get(position));
        // The listener is set on every bind, so recycled rows get it as well.
        convertView.setOnClickListener(itemClickListener);
        return convertView;
    }

    public static final class ViewHolder {
        View nameView = null;
        FileInfo file = null;
        ImageView forwardButton = null;

        ViewHolder(View convertView) {
            nameView = convertView.findViewById(R.id.file_name);
            forwardButton = (ImageView) convertView.findViewById(R.id.forward_button);
        }

        /**
         * file is overwritten on each bind, so a recycled row never keeps the entry it showed
         * before.
         */
        public void bind(FileInfo fileInfo) {
            file = fileInfo;
            ((TextView) nameView).setText(file.getVisibleName());
        }
    }
}
