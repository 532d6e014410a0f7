package unnamed;

import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import net.ia.iawriter.filelist.WriterFilenameEditText;
import net.ia.iawriter.filesystem.FileInfo;

/**
 * A {@link FileViewHolder} whose name field is an editable filename with a
 * {@link TextView.OnEditorActionListener}.
 */
public class RenameViewHolder extends FileViewHolder {
    public RenameViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Wires the enter-key listener to the filename field, which shows the base name because the
     * extension is kept on rename. When text is present, it moves the cursor to the end and takes
     * focus so typing continues the name.
     */
    public void bind(FileInfo file, int position, boolean enabled, final TextView.OnEditorActionListener enterListener) {
        super.bind(file, position, enabled);
        // The layout's file_name view must be a WriterFilenameEditText, or this cast throws.
        WriterFilenameEditText editText = (WriterFilenameEditText) this.fileNameView;
        editText.setOnEditorActionListener(enterListener);
        editText.setText(file.getBaseName());
        Editable name = editText.getText();
        if (name != null) {
            editText.setSelection(name.length());
            editText.requestFocus();
        }
    }
}
