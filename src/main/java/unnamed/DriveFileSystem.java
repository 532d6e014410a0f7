/*
 * Exposes Google Drive as a FileSystem by mapping slash-separated paths onto Drive's parent-linked
 * items, either through a cloud id already cached on the FileInfo or by resolving one name per
 * path level with Drive list queries. Each Drive operation first calls initService, which needs a
 * selected account and a network, and builds the shared Drive client once; the operation then
 * resolves ids and issues its request. Reads record the head revision on the FileInfo. writeText
 * compares that revision, and the revisions this instance uploaded itself, with the remote head to
 * choose between overwriting and saving a conflicted copy. Authorization and Play services errors
 * go through handleException, which starts activities on the active editor; their results come
 * back through handleActivityResult, which stores or clears the account.
 */
package unnamed;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

/**
 * Holds the state every operation shares: the credential with its selected account, the Drive
 * client and the list of recent uploads. As the ResultListener it receives the activity results
 * that it requests on the active editor.
 */
public class DriveFileSystem implements FileSystem, PinGuardActivity.ResultListener {
    // A revision written by this instance, so it is not taken for a remote change.
    class RecentEntry {
        /**
         * Milliseconds since the epoch when the entry was added; only pruneRecentEntries reads it,
         * and equals ignores it.
         */
        long timestamp;
        String fileKey;
        String revisionId;

        RecentEntry(long timestamp, String fileKey, String revisionId) {
            this.timestamp = timestamp;
            this.fileKey = fileKey;
            this.revisionId = revisionId;
        }

