/*
 * Exposes a folder named after the app inside the public Documents directory of shared external
 * storage, through the inherited local-file operations. ensurePathReady decides whether storage is
 * usable and sets rootPath, which is null when it is not. Almost every operation reruns that check
 * synchronously first and returns an empty list, false or null when it fails. ensureConnected only
 * schedules a background recheck and reports the last known state.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

public class ExternalFileSystem extends InternalFileSystem {
    ExternalFileSystem(WriterApplication app) {
        super(app);

        // key and rootPath are inherited fields. rootPath starts null, so the backend reads as
        // disconnected until a check succeeds.
        key = "external";
        rootPath = null;

        // The check touches the disk, so the constructor runs it off the calling thread.
        refreshPathAsync();
    }

    private void refreshPathAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                ensurePathReady();

                return null;
            }
        }.execute();
    }

    /**
     * Requires API 19 or later, where the public Documents directory exists, plus granted
     * WRITE_EXTERNAL_STORAGE and mounted storage. Creates Documents and then the app-named folder
     * inside it when missing; a failed mkdir of either clears rootPath. The canonical path, with
     * symlinks resolved, is preferred, and the plain path is the fallback.
     */
    private boolean ensurePathReady() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                ContextCompat.checkSelfPermission(application, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File docsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (docsDir != null && (docsDir.exists() || docsDir.mkdir())) {
                File rootDir = new File(docsDir, application.getString(R.string.app_name));
                if (rootDir.exists() || rootDir.mkdir()) {
                    try {
                        rootPath = rootDir.getCanonicalPath();
                    } catch (Exception e) {
                        rootPath = rootDir.getPath();
                    }

                    return true;
                }
            }
        }

        rootPath = null;
        return false;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ArrayList<FileInfo> search(String query) {
        if (!ensurePathReady()) {
            return new ArrayList<>();
        }

        return super.search(query);
    }

    @Override
    public ArrayList<FileInfo> listDirectory(FileInfo directory) {
        if (!ensurePathReady()) {
            return new ArrayList<>();
        }

        return super.listDirectory(directory);
    }

    @Override
    public boolean writeText(FileInfo currentFile, String content) {
        if (!ensurePathReady()) {
            return false;
        }

        return super.writeText(currentFile, content);
    }

    @Override
    public boolean moveFile(FileInfo currentFile, FileInfo newFile) {
        if (!ensurePathReady()) {
            return false;
        }

        return super.moveFile(currentFile, newFile);
    }

    @Override
    public String getDisplayName() {
        return application.getString(R.string.external_fs_name);
    }

    @Override
    public ArrayList<FileInfo> listWithParent(FileInfo currentDirectory) {
        if (!ensurePathReady()) {
            return new ArrayList<>();
        }

        return super.listWithParent(currentDirectory);
    }

    @Override
    public boolean copyFile(FileInfo currentFile, FileInfo newFile) {
        if (!ensurePathReady()) {
            return false;
        }

        return super.copyFile(currentFile, newFile);
    }

    @Override
    public String getShortName() {
        return application.getString(R.string.external_fs_name_short);
    }

    @Override
    public boolean deleteFile(FileInfo currentFile) {
        if (!ensurePathReady()) {
            return false;
        }

        return super.deleteFile(currentFile);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_sd_storage;
    }

    @Override
    public boolean exists(FileInfo file) {
        // On the main thread, true is returned before the storage check, so the UI thread never
        // touches the disk here; background callers get the real check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        }

        if (!ensurePathReady()) {
            return false;
        }

        return super.exists(file);
    }

    @Override
    public String readText(FileInfo currentFile) {
        if (!ensurePathReady()) {
            return null;
        }

        return super.readText(currentFile);
    }

    @Override
    public boolean createFolder(FileInfo newFolder) {
        if (!ensurePathReady()) {
            return false;
        }

        return super.createFolder(newFolder);
    }

    @Override
    public boolean ensureConnected() {
        // Returns the state from the last completed check, not from this one, since the refresh
        // runs asynchronously. Right after construction this can be false even when storage is
        // ready.
        refreshPathAsync();

        return rootPath != null;
    }

    @Override
    public boolean isConnected() {
        return ensureConnected();
    }

    @Override
    public boolean isLoggedIn() {
        return ensureConnected();
    }

    /**
     * Synchronous counterpart of refreshPathAsync; rootPath is current when it returns.
     */
    public void refresh() {
        ensurePathReady();
    }
}
