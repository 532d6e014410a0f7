/*
 * Maps FileInfo entries onto real files under the application's private files directory, so the
 * rest of the program can browse, search, read, write, move and delete local documents. Every path
 * goes through resolveFile, which joins a FileInfo's directory and name onto rootPath. Reads and
 * writes hold FileSystemManager.lock, and writes, moves and deletes notify BackupManager that data
 * changed. Connection, login and watch methods are fixed answers or empty bodies, since the
 * storage is local.
 */
package unnamed;

import android.app.Activity;
import android.app.backup.BackupManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

public class InternalFileSystem implements FileSystem {
    protected final WriterApplication application;
    /**
     * Base path that every FileInfo directory is resolved against and that search hits have
     * stripped from their front.
     */
    String rootPath;
    /**
     * Tag stamped on every FileInfo this class creates; getKey returns the same value.
     */
    String key;

    InternalFileSystem(WriterApplication application) {
        this.application = application;
        key = "documents";
        // The canonical form is wanted because searchRecursive compares canonical file paths
        // against this prefix; if canonicalization throws, the plain path is used instead.
        try {
            rootPath = application.getFilesDir().getCanonicalPath();
        } catch (Exception e) {
            rootPath = application.getFilesDir().getPath();
        }
    }

    /**
     * With addParent true only folders plus a ".." entry are returned; with false, folders and
     * supported text, CSV or code files are returned. A missing or non-directory target makes
     * listFiles return null, which gives an empty list.
     */
    private ArrayList<FileInfo> listDirectory(FileInfo parentDir, boolean addParent) {
        ArrayList<FileInfo> items = new ArrayList<FileInfo>();
        File[] files = resolveFile(parentDir).listFiles();
        if (files == null) {
            return items;
        }
        for(int i = 0; i < files.length; i++) {
            FileInfo item;
            if (files[i].isDirectory()) {
                // Folder entries take this file system's own rename, delete and move flags,
                // which are all constant true here. The name is joined with "/" unless the parent
                // already ends in one.
                item = parentDir.getDirectory().endsWith("/") ? new FileInfo(key, parentDir.getDirectory() + files[i].getName(), canRename(), canDelete(), canMove()) : new FileInfo(key, parentDir.getDirectory() + "/" + files[i].getName(), canRename(), canDelete(), canMove());
            } else { // File: only listed without the parent entry, and only if it is a supported type
                if (!addParent && (FileInfo.isTextFile(files[i].getName()) || FileInfo.isCsvFile(files[i].getName()) || FileInfo.isCodeFile(files[i].getName()))) {
                    item = new FileInfo(key, parentDir.getDirectory(), files[i].getName(), files[i].length(), new Date(files[i].lastModified()));
                } else {
                    continue;
                }
            }
            items.add(item);
        }
        // The ".." entry is added last, and only when the directory string is longer than one
        // character, so "/" or "" gets none while "/notes" gets one.
        if (addParent && parentDir.getDirectory().length() > 1) {
            items.add(new FileInfo(key, "..", false, false, false));
        }
        return items;
    }

