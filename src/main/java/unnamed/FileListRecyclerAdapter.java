/*
 * Feeds a RecyclerView of files in three row modes: normal rows, a single rename row picked by
 * editPosition, and a multi-select mode where every row is checkable. getItemViewType chooses the
 * mode, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder binds the
 * FileInfo and flags the row that matches the file manager's current file. Multi-select keeps a
 * boolean array that runs parallel to the file list. startMultiEdit creates that array and
 * endMultiEdit drops it, and each check change updates it and invalidates the options menu.
 * setEditPosition does not notify the adapter, so callers must refresh the affected rows
 * themselves.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

public class FileListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * -1 means no row is being renamed.
     */
    private int editPosition = -1;
    private boolean multiEditMode = false;
    /**
     * Null outside multi-edit. It is indexed by adapter position and sized to the file list at the
     * moment startMultiEdit ran.
     */
    private boolean[] checkedStates;

    /**
     * These are final ints with constant initializers, so they count as constants and can serve as
     * case labels below.
     */
    private final int viewTypeNormal = 0;
    private final int viewTypeEdit = 1;
    private final int viewTypeMultiEdit = 2;

    private final Activity activity;
    private final LayoutInflater inflater;
    private ArrayList<FileInfo> files;
    private final FileSystemManager fileManager;
    private final View.OnClickListener clickListener;
    private final TextView.OnEditorActionListener editorActionListener;
    private final CheckableFileViewHolder.PopupMenuListener popupMenuListener;

    public interface ItemCheckedListener {
        void onChecked(int position, boolean checked);
    }

    FileListRecyclerAdapter(Activity act,
                                   TextView.OnEditorActionListener action,
                                   View.OnClickListener listener,
                                   CheckableFileViewHolder.PopupMenuListener popupMenuListener,
                                   ArrayList<FileInfo> items) {
        activity = act;
        fileManager = ((WriterApplication)activity.getApplication()).documentManager;
        editorActionListener = action;
        clickListener = listener;
        this.popupMenuListener = popupMenuListener;
        files = items;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Invalidating the options menu lets the activity rebuild its menu from the new selection.
     */
    private void setChecked(int index, boolean checked) {
        checkedStates[index] = checked;
        activity.invalidateOptionsMenu();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Multi-edit takes precedence: while it is on, even the row at editPosition is shown as a
     * checkable row.
     */
    public int getItemViewType(int index) {
        if (multiEditMode) {
            return viewTypeMultiEdit;
        }
        if (index == editPosition) {
            return viewTypeEdit;
        }

        return viewTypeNormal;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        switch (viewType) {
            // default also handles viewTypeNormal and any unknown type, so a plain row is always
            // returned.
            default:
                itemView = inflater.inflate(R.layout.item_file_list, parent, false);
                return new FileViewHolder(itemView);
            case viewTypeEdit:
                itemView = inflater.inflate(R.layout.item_file_list_edit, parent, false);
                return new RenameViewHolder(itemView);
            case viewTypeMultiEdit:
                itemView = inflater.inflate(R.layout.item_file_list_multi_edit, parent, false);
                return new CheckableFileViewHolder(itemView);
        }
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileInfo file = files.get(position);
        // The current-file flag is worked out again on every bind, so it follows changes in the
        // file manager after a rebind.
        boolean current = file.isSameFile(fileManager.getCurrentFile());
        int viewType = getItemViewType(position);
        switch (viewType) {
            case viewTypeNormal:
                holder.itemView.setOnClickListener(clickListener);
                holder.itemView.setLongClickable(true);
                ((FileViewHolder)holder).bind(file, position, current);
                break;
            case viewTypeEdit:
                ((RenameViewHolder)holder).bind(file, position, current, editorActionListener);
                break;
            case viewTypeMultiEdit:
                // Check changes from the holder come back through setChecked, which keeps the
                // array and the options menu in step.
                ItemCheckedListener checkedCallback = (index, checked) -> setChecked(index, checked);
                ((CheckableFileViewHolder)holder).bind(activity, file, position, current, checkedStates[position], checkedCallback, popupMenuListener);
                break;
        }
    }

    void setEditPosition(int position) {
        editPosition = position;
    }

    public void startMultiEdit(int position) {
        multiEditMode = true;
        // A fresh array starts every row unchecked; for example, startMultiEdit(3) on five files
        // gives false, false, false, true, false.
        checkedStates = new boolean[files.size()];
        if (position != -1) {
            checkedStates[position] = true;
        }
        // Rebinding every row makes getItemViewType return the multi-edit type for all of them.
        notifyDataSetChanged();
    }

    public boolean isMultiEdit() {
        return multiEditMode;
    }

    /**
     * Call this only in multi-edit mode, because checkedStates is null otherwise; files come back
     * in list order.
     */
    public List<FileInfo> getCheckedFiles() {
        ArrayList<FileInfo> checked = new ArrayList<FileInfo>();
        for (int i = 0; i < checkedStates.length; i++) {
            if (checkedStates[i]) {
                checked.add(files.get(i));
            }
        }
        return checked;
    }

    int getEditPosition() {
        return editPosition;
    }

    public void endMultiEdit() {
        multiEditMode = false;
        // After the array is dropped, the rebind turns rows back into normal or rename rows.
        checkedStates = null;
        notifyDataSetChanged();
    }
}