        /**
         * Two entries match on fileKey and revisionId alone. That lets containsRecentEntry probe
         * with a zero timestamp and lets addRecentEntry remove the older copy of the same pair. An
         * entry with a null key or revision equals nothing, not even itself.
         */
        @Override
        public boolean equals(Object otherObject) {
            if (otherObject instanceof RecentEntry && fileKey != null && revisionId != null) {
                RecentEntry other = (RecentEntry) otherObject;

                if (other.fileKey != null && other.fileKey.equals(fileKey) &&
                        other.revisionId != null && other.revisionId.equals(revisionId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Requests the full Drive scope, which the listing, rename, reparent, trash and upload calls
     * below rely on.
     */
    private static final String[] SCOPES = new String[]{"https://www.googleapis.com/auth/drive"};

    private WriterApplication application;
    private GoogleAccountCredential credential;
    private GoogleApiAvailability apiAvailability;
    /**
     * Stays null until initService first succeeds, and is then reused; each path that calls the
     * Drive API runs after initService has returned true.
     */
    private Drive driveService = null;

    /**
     * Kept in insertion order. Pruning starts only once the list holds more than 200 entries, and
     * then drops only entries older than an hour, so the list can stay above 200.
     */
    private ArrayList<RecentEntry> recentEntries = new ArrayList<>();

    /**
     * Restores the account name saved by handleActivityResult; with none saved it stays null, and
     * ensureConnected reports false until the user picks an account.
     */
    DriveFileSystem(WriterApplication application) {
        this.application = application;

        apiAvailability = GoogleApiAvailability.getInstance();
        credential = GoogleAccountCredential.
                usingOAuth2(application.getApplicationContext(), Arrays.asList(SCOPES)).
                setBackOff(new ExponentialBackOff()).
                setSelectedAccountName(application.preferences.getString("setting.driveAccountName", null));
    }

    /**
     * The returned initializer replaces the one given to the Drive builder, so it calls
     * credential.initialize itself before adding a 5 second connect timeout and a 15 second read
     * timeout, both in milliseconds.
     */
    private HttpRequestInitializer withTimeouts(final HttpRequestInitializer credential) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) throws IOException {
                credential.initialize(request);
                request.setConnectTimeout(5000);
                request.setReadTimeout(15000);
            }
        };
    }

    /**
     * Builds the path of the folder holding the file, not including the file's own name, by
     * following the first parent id upward and prepending each folder name until a parent is the
     * root. Example: a file inside root/A/B fetches B, giving "B"; B's parent is A, giving "A/B";
     * A's parents include the root, so the result is "/A/B". A file directly in the root gives
     * "/".
     */
    private String resolvePath(File file) {
        // Parent lists hold real folder ids, not the "root" alias, so the root is fetched once to
        // learn its id; if that fails the id stays empty and the walk goes on until an item has no
        // parents.
        File rootFolderFile = fetchFile(getRootFolderId());
        String rootFolderId = "";

        if (rootFolderFile != null) {
            rootFolderId = rootFolderFile.getId();
        }

        String result = "";
        List<String> path;

        while (true) {
            path = file.getParents();

            // An item with no parents ends the walk with the names gathered so far.
            if (path == null || path.size() == 0) {
                break;
            }

            if (containsParent(path, rootFolderId)) {
                break;
            } else {
                file = fetchFile(path.get(0));

                // A failed fetch also ends the walk, so the path can be partial.
                if (file == null) {
                    break;
                }

                if (result.length() > 0) {
                    result = file.getName() + "/" + result;
                } else {
                    result = file.getName();
                }
            }
        }

        return "/" + result;
    }

    /**
     * Returns true when any parent id equals the root id; an empty list gives false.
     */
    private boolean containsParent(List<String> list, String rootFolderId) {
        boolean result = false;

        for (String parent : list) {
            if (parent.equals(rootFolderId)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns null after any failure, once handleException has had the chance to start recovery
     * UI; callers treat null as a missing file.
     */
    private File fetchFile(String fileId) {
        File result;

        try {
            result = driveService.files().get(fileId).setFields("id, name, size, modifiedTime, mimeType, headRevisionId, parents").execute();
        } catch (Exception ex) {
            handleException(ex);
            result = null;
        }

        return result;
    }

    // Escapes a value for use inside a quoted Drive query string.
    private static String escapeQuery(String value) {
        // Backslashes are doubled first so the backslashes added in front of quotes are not
        // doubled again; O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Looks up one child by exact name under one parent, limited to folders or to non-folders.
     * Because the page size is 1, a folder holding two items with the same name gives whichever
     * one Drive lists first. It returns null for an empty parent or name, for no match, or after
     * an error.
     */
    private String findFileId(String parentFolderId, String name, boolean isDirectory) {
        String result = null;

        if (parentFolderId != null && parentFolderId.length() != 0 &&
                name != null && name.length() != 0) {

            try {
                String request = "trashed=false and name='" + escapeQuery(name) + "' and '" + parentFolderId + "' in parents";

                if (isDirectory) {
                    request += " and mimeType='application/vnd.google-apps.folder'";
                } else {
                    request += " and mimeType!='application/vnd.google-apps.folder'";
                }

                FileList files = driveService.files().list().
                        setPageSize(1).
                        setFields("files(id)").
                        setQ(request).
                        execute();
                List<File> fileList = files.getFiles();

                // With a page size of 1 the list holds at most one item, so this check only
                // separates a hit from an empty or missing list.
                if (fileList != null && fileList.size() == 1) {
                    result = fileList.get(0).getId();
                }
            } catch (Exception ex) {
                handleException(ex);
            }
        }

        return result;
    }

    /**
     * The zero timestamp does not matter because RecentEntry.equals compares only the key and the
     * revision.
     */
    private boolean containsRecentEntry(String fileKey, String revisionId) {
        return recentEntries.contains(new RecentEntry(0, fileKey, revisionId));
    }

    /**
     * A cached cloud id is used as is. Otherwise the parent path is resolved recursively and the
     * display name is then looked up inside it, so each path level costs up to one list request.
     * Example: "/Notes/a.txt" resolves the folder "Notes" under "root", then looks up "a.txt" in
     * that folder.
     */
    private String resolveFileId(FileInfo file) {
        String result;

        if (file.getCloudId().length() > 0) {
            result = file.getCloudId();
        } else {
            String parentFolderId;

            if (file.getParentPath().equals("/")) {
                if (file.getDisplayName().length() == 0) {
                    // The root itself has an empty display name: as a directory it maps to the
                    // "root" alias, and as a file it has no id.
                    return file.isDirectory() ? getRootFolderId() : null;
                } else {
                    parentFolderId = getRootFolderId();
                }
            } else {
                // A null parent id flows into findFileId, which then returns null without a
                // request, so a missing level fails the whole lookup.
                parentFolderId = resolveFileId(new FileInfo(file.getFileSystem(), file.getParentPath()));
            }

            result = findFileId(parentFolderId, file.getDisplayName(), file.isDirectory());
        }

        return result;
    }

    /**
     * Needs the cloud id to be set, which readText and readFileIfChanged do first. The whole body
     * is downloaded into memory before it is decoded.
     */
    private String readFileContent(FileInfo file) {
        String result;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            driveService.files().get(file.getCloudId()).executeMediaAndDownloadTo(stream);
        } catch (Exception ex) {
            handleException(ex);
            return null;
        }

        byte[] bytes = stream.toByteArray();

        try {
            stream.close();
        } catch (Exception ex) {
            handleException(ex);
            return null;
        }

        CharsetDetector charsetDetector = new CharsetDetector();
        CharsetMatch[] matches;
        CharsetMatch match;

        // If the detector rejects the bytes, they are decoded straight away as UTF-8.
        try {
            charsetDetector.setText(bytes);
        } catch (Exception ex) {
            try {
                result = new String(bytes, "UTF-8");
            } catch (Exception e) {
                result = null;
            }

            return result;
        }

        // ICU returns the matches in descending order of confidence, so index 0 is the best guess.
        matches = charsetDetector.detectAll();

        if (matches.length > 0) {
            match = matches[0];
        } else {
            match = null;
        }

        // Falls back to UTF-8 in four cases: the top two matches tie on confidence and the runner-up is
        // UTF-8, the top match's confidence is below 40, the top match is itself UTF-8, or there is no
        // match. Only a different, clearly preferred charset is used to decode.
        if (matches.length > 1) {
            // Example: ISO-8859-1 at 60 followed by UTF-8 at 60 ties, so the bytes are decoded as
            // UTF-8.
            if (matches[0].getConfidence() == matches[1].getConfidence() && matches[1].getName().equalsIgnoreCase("UTF-8")) {
                match = null;
            }
        }

        if (match != null) {
            if (match.getConfidence() < 40) {
                match = null;
            }
        }

        if (match != null) {
            if (match.getName().equalsIgnoreCase("UTF-8")) {
                match = null;
            }
        }

        if (match == null) {
            try {
                result = new String(bytes, "UTF-8");
            } catch (Exception e) {
                result = null;
            }
        } else {
            try {
                // getString decodes the bytes given to setText using the matched charset.
                result = match.getString();
            } catch (Exception e) {
                result = null;
            }
        }

        return result;
    }

    /**
     * A result code of 0 is ConnectionResult.SUCCESS. Errors the user can resolve also show the
     * fix-up dialog, but they still return false, so login stops and waits for
     * handleActivityResult to retry.
     */
    private boolean checkPlayServices() {
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(application);

        if (apiAvailability.isUserResolvableError(resultCode)) {
            showPlayServicesDialog(resultCode);
        }

        return resultCode == 0;
    }

    /**
     * Without an active editor nothing is shown. Registering this instance first makes the
     * dialog's result, with request code 7002, reach handleActivityResult, which retries login.
     */
    private void showPlayServicesDialog(final int connectionStatusCode) {
        final PinGuardActivity currentEditor = application.getActiveEditor();

        if (currentEditor == null) {
            return;
        }

        currentEditor.setResultListener(this);

        // handleException runs on worker threads, so the dialog is built and shown on the main thread.
        currentEditor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 7002 is the request code that handleActivityResult treats as the Play services
                // dialog.
                Dialog dialog = apiAvailability.getErrorDialog(currentEditor, connectionStatusCode, 7002);

                dialog.show();
            }
        });
    }

    /**
     * The chosen account comes back under request code 7000, and handleActivityResult saves it to
     * preferences.
     */
    private void startAccountPicker() {
        PinGuardActivity currentEditor = application.getActiveEditor();

        if (currentEditor == null) {
            return;
        }

        currentEditor.setResultListener(this);
        currentEditor.startActivityForResult(credential.newChooseAccountIntent(), 7000);
    }

    /**
     * Returns true only with a selected account and a network. The client is built on the first
     * success and kept; it holds the same credential object, so a later change of account applies
     * without rebuilding. The root URL is read from preferences and defaults to Drive's own URL.
     */
    private boolean initService() {
        if (ensureConnected() && HttpUtils.isNetworkAvailable()) {
            if (driveService == null) {
                HttpTransport httpTransport = new NetHttpTransport();
                GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

                driveService = new Drive.Builder(httpTransport, jsonFactory, credential).
                        setApplicationName("Sample Editor").
                        setRootUrl(application.preferences.getString("setting.driveUrl", Drive.DEFAULT_ROOT_URL)).
                        setHttpRequestInitializer(withTimeouts(credential)).
                        build();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * "root" is the Drive API alias for the user's top folder, so it can be used directly in
     * queries and parent lists.
     */
    private String getRootFolderId() {
        return "root";
    }

    /**
     * Overwrites the file with the text encoded as UTF-8. Any failure returns false, so writeText
     * stops before uploading.
     */
    private static boolean writeFile(java.io.File file, String content) {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(content.getBytes("UTF-8"));
            return true;
        } catch (Exception ex) {
            // in case of an error the caller uploads nothing
            return false;
        }
    }

    /**
     * Only two exception types lead to UI. A Play services error reopens its dialog. An
     * authorization error starts the consent intent with code 7001, which logs the user out if
     * declined. Any other exception is dropped here, and the caller only returns its own failure
     * value.
     */
    private void handleException(Exception ex) {
        if (ex != null) {
            if (ex instanceof GooglePlayServicesAvailabilityIOException) {
                showPlayServicesDialog(((GooglePlayServicesAvailabilityIOException) ex).getConnectionStatusCode());
            } else if (ex instanceof UserRecoverableAuthIOException) {
                PinGuardActivity currentEditor = application.getActiveEditor();

                if (currentEditor != null) {
                    currentEditor.setResultListener(this);
                    currentEditor.startActivityForResult(((UserRecoverableAuthIOException) ex).getIntent(), 7001);
                }
            }
        }
    }

    /**
     * Removing before adding moves an existing pair to the end with a fresh timestamp, so each key
     * and revision pair appears at most once.
     */
    private void addRecentEntry(String fileKey, String revisionId) {
        RecentEntry entry = new RecentEntry(System.currentTimeMillis(), fileKey, revisionId);

        recentEntries.remove(entry);
        recentEntries.add(entry);

        if (recentEntries.size() > 200) {
            pruneRecentEntries();
        }
    }

    /**
     * Drops entries older than 3600000 ms, one hour; newer entries stay even if the list is still
     * above 200.
     */
    private void pruneRecentEntries() {
        long timestamp = System.currentTimeMillis();

        for (Iterator<RecentEntry> iterator = recentEntries.iterator(); iterator.hasNext(); ) {
            if (timestamp - iterator.next().timestamp > 3600000) {
                iterator.remove();
            }
        }
    }

    /**
     * Collects every page of up to 1000 children into memory until Drive returns no page token; a
     * failure on any page returns null and discards the earlier pages. Folders are always kept.
     * Text, CSV and code files are kept only when includeParent is false, so listWithParent
     * returns folders plus "..". Names containing "/" are skipped because the paths built here use
     * "/" as the separator.
     */
    private ArrayList<FileInfo> listDirectory(FileInfo directory, boolean includeParent) {
        ArrayList<FileInfo> result;

        if (initService()) {
            String parentId = resolveFileId(directory);

            if (parentId != null) {
                List<File> files;
                ArrayList<File> fileList = new ArrayList<>();
                String token = null;

                do {
                    try {
                        FileList list;

                        // Both branches build the same query; only the later pages pass the token
                        // from the previous response.
                        if (token != null) {
                            list = driveService.files().list().
                                    setPageSize(1000).
                                    setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId)").
                                    setQ("trashed=false and '" + parentId + "' in parents").
                                    setPageToken(token).
                                    execute();
                        } else {
                            list = driveService.files().list().
                                    setPageSize(1000).
                                    setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId)").
                                    setQ("trashed=false and '" + parentId + "' in parents").
                                    execute();
                        }

                        files = list.getFiles();

                        if (files != null) {
                            fileList.addAll(files);
                        }

                        token = list.getNextPageToken();
                    } catch (Exception ex) {
                        handleException(ex);
                        return null;
                    }
                } while (token != null);

                result = new ArrayList<>();

                for (File file : fileList) {
                    if (!file.getName().contains("/")) {
                        FileInfo fileInfo;

                        if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
                            // Avoids a double slash: "/" plus "Notes" gives "/Notes", and "/Notes"
                            // plus "Sub" gives "/Notes/Sub".
                            if (directory.getDirectory().endsWith("/")) {
                                fileInfo = new FileInfo("drive", directory.getDirectory() + file.getName(), canRename(), canDelete(), canMove());
                            } else {
                                fileInfo = new FileInfo("drive", directory.getDirectory() + "/" + file.getName(), canRename(), canDelete(), canMove());
                            }
                        } else if (!includeParent && (FileInfo.isTextFile(file.getName()) || FileInfo.isCsvFile(file.getName()) || FileInfo.isCodeFile(file.getName()))) {
                            // A missing size counts as 0. The head revision is stored so a later
                            // writeText can detect remote changes.
                            fileInfo = new FileInfo("drive", directory.getDirectory(), file.getName(),
                                    file.getSize() == null ? 0 : file.getSize(), new Date(file.getModifiedTime().getValue()));
                            fileInfo.setRevision(file.getHeadRevisionId());
                        } else {
                            fileInfo = null;
                        }

                        if (fileInfo != null) {
                            // Caching the Drive id lets resolveFileId skip the name lookups for
                            // this entry later.
                            fileInfo.setCloudId(file.getId());
                            result.add(fileInfo);
                        }
                    }
                }

                // The ".." entry is added only below the root: "/" has length 1 and an empty
                // directory has length 0, so both are left out.
                if (includeParent && directory.getDirectory().length() > 1) {
                    result.add(new FileInfo("drive", "..", false, false, false));
                }
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public String getKey() {
        return "drive";
    }

    @Override
    public boolean ensureConnected() {
        return credential.getSelectedAccountName() != null;
    }

    @Override
    public void watch(FileSystemListener listener, FileInfo directory) {
    }

    @Override
    public void unwatch() {
    }

    @Override
    public void watchFile(FileSystemListener listener, FileInfo file) {
    }

    @Override
    public void unwatchFile() {
    }

    @Override
    public void stopWatch() {
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return ensureConnected();
    }

    /**
     * The arguments are not read; the UI is started on the application's active editor. With an
     * account already selected, login only checks Play services.
     */
    @Override
    public void login(Activity sender, int requestCode) {
        if (!checkPlayServices()) {
            return;
        }

        if (credential.getSelectedAccountName() == null) {
            startAccountPicker();
        }
    }

    /**
     * Clears the account both in memory and in preferences. The built client stays, but
     * initService now fails because ensureConnected is false.
     */
    @Override
    public void logout() {
        unwatch();
        unwatchFile();

        credential.setSelectedAccountName(null);
        SharedPreferences.Editor editor = application.preferences.edit();
        editor.remove("setting.driveAccountName");
        editor.apply();
    }

    @Override
    public boolean isLoggedIn() {
        return ensureConnected();
    }

    @Override
    public String getDisplayName() {
        return application.getString(R.string.drive_fs_name);
    }

    @Override
    public String getShortName() {
        return application.getString(R.string.drive_fs_name_short);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_drive;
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

    /**
     * Changes only the item's name to the target's display name; the item stays in its folder. It
     * fails if the kinds differ, if the target already exists or if the source cannot be found.
     */
    @Override
    public boolean moveFile(FileInfo sourceFile, FileInfo targetFile) {
        boolean result;

        if (sourceFile.isDirectory() != targetFile.isDirectory()) {
            result = false;
        } else if (initService()) {
            if (resolveFileId(targetFile) != null) {
                result = false;
            } else {
                String fileId = resolveFileId(sourceFile);

                if (fileId != null) {
                    File file = new File();
                    file.setName(targetFile.getDisplayName());

                    try {
                        driveService.files().update(fileId, file).setFields("id, name").execute();
                        result = true;
                    } catch (Exception ex) {
                        handleException(ex);
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Moves the item under the target's parent folder in a single update by adding that folder as
     * a parent and removing every current parent; the name is left unchanged. It fails if the
     * kinds differ, the target exists, or the source or target folder cannot be resolved.
     */
    @Override
    public boolean copyFile(FileInfo sourceFile, FileInfo targetFile) {
        boolean result;

        if (sourceFile.isDirectory() != targetFile.isDirectory()) {
            result = false;
        } else if (initService()) {
            if (resolveFileId(targetFile) != null) {
                result = false;
            } else {
                String fileId = resolveFileId(sourceFile);

                if (fileId != null) {
                    String parentFolderId = resolveFileId(new FileInfo(targetFile.getFileSystem(), targetFile.getParentPath()));

                    if (parentFolderId != null) {
                        File file;

                        try {
                            // Fetches the current parent ids, which setRemoveParents needs as a
                            // comma-separated list.
                            file = driveService.files().get(fileId).setFields("id, parents").execute();
                        } catch (Exception ex) {
                            handleException(ex);
                            file = null;
                        }

                        if (file != null) {
                            StringBuilder builder = new StringBuilder();

                            for (String parent : file.getParents()) {
                                builder.append(parent);
                                builder.append(',');
                            }

                            // Adds the target folder as parent and removes the old parents.
                            try {
                                driveService.files().update(fileId, null).setAddParents(parentFolderId).setRemoveParents(builder.toString()).execute();
                                result = true;
                            } catch (Exception ex) {
                                handleException(ex);
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Moves the item to the trash instead of deleting it for good; because every query here
     * filters on trashed=false, it then drops out of lookups and listings.
     */
    @Override
    public boolean deleteFile(FileInfo file) {
        boolean result;

        if (initService()) {
            String fileId = resolveFileId(file);

            if (fileId != null) {
                File metadata = new File();
                metadata.setTrashed(true);

                try {
                    driveService.files().update(fileId, metadata).setFields("id, trashed").execute();
                    result = true;
                } catch (Exception ex) {
                    handleException(ex);
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * initService comes first, so resolveFileId never runs without a client; with no account or
     * network the answer is false.
     */
    @Override
    public boolean exists(FileInfo file) {
        return initService() && resolveFileId(file) != null;
    }

    /**
     * Fails if the folder already exists or its parent cannot be resolved, so missing intermediate
     * folders are never created.
     */
    @Override
    public boolean createFolder(FileInfo folder) {
        boolean result;

        if (initService()) {
            if (resolveFileId(folder) != null) {
                result = false;
            } else {
                String parentFolderId = resolveFileId(new FileInfo(folder.getFileSystem(), folder.getParentPath()));

                if (parentFolderId != null) {
                    File folderMetadata = new File();
                    folderMetadata.setName(folder.getDisplayName());
                    folderMetadata.setParents(Collections.singletonList(parentFolderId));
                    folderMetadata.setMimeType("application/vnd.google-apps.folder");

                    try {
                        driveService.files().create(folderMetadata).execute();
                        result = true;
                    } catch (Exception ex) {
                        handleException(ex);
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Resolves and fetches the remote item to learn its head revision, writes the text to a cache
     * file, and uploads it in one of three ways. With no remote item it creates a new one. If the
     * item is unchanged since it was read, it overwrites it. Otherwise it creates a conflicted
     * copy. On success the FileInfo takes the uploaded name and revision, and that pair is
     * recorded as written by this instance.
     */
    @Override
    public boolean writeText(FileInfo file, String text) {
        if (!initService()) {
            return false;
        }

        String fileId = resolveFileId(file);
        File remoteFile;

        if (fileId != null) {
            remoteFile = fetchFile(fileId);
        } else {
            remoteFile = null;
        }

        // FileContent uploads from a file, so the text is first written to a fixed file in the app
        // cache; the same file is reused by every call.
        java.io.File localFile = new java.io.File(WriterApplication.getContext().getCacheDir(), "drive_upload_temp");
        if (!DriveFileSystem.writeFile(localFile, text)) {
            return false;
        }

        FileContent fileContent = new FileContent("text/plain", localFile);
        File newFile;

        try {
            if (remoteFile == null) {
                File metadata = new File();
                metadata.setName(file.getDisplayName());
                metadata.setMimeType("text/plain");
                metadata.setParents(Collections.singletonList(resolveFileId(new FileInfo(file.getFileSystem(), file.getParentPath()))));

                newFile = driveService.files().create(metadata, fileContent).setFields("id, headRevisionId, name").execute();
            } else {
                // Overwrites when no revision was ever read, or when the remote head is one this
                // instance uploaded under the same URI, or when it equals the revision that was
                // read. Example: read r5 and remote r5 overwrites; remote r6 written earlier by
                // this instance overwrites; remote r6 from elsewhere creates a conflicted copy.
                if (file.getRevision().length() == 0 ||
                        containsRecentEntry(file.getUriString(), remoteFile.getHeadRevisionId()) ||
                        file.getRevision().equals(remoteFile.getHeadRevisionId())) {
                    newFile = driveService.files().update(fileId, null, fileContent).setFields("id, headRevisionId, name").execute();
                } else {
                    // The remote file changed since it was read: save a conflicted copy beside it.
                    String baseName = file.getBaseName();
                    // The name becomes base name, " conflicted ", then month_day_year
                    // hour_minute_second_millisecond, then the extension; the millisecond part
                    // keeps two quick saves from getting the same name.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy HH_mm_ss_SSS", getLocale());
                    Date date = new Date();
                    String newFileName = baseName + " conflicted " + dateFormat.format(date) + file.getExtension();

                    File metadata = new File();
                    metadata.setName(newFileName);
                    metadata.setMimeType("text/plain");
                    metadata.setParents(Collections.singletonList(resolveFileId(new FileInfo(file.getFileSystem(), file.getParentPath()))));

                    newFile = driveService.files().create(metadata, fileContent).setFields("id, headRevisionId, name").execute();
                }
            }
        } catch (Exception ex) {
            handleException(ex);
            return false;
        }

        if (newFile != null) {
            // After a conflicted save the FileInfo takes the copy's name and revision, so later
            // saves go to the copy.
            file.setName(newFile.getName());
            file.setRevision(newFile.getHeadRevisionId());

            // Recording the new revision lets the next save overwrite even if another read has
            // already seen this revision as the remote head.
            addRecentEntry(file.getUriString(), newFile.getHeadRevisionId());
        }

        return true;
    }

    /**
     * Uses the first configured locale on API 24 and later, and the older single locale field
     * before that.
     */
    public Locale getLocale() {
        Locale locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = application.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = application.getResources().getConfiguration().locale;
        }

        return locale;
    }

    /**
     * Always returns the same object it was given. The cloud id and revision are updated only when
     * the metadata fetch succeeds; any failure leaves the object unchanged.
     */
    @Override
    public FileInfo refreshInfo(FileInfo existingFile) {
        FileInfo result;

        if (initService()) {
            String fileId = resolveFileId(existingFile);

            if (fileId != null) {
                File file;

                try {
                    file = fetchFile(fileId);
                } catch (Exception ex) {
                    handleException(ex);
                    file = null;
                }

                if (file != null) {
                    existingFile.setCloudId(file.getId());
                    existingFile.setRevision(file.getHeadRevisionId());

                    result = existingFile;
                } else {
                    result = existingFile;
                }
            } else {
                result = existingFile;
            }
        } else {
            result = existingFile;
        }

        return result;
    }

    /**
     * Fills in the cloud id that readFileContent needs and the revision that writeText later
     * compares, then downloads the content. A FileInfo with no directory, as search creates, gets
     * its folder path from resolvePath. It returns null when there is no client, the file is
     * missing or the download fails.
     */
    @Override
    public String readText(FileInfo file) {
        String result;

        if (initService()) {
            String fileId = resolveFileId(file);

            if (fileId != null) {
                File remoteFile;

                try {
                    remoteFile = fetchFile(fileId);

                    if (remoteFile != null) {
                        file.setCloudId(remoteFile.getId());

                        if (file.getDirectory().length() == 0) {
                            file.setDirectory(resolvePath(remoteFile));
                        }

                        file.setRevision(remoteFile.getHeadRevisionId());
                    } else {
                        return null;
                    }
                } catch (Exception ex) {
                    handleException(ex);
                    return null;
                }

                result = readFileContent(file);
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Works like readText but returns null as soon as the stored revision equals the remote head.
     * A null result can therefore mean unchanged, missing or failed.
     */
    String readFileIfChanged(FileInfo file) {
        String result;

        if (initService()) {
            String fileId = resolveFileId(file);

            if (fileId != null) {
                File remoteFile;

                try {
                    remoteFile = fetchFile(fileId);

                    if (remoteFile != null) {
                        // The revision is compared before it is overwritten; only a change goes on
                        // to update the FileInfo and download the content.
                        if (file.getRevision().equals(remoteFile.getHeadRevisionId())) {
                            return null;
                        }

                        file.setCloudId(remoteFile.getId());

                        if (file.getDirectory().length() == 0) {
                            file.setDirectory(resolvePath(remoteFile));
                        }

                        file.setRevision(remoteFile.getHeadRevisionId());
                    } else {
                        return null;
                    }
                } catch (Exception ex) {
                    handleException(ex);
                    return null;
                }

                result = readFileContent(file);
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Clears the listener on the active editor first, then handles the three request codes this
     * class starts and returns true for them. 7002 retries login after the Play services fix. 7000
     * saves the picked account. 7001 logs out when consent is refused. Any other code returns
     * false.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        PinGuardActivity currentEditor = application.getActiveEditor();

        if (currentEditor != null) {
            currentEditor.setResultListener(null);
        }

        switch (requestCode) {
            case 7002:
                if (resultCode == Activity.RESULT_OK) {
                    login(currentEditor, 7000);
                }

                return true;
            case 7000:
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // Setting the account on the credential lets ensureConnected pass at once;
                        // saving it lets the constructor restore it later.
                        credential.setSelectedAccountName(accountName);

                        SharedPreferences.Editor editor = application.preferences.edit();
                        editor.putString("setting.driveAccountName", accountName);
                        editor.apply();
                    }
                }

                return true;
            case 7001:
                if (resultCode != Activity.RESULT_OK) {
                    logout();
                }

                return true;
            default:
                return false;
        }
    }

    @Override
    public ArrayList<FileInfo> listDirectory(FileInfo directory) {
        return listDirectory(directory, false);
    }

    @Override
    public ArrayList<FileInfo> listWithParent(FileInfo directory) {
        return listDirectory(directory, true);
    }

    /**
     * Runs a Drive full-text search with the escaped query across all folders and pages of up to
     * 1000. A failure on any page returns null, and so does an empty query.
     */
    @Override
    public ArrayList<FileInfo> search(String query) {
        ArrayList<FileInfo> result;

        if (initService() && query != null && query.length() != 0) {
            List<File> files;
            ArrayList<File> fileList = new ArrayList<>();
            String token = null;

            do {
                try {
                    FileList list;

                    if (token != null) {
                        list = driveService.files().list().
                                setPageSize(1000).
                                setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId)").
                                setQ("trashed=false and fullText contains '" + escapeQuery(query) + "'").
                                setPageToken(token).
                                execute();
                    } else {
                        list = driveService.files().list().
                                setPageSize(1000).
                                setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId)").
                                setQ("trashed=false and fullText contains '" + escapeQuery(query) + "'").
                                execute();
                    }

                    files = list.getFiles();

                    if (files != null) {
                        fileList.addAll(files);
                    }

                    token = list.getNextPageToken();
                } catch (Exception ex) {
                    handleException(ex);
                    return null;
                }
            } while (token != null);

            result = new ArrayList<>();

            for (File file : fileList) {
                FileInfo fileInfo;

                if (!file.getName().contains("/")) {
                    // Only text, CSV and code files are returned, never folders. Their directory
                    // is left empty, so readText later fills it with resolvePath.
                    if (!file.getMimeType().equals("application/vnd.google-apps.folder") && (
                            FileInfo.isTextFile(file.getName()) || FileInfo.isCsvFile(file.getName()) || FileInfo.isCodeFile(file.getName()))) {
                        fileInfo = new FileInfo("drive", "", file.getName(),
                                file.getSize() == null ? 0 : file.getSize(), new Date(file.getModifiedTime().getValue()));
                        fileInfo.setRevision(file.getHeadRevisionId());
                    } else {
                        fileInfo = null;
                    }
                } else {
                    fileInfo = null;
                }

                if (fileInfo != null) {
                    fileInfo.setCloudId(file.getId());
                    result.add(fileInfo);
                }
            }
        } else {
            result = null;
        }

        return result;
    }
}
