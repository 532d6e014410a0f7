/*
 * Refreshes the external file system on a background thread, then asks the activity to open it on
 * the main thread. The activity is held through a weak reference so the task does not keep it
 * alive, and each step does nothing once it has been collected. doInBackground and onPostExecute
 * only delegate to loadInBackground and onLoaded.
 */
package unnamed;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filelist.FileListActivity;

public class LoadExternalFilesTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<FileListActivity> activityRef;

    public LoadExternalFilesTask(FileListActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    protected Void loadInBackground(Void... voids) {
        FileListActivity activity = activityRef.get();
        if (activity == null)
            return null;

        WriterApplication app = (WriterApplication) activity.getApplication();

        ExternalFileSystem externalFs;
        // The cast requires the document manager's "external" entry to be an ExternalFileSystem.
        externalFs = (ExternalFileSystem) app.documentManager.getFileSystem("external");
        externalFs.refresh();

        return null;
    }

    protected void onLoaded(Void result) {
        FileListActivity activity = activityRef.get();
        if (activity == null ) return;
        activity.openFileSystem("external");
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return loadInBackground(voids);
    }

    @Override
    protected void onPostExecute(Void result) {
        onLoaded(result);
    }

}
