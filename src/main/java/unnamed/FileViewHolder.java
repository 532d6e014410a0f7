/*
 * A RecyclerView row for one FileInfo. The constructor looks up the row views and theme colors
 * once. bind sets the name, the active marker, the last-modified text and the directory-or-file
 * styling. Directory rows show the forward button and no metadata, while file rows do the reverse.
 * Subclasses call this bind first and then add their own behavior.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

public class FileViewHolder extends RecyclerView.ViewHolder {
    /**
     * Typed as View because subclasses cast it: a TextView here and a WriterFilenameEditText in
     * RenameViewHolder.
     */
    public View fileNameView = null;
    /**
     * Replaced on every bind, so it always refers to the file this recycled holder last showed.
     */
    public FileInfo fileInfo = null;
    private TextView metadataView = null;
    private ImageView forwardButton = null;
    private View backgroundView = null;
    private View activeMarkerView = null;
    private final int fileBackgroundColor;
    private final int directoryBackgroundColor;

    public FileViewHolder(View itemView) {
        super(itemView);
        this.fileNameView = itemView.findViewById(R.id.file_name);
        this.metadataView = itemView.findViewById(R.id.file_metadata);
        this.forwardButton = itemView.findViewById(R.id.forward_button);
        this.backgroundView = itemView.findViewById(R.id.background);
        this.activeMarkerView = itemView.findViewById(R.id.active_marker);
        // Colors are resolved from theme attributes once per holder, so holders created earlier
        // keep the colors of the theme that was current then.
        this.fileBackgroundColor = WriterApplication.getThemeColor(R.attr.file_list_item_file_background);
        this.directoryBackgroundColor = WriterApplication.getThemeColor(R.attr.file_list_item_directory_background);
    }

    /**
     * Bind the attributes of the view
     *
     * @param file The {@link FileInfo}
     * @param position The position in the current list
     */
    public void bind(FileInfo file, int position, boolean active) {
        this.fileInfo = file;

        // Set the file name of the view
        ((TextView) this.fileNameView).setText(file.getVisibleName());

        // Both branches set visibility explicitly because a recycled view keeps whatever the
        // previous bind set.
        if (active) {
            this.activeMarkerView.setVisibility(View.VISIBLE);
        } else {
            this.activeMarkerView.setVisibility(View.GONE);
        }

        // Set the metadata of the view (optional)
        if (this.metadataView != null) {
            // The relative time is computed against the moment of binding and does not advance
            // until the row is bound again.
            if (file.isDirectory()) {
                this.metadataView.setVisibility(View.GONE);
            } else {
                this.metadataView.setVisibility(View.VISIBLE);
                this.metadataView.setText(
                        FileInfo.formatTimeAgo(file.getLastModified(), new Date())
                );
            }
        }

        // We adjust the background color and the forwardButton
        if (file.isDirectory()) {
            this.backgroundView.setBackgroundColor(this.directoryBackgroundColor);
            this.forwardButton.setVisibility(View.VISIBLE);
        } else {
            this.backgroundView.setBackgroundColor(this.fileBackgroundColor);
            this.forwardButton.setVisibility(View.GONE);
        }
    }
}
