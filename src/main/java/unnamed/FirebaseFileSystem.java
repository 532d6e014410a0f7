/*
 * Implements FileSystem under the key "firebase" with no backing store: listings and search give
 * new empty lists, readText gives null, and every write, copy, move, delete or folder creation
 * returns false. Status checks report writable, connected and logged in, while exists and the
 * rename, delete and move capabilities report false. Watch, login and logout calls do nothing.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

/**
 * Stub file system for Firebase: listings are empty and file operations do nothing.
 */
public class FirebaseFileSystem implements FileSystem {
    /**
     * Used only to resolve the short and display name strings.
     */
    private final WriterApplication app;

    FirebaseFileSystem(WriterApplication app) {
        this.app = app;
    }

    @Override
    public String getKey() {
        return "firebase";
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

    @Override
    public int getIconRes() {
        return R.drawable.ic_open_in_new;
    }

    /**
     * Ignores both arguments; each call returns a fresh empty list, whether or not ".." was asked
     * for.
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
        // Returns the object it was given, unchanged.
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
    public boolean copyFile(FileInfo src, FileInfo destDir) {
        return false;
    }

    @Override
    public boolean moveFile(FileInfo src, FileInfo destDir) {
        return false;
    }

    @Override
    public boolean deleteFile(FileInfo info) {
        return false;
    }

    @Override
    public boolean createFolder(FileInfo info) {
        return false;
    }

    @Override
    public boolean ensureConnected() {
        // Reports success without any connection step.
        return true;
    }

    @Override
    public String getShortName() {
        return app.getString(R.string.firebase_fs_name_short);
    }

    @Override
    public String getDisplayName() {
        return app.getString(R.string.firebase_fs_name);
    }

    @Override
    public String readText(FileInfo file) {
        return null;
    }

    @Override
    public boolean writeText(FileInfo file, String content) {
        // When this is the delegate of CachedFileSystem, this false result makes its writeText
        // queue a save operation.
        return false;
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
        // Always false, so existence checks through this file system never succeed.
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
