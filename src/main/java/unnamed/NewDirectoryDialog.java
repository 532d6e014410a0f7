/*
 * Asks the user for a folder name and starts creating that folder. onCreateDialog looks up the
 * listener (the fragment in fragment_container of the host FileListActivity), the application and
 * its file manager. It then builds an AlertDialog with a name field and a styled title. The OK
 * button and the keyboard's Done action both sanitize the name, resolve it through fileInDirectory
 * and start a CreateDirectoryTask, which calls the listener on success. The title resource id is
 * saved in the instance state so it survives recreation.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.filesystem.FileInfo;

public class NewDirectoryDialog extends DialogFragment implements TextView.OnEditorActionListener {
    /**
     * Looked up afresh in onCreateDialog rather than passed in, so it is set again after
     * recreation.
     */
    public DirectoryCreatedListener callback;
    private FileSystemManager fileManager;
    private WriterApplication app;
    public int titleResId;

    interface DirectoryCreatedListener {
        void onDirectoryCreated();
    }

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so state
     * goes through newInstance and the saved bundle instead.
     */
    public NewDirectoryDialog() {
    }

    public static NewDirectoryDialog newInstance(int titleResId) {
        NewDirectoryDialog dialog = new NewDirectoryDialog();
        dialog.titleResId = titleResId;
        return dialog;
    }

    /**
     * Does nothing; AlertDialog already dismisses itself after a button click.
     */
    public void onCancel() {
        return;
    }

    /**
     * fileManager and app are set in onCreateDialog, so this only works after the dialog has been
     * built; the outcome arrives later through the task.
     */
    public void createDirectory(String directoryName) {
        String safeName = FileSystemManager.sanitizeFileName(directoryName);
        FileInfo fileInfo = fileManager.fileInDirectory(safeName);
        new CreateDirectoryTask(app, callback, fileInfo).execute();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            // Asks for the soft keyboard to be shown as soon as the dialog appears, ready for
            // typing the name.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FileListActivity activity = (FileListActivity)getActivity();
        // The fragment in fragment_container must implement DirectoryCreatedListener, or this cast
        // fails.
        callback = (DirectoryCreatedListener)activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // On recreation the title id comes from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            titleResId = savedInstanceState.getInt("title_key");
        }

        app = (WriterApplication)activity.getApplication();
        fileManager = app.documentManager;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_directory_name, null);
        EditText nameEdit = (EditText)dialogView.findViewById(R.id.directory_name);
        nameEdit.setHint(activity.getText(R.string.new_directory_name));
        nameEdit.setOnEditorActionListener(this);

        Spannable titleText = new SpannableString(activity.getText(titleResId));
        // The span covers the whole title, from 0 to its length.
        titleText.setSpan(new TextAppearanceSpan(activity, R.style.DialogTitle), 0, titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setView(dialogView)
               .setTitle(titleText)
               .setPositiveButton(activity.getText(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NewDirectoryDialog.this.createDirectory(nameEdit.getText().toString());
                    }
               })
               .setNegativeButton(activity.getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       NewDirectoryDialog.this.onCancel();
                   }
               });

        return builder.create();
    }

    /**
     * Done on the keyboard does not go through the dialog buttons, so this creates the folder and
     * dismisses the dialog by hand. Other actions return false, which leaves them to the default
     * handling.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            createDirectory(v.getText().toString());
            dismiss();
            return true;
        }
        return false;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("title_key", titleResId);
        super.onSaveInstanceState(outState);
    }
}
