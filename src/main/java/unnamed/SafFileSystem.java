/*
 * Reads and writes single documents named by content URIs through the app's ContentResolver, while
 * listing, search, copy, move, delete and folder creation return empty lists or false. readText
 * first fills in the FileInfo's name and size from the provider, reads every byte, then picks a
 * charset with ICU's CharsetDetector. It falls back to UTF-8 whenever detection is weak, tied with
 * UTF-8 or fails. writeText replaces the whole document.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

/*
 * File system backed by Storage Access Framework content URIs.
 */
public class SafFileSystem implements FileSystem {
    /**
     * Supplies the ContentResolver and the name strings.
     */
    private final WriterApplication app;

    public SafFileSystem(WriterApplication app) {
        this.app = app;
    }

    @Override
    public String getKey() {
        return "saf";
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    /**
     * Ignores its arguments and returns a fresh empty list.
     */
    private ArrayList<FileInfo> listChildren(FileInfo info, boolean inclDotdot) {
        return new ArrayList<FileInfo>();
    }

    @Override
    public ArrayList<FileInfo> listWithParent(FileInfo info) {
        return listChildren(info, true);
    }

    @Override
    public FileInfo refreshInfo(FileInfo info) {
        return info;
    }

    @Override
    public ArrayList<FileInfo> listDirectory(FileInfo info) {
        return listChildren(info, false);
    }

    @Override
    public ArrayList<FileInfo> search(String query) {
        return new ArrayList<FileInfo>();
    }

    @Override
    public boolean copyFile(FileInfo file, FileInfo destination) {
        return false;
    }

    @Override
    public boolean moveFile(FileInfo file, FileInfo destination) {
        return false;
    }

    @Override
    public boolean deleteFile(FileInfo file) {
        return false;
    }

    @Override
    public boolean createFolder(FileInfo file) {
        return false;
    }

    @Override
    public boolean ensureConnected() {
        return true;
    }

    @Override
    public String getShortName() {
        // Short and display names are the same resource string.
        return app.getString(R.string.action_open_from);
    }

    @Override
    public String getDisplayName() {
        return app.getString(R.string.action_open_from);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_public;
    }

    /**
     * Copies the stream 1 KB at a time until read returns -1; an empty stream gives an empty
     * array. The stream is not closed here; readText closes it.
     */
    private byte[] readAll(InputStream input) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int n = 0;

        while ((n = input.read(buf)) != -1) {
            output.write(buf, 0, n);
        }

        output.flush();

        return output.toByteArray();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void resolveDisplayName(FileInfo file) {
        // The last path segment becomes the name first, so the file keeps a name if the query is
        // skipped or finds no row; a path ending in "/notes.txt" gives "notes.txt".
        String path = file.getUri().getPath();
        int slash = path.lastIndexOf('/');
        if (slash != -1)
            path = path.substring(slash + 1);
        file.setName(path);

        // The six-argument query overload, taking a CancellationSignal, needs API 16, so older
        // versions keep the path-derived name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;

        Cursor cursor = app.getContentResolver()
                .query(file.getUri(), null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                file.setName(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A provider may leave the size column null; the size is then left as it was.
                if (!cursor.isNull(sizeIndex)) {
                    file.setSize(Long.parseLong(cursor.getString(sizeIndex)));
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public String readText(FileInfo file) {
        // Name and size are set even if the read below then fails.
        resolveDisplayName(file);

        InputStream is;
        byte[] bytes;
        try {
            is = app.getContentResolver().openInputStream(file.getUri());
            // A read error closes the stream and returns null; a failure to open also returns
            // null.
            try {
                bytes = readAll(is);
                is.close();
            } catch (Exception ex) {
                is.close();
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        CharsetDetector detector = new CharsetDetector();
        CharsetMatch match = null;

        try {
            detector.setText(bytes);
        } catch (Exception ex) {
            try {
                return new String(bytes, "UTF-8");
            } catch (Exception ex0) {
                return null;
            }
        }

        // detectAll orders matches by falling confidence, so the first is the best guess.
        CharsetMatch[] matches = detector.detectAll();
        if (matches.length > 0)
            match = matches[0];

        if (matches.length > 1) {
            // A tie at the top with UTF-8 as runner-up goes to UTF-8; e.g. ISO-8859-1 and UTF-8
            // both at 50 decode as UTF-8.
            if (matches[0].getConfidence() == matches[1].getConfidence()
                    && matches[1].getName().equalsIgnoreCase("UTF-8"))
                match = null;
        }

        // Confidence runs from 0 to 100; a best match of 35 decodes as UTF-8, while one of 40 is
        // used.
        if (match != null && match.getConfidence() < 40)
            match = null;

        // A UTF-8 match is decoded by the plain UTF-8 branch below rather than through the
        // detector.
        if (match != null && match.getName().equalsIgnoreCase("UTF-8"))
            match = null;

        if (match == null) {
            try {
                return new String(bytes, "UTF-8");
            } catch (Exception ex) {
                return null;
            }
        }

        // Decodes in the detected charset; if that throws, the bytes are decoded as UTF-8 instead.
        try {
            return match.getString();
        } catch (Exception ex) {
            try {
                return new String(bytes, "UTF-8");
            } catch (Exception ex0) {
                return null;
            }
        }
    }

    @Override
    public boolean writeText(FileInfo file, String text) {
        try {
            // Mode "wt" replaces the whole document. getBytes uses the platform default charset, which
            // is UTF-8 on Android. Any exception returns false.
            try (ParcelFileDescriptor pfd = app.getContentResolver().
                    openFileDescriptor(file.getUri(), "wt");
                 FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor())) {
                fileOutputStream.write(text.getBytes());
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    @Override
    public void watchFile(FileSystem.FileSystemListener listener, FileInfo file) {
    }

    @Override
    public void unwatchFile() {
    }

    @Override
    public void watch(FileSystem.FileSystemListener listener, FileInfo dir) {
    }

    @Override
    public void unwatch() {
    }

    @Override
    public void stopWatch() {
    }

    @Override
    public void logout() {
    }

    @Override
    public boolean exists(FileInfo file) {
        // Always false, whatever the URI.
        return false;
    }

    @Override
    public boolean canRename() {
        return false;
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public void login(Activity activity, int authId) {
    }
}
