/*
 * Defines the contract that each storage backend implements: login state, directory listing,
 * reading and writing text, moving, copying and deleting files, creating folders, search, change
 * watching and display metadata. FileSystemManager holds one instance per backend and looks them
 * up by getKey, returning the first match, so a duplicate key would hide the later backend.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;

import net.ia.iawriter.filesystem.FileInfo;

public interface FileSystem {
    public interface FileSystemListener {
        /**
         * onChange carries no details, so a listener has to list or read again to learn what
         * changed.
         */
        public void onChange();
    }

    public boolean isLoggedIn();

    public void login(Activity activity, int requestCode);
    public void logout();

    public void watch(FileSystemListener fileSystemListener, FileInfo currentDirectory);
    /**
     * unwatch and unwatchFile take no argument, so each backend has at most one directory watch
     * and one file watch at a time.
     */
    public void unwatch();

    public ArrayList<FileInfo> listWithParent(FileInfo currentDirectory);
    public ArrayList<FileInfo> listDirectory(FileInfo parentDirectory);

    public void watchFile(FileSystemListener fileSystemListener, FileInfo currentFile);
    public void unwatchFile();
    public FileInfo refreshInfo(FileInfo currentFile);

    public String readText(FileInfo currentFile);
    public boolean writeText(FileInfo currentFile, String content);

    public boolean moveFile(FileInfo currentFile, FileInfo newFile);
    public boolean copyFile(FileInfo currentFile, FileInfo newFile);
    public boolean deleteFile(FileInfo currentFile);

    public ArrayList<FileInfo> search(String query);

    public boolean exists(FileInfo file);
    public boolean createFolder(FileInfo newFolder);

    public void stopWatch();

    public String getKey();

    public String getDisplayName();
    public String getShortName();

    public int getIconRes();

    public boolean isWritable();

    public boolean ensureConnected();

    public boolean isConnected();
    public boolean canRename();

    public boolean canDelete();
    public boolean canMove();
}
