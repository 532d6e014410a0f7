/*
 * Robolectric tests that run the app's Google Drive storage against a local DriveServer, first
 * through the file list and editor screens and then by calling DriveFileSystem directly. setUp
 * points the saved Drive URL at a fresh server and registers a matching device account, and
 * tearDown stops that server. Network work finishes off the main thread, so every check on the
 * screen or on the server goes through waitUntil, which keeps running main-looper work until the
 * condition holds. openDrive, rowMenu, fileRow and shownNames stand in for a user tapping through
 * the list, and linkedDrive skips the screens for the last two tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.DocumentTest.clickDialogButton;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.googleapis.drive.DriveServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.filesystem.FileAccessService;
import net.ia.iawriter.filesystem.FileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The Drive storage, from the storage list, against a local Drive v3 server. */
@RunWith(RobolectricTestRunner.class)
public class DriveFileSystemTest {
    /**
     * One account name is shared by the server, the shadow AccountManager and the saved
     * preference, so all three refer to the same user.
     */
    private static final String ACCOUNT = "writer@example.com";

    private WriterApplication app;
    private DriveServer server;

    @Before
    public void setUp() throws Exception {
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        // Called here and again after each app.onCreate in openDrive, before any activity is
        // built.
        app.takePendingText();
        server = new DriveServer(ACCOUNT);
        // commit writes synchronously, so the URL is stored before any activity or DriveFileSystem
        // reads it.
        app.preferences.edit().putString("setting.driveUrl", server.getUrl()).commit();
        // The account has type com.google, which is the same type the account picker result in the
        // first test carries.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void tearDown() {
        // Each test gets its own server, so files added in one test never show up in another.
        server.stop();
    }

    /**
     * Up to 1000 rounds, each running 10 ms of main-looper time and sleeping 10 ms of real time so
     * background threads can progress, for at most about ten seconds; the final assert fails the
     * test if the condition never held.
     */
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Only rows currently attached as ListView children are searched, matched by their fs_name
     * text; a missing row throws an AssertionError carrying the name.
     */
    private static View storageRow(Activity activity, String name) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.fs_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Returns an empty list while the container holds no Document fragment or its view isn't
     * created yet, so waitUntil can poll it without failing early.
     */
    private static List<String> shownNames(FileListActivity activity) {
        List<String> names = new ArrayList<>();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(shown instanceof Document) || shown.getView() == null) {
            return names;
        }
        RecyclerView list = shown.getView().findViewById(android.R.id.list);
        // An exact 480 by 800 measure and layout makes the RecyclerView bind its current rows, so
        // only rows that fit in those 800 pixels are read, in screen order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    /** The app starts again with the account linked before, and the Drive row is tapped. */
    private FileListActivity openDrive() throws Exception {
        // With the account already saved before onCreate, tapping the Drive row opens the listing
        // directly instead of asking to link.
        app.preferences.edit().putString("setting.driveAccountName", ACCOUNT).commit();
        app.onCreate();
        app.takePendingText();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        storageRow(activity, "Google Drive").performClick();
        // The first wait needs rows on screen; the second needs the directory cache file written,
        // which can happen a little after the rows appear.
        waitUntil(() -> !shownNames(activity).isEmpty());
        // A moment later the listing is in the cache.
        waitUntil(() -> new File(app.getCacheDir(), "drive%2Fdirectory").exists());
        return activity;
    }

    /** Long press starts multi-edit; the row's menu button opens its popup, where the item is tapped. */
    private void rowMenu(FileListActivity activity, String name, int itemId) {
        // The long press is idled before the second lookup so the row is rebound in multi-edit
        // mode and shows its forward button.
        fileRow(activity, name).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        fileRow(activity, name).findViewById(R.id.forward_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly with the item looked up by id from the popup's own
        // menu, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View fileRow(FileListActivity activity, String name) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        // The index in shownNames equals the child index because shownNames has just laid out this
        // same list; a name that is not shown fails the test.
        int at = shownNames(activity).indexOf(name);
        assertTrue(name, at >= 0);
        return list.getChildAt(at);
    }

    @Test
    public void linkAsksPermissionPicksAccountAndOpensTheList() throws Exception {
        // The files exist before the activity starts, so the first listing after linking must
        // include them.
        server.addFile("root", "hello.md", "# Hello");
        server.addFolder("root", "Notes");
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();

        storageRow(activity, "Google Drive").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the Drive row while unlinked shows a dialog, and its positive button leads to
        // the GET_ACCOUNTS request checked next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The grant and the callback are two separate steps here: the grant is recorded first,
        // then the activity's result callback is called by hand with request code 12.
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // After the permission callback, the activity is expected to start the account picker for
        // a result with request code 7000.
        assertEquals(7000, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));

        waitUntil(() -> shownNames(activity).contains("hello.md"));
        // Folders are listed before files.
        assertEquals(List.of("Notes", "hello.md"), shownNames(activity));
        assertEquals(ACCOUNT, app.preferences.getString("setting.driveAccountName", null));
    }

