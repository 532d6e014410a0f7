/*
 * Registers one DocumentsBackupHelper covering every file under the "documents" location, which
 * lives beneath the app's files directory. onCreate walks that tree once and passes the collected
 * paths, such as "/a/x.txt", to the helper under the key prefix "writer_files_", so the list is
 * fixed when the agent is created. onBackup and onRestore hold FileManager.lock around the
 * helper's work.
 */
package net.ia.iawriter;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.DocumentFile;
import unnamed.DocumentsBackupHelper;
import unnamed.FileManager;

/**
 * Backs up all the files in sub-directories recursively.
 */
public class WriterBackupAgent extends BackupAgentHelper {
    /**
     * Maps an entry to a java.io.File under getFilesDir: with files directory "/f", path "/notes"
     * becomes "/f/notes", while "/" or a path without a leading "/" stays "/f". For a file, its
     * name is added as the child.
     */
    private File resolveFile(DocumentFile file) {
        String path = this.getFilesDir().getPath();

        if (file.getPath().length() > 1 && file.getPath().indexOf("/") == 0) {
            if (path.endsWith("/")) {
                path += file.getPath();
            } else {
                path += "/"+file.getPath();
            }
        }

        if (file.isDirectory()) {
            return new File(path);
        } else {
            return new File(path, file.getName());
        }
    }

    /**
     * Recursively adds the relative path of each plain file, joining parts with exactly one "/":
     * "/" plus "a" gives "/a", and "/a" plus "b" gives "/a/b".
     */
    private void collectFiles(DocumentFile file, ArrayList collection) {
        File dir = this.resolveFile(file);

        for (File f: dir.listFiles()) {
            if (f.isDirectory()) {
                String name = file.getPath();
                if (name.endsWith("/")) {
                    name += f.getName();
                } else {
                    name += "/"+f.getName();
                }
                this.collectFiles(new DocumentFile(file.getLocation(), name), collection);
            } else {
                if (file.getPath().endsWith("/")) {
                    collection.add(file.getPath() + f.getName());
                } else {
                    collection.add(file.getPath()+"/"+f.getName());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        ArrayList filesCollector = new ArrayList();
        DocumentsBackupHelper helper;

        this.collectFiles(new DocumentFile("documents", "/"), filesCollector);

        helper = new DocumentsBackupHelper(
            this,
            this,
            (String[]) filesCollector.toArray(new String[filesCollector.size()])
        );

        this.addHelper("writer_files_", helper);

    }

    @Override
    public void onBackup(
        ParcelFileDescriptor oldState,
        BackupDataOutput data,
        ParcelFileDescriptor newState
    ) throws IOException {
        // Backup waits for the lock, so it never overlaps other code synchronized on
        // FileManager.lock.
        synchronized (FileManager.lock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(
        BackupDataInput data,
        int appVersionCode,
        ParcelFileDescriptor newState
    ) throws IOException {
        // Restore takes the same lock before the helper writes files back.
        synchronized (FileManager.lock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
