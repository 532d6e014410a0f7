/*
 * Keeps a disk cache of remote file systems in the application cache directory, with one flat file
 * per entry. Each logical path has the form fileSystem plus "/file", "/filemeta", "/directory",
 * "/backup" or "/list" plus the full path, with every "/" escaped to "%2F". Directory listings are
 * JSON arrays of FileInfo. They are what exists checks, and saves, moves and deletes update the
 * parent listing while restoring its previous modified time, which serves as the cache age.
 * Pending remote operations are queued in a JSON list for each file system.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

public class FileCacheStore {
    /**
     * Held for one read or write at a time. A read-modify-write of a listing takes it twice,
     * separately.
     */
    private static final Object ioLock = new Object();
    /**
     * Public so that other code can hold it around loading and saving the delayed-operation list;
     * enqueueOperation uses it for its whole load, filter and save sequence.
     */
    public static final Object listLock = new Object();
    private static final Gson jsonCodec = new Gson();

    private static File cacheDir() {
        return WriterApplication.getContext().getCacheDir();
    }

    /**
     * Returns null unless every listing from the parent up to root contains the entry. Cached
     * size, date and revision are copied onto the caller's FileInfo. The contents can still be
     * null if the "/file" entry is missing.
     */
    public static String loadFile(FileInfo file) {
        if (!exists(file)) {
            return null;
        }

        FileInfo metadataInfo = loadMetadata(file);
        if (metadataInfo != null) {
            file.setSize(metadataInfo.getSize());
            file.setLastModified(metadataInfo.getLastModified());
            file.setRevision(metadataInfo.getRevision());
        }
        return readFile(file.getFileSystem() + "/file" + file.getFullPath());
    }

    /**
     * Gson returns null for a null string, so a missing list and a malformed one both yield null.
     */
    public static ArrayList<PendingOperation> loadDelayedOperations(String fileSystem) {
        String jsonData = readFile(fileSystem + "/list/delayed.json");
        Type listType = new TypeToken<ArrayList<PendingOperation>>() {}.getType();
        try {
            return jsonCodec.fromJson(jsonData, listType);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Paths are rebuilt from the requested directory rather than taken from the stored JSON. For a
     * listing of "/notes", a subdirectory "a" gets "/notes/a" and a file gets "/notes", and for
     * "/" no extra slash is added ("/a").
     */
    public static ArrayList<FileInfo> loadDirectory(FileInfo file, boolean checkExists) {
        if (checkExists && !exists(file)) {
            return null;
        }

        String jsonData = readFile(file.getFileSystem() + "/directory" + file.getFullPath());
        if (jsonData != null) {
            Type listType = new TypeToken<ArrayList<FileInfo>>() {}.getType();
            ArrayList<FileInfo> result;
            try {
                result = jsonCodec.fromJson(jsonData, listType);
            } catch (Exception e) {
                return null;
            }
            String directory = file.getDirectory();
            String dir = directory;
            if (!dir.endsWith("/")) {
                dir = dir + "/";
            }
            for (FileInfo item : result) {
                if (item.isDirectory()) {
                    item.setDirectory(dir + item.getDisplayName());
                } else {
                    item.setDirectory(directory);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * For a save, the content is written to the backup entry before queueing. Queued operations
     * that match the new one (same type and same files) are dropped, so the new one replaces them
     * and goes to the end of the list.
     */
    public static void enqueueOperation(String fileSystem, int operationType, FileInfo source, FileInfo target, String content) {
        PendingOperation operation = new PendingOperation(operationType, source, target);
        if (operationType == PendingOperation.OPERATION_SAVE) {
            saveBackup(source, content);
        }
        synchronized (FileCacheStore.listLock) {
            ArrayList<PendingOperation> operations = loadDelayedOperations(fileSystem);
            if (operations == null) {
                operations = new ArrayList<>();
            } else {
                for (Iterator<PendingOperation> i = operations.iterator(); i.hasNext();) {
                    PendingOperation other = i.next();
                    if (operation.matches(other)) {
                        i.remove();
                    }
                }
            }
            operations.add(operation);
            saveDelayedOperations(fileSystem, operations);
        }
    }

    /**
     * The file is overwritten. Any exception ends the write without notice to the caller.
     */
    private static void writeFile(String path, String contents) {
        try {
            synchronized (ioLock) {
                FileOutputStream outputStream = new FileOutputStream(new File(cacheDir(), escapeName(path)));
                outputStream.write(contents.getBytes("UTF-8"));
                outputStream.close();
            }
        } catch (Exception e) {
        }
    }

    public static void saveDelayedOperations(String fileSystem, ArrayList<PendingOperation> operations) {
        writeFile(fileSystem + "/list/delayed.json", jsonCodec.toJson(operations));
    }

    /**
     * The timestamp is set on the "/directory" entry for directories and on the "/file" entry for
     * files, the same entries that getModifiedTime reads.
     */
    public static void setModifiedTime(FileInfo file, long time) {
        if (file.isDirectory()) {
            new File(cacheDir(), escapeName(file.getFileSystem() + "/directory" + file.getFullPath())).setLastModified(time);
        } else {
            new File(cacheDir(), escapeName(file.getFileSystem() + "/file" + file.getFullPath())).setLastModified(time);
        }
    }

    public static void saveBackup(FileInfo file, String contents) {
        writeFile(file.getFileSystem() + "/backup" + file.getFullPath(), contents);
    }

    /**
     * Writes the contents and the FileInfo itself as JSON metadata. Unless skipParent is true, it
     * then adds the file to the parent listing or refreshes its existing entry there.
     */
    public static void saveFile(FileInfo file, String contents, boolean skipParent) {
        writeFile(file.getFileSystem() + "/file" + file.getFullPath(), contents);
        writeFile(file.getFileSystem() + "/filemeta" + file.getFullPath(), jsonCodec.toJson(file));
        if (skipParent == false) {
            addToParent(file);
        }
    }

    public static void saveDirectory(FileInfo file, ArrayList<FileInfo> items) {
        writeFile(file.getFileSystem() + "/directory" + file.getFullPath(), jsonCodec.toJson(items));
    }

    /**
     * Does nothing across file systems. Within one parent, the listing entry is swapped. Otherwise
     * the entry is removed from one listing and added to the other, and the cached contents are
     * then renamed to match.
     */
    public static void moveEntry(FileInfo source, FileInfo dest) {
        if (!source.getFileSystem().equals(dest.getFileSystem())) {
            return;
        }

        if (source.getParentPath().equals(dest.getParentPath())) {
            replaceListEntry(source, dest);
        } else {
            removeFromParent(source);
            addToParent(dest);
        }
        renameCachedFiles(source, dest);
    }

    /**
     * Returns null when a key part is null, the entry is missing, or the JSON does not parse.
     */
    public static FileInfo loadMetadata(FileInfo file) {
        if (file == null || file.getFileSystem() == null || file.getFullPath() == null) {
            return null;
        }

        String jsonData = readFile(file.getFileSystem() + "/filemeta" + file.getFullPath());
        if (jsonData == null) {
            return null;
        }

        Type itemType = new TypeToken<FileInfo>() {}.getType();
        try {
            return jsonCodec.fromJson(jsonData, itemType);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes this file system's "/file", "/filemeta" and "/directory" entries last modified more
     * than seven days ago (604,800,000 ms, which fits in an int). Backups and the delayed list are
     * kept. Age follows lastModified, which setModifiedTime and touch can set independently of
     * writes.
     */
    public static void deleteStaleCache(String fileSystem) {
        long modifiedTime = System.currentTimeMillis();
        for (File file : cacheDir().listFiles()) {
            if (file.getName().startsWith(escapeName(fileSystem + "/file")) || file.getName().startsWith(escapeName(fileSystem + "/directory")) || file.getName().startsWith(escapeName(fileSystem + "/filemeta"))) {
                if (modifiedTime - file.lastModified() > 1000 * 60 * 60 * 24 * 7) {
                    file.delete();
                }
            }
        }
    }

    /**
     * For a file, only the "/file" entry moves. For a directory, its own cached listing and every
     * cached listing and file under it move, so nested children follow. Mixed file and directory
     * pairs are ignored.
     */
    private static void renameCachedFiles(FileInfo source, FileInfo dest) {
        if (!source.isDirectory() && !dest.isDirectory()) {
            File srcFile = new File(cacheDir(), escapeName(source.getFileSystem() + "/file" + source.getFullPath()));
            File destFile = new File(cacheDir(), escapeName(dest.getFileSystem() + "/file" + dest.getFullPath()));
            srcFile.renameTo(destFile);
        } else if (source.isDirectory() && dest.isDirectory()) {
            String srcPrefix = escapeName(source.getFileSystem() + "/directory" + source.getFullPath());
            String destPrefix = escapeName(dest.getFileSystem() + "/directory" + dest.getFullPath());

            String srcFilePrefix = escapeName(source.getFileSystem() + "/file" + source.getFullPath());
            String destFilePrefix = escapeName(dest.getFileSystem() + "/file" + dest.getFullPath());
            for (File file : cacheDir().listFiles()) {
                if (isAtOrUnder(file.getName(), srcPrefix)) {
                    // The remainder after the prefix is kept. Moving "/a" to "/b" turns
                    // "docs%2Fdirectory%2Fa%2Fx" into "docs%2Fdirectory%2Fb%2Fx".
                    String newDest = destPrefix + file.getName().substring(srcPrefix.length());
                    File destFile = new File(cacheDir(), newDest);
                    file.renameTo(destFile);
                } else if (isAtOrUnder(file.getName(), srcFilePrefix)) {
                    String newDest = destFilePrefix + file.getName().substring(srcFilePrefix.length());
                    File destFile = new File(cacheDir(), newDest);
                    file.renameTo(destFile);
                }
            }
        }
    }

    /**
     * True for the entry named by prefix itself and for entries below it, but not for a sibling
     * whose name merely starts the same way ("/ab" under "/a").
     */
    private static boolean isAtOrUnder(String name, String prefix) {
        return name.equals(prefix) || name.startsWith(prefix + "%2F");
    }

    /**
     * Maps a nested path to one flat name. For example, "docs/file/a/b.txt" becomes
     * "docs%2Ffile%2Fa%2Fb.txt".
     */
    private static String escapeName(String path) {
        return path.replace("/", "%2F");
    }

    public static String loadBackup(FileInfo file) {
        return readFile(file.getFileSystem() + "/backup" + file.getFullPath());
    }

    /**
     * Removes the first listing entry that is the same file as source and appends dest. If nothing
     * matched, nothing is saved. The parent's previous time is restored so the edit does not reset
     * the listing's cache age.
     */
    private static void replaceListEntry(FileInfo source, FileInfo dest) {
        FileInfo parent = new FileInfo(source.getFileSystem(), source.getParentPath());
        long parentModified = FileCacheStore.getModifiedTime(parent);
        boolean changed = false;
        ArrayList<FileInfo> parentData = loadDirectory(parent, false);
        if (parentData != null) {
            for (Iterator<FileInfo> i = parentData.iterator(); i.hasNext();) {
                FileInfo file = i.next();
                if (source.isSameFile(file)) {
                    i.remove();
                    changed = true;
                    break;
                }
            }
            if (changed) {
                parentData.add(dest);
            }
        }
        if (changed) {
            saveDirectory(parent, parentData);
            setModifiedTime(parent, parentModified);
        }

    }

    /**
     * Reads in 2048-char chunks. It returns null when the entry is missing or cannot be read.
     */
    private static String readFile(String path) {
        try {
            StringBuilder result = new StringBuilder("");
            synchronized (ioLock) {
                InputStreamReader inputStream = new InputStreamReader(new FileInputStream(new File(cacheDir(), escapeName(path))), "UTF-8");
                char[] buffer = new char[2048];
                while (true) {
                    int count = inputStream.read(buffer);

                    if (count == -1) {
                        break;
                    }
                    result.append(buffer, 0, count);
                }
                inputStream.close();
            }
            return result.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static void deleteBackup(FileInfo file) {
        new File(cacheDir(), escapeName(file.getFileSystem() + "/backup" + file.getFullPath())).delete();
    }

    /**
     * For a directory, every cached entry under its prefix is deleted, file details included,
     * except the parent's own listing. For a file, the parent listing is left alone unless the
     * cached contents were actually deleted.
     */
    public static void deleteEntry(FileInfo file) {
        if (file.isDirectory()) {
            for (File fp : cacheDir().listFiles()) {
                if (isAtOrUnder(fp.getName(), escapeName(file.getFileSystem() + "/file" + file.getFullPath())) || isAtOrUnder(fp.getName(), escapeName(file.getFileSystem() + "/directory" + file.getFullPath())) || isAtOrUnder(fp.getName(), escapeName(file.getFileSystem() + "/filemeta" + file.getFullPath()))) {
                    if (!fp.getName().equals(escapeName(file.getFileSystem() + "/directory" + file.getParentPath()))) {
                        fp.delete();
                    }
                }
            }
        } else {
            if (!new File(cacheDir(), escapeName(file.getFileSystem() + "/file" + file.getFullPath())).delete()) {
                return;
            }
        }
        removeFromParent(file);
    }

    /**
     * An empty listing is written first, so the new directory counts as cached but empty, and then
     * it is added to its parent.
     */
    public static void createDirectory(FileInfo file) {
        saveDirectory(file, new ArrayList<>());
        addToParent(file);
    }

    /**
     * An empty full path is the root and always exists. Any other entry must appear in its
     * parent's listing, checked recursively upward. For "/a/b.txt", the "/a" listing must contain
     * it and "/a" itself must exist.
     */
    public static boolean exists(FileInfo file) {
        if (file.getFullPath().length() == 0) {
            return true;
        }
        FileInfo parent = new FileInfo(file.getFileSystem(), file.getParentPath());
        ArrayList<FileInfo> parentFiles = loadDirectory(parent, false);
        if (parentFiles == null) {
            return false;
        }
        for (FileInfo fileInfo : parentFiles) {
            if (fileInfo.isSameFile(file)) {
                return exists(parent);
            }
        }
        return false;
    }

    /**
     * File.lastModified returns 0 for a missing entry, so an uncached item reports time 0.
     */
    public static long getModifiedTime(FileInfo file) {
        if (file.isDirectory()) {
            return new File(cacheDir(), escapeName(file.getFileSystem() + "/directory" + file.getFullPath())).lastModified();
        } else {
            return new File(cacheDir(), escapeName(file.getFileSystem() + "/file" + file.getFullPath())).lastModified();
        }
    }

    /**
     * For an uncached item the age equals the current time in milliseconds, so it counts as older
     * than any cached item.
     */
    public static long getAge(FileInfo file) {
        return System.currentTimeMillis() - FileCacheStore.getModifiedTime(file);
    }

    public static void touch(FileInfo file) {
        FileCacheStore.setModifiedTime(file, System.currentTimeMillis());
    }

    /**
     * Only the first matching entry is removed. A missing listing or a listing with no match
     * leaves the cache untouched.
     */
    private static void removeFromParent(FileInfo file) {
        FileInfo parent = new FileInfo(file.getFileSystem(), file.getParentPath());
        long parentModified = getModifiedTime(parent);
        boolean changed = false;
        ArrayList<FileInfo> parentData = loadDirectory(parent, false);
        if (parentData != null) {
            for (Iterator<FileInfo> i = parentData.iterator(); i.hasNext();) {
                FileInfo other = i.next();
                if (file.isSameFile(other)) {
                    i.remove();
                    changed = true;
                    break;
                }
            }
        }

        if (changed) {
            saveDirectory(parent, parentData);
            setModifiedTime(parent, parentModified);
        }
    }

    /**
     * An existing entry gets its modified date bumped; otherwise the file is appended with the
     * current time. A missing parent listing is created, and because its previous time was 0, it
     * is saved with modified time 0. An existing entry also takes the file's revision, so the
     * listing agrees with a save made here.
     */
    private static void addToParent(FileInfo file) {
        FileInfo parent = new FileInfo(file.getFileSystem(), file.getParentPath());
        long parentModified = FileCacheStore.getModifiedTime(parent);
        boolean changed = false;
        ArrayList<FileInfo> parentData = loadDirectory(parent, false);
        if (parentData != null) {
            for (FileInfo other : parentData) {
                if (other.isSameFile(file)) {
                    // The listing's own copy is updated; the passed FileInfo keeps its own date.
                    other.setLastModified(new Date(System.currentTimeMillis()));
                    other.setRevision(file.getRevision());
                    changed = true;
                    break;
                }
            }
        } else {
            parentData = new ArrayList<>();
        }
        if (changed == false) {
            // Only a new entry changes the caller's FileInfo, which gets the current time before
            // being stored.
            file.setLastModified(new Date(System.currentTimeMillis()));
            parentData.add(file);
        }
        saveDirectory(parent, parentData);
        setModifiedTime(parent, parentModified);
    }
}
