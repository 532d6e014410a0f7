/*
 * Serializes a list of FirebaseText items to JSON with Gson and writes it as UTF-8 to a named file
 * in the application cache directory, on an AsyncTask worker thread. The write holds
 * CollaborationListFragment.sLock, so it cannot interleave with other code that synchronizes on
 * that object.
 */
package unnamed;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.firebase.CollaborationHelper;

class CacheWriteTask extends AsyncTask<Void, Void, Void> {
    private final Gson jsonCodec = new Gson();
    private ArrayList<CollaborationHelper.FirebaseText> items;
    private String fileName;

    CacheWriteTask(String fileName, ArrayList<CollaborationHelper.FirebaseText> source) {
        this.fileName = fileName;
        this.items = source;
    }

    /**
     * Opening the stream truncates the file, so each run replaces the whole previous contents. The
     * stream is closed even if writing throws, and any exception ends the task with a null result.
     */
    protected Void writeInBackground(Void... params) {
        try {
            synchronized (CollaborationListFragment.sLock) {
                try (FileOutputStream outputStream = new FileOutputStream(
                        new File(WriterApplication.getContext().getCacheDir(), fileName)
                )) {
                    String content = this.jsonCodec.toJson(this.items);
                    outputStream.write(content.getBytes("UTF-8"));
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return writeInBackground(params);
    }
}
