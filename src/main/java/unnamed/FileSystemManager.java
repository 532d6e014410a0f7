/*
 * Holds the app's storage backends and the current browsing position: backend key, directory, open
 * file and a clipboard file. Per-file operations go to the backend named in the FileInfo itself,
 * while listing and search use the current backend. Each change of position first unwatches the
 * old directory or file, then updates the state, then registers the watch again. Watches are only
 * set while the matching listener is non-null. The constructor restores the last location from
 * preferences.
 */
package unnamed;

import java.util.ArrayList;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

public class FileSystemManager {
    public static final Object lock = new Object();

    private final WriterApplication app;
    private ArrayList<FileSystem> fileSystems;

    private String currentFsKey;
    private String currentDirectory;
    private FileInfo currentFile = null;

    private FileInfo clipboardFile = null;

    private FileSystem.FileSystemListener listener = null;
    private FileSystem.FileSystemListener fileListener = null;

    public FileSystemManager(WriterApplication app) {
        super();

        this.app = app;
        fileSystems = new ArrayList<>();

        // Registration order matters: getFileSystem falls back to the first entry for unknown
        // keys. Both listeners are still null here, so the watch calls inside restoreLastLocation
        // do nothing.
        addFileSystem(new InternalFileSystem(app));
        addFileSystem(new ExternalFileSystem(app));
        addFileSystem(new CachedFileSystem(app, new DropboxFileSystem(app)));
        addFileSystem(new CachedFileSystem(app, new DriveFileSystem(app)));
        addFileSystem(new SafFileSystem(app));
        addFileSystem(new FirebaseFileSystem(app));

        restoreLastLocation();
    }

    /**
     * Drops the characters / \ < > : " | ? * and trailing dots, plus surrogate halves, so characters
     * outside the BMP vanish entirely. "my/notes:v2.txt" becomes "mynotesv2.txt". The result may be
     * empty.
     */
    public static String sanitizeFileName(String s) {
        String okchars = "";

        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);

