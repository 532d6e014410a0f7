/*
 * Creates a folder in the background and reports the result on the UI thread: an error toast on
 * failure, or the listener's onDirectoryCreated on success. The application and the listener are
 * held through weak references, so the task does not keep them reachable. If either one has been
 * collected by the time it is needed, that step quietly does nothing.
 */
package unnamed;

import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

public class CreateDirectoryTask extends AsyncTask<Void, Void, Boolean> {
    private WeakReference<WriterApplication> applicationRef;
    private WeakReference<NewDirectoryDialog.DirectoryCreatedListener> callbackRef;
    private FileInfo fileInfo;

    CreateDirectoryTask(WriterApplication app, NewDirectoryDialog.DirectoryCreatedListener callback, FileInfo fileInfo) {
        applicationRef = new WeakReference<>(app);
        callbackRef = new WeakReference<>(callback);
        this.fileInfo = fileInfo;
    }

    protected Boolean doInBackground(Void... unused) {
        WriterApplication app = applicationRef.get();
        // With no application there is no file manager to ask, so this reports failure;
        // onPostExecute then finds no application either and shows nothing.
        if (app == null) {
            return false;
        }

        // Only create the folder if nothing exists there yet
        boolean success = false;
        if (!app.documentManager.isAccessible(fileInfo)) {
            success = app.documentManager.createFolder(fileInfo);
        }

        return success;
    }

    protected void onPostExecute(Boolean created) {
        if (!created) {
            WriterApplication app = applicationRef.get();
            if (app == null) {
                return;
            }
            app.showToastFromResource(R.string.directory_creation_error, Toast.LENGTH_SHORT);
        } else {
            NewDirectoryDialog.DirectoryCreatedListener callback = callbackRef.get();
            if (callback == null) {
                return;
            }
            callback.onDirectoryCreated();
        }
    }
}
