/*
 * Exposes a Dropbox account as a FileSystem backend for text, CSV and code files through the
 * Dropbox v2 client. Most operations first call ensureConnected, which builds the client on first
 * use. It takes the token from an encrypted preference, or from the OAuth result after login, and
 * sends requests through HostRequestor to a configurable base URL. Reads and writes keep the
 * FileInfo's size, modification time and revision in step with the server. writeText records each
 * upload's path and revision in recentUploads, so a later save can tell whether the server copy is
 * its own. API failures are swallowed and reported as null or false.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;
import android.os.Looper;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

public class DropboxFileSystem implements FileSystem {
    /**
     * One save made by this instance: the file's URI string, the revision the server returned, and
     * when it was recorded, which pruning uses.
     */
    class RecentUpload {
        long timestamp;
        String path;
        String rev;

        RecentUpload(long timestamp, String path, String rev) {
            this.timestamp = timestamp;
            this.path = path;
            this.rev = rev;
        }

        /**
         * Compares only path and revision and ignores the timestamp, so recordUpload can replace
         * an older entry for the same pair and hasRecentUpload can probe with a timestamp of 0. An
         * argument whose path or rev is null never matches.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof RecentUpload) {
                RecentUpload ru = (RecentUpload)other;
                return ru.path != null && ru.path.equals(path) && ru.rev != null && ru.rev.equals(rev);
            } else {
                return false;
            }
        }
    }

    /**
     * Sends the client's requests to the base URL in "setting.dropboxUrl" instead of the API and
     * content hosts. With the default, the real service, nothing is rewritten.
     */
    static class HostRequestor extends HttpRequestor {
        private final String baseUrl;

        HostRequestor(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        private String rewrite(String url) {
            // Only a leading https scheme plus the api or content host is replaced, and the rest
            // of the URL is appended to baseUrl unchanged, so "/2/files/download" follows baseUrl
            // directly; a baseUrl ending in a slash yields a doubled slash. Comparing against
            // DROPBOX_URL skips the regex for the default setting.
            return baseUrl.equals(DROPBOX_URL) ? url : url.replaceFirst("^https://(api|content)\\.dropboxapi\\.com", baseUrl);
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            // Each verb delegates to the library's standard requestor with the rewritten URL,
            // keeping the headers as given.
            return StandardHttpRequestor.INSTANCE.doGet(rewrite(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPost(rewrite(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPut(rewrite(url), headers);
        }
    }

    /**
     * Default for the "setting.dropboxUrl" preference. When the preference holds exactly this
     * value, HostRequestor leaves all URLs untouched, including those for the content host.
     */
    private static final String DROPBOX_URL = "https://api.dropboxapi.com";

    private WriterApplication app;
    /**
     * Built on demand by ensureConnected and reset to null by login and logout; null means no
     * usable token has been found yet.
     */
    private DbxClientV2 client = null;
    /**
     * Plain access token, filled from the encrypted preference or from the OAuth result.
     */
    private String token = null;

    /**
     * Uploads made through writeText, holding at most one entry per path and revision; entries
     * over an hour old are pruned once the list exceeds 200.
     */
    private ArrayList<RecentUpload> recentUploads = new ArrayList<>();

    DropboxFileSystem(WriterApplication app) {
        this.app = app;

        // Connecting here makes an already linked account usable right after construction; the
        // result is ignored, and later calls retry.
        ensureConnected();
    }

    /**
     * Lists one Dropbox folder. With withParent set, only subfolders are returned, plus a ".."
     * entry unless at the root. Otherwise the result holds subfolders and the text, CSV or code
     * files, each file carrying its revision. Returns null rather than an empty list when not
     * connected or on any API error.
     */
    private ArrayList<FileInfo> listEntries(FileInfo directory, boolean withParent) {
        ArrayList<FileInfo> result = new ArrayList<>();

        if (!ensureConnected()) {
            return null;
        }

        String path = directory.getDirectory();
        // The root is listed as "", so "/notes/" becomes "/notes" and "/" becomes "". This also
        // keeps child paths built below to a single slash, e.g. "/notes" + "/drafts".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        try {
            ListFolderResult lfResult = client.files().listFolder(path);

            for (Metadata entry : lfResult.getEntries()) {
                if (entry instanceof FolderMetadata) {
                    // Folders get the path-only FileInfo form, carrying this backend's rename,
                    // delete and move flags.
                    result.add(new FileInfo(getKey(), path + "/" + entry.getName(), canRename(), canDelete(), canMove()));
                } else if (entry instanceof FileMetadata && !withParent) {
                    if (FileInfo.isTextFile(entry.getName()) || FileInfo.isCsvFile(entry.getName()) || FileInfo.isCodeFile(entry.getName())) {
                        FileInfo infoEntry = new FileInfo(getKey(), path, entry.getName(), ((FileMetadata) entry).getSize(), ((FileMetadata) entry).getServerModified());
                        infoEntry.setRevision(((FileMetadata) entry).getRev());
                        result.add(infoEntry);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }

        // The ".." entry is added after the listing, so it comes last. It is skipped at the root,
        // where path is empty.
        if (withParent && path.length() > 0) {
            result.add(new FileInfo(getKey(), "..", false, false, false));
        }

        return result;
    }

    @Override
    public String getKey() {
        return "dropbox";
    }

    @Override
    public ArrayList<FileInfo> search(String query) {
        if (!ensureConnected()) {
            return null;
        }

        ArrayList<FileInfo> result = new ArrayList<>();

        // An empty path makes the search cover the whole account from its root.
        String rootPath = "";

        try {
            SearchResult searchResult = client.files().search(rootPath, query);

            for (SearchMatch match : searchResult.getMatches()) {
                Metadata entry = match.getMetadata();

                if (entry instanceof FileMetadata) {
                    if (FileInfo.isTextFile(entry.getName()) || FileInfo.isCsvFile(entry.getName()) || FileInfo.isCodeFile(entry.getName())) {
                        String path = entry.getPathDisplay();
                        // pathDisplay ends with "/" plus the name, so cutting the name plus one
                        // character leaves the folder. For example, "/Notes/a.txt" with name
                        // "a.txt" gives "/Notes", and a file at the root gives "". If the display
                        // path does not end with the name, the full path is kept as the directory.
                        if (path.endsWith(entry.getName())) {
                            path = path.substring(0, path.length() - entry.getName().length() - 1);
                        }
                        FileInfo infoEntry = new FileInfo(getKey(), path, entry.getName(), ((FileMetadata) entry).getSize(), ((FileMetadata) entry).getServerModified());
                        infoEntry.setRevision(((FileMetadata) entry).getRev());
                        result.add(infoEntry);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }

        return result;
    }

    @Override
    public ArrayList<FileInfo> listDirectory(FileInfo directory) {
        return listEntries(directory, false);
    }

    @Override
    public void login(Activity activity, int requestCode) {
        // The client and stored token are cleared and the linked flag is set before the OAuth
        // screen opens. The next ensureConnected then finds no stored token and takes the fresh
        // one from Auth.getOAuth2Token.
        client = null;
        clearToken();
        setLinked(true);

        Auth.startOAuth2Authentication(activity, "YOUR_DROPBOX_APP_KEY");
    }

    /**
     * No watch is set up, so listeners passed to watch or watchFile are never called by this
     * class.
     */
    @Override
    public void watch(FileSystemListener fileSystemListener, FileInfo currentDirectory) {

    }

    @Override
    public boolean writeText(FileInfo currentFile, String content) {
        if (!ensureConnected()) {
            return false;
        }

        FileMetadata result = null;

        FileMetadata metadata = null;
        // If the metadata request fails, metadata stays null; getMetadata throws for a missing
        // path, and the cast throws for a folder. A null metadata still selects the
        // revision-checked upload when a revision is known.
        try {
            metadata = (FileMetadata)client.files().getMetadata(currentFile.getFullPath());
        } catch (Exception e) {
            /* Ignore */
        }

        try {
            // Text is always uploaded as UTF-8, whatever charset readContent decoded it from.
            InputStream in = new ByteArrayInputStream(content.getBytes("UTF-8"));
            try {
                /* Overwrite when the server copy is one of our own recent uploads, else upload against the known revision */
                if (currentFile.getRevision().length() != 0 && (metadata == null || !hasRecentUpload(currentFile.getUriString(), metadata.getRev()))) {
                    // WriteMode.update replaces the file only if the server's revision still
                    // equals the one this FileInfo holds. Otherwise autorename stores the text as
                    // a renamed copy instead of replacing the other edit.
                    result = client.files().uploadBuilder(currentFile.getFullPath()).withMode(WriteMode.update(currentFile.getRevision())).withAutorename(true).uploadAndFinish(in);
                } else {
                    // An empty revision, as for a file this backend has never read or written,
                    // also takes the plain overwrite.
                    result = client.files().uploadBuilder(currentFile.getFullPath()).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                }
            } catch (Exception e) {
                return false;
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                    /* Ignore */
                }
            }
        } catch (Exception e) {
            return false;
        }

        // On success the FileInfo adopts the server's size, time and new revision, so the next
        // save is checked against this upload.
        if (result != null) {
            currentFile.setSize(result.getSize());
            currentFile.setLastModified(result.getServerModified());
            currentFile.setRevision(result.getRev());

            // Recording the pair lets a later writeText recognize this server revision as its own
            // and overwrite it.
            recordUpload(currentFile.getUriString(), result.getRev());
        }

        return true;
    }

    @Override
    public boolean moveFile(FileInfo currentFile, FileInfo newFile) {
        if (!ensureConnected()) {
            return false;
        }

        try {
            client.files().move(currentFile.getFullPath(), newFile.getFullPath());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public String getDisplayName() {
        return app.getString(R.string.dropbox_fs_name);
    }

    @Override
    public ArrayList<FileInfo> listWithParent(FileInfo currentDirectory) {
        return listEntries(currentDirectory, true);
    }

    @Override
    public void watchFile(FileSystemListener fileSystemListener, FileInfo currentFile) {

    }

    @Override
    public boolean copyFile(FileInfo currentFile, FileInfo newFile) {
        return moveFile(currentFile, newFile);
    }

    @Override
    public String getShortName() {
        return app.getString(R.string.dropbox_fs_name_short);
    }

    @Override
    public boolean deleteFile(FileInfo currentFile) {
        if (!ensureConnected()) {
            return false;
        }

        try {
            client.files().delete(currentFile.getFullPath());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_dropbox;
    }

    @Override
    public boolean exists(FileInfo file) {
        if (!ensureConnected()) {
            return false;
        }

        // On the main thread, true is returned without a request, since Android forbids network
        // calls there; only background callers get a real check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        }

        try {
            // Any failure, including a path that is not found, counts as absent.
            client.files().getMetadata(file.getFullPath());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public String readText(FileInfo currentFile) {
        if (!ensureConnected()) {
            return null;
        }

        try {
            // Refreshing the metadata first pins readContent to the current revision. It also
            // stores that revision, so a later writeText uploads against it. The cast fails for a
            // folder, which gives null.
            FileMetadata metadata = (FileMetadata)client.files().getMetadata(currentFile.getFullPath());
            currentFile.setSize(metadata.getSize());
            currentFile.setLastModified(metadata.getServerModified());
            currentFile.setRevision(metadata.getRev());
        } catch (Exception e) {
            return null;
        }

        return readContent(currentFile);
    }

    @Override
    public void stopWatch() {

    }

    /**
     * Returns an updated copy and leaves the argument untouched, unlike readText and
     * readIfChanged, which write metadata into the FileInfo they receive. Returns null for
     * directories or on any failure.
     */
    @Override
    public FileInfo refreshInfo(FileInfo currentFile) {
        if (currentFile.isDirectory()) {
            return  null;
        }

        FileInfo newFile = new FileInfo(currentFile);
        try {
            FileMetadata metadata = (FileMetadata)client.files().getMetadata(currentFile.getFullPath());
            newFile.setSize(metadata.getSize());
            newFile.setLastModified(metadata.getServerModified());
            newFile.setRevision(metadata.getRev());
        } catch (Exception e) {
            return null;
        }

        return newFile;
    }

    @Override
    public void unwatchFile() {

    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean createFolder(FileInfo newFolder) {
        if (!ensureConnected()) {
            return false;
        }

        try {
            client.files().createFolder(newFolder.getFullPath());
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Null means either no change or a failure, and callers cannot tell the two apart. Size and
     * time are updated even when the revision matches; the revision itself changes only when new
     * content is about to be fetched.
     */
    String readIfChanged(FileInfo currentFile) {
        if (!ensureConnected()) {
            return null;
        }

        try {
            FileMetadata metadata = (FileMetadata)client.files().getMetadata(currentFile.getFullPath());
            currentFile.setSize(metadata.getSize());
            currentFile.setLastModified(metadata.getServerModified());

            if (metadata.getRev().equals(currentFile.getRevision())) {
                return null;
            }

            currentFile.setRevision(metadata.getRev());
        } catch (Exception e) {
            return null;
        }

        return readContent(currentFile);
    }

    @Override
    public void unwatch() {

    }

    /**
     * Clearing the linked flag makes ensureConnected return false at once, without looking for a
     * stored or OAuth token.
     */
    @Override
    public void logout() {
        client = null;
        clearToken();
        setLinked(false);
    }

    /**
     * Once a client exists it is reused without checking the token again. Otherwise a stored token
     * wins; when none is stored, the OAuth result is taken and saved if non-empty. A null token
     * leaves client null, so the method returns false. The base URL is read only when the client
     * is built, so a change to "setting.dropboxUrl" applies only after login or logout clears the
     * client.
     */
    @Override
    public boolean ensureConnected() {
        if (!isLinked()) {
            return false;
        }

        if (client == null) {
            if (!loadToken()) {
                token = Auth.getOAuth2Token();
                saveToken();
            }

            if (token != null) {
                DbxRequestConfig rcfg = DbxRequestConfig.newBuilder("com.example.notes/dropboxV2").withHttpRequestor(new HostRequestor(app.preferences.getString("setting.dropboxUrl", DROPBOX_URL))).build();
                client = new DbxClientV2(rcfg, token);
            }
        }

        return client != null;
    }

    /**
     * isConnected and isLoggedIn both go through ensureConnected, so they may read preferences and
     * build the client rather than just report a field.
     */
    @Override
    public boolean isConnected() {
        return ensureConnected();
    }

    @Override
    public boolean canRename() {
        return true;
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean canMove() {
        return false;
    }

    @Override
    public boolean isLoggedIn() {
        return ensureConnected();
    }

    /**
     * Removing an equal entry first keeps one entry per path and revision, and moves the pair to
     * the end with a fresh timestamp.
     */
    private void recordUpload(String uriString, String rev) {
        RecentUpload ru = new RecentUpload(System.currentTimeMillis(), uriString, rev);

        recentUploads.remove(ru);
        recentUploads.add(ru);

        // Pruning starts only past 200 entries and removes entries older than an hour. If all
        // entries are younger, the list keeps its size, and pruning runs again on every later
        // record.
        if (recentUploads.size() > 200) {
            pruneRecentUploads();
        }
    }

    /**
     * apply updates the in-memory preferences immediately, so isLinked sees the new value at once
     * even though the disk write happens later.
     */
    private void setLinked(boolean linked) {
        SharedPreferences.Editor editor = app.preferences.edit();
        editor.putBoolean("setting.dropboxLinkedFlag", linked);
        editor.apply();
    }

    /**
     * The timestamp 0 has no effect here because equals ignores it.
     */
    private boolean hasRecentUpload(String uriString, String rev) {
        RecentUpload ru = new RecentUpload(0, uriString, rev);
        return recentUploads.contains(ru);
    }

    /**
     * Downloads the revision stored in the FileInfo rather than the newest one, so callers must
     * set the revision first, as readText and readIfChanged do.
     */
    private String readContent(FileInfo currentFile) {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        try {
            client.files().download(currentFile.getFullPath(), currentFile.getRevision()).download(ostream);
        } catch (Exception e) {
            return null;
        }
        byte[] data = ostream.toByteArray();
        try {
            ostream.close();
        } catch (Exception e) {
            return null;
        }

        /* Decode as UTF-8 unless another charset is detected with enough confidence */
        CharsetDetector detector = new CharsetDetector();
        try {
            // If the detector rejects the input, the bytes are decoded as plain UTF-8.
            detector.setText(data);
        } catch (Exception e) {
            try {
                return new String(data, "UTF-8");
            } catch (Exception e2) {
                return null;
            }
        }
        // detectAll returns matches ordered by descending confidence, on a scale of 0 to 100.
        CharsetMatch[] matches = detector.detectAll();
        CharsetMatch best = null;
        if (matches.length > 0) {
            best = matches[0];
        }
        // A tie in which the runner-up is UTF-8 goes to UTF-8. For example, windows-1252 and UTF-8
        // both at 50 decode as UTF-8.
        if (matches.length > 1 && matches[0].getConfidence() == matches[1].getConfidence() && matches[1].getName().equalsIgnoreCase("UTF-8")) {
            best = null;
        }
        // Weak guesses fall back to UTF-8: a top match at 30 is ignored, while one at 40 is used.
        if (best != null && best.getConfidence() < 40) {
            best = null;
        }
        // A UTF-8 winner is also cleared, so every UTF-8 case uses the same explicit decode below.
        if (best != null && best.getName().equalsIgnoreCase("UTF-8")) {
            best = null;
        }

        String content;

        if (best == null) {
            try {
                content = new String(data, "UTF-8");
            } catch (Exception e) {
                return null;
            }
        } else {
            try {
                // getString decodes the detector's input bytes with the detected charset.
                content = best.getString();
            } catch (Exception e) {
                return null;
            }
        }

        return content;
    }

    /**
     * 1000 * 60 * 60 is one hour in milliseconds. Removing through the Iterator allows deletion
     * during the loop without a ConcurrentModificationException.
     */
    private void pruneRecentUploads() {
        long now = System.currentTimeMillis();
        Iterator<RecentUpload> it = recentUploads.iterator();
        while (it.hasNext()) {
            RecentUpload ru = it.next();
            long age = now - ru.timestamp;
            if (age > 1000 * 60 * 60) {
                it.remove();
            }
        }
    }

    /**
     * Sets token as a side effect, to null when nothing is stored. Returns true only for a
     * non-empty token, so an empty result makes ensureConnected fall back to the OAuth result.
     */
    private boolean loadToken() {
        String encryptedToken = app.preferences.getString("setting.dropboxToken", null);
        if (encryptedToken != null) {
            AesStringCipher aesString = new AesStringCipher();
            token = aesString.transform(encryptedToken);
        } else {
            token = null;
        }
        return token != null && token.length() > 0;
    }

    /**
     * Null or empty tokens are not written.
     */
    private void saveToken() {
        if (token != null && token.length() > 0) {
            SharedPreferences.Editor editor = app.preferences.edit();
            AesStringCipher aesString = new AesStringCipher();
            editor.putString("setting.dropboxToken", aesString.encrypt(token));
            editor.apply();
        }
    }

    private void clearToken() {
        SharedPreferences.Editor editor = app.preferences.edit();
        editor.remove("setting.dropboxToken");
        editor.apply();
    }

    /**
     * A missing preference counts as linked, so connection attempts stop only after logout has
     * stored false.
     */
    private boolean isLinked() {
        return app.preferences.getBoolean("setting.dropboxLinkedFlag", true);
    }
}