    @Test
    public void listFoldersShowsTextFilesEntersAndGoesBackUp() throws Exception {
        String notes = server.addFolder("root", "Notes");
        server.addFile(notes, "inner.md", "x");
        server.addFolder(notes, "Old");
        server.addFile("root", "top.txt", "y");
        server.addFile("root", "photo.png", "not text");
        // item returns the server's own record, so setting trashed hides this file from the app
        // without going through the app.
        server.item(server.addFile("root", "gone.md", "trashed")).trashed = true;
        FileListActivity activity = openDrive();
        // photo.png and the trashed gone.md are left out, leaving only the folder and the text
        // file.
        assertEquals(List.of("Notes", "top.txt"), shownNames(activity));

        fileRow(activity, "Notes").performClick();
        waitUntil(() -> shownNames(activity).contains("inner.md"));
        assertEquals(List.of("Old", "inner.md"), shownNames(activity));

        // Back from inside Notes returns to the root listing.
        activity.onBackPressed();
        waitUntil(() -> shownNames(activity).contains("top.txt"));
    }

    /** Runs the FileAccessService the editor started last, as the system would. */
    private void runService() {
        // Each call takes the oldest service intent not yet consumed, so every runService handles
        // exactly one request the editor queued: first the load, later each save.
        Intent intent = shadowOf(app).getNextStartedService();
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(FileAccessService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editorSavesBackAndKeepsARemoteChangeBesideAConflictCopy() throws Exception {
        String id = server.addFile("root", "story.md", "Once");
        FileListActivity activity = openDrive();
        fileRow(activity, "story.md").performClick();
        ActivityController<EditorActivity> editor =
                Robolectric.buildActivity(EditorActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        runService();
        TextView text = editor.get().findViewById(R.id.editor);
        assertEquals("Once", text.getText().toString());

        text.getEditableText().append(" upon a time");
        // Pausing the editor queues a save, which only reaches the server once runService handles
        // it.
        editor.pause();
        runService();
        waitUntil(() -> text(id).equals("Once upon a time"));

        // The file changes on the server between two saves, so the next save must not overwrite
        // it.
        server.setText(id, "Changed elsewhere");
        editor.resume();
        text.getEditableText().append(".");
        editor.pause();
        runService();
        // The conflicting save adds a second file in root; get(1) expects that copy to come after
        // story.md in the server's name list.
        waitUntil(() -> server.names("root").size() == 2);
        assertEquals("Changed elsewhere", server.text(id));
        String copy = server.names("root").get(1);
        assertEquals("Once upon a time.", text(server.find("/" + copy).id));
        // The copy keeps the base name and extension, with "conflicted" followed by a date and a
        // time down to milliseconds.
        assertTrue(copy, copy.matches("story conflicted \\d\\d_\\d\\d_\\d{4} \\d\\d_\\d\\d_\\d\\d_\\d{3}\\.md"));
    }

    /**
     * Wraps server.text in an unchecked AssertionError so it can be called inside a
     * BooleanSupplier lambda.
     */
    private String text(String id) {
        try {
            return server.text(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void renameInPlaceRenamesTheDriveFile() throws Exception {
        String id = server.addFile("root", "draft.md", "text");
        FileListActivity activity = openDrive();

        // The row index is taken before the rename starts; shownNames then lays the list out again
        // so the row fetched below is the current view.
        int at = shownNames(activity).indexOf("draft.md");
        rowMenu(activity, "draft.md", R.id.action_rename);
        shownNames(activity);
        TextView field = ((RecyclerView) activity.findViewById(android.R.id.list)).getChildAt(at).findViewById(R.id.file_name);
        // Only the base name is typed, and the check below expects the server name to keep the .md
        // extension.
        field.setText("final");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);

        waitUntil(() -> server.item(id).name.equals("final.md"));
        waitUntil(() -> shownNames(activity).contains("final.md"));
        assertEquals(List.of("final.md"), shownNames(activity));
    }

    private static Menu toolbarMenu(FileListActivity activity) {
        // Idling first lets any queued main-thread work finish before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The dialog's directory list loads in the background, so rows are polled; the one-element
     * array carries the match out of the lambda.
     */
    private View dialogRow(String name) throws Exception {
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.directory_list);
        View[] found = new View[1];
        waitUntil(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.file_name)).getText().toString())) {
                    found[0] = rows.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void moveToAFolderChangesTheFilesParent() throws Exception {
        String notes = server.addFolder("root", "Notes");
        String id = server.addFile("root", "loose.md", "x");
        FileListActivity activity = openDrive();

        rowMenu(activity, "loose.md", R.id.action_move);
        dialogRow("Notes").performClick();
        // Waiting for the ".." row shows the Notes listing has loaded in the dialog before its
        // positive button confirms the move.
        dialogRow("..");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The parents must be exactly Notes, so the old root parent has been removed.
        waitUntil(() -> server.item(id).parents.equals(List.of(notes)));
        waitUntil(() -> shownNames(activity).equals(List.of("Notes")));
    }

    @Test
    public void deleteMovesTheFileToTheTrash() throws Exception {
        String id = server.addFile("root", "old.md", "x");
        server.addFile("root", "keep.md", "y");
        FileListActivity activity = openDrive();

        rowMenu(activity, "old.md", R.id.action_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitUntil(() -> server.item(id).trashed);
        // Delete only marks the file trashed; its content is still on the server.
        assertEquals("x", server.text(id));
        waitUntil(() -> shownNames(activity).equals(List.of("keep.md")));
    }

    @Test
    public void newFolderIsCreatedOnDrive() throws Exception {
        server.addFile("root", "a.md", "x");
        FileListActivity activity = openDrive();

        toolbarMenu(activity).performIdentifierAction(R.id.action_new_folder, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.directory_name)).setText("Ideas");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitUntil(() -> server.find("/Ideas") != null);
        // The new item must have the server's folder MIME type, not a file's type.
        assertEquals(DriveServer.FOLDER, server.find("/Ideas").mimeType);
        waitUntil(() -> shownNames(activity).equals(List.of("Ideas", "a.md")));
    }

    @Test
    public void searchFindsFilesByTheirText() throws Exception {
        String notes = server.addFolder("root", "Notes");
        server.addFile(notes, "inner.md", "the needle is here");
        server.addFile("root", "plain.md", "nothing");
        FileListActivity activity = openDrive();

        // The search item is expanded before its SearchView gets the query, and passing true
        // submits it.
        toolbarMenu(activity).findItem(R.id.action_search).expandActionView();
        ((SearchView) toolbarMenu(activity).findItem(R.id.action_search).getActionView()).setQuery("needle", true);

        // Only inner.md contains "needle", which shows the search matches file text inside
        // subfolders and not just names.
        waitUntil(() -> shownNames(activity).equals(List.of("inner.md")));
        // The toolbar title changes to show a search over Drive.
        assertEquals("Search: Drive", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void longPressUnlinksAndForgetsTheCachedListings() throws Exception {
        server.addFile("root", "a.md", "x");
        FileListActivity activity = openDrive();
        // The listing's prefetch has cached the file and its details.
        waitUntil(() -> new File(app.getCacheDir(), "drive%2Ffilemeta%2Fa.md").exists());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // A long press on the storage row, confirmed in a dialog, unlinks Drive.
        storageRow(activity, "Google Drive").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.is_disconnected),
                ((TextView) storageRow(activity, "Google Drive").findViewById(R.id.fs_meta)).getText().toString());
        // The cache cleanup finishes later, so this waits until no Drive entries are left.
        waitUntil(() -> cachedDriveEntries() == 0);
        storageRow(activity, "Google Drive").performClick();
        // Once unlinked, tapping Drive starts the account picker again.
        assertEquals(7000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Started again, the app keeps Drive unlinked.
        app.onCreate();
        // A rebuilt app and activity must still show Drive as disconnected, and no cache entries
        // may come back.
        FileListActivity again = Robolectric.buildActivity(FileListActivity.class).setup().get();
        assertEquals(app.getString(R.string.is_disconnected),
                ((TextView) storageRow(again, "Google Drive").findViewById(R.id.fs_meta)).getText().toString());
        assertEquals(0, cachedDriveEntries());
    }

    /** Cached Drive listings, file texts and file details. */
    private int cachedDriveEntries() {
        // The "drive%2Ffile" prefix counts both file texts and file details, since both names
        // start with it.
        return app.getCacheDir().list((dir, name) -> name.startsWith("drive%2Fdirectory") || name.startsWith("drive%2Ffile")).length;
    }

    /** The Drive file system as the app builds it once an account is linked. */
    private DriveFileSystem linkedDrive() {
        // Builds the same object the screens use, but with no UI, so tests can call it directly.
        app.preferences.edit().putString("setting.driveAccountName", ACCOUNT).commit();
        return new DriveFileSystem(app);
    }

    @Test
    public void pathsResolveToIdsFolderByFolder() throws Exception {
        // Nested folders check that a path is resolved one folder at a time.
        String b = server.addFolder(server.addFolder("root", "A"), "B");
        server.addFile(b, "c.md", "deep needle");
        // A trashed c.md with the same name in B must not be picked over the live one.
        server.item(server.addFile(b, "c.md", "trashed copy")).trashed = true;
        server.addFolder("root", "same");
        // A file and a folder both named "same" in root test that reading picks the file and
        // listing picks the folder.
        server.addFile("root", "same", "a file named like the folder");
        // An apostrophe in the name checks that quoting in the server query is handled.
        server.addFile("root", "it's.md", "quoted");
        String many = server.addFolder("root", "Many");
        // 1001 children, and the assert below expects every one of them back from a single
        // listDirectory call.
        for (int i = 0; i < 1001; i++) {
            server.addFile(many, i + ".md", "");
        }
        DriveFileSystem drive = linkedDrive();

        assertEquals("deep needle", drive.readText(new FileInfo("drive", "/A/B", "c.md")));
        // The same file name under a path that does not exist is reported as missing.
        assertFalse(drive.exists(new FileInfo("drive", "/B", "c.md")));
        assertEquals("a file named like the folder", drive.readText(new FileInfo("drive", "/", "same")));
        assertEquals(0, drive.listDirectory(new FileInfo("drive", "/same")).size());
        assertEquals("quoted", drive.readText(new FileInfo("drive", "/", "it's.md")));
        assertEquals(1001, drive.listDirectory(new FileInfo("drive", "/Many")).size());

        // A search hit has no folder yet; reading it finds the folder from its parents.
        FileInfo hit = drive.search("needle").get(0);
        assertEquals("", hit.getDirectory());
        assertEquals("deep needle", drive.readText(hit));
        // Reading the hit fills in its folder path from its parents.
        assertEquals("/A/B", hit.getDirectory());
    }

    @Test
    public void ownUploadIsNotTakenForARemoteChangeButAnEditElsewhereIs() throws Exception {
        String id = server.addFile("root", "n.md", "v1");
        DriveFileSystem drive = linkedDrive();
        FileInfo file = new FileInfo("drive", "/", "n.md");
        drive.readText(file);
        // The copy is made after the read and before any write, so it holds only what the read
        // saw.
        FileInfo stale = new FileInfo(file);

        assertTrue(drive.writeText(file, "v2"));
        // The stale copy must not treat the app's own v2 upload as a change made elsewhere, so it
        // overwrites without making a conflict copy.
        assertTrue(drive.writeText(stale, "v3"));
        assertEquals(List.of("n.md"), server.names("root"));
        assertEquals("v3", server.text(id));

        server.setText(id, "edited elsewhere");
        // After the edit on the server, the write still succeeds, but it goes to a conflict copy
        // instead of the original.
        assertTrue(drive.writeText(file, "v4"));
        // The file now stands for the copy, so the next save goes there.
        assertTrue(file.getDisplayName(), file.getDisplayName().matches(
                "n conflicted \\d\\d_\\d\\d_\\d{4} \\d\\d_\\d\\d_\\d\\d_\\d{3}\\.md"));
    }
}