            if ("/\\<>:\"|?*".indexOf(c) != -1 || Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) {
                /* Should be disallowed */
            } else {
                okchars += c;
            }
        }

        // Names that match these system or sync file names exactly, ignoring case, become empty.
        if (okchars.equalsIgnoreCase("desktop.ini")) {
            okchars = "";
        }

        if (okchars.equalsIgnoreCase("thumbs.db")) {
            okchars = "";
        }

        if (okchars.equalsIgnoreCase(".ds_store")) {
            okchars = "";
        }

        if (okchars.equalsIgnoreCase(".dropbox")) {
            okchars = "";
        }

        if (okchars.equalsIgnoreCase(".dropbox.attr")) {
            okchars = "";
        }

        while (okchars.endsWith(".")) {
            okchars = okchars.substring(0, okchars.length() - 1);
        }

        // Names starting with "~$", ".~" or ".tmp" become empty; these prefixes are checked after
        // trailing dots have been stripped.
        if (okchars.startsWith("~$")) {
            okchars = "";
        }

        if (okchars.startsWith(".~")) {
            okchars = "";
        }

        if (okchars.startsWith(".tmp")) {
            okchars = "";
        }

        // Names over 70 characters are cut to their first 69, while a name of exactly 70
        // characters is kept whole.
        if (okchars.length() > 70) {
            okchars = okchars.substring(0, 69);
        }

        return okchars;
    }

    /**
     * If any of the three preferences is missing, the position resets to the root of the
     * "documents" backend. A DriveFileSystem location is restored as saved, without a connection
     * or existence check. Other backends keep the file if it still exists, else the directory,
     * else only the backend at its root when it is connected, and otherwise fall back to
     * "documents".
     */
    private void restoreLastLocation() {
        unwatchCurrentFile();

        String filesystem = app.preferences.getString("setting.lastFileSystem", null);
        String directory = app.preferences.getString("setting.lastFileDirectory", null);
        String name = app.preferences.getString("setting.lastFileName", null);

        if (filesystem == null || directory == null || name == null) {
            currentFsKey = "documents";
            currentDirectory = "/";
            currentFile = null;
            return;
        }

        FileSystem fs = getFileSystem(filesystem);
        FileInfo fileInfo = new FileInfo(filesystem, directory, name);
        FileInfo directoryInfo = new FileInfo(filesystem, directory);

        if (fs instanceof DriveFileSystem || (fs.isConnected() && fs.exists(fileInfo))) {
            app.fileListMode = 2;
            currentFsKey = filesystem;
            currentDirectory = directory;
            currentFile = fileInfo;
            watchCurrentFile();
        } else if (fs.isConnected() && fs.exists(directoryInfo)) {
            app.fileListMode = 2;
            currentFsKey = filesystem;
            currentDirectory = directory;
            currentFile = null;
        } else {
            if (fs.isConnected()) {
                app.fileListMode = 2;
                currentFsKey = filesystem;
            } else {
                currentFsKey = "documents";
            }
            currentDirectory = "/";
            currentFile = null;
        }
    }

    private void addFileSystem(FileSystem fs) {
        fileSystems.add(fs);
    }

    private void watchCurrentDirectory() {
        if (listener != null) {
            getCurrentFileSystem().watch(listener, new FileInfo(currentFsKey, currentDirectory));
        }
    }

    private void unwatchCurrentDirectory() {
        if (listener != null) {
            getCurrentFileSystem().unwatch();
        }
    }

    private void watchCurrentFile() {
        if (fileListener != null && currentFile != null) {
            getCurrentFileSystem().watchFile(fileListener, currentFile);
        }
    }

    private void unwatchCurrentFile() {
        if (fileListener != null) {
            getCurrentFileSystem().unwatchFile();
        }
    }

	/**
	 * Unknown or null keys return the first registered backend instead of null, so callers always
	 * get a backend.
	 */
	public FileSystem getFileSystem(String key) {
        for (FileSystem fs : fileSystems) {
            if (fs.getKey().equals(key)) {
                return fs;
            }
        }

        return fileSystems.get(0);
	}

    public ArrayList<FileSystem> getFileSystems() {
		return fileSystems;
	}

    public FileInfo createFileInfo(String directory, String name) {
        return new FileInfo(getFsKey(), directory, name);
    }

    public void setListener(FileSystem.FileSystemListener listener) {
        this.listener = listener;

        watchCurrentDirectory();
    }

    public void setCurrentFile(FileInfo currentFile) {
        unwatchCurrentFile();

        this.currentFile = currentFile;

        watchCurrentFile();
    }

	/**
	 * saveFile, moveFile, deleteFile, readText, isAccessible and createFolder use the backend
	 * stored in the FileInfo, which may differ from the current one.
	 */
	public boolean saveFile(FileInfo fileInfo, String content) {
        return getFileSystem(fileInfo.getFileSystem()).writeText(fileInfo, content);
	}
	
	public boolean moveFile(FileInfo fileInfo, FileInfo newFileInfo) {
		return getFileSystem(fileInfo.getFileSystem()).moveFile(fileInfo, newFileInfo);
	}

	public FileSystem getCurrentFileSystem() {
		return getFileSystem(currentFsKey);
	}

    public void setFileListener(FileSystem.FileSystemListener fileListener) {
        this.fileListener = fileListener;

        watchCurrentFile();
    }

    /**
     * If the target backend is not connected, the position stays unchanged, but the directory
     * watch is still dropped and added again on the current backend. A connected target starts at
     * its root with no open file.
     */
    public void setFileSystem(String key) {
        if (!currentFsKey.equals(key)) {
            unwatchCurrentDirectory();
            unwatchCurrentFile();

            if (getFileSystem(key).isConnected()) {
                currentFsKey = key;
                currentDirectory = "/";
                currentFile = null;
            }

            watchCurrentDirectory();
        }
    }

    public void setClipboard(FileInfo clipboardFile) {
        this.clipboardFile = clipboardFile;
    }

    public String getFsKey() {
		return currentFsKey;
	}

	/**
	 * Returns "" for an unknown key, unlike getFileSystem, which falls back to the first backend.
	 */
	public String getFileSystemName(String fsKey) {
        for (FileSystem fs : fileSystems) {
            if (fs.getKey().equals(fsKey)) {
                return fs.getDisplayName();
            }
        }

		return "";
	}

    /**
     * Matching is by UUID, so a FileInfo whose path has changed, such as after a rename, replaces
     * the stored current and clipboard entries. The file watch is then registered again for the
     * current file.
     */
    public void updateFile(FileInfo fileInfo) {
        unwatchCurrentFile();

        if (currentFile != null && currentFile.getUuid().equals(fileInfo.getUuid())) {
            currentFile = fileInfo;
        }
        if (clipboardFile != null && clipboardFile.getUuid().equals(fileInfo.getUuid())) {
            clipboardFile = fileInfo;
        }

        watchCurrentFile();
    }

    public String getDirectory() {
		return currentDirectory;
	}

	public boolean isAccessible(FileInfo fileInfo) {
        return getFileSystem(fileInfo.getFileSystem()).exists(fileInfo);
	}

	public void stopWatch() {
        getCurrentFileSystem().stopWatch();
	}

	public void setDirectory(String directory) {
        unwatchCurrentDirectory();

        currentDirectory = directory;

        watchCurrentDirectory();
	}

	public boolean deleteFile(FileInfo fileInfo) {
        return getFileSystem(fileInfo.getFileSystem()).deleteFile(fileInfo);
	}

	public String readText(FileInfo fileInfo) {
        return getFileSystem(fileInfo.getFileSystem()).readText(fileInfo);
	}

	/**
	 * Searches only the current backend, not all of them.
	 */
	public ArrayList<FileInfo> search(String query) {
        return getCurrentFileSystem().search(query);
    }

    public FileInfo getClipboard() {
        return clipboardFile;
    }

    public FileInfo getCurrentFile() {
        return currentFile;
    }

    /**
     * Joins the parts with a single slash: "/" and "x" give "/x", and "/notes" and "x" give
     * "/notes/x". The result uses the path-only FileInfo form with the current backend's rename,
     * delete and move flags.
     */
    public FileInfo fileInDirectory(String name) {
        if (currentDirectory.endsWith("/")) {
            return new FileInfo(getFsKey(), currentDirectory + name, getCurrentFileSystem().canRename(), getCurrentFileSystem().canDelete(), getCurrentFileSystem().canMove());
        } else {
            return new FileInfo(getFsKey(), currentDirectory + "/" + name, getCurrentFileSystem().canRename(), getCurrentFileSystem().canDelete(), getCurrentFileSystem().canMove());
        }
    }

    public boolean createFolder(FileInfo fileInfo) {
        return getFileSystem(fileInfo.getFileSystem()).createFolder(fileInfo);
    }

    /**
     * The unwatch must run before the listener is cleared, because unwatchCurrentDirectory does
     * nothing when listener is null.
     */
    public void stopWatchCurrent() {
        unwatchCurrentDirectory();

        listener = null;
    }

    public void stopWatchFile() {
        unwatchCurrentFile();

        fileListener = null;
    }

    public boolean isCurrentLoggedIn() {
        return getCurrentFileSystem().isLoggedIn();
    }

    /**
     * Drops the last path segment: "/notes/drafts" becomes "/notes", while "/notes" and "/" both
     * leave an empty string, which becomes "/".
     */
    public void goUp() {
        String path = currentDirectory.substring(0, currentDirectory.lastIndexOf("/"));
        if (path.length() > 0) {
            setDirectory(path);
        } else {
            setDirectory("/");
        }
    }

    public ArrayList<FileInfo> listCurrentFiles() {
        return getCurrentFileSystem().listDirectory(new FileInfo(currentFsKey, currentDirectory));
    }
}
