/*
 * Backs up and restores the app's document files. onCreate walks the files directory recursively,
 * builds a path for each file found, and registers those paths with a FileBackupHelper subclass
 * under the key prefix "writer_files_". The list is fixed when the agent is created. Backup and
 * restore both run while holding FileSystemManager.lock. On restore, each entity is written under
 * the files directory with its first 16 bytes dropped, and any key that resolves outside that
 * directory is skipped.
 */
package net.ia.iawriter.application;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.ia.iawriter.filesystem.FileInfo;

import unnamed.FileSystemManager;

public class WriterBackupAgent extends BackupAgentHelper {
    class RestoreHelper extends FileBackupHelper {
        final File filesDir;

        public RestoreHelper(Context context, String... files) {
            super(context, files);
            filesDir = context.getFilesDir();
        }

        @Override public void restoreEntity(BackupDataInputStream stream) {
            // Data is copied in chunks of up to 1024 bytes. Only the first chunk is trimmed: a
            // first read of 1024 bytes writes 1008 bytes taken from offset 16.
            final byte[] buffer = new byte[1024];
            String name = stream.getKey();

            boolean firstChunk = true;
            File file = new File(filesDir, name);
            // Canonical resolution catches keys such as "../x" that would land outside the files
            // directory.
            if (!isInsideFilesDir(file)) {
                return;
            }

            // Nested document folders may not exist yet on a fresh install, so the parents are
            // created before writing.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = stream.read(buffer, 0, 1024)) > 0) {
                    byte[] data;
                    if (firstChunk) {
                        firstChunk = false;

                        // Skip the first 16 bytes of the entity data
                        data = Arrays.copyOfRange(buffer, 16, n);
                        n -= 16;
                    } else {
                        data = buffer;
                    }
                    out.write(data, 0, n);
                }
            } catch (Exception ex) {}
        }

        private boolean isInsideFilesDir(File file) {
            try {
                String base = filesDir.getCanonicalPath();
                // Adding the separator stops a sibling such as ".../files2" from matching
                // ".../files".
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return file.getCanonicalPath().startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Maps an item to a File under the files directory. An absolute directory longer than "/" is
     * appended, so "/notes" gives ".../files/notes". A directory item maps to that folder; any
     * other item maps to its display name inside it.
     */
    private File getBackupFile(FileInfo item) {
        String filesDir = getFilesDir().getPath();

        String directory = item.getDirectory();

        if (directory.length() > 1 && directory.indexOf("/") == 0) {
            if (filesDir.endsWith("/")) {
                filesDir += directory;
            } else {
                filesDir += "/" + directory;
            }
        }

        if (item.isDirectory()) {
            return new File(filesDir);
        } else {
            return new File(filesDir, item.getDisplayName());
        }
    }

    /**
     * Recurses into subfolders and adds each file as directory + "/" + name, without doubling a
     * trailing slash. "/" with "a.txt" gives "/a.txt", and "/notes" with "b.md" gives
     * "/notes/b.md".
     */
    private void collectFiles(FileInfo item, ArrayList<String> output) {
        for (File file : getBackupFile(item).listFiles()) {
            if (file.isDirectory()) {
                FileInfo newItem;

                String directory = item.getDirectory();
                if (directory.endsWith("/")) {
                    newItem = new FileInfo(item.getFileSystem(), item.getDirectory() + file.getName());
                } else {
                    newItem = new FileInfo(item.getFileSystem(), item.getDirectory() + "/" + file.getName());
                }

                collectFiles(newItem, output);
            } else {
                StringBuilder buffer = new StringBuilder();

                String directory = item.getDirectory();
                if (directory.endsWith("/")) {
                    buffer.append(item.getDirectory());
                } else {
                    buffer.append(item.getDirectory());
                    buffer.append("/");
                }
                buffer.append(file.getName());

                output.add(buffer.toString());
            }
        }
    }

    @Override public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        // Held for the whole backup so it serializes with other code that takes
        // FileSystemManager.lock.
        synchronized (FileSystemManager.lock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override public void onCreate() {
        ArrayList<String> list = new ArrayList<String>();
        collectFiles(new FileInfo("documents", "/"), list);

        // The collected paths become the file list for the helper, whose keys are prefixed with
        // "writer_files_".
        addHelper("writer_files_", new RestoreHelper(this, list.toArray(new String[list.size()])));
    }

    @Override public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
        throws IOException {
        // Uses the same lock as onBackup, so restored files are not written while other code
        // holding the lock touches them.
        synchronized (FileSystemManager.lock) {
            super.onRestore(data,appVersionCode, newState);
        }
    }
}
