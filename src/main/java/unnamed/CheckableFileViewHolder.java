/*
 * A file-list row that adds a checkbox and a menu button to the base file row. bind makes a tap on
 * the row and a change of the checkbox report the row's checked state through ItemCheckedListener.
 * The menu button opens a popup whose entries FileActionMenu.update adjusts for this one file, and
 * the chosen item goes to PopupMenuListener. Rows are recycled, so bind replaces every listener
 * each time to carry the current position and file.
 */
package unnamed;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

public class CheckableFileViewHolder extends FileViewHolder {
    private CheckBox checkBox;
    private ImageView forwardButton;

    public CheckableFileViewHolder(View itemView) {
        super(itemView);
        this.checkBox = itemView.findViewById(R.id.checkbox);
        this.forwardButton = itemView.findViewById(R.id.forward_button);
    }

    /**
     * Returning true marks the click as handled, so the popup does no further processing of it.
     */
    private static boolean onPopupItemClicked(PopupMenuListener listener, FileInfo fileInfo, int position, MenuItem item) {
        listener.onPopUpClicked(item, fileInfo, position);

        return true;
    }

    /**
     * The popup is anchored on the forward button, not on the clicked view. update receives a
     * one-element list holding just this file. The application context must be a WriterApplication
     * for the cast to succeed.
     */
    private void showFileMenu(final Activity activity, final FileInfo fileInfo, final PopupMenuListener listener, final int position, View view) {
        PopupMenu menu = new PopupMenu(activity, this.forwardButton);

        menu.inflate(R.menu.file_menu);

        WriterApplication application = (WriterApplication)activity.getApplicationContext();
        FileActionMenu.update(menu.getMenu(), new ArrayList<FileInfo>() {{
            add(fileInfo);
        }}, application.documentManager);

        menu.setOnMenuItemClickListener(item -> onPopupItemClicked(listener, fileInfo, position, item));

        menu.show();
    }

    private void onRowClick(final FileListRecyclerAdapter.ItemCheckedListener checkedListener, final int position, View view) {
        // setChecked also triggers the change listener installed in bind, which reports the same
        // position and new state before the next line reports it again.
        this.checkBox.setChecked(!this.checkBox.isChecked());
        checkedListener.onChecked(position, this.checkBox.isChecked());
    }

    private static void onCheckChanged(final FileListRecyclerAdapter.ItemCheckedListener checkedListener, final int position, CompoundButton compoundButton, boolean isChecked) {
        checkedListener.onChecked(position, isChecked);
    }

    public void bind(final Activity activity, final FileInfo file, final int position, boolean enabled, boolean checked, final FileListRecyclerAdapter.ItemCheckedListener checkedListener, final PopupMenuListener popupMenuListener) {
        super.bind(file, position, enabled);

        this.itemView.setOnClickListener(view -> this.onRowClick(checkedListener, position, view));

        // The listener is installed before the saved state is restored. As a result,
        // setChecked(checked) reports onChecked for this position whenever it changes the box's
        // current state.
        this.checkBox.setOnCheckedChangeListener((compoundButton, isChecked) ->
                onCheckChanged(checkedListener, position, compoundButton, isChecked));
        this.checkBox.setChecked(checked);

        // Set the image of the forward button
        this.forwardButton.setImageDrawable(
                ContextCompat.getDrawable(activity, R.drawable.ic_menu)
        );
        // For file rows the base bind hides this same forward_button view, so it is made visible
        // again here for every row.
        this.forwardButton.setVisibility(View.VISIBLE);
        this.forwardButton.setOnClickListener(
                view -> this.showFileMenu(activity, file, popupMenuListener, position, view));
    }

    public interface PopupMenuListener {
        void onPopUpClicked(MenuItem menuItem, FileInfo fileInfo, int index);
    }
}