    /**
     * Depth-first walk that collects supported files whose names contain the query, ignoring case.
     * The visited list of canonical folder paths stops a folder reached twice, for example through
     * a link, from being searched again.
     */
    private void searchRecursive(File dir, String query, ArrayList<FileInfo> items, ArrayList<String> visited) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for(File file : files) {
            try {
                if (file.isDirectory()) { // drill deeper:
                    if (!visited.contains(file.getCanonicalPath())) {
                        visited.add(file.getCanonicalPath());
                        searchRecursive(file.getCanonicalFile(), query, items, visited);
                    }
                } else { // check hit:
                    if ((FileInfo.isTextFile(file.getName()) || FileInfo.isCsvFile(file.getName()) || FileInfo.isCodeFile(file.getName()))) {
                        if (file.getName().toLowerCase().contains(query.toLowerCase())) {
                            // Worked example with rootPath "/data/files": "/data/files/a/b.txt"
                            // becomes "/a/b.txt", then "/a/", then "/a". A file directly in the
                            // root ends as "/", which keeps its slash because its length is 1.
                            String p = file.getCanonicalPath();
                            if (p.startsWith(rootPath)) {
                                p = p.substring(rootPath.length());
                            }
                            if (p.endsWith(file.getName())) {
                                p = p.substring(0, p.length() - file.getName().length());
                            }
                            if (p.endsWith("/") && p.length() > 1) {
                                p = p.substring(0, p.length() - 1);
                            }
                            FileInfo hit = new FileInfo(key, p, file.getName(), file.length(), new Date(file.lastModified()));
                            items.add(hit);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception on one entry ends the scan of this folder's remaining entries,
                // while the caller's folders still go on.
                break; // stop on error
            }
        }
    }

    /**
     * Empties a folder by deleting its children, descending into subfolders first. It iterates
     * listFiles directly, so the target must be an existing directory; deleteFile checks this
     * before calling.
     */
    private void deleteRecursive(FileInfo fileOrDirectory) {
        for (File file : resolveFile(fileOrDirectory).listFiles()) {
            FileInfo child;
            if (file.isDirectory()) {
                if (fileOrDirectory.getDirectory().endsWith("/")) {
                    child = new FileInfo(key, fileOrDirectory.getDirectory() + file.getName());
                } else {
                    child = new FileInfo(key, fileOrDirectory.getDirectory() + "/" + file.getName());
                }
                deleteRecursive(child);
            } else {
                child = new FileInfo(key, fileOrDirectory.getDirectory(), file.getName());
            }
            deleteFile(child);
        }
    }

    /**
     * A directory that is "/" or does not start with "/" resolves to the root itself. Otherwise it
     * is appended after a separator, and for a file entry the display name is added as the last
     * component.
     */
    private File resolveFile(FileInfo fileInfo) {
        String p = rootPath;
        if (fileInfo.getDirectory().length() > 1 && fileInfo.getDirectory().indexOf("/") == 0) {
            p = p.endsWith("/") ? p + fileInfo.getDirectory() : p + "/" + fileInfo.getDirectory();
        }
        return fileInfo.isDirectory() ? new File(p) : new File(p, fileInfo.getDisplayName());
    }

    @Override
    public String getDisplayName() {
        return application.getString(R.string.internal_fs_name);
    }

    @Override
    public String getShortName() {
        return application.getString(R.string.internal_fs_name_short);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_phone_android;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Local storage needs no session, so the connection checks report true and login and logout do
     * nothing.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public void login(Activity activity, int requestCode) {

    }

    @Override
    public void logout() {

    }

    @Override
    public boolean ensureConnected() {
        return true;
    }

    @Override
    public ArrayList<FileInfo> search(String query) {
        ArrayList<FileInfo> items = new ArrayList<FileInfo>();
        ArrayList<String> visited = new ArrayList<String>();
        searchRecursive(new File(rootPath), query, items, visited);
        return items;
    }

    @Override
    public ArrayList<FileInfo> listDirectory(FileInfo parentDir) {
        return listDirectory(parentDir, false);
    }

    @Override
    public ArrayList<FileInfo> listWithParent(FileInfo parentDir) {
        return listDirectory(parentDir, true);
    }

    /**
     * The watch methods have empty bodies, so listeners registered here never receive change
     * callbacks.
     */
    @Override
    public void watch(FileSystem.FileSystemListener listener, FileInfo parentDir) {

    }

    @Override
    public void watchFile(FileSystem.FileSystemListener listener, FileInfo fileToWatch) {

    }

    @Override
    public void stopWatch() {

    }

    @Override
    public void unwatch() {

    }

    @Override
    public void unwatchFile() {

    }

    /**
     * Each line gets "\n" appended, so CRLF endings come back as LF and the result ends with a
     * newline even if the file did not. Any failure, including a missing file, yields null.
     */
    @Override
    public String readText(FileInfo fileToRead) {
        try {
            synchronized (FileSystemManager.lock) {
                StringBuilder sb = new StringBuilder("");
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(resolveFile(fileToRead)), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                br.close();
                return sb.toString();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * FileOutputStream replaces any existing content with the UTF-8 bytes of text. The backup
     * notice is sent only after a successful write, and any exception makes the method return
     * false.
     */
    @Override
    public boolean writeText(FileInfo fileToSave, String text) {
        try {
            synchronized (FileSystemManager.lock) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(resolveFile(fileToSave))) {
                    fileOutputStream.write(text.getBytes("UTF-8"));
                }
                BackupManager.dataChanged("net.ia.iawriter");
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean exists(FileInfo fileOrDirectory) {
        return resolveFile(fileOrDirectory).exists();
    }

    @Override
    public boolean createFolder(FileInfo parentDir) {
        // Returns false if the path already exists. mkdir creates only the last folder, so a
        // missing parent also gives false.
        return !exists(parentDir) && resolveFile(parentDir).mkdir();
    }

    @Override
    public boolean moveFile(FileInfo fromFile, FileInfo toFile) {
        // The backup notice goes out before the rename, whether or not the rename succeeds.
        BackupManager.dataChanged("net.ia.iawriter");
        return resolveFile(fromFile).renameTo(resolveFile(toFile));
    }

    @Override
    public boolean copyFile(FileInfo fromFile, FileInfo toFile) {
        // Delegates to moveFile, so the source is renamed rather than duplicated.
        return moveFile(fromFile, toFile);
    }

    @Override
    public boolean deleteFile(FileInfo fileOrDirectory) {
        // Children are cleared first only when both the FileInfo and the disk report a directory,
        // because File.delete fails on a non-empty folder.
        BackupManager.dataChanged("net.ia.iawriter");
        if (fileOrDirectory.isDirectory() && resolveFile(fileOrDirectory).isDirectory()) {
            deleteRecursive(fileOrDirectory);
        }
        return resolveFile(fileOrDirectory).delete();
    }

    @Override
    public FileInfo refreshInfo(FileInfo fileInfo) {
        // Returns the same instance unchanged.
        return fileInfo;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public boolean canRename() {
        // These constant flags are copied into every folder entry that listDirectory builds.
        return true;
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean canMove() {
        return true;
    }
}
