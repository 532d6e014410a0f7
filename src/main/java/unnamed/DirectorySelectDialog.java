/*
 * A dialog for choosing the file system and directory where a collaboration document will be
 * saved. The application's shared FileSystemManager holds the current file system and directory.
 * The title menu and the row taps change them and then call refresh, which redraws the title and
 * path and starts a DirectoryLoadTask that lists the directory on a worker thread. OK stores the
 * document content as pending text and hands the document to saveListener, and Cancel calls
 * cancelListener.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.filesystem.FileInfo;
import net.ia.iawriter.firebase.CollaborationHelper;

public class DirectorySelectDialog extends DialogFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
    public SelectionListener saveListener;
    public CollaborationHelper.FirebaseText document;
    public CancelListener cancelListener;
    private TextView titleText;
    private TextView pathText;
    private FileSystemManager fileSystemManager;
    private View titleView;
    private View contentView;
    private FileListActivity activity;
    private WriterApplication application;
    private FileListAdapter adapter;
    private ArrayList<FileInfo> entries;
    /**
     * At most one load is started through refresh at a time. refresh creates a task only while
     * this is null, and the task clears it when it finishes or is cancelled.
     */
    private DirectorySelectDialog.DirectoryLoadTask loadTask;

    /**
     * The document and listeners are assigned straight to fields; no argument Bundle is used.
     */
    public static DirectorySelectDialog newInstance(CollaborationHelper.FirebaseText document, SelectionListener saveListener, CancelListener cancelListener) {
        DirectorySelectDialog f = new DirectorySelectDialog();
        f.document = document;
        f.saveListener = saveListener;
        f.cancelListener = cancelListener;
        return f;
    }

    /**
     * The title shows the file system's display name through the save_to string, styled over its
     * full length. While a load is still running, only the title and path text update and no
     * second task starts.
     */
    private void refresh() {
        Spannable spannable = new SpannableString(getString(R.string.save_to, fileSystemManager.getCurrentFileSystem().getDisplayName()));
        spannable.setSpan(new TextAppearanceSpan(activity, R.style.DialogTitle), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setText(spannable);
        pathText.setText(fileSystemManager.getDirectory());
        if (loadTask == null) {
            loadTask = new DirectorySelectDialog.DirectoryLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Switches to the file system picked from the title menu and returns to its root.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // An unmatched item id leaves the file system unchanged, but the code below still resets
        // the directory and refreshes.
        switch (item.getItemId()) {
            case R.id.action_documents_fs:
                fileSystemManager.setFileSystem("documents");
                break;
            case R.id.action_external_fs:
                fileSystemManager.setFileSystem("external");
                break;
            case R.id.action_dropbox_fs:
                fileSystemManager.setFileSystem("dropbox");
                break;
            case R.id.action_drive_fs:
                fileSystemManager.setFileSystem("drive");
                break;
        }
        // The directory goes back to root because a path from the previous file system need not
        // exist in the new one.
        fileSystemManager.setDirectory("/");
        refresh();
        return true;
    }

    @Override
    public void onClick(View view) {
        // A click on the title opens the file-system menu. Any other click comes from a list row
        // whose tag is a FileListAdapter.ViewHolder.
        if (view.getId() == titleView.getId()) {
            PopupMenu popup = new PopupMenu(activity, view);
            popup.getMenuInflater().inflate(R.menu.select_fs_menu, popup.getMenu());
            Menu popupMenu = popup.getMenu();
            // The menu is rebuilt, and ensureConnected called, each time it opens. External is
            // shown only when it connects, and Dropbox and Drive only when they also report being
            // logged in. Documents stays always visible.
            popupMenu.findItem(R.id.action_external_fs).setVisible(fileSystemManager.getFileSystem("external").ensureConnected());
            popupMenu.findItem(R.id.action_dropbox_fs).setVisible(fileSystemManager.getFileSystem("dropbox").ensureConnected() && fileSystemManager.getFileSystem("dropbox").isLoggedIn());
            popupMenu.findItem(R.id.action_drive_fs).setVisible(fileSystemManager.getFileSystem("drive").ensureConnected() && fileSystemManager.getFileSystem("drive").isLoggedIn());
            popup.setOnMenuItemClickListener(this);
            popup.show();
        } else {
            FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder)view.getTag();
            FileInfo item = holder.file;
            // The ".." row moves up by cutting at the last slash. "/a/b" becomes "/a", while "/a"
            // yields an empty string, which is replaced with "/".
            if (item.getDirectory().equals("..")) {
                String newDir = fileSystemManager.getDirectory().substring(0, fileSystemManager.getDirectory().lastIndexOf(("/")));
                if (newDir.length() <= 0) {
                    fileSystemManager.setDirectory("/");
                } else {
                    fileSystemManager.setDirectory(newDir);
                }
            } else {
                // Any other row carries the full path of the directory to enter.
                fileSystemManager.setDirectory(holder.file.getDirectory());
            }
            refresh();
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a FileListActivity whose application is a WriterApplication, or these
        // casts throw.
        activity = (FileListActivity)getActivity();
        application = (WriterApplication)activity.getApplication();
        fileSystemManager = application.documentManager;
        entries = new ArrayList<>();
        // The view is inflated without a parent because the AlertDialog supplies one, which is why
        // the InflateParams lint check is suppressed.
        contentView = activity.getLayoutInflater().inflate(R.layout.dialog_directory_select, null);
        pathText = (TextView)contentView.findViewById(R.id.directory);
        // The adapter shares the entries list, so the load task fills the list in place and then
        // notifies the adapter.
        adapter = new FileListAdapter(activity, this, entries);
        ListView mDirectoryList = (ListView)contentView.findViewById(R.id.directory_list);
        mDirectoryList.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(contentView).setPositiveButton(activity.getText(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The target directory is whatever fileSystemManager currently points at. The current
                // file and clipboard are cleared and the content is stored as pending text before
                // saveListener receives the document.
                fileSystemManager.setCurrentFile(null);
                fileSystemManager.setClipboard(null);
                application.setPendingText(document.content);
                saveListener.onSelected(document);
            }
        }).setNegativeButton(activity.getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                cancelListener.onCancel();
            }
        });
        AlertDialog dialog = builder.create();
        // The custom title is clickable and routes to onClick. onClick tells the title apart from
        // rows by comparing view ids.
        titleView = dialog.getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
        titleText = (TextView)titleView.findViewById(R.id.alertTitle);
        titleView.setOnClickListener(this);
        dialog.setCustomTitle(titleView);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed whenever the fragment pauses, so it does not stay open across a
        // trip to the background.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // refresh needs the views created in onCreateDialog, which has run by onStart, so the
        // first listing starts here.
        refresh();
    }

    /**
     * Inner task that reads and writes the outer dialog's fields. Its background step only lists
     * the directory; the entries list and views change only in the main-thread callbacks.
     */
    class DirectoryLoadTask extends AsyncTask<Void, Void, ArrayList<FileInfo>> {
        private DirectoryLoadTask() {}

        @Override
        protected void onPreExecute() {
            // The list is cleared on the main thread before the background step, so rows from the
            // previous directory are not shown during the load.
            entries.clear();
            adapter.notifyDataSetChanged();
        }

        protected ArrayList<FileInfo> loadInBackground(Void... args) {
            // The directory is read from fileSystemManager when the worker runs, not when the task
            // was created.
            return fileSystemManager.getCurrentFileSystem().listWithParent(new FileInfo(fileSystemManager.getCurrentFileSystem().getKey(), fileSystemManager.getDirectory()));
        }

        protected void onLoadFinished(ArrayList<FileInfo> data) {
            // A null result means the listing failed.
            if (data != null) {
                entries.addAll(data);
                // Sorted by FileInfo.compareByName.
                Collections.sort(entries, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo lhs, FileInfo rhs) {
                        return lhs.compareByName(rhs);
                    }
                });
                adapter.notifyDataSetChanged();
                contentView.findViewById(R.id.fs_error).setVisibility(View.GONE);
                // An empty listing hides the error view and shows the no_directories notice
                // instead of a blank list.
                if (entries.size() == 0) {
                    contentView.findViewById(R.id.no_directories).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.no_directories).setVisibility(View.GONE);
                }
            } else {
                // A failed listing below root retries once from root, clearing loadTask first so
                // that refresh can start a new task. At root, the error view is shown instead, so
                // the retry cannot loop.
                if (!fileSystemManager.getDirectory().equals("/")) {
                    fileSystemManager.setDirectory("/");
                    loadTask = null;
                    refresh();
                } else {
                    contentView.findViewById(R.id.fs_error).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.no_directories).setVisibility(View.GONE);
                }
            }
            // The field is cleared only while it still points at this task. In the retry branch it
            // already holds the new task, which must be kept.
            if (loadTask == this) {
                loadTask = null;
            }
        }

        /**
         * Runs on cancellation and ignores the partial result. The field is cleared so a later
         * refresh can start a new load.
         */
        protected void clearLoadTask(ArrayList<FileInfo> data) {
            loadTask = null;
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(Void... args) {
            return loadInBackground(args);
        }

        @Override
        protected void onCancelled(ArrayList<FileInfo> data) {
            clearLoadTask(data);
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> data) {
            onLoadFinished(data);
        }
    }

    interface SelectionListener {
        void onSelected(CollaborationHelper.FirebaseText doc);
    }

    interface CancelListener {
        void onCancel();
    }
}
