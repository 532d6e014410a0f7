/*
 * Drives the app's Dropbox storage through its real screens under Robolectric, against the local
 * server that DropboxTestBase seeds with /Notes/Draft.md, /Ideas.md and /photo.jpg. Each test
 * builds a FileListActivity with start() and, where it needs a linked user, reaches the top folder
 * through openDropbox(). It then acts on rows found by their shown names and polls with waitFor
 * until both the server and the list show the change. Editor tests pass each FileAccessService
 * intent through runService(), because Robolectric only records started services. The controller
 * field lets a test pause and resume the list, which makes it reload.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.api.ConnectPageActivity;
import com.dropbox.core.android.AuthActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ia.iawriter.R;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.editor.WriterEditText;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.filelist.WriterFilenameEditText;
import net.ia.iawriter.filesystem.FileAccessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The Dropbox storage as a user works it from the storage list, against the local Dropbox server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxStorageTest extends DropboxTestBase {
    /**
     * Set by every start() call, so it always refers to the most recent list activity; tests pause
     * and resume it to make the list reload.
     */
    private ActivityController<FileListActivity> controller;

    /**
     * Builds and sets up a fresh list, then clears what startup left behind. Clearing the started
     * activities means getNextStartedActivity later returns only what a tap started, and taking
     * the pending text keeps it out of the test.
     */
    private FileListActivity start() {
        controller = Robolectric.buildActivity(FileListActivity.class).setup();
        shadowOf(controller.get()).clearNextStartedActivities();
        app.takePendingText();
        return controller.get();
    }

    /**
     * Pairs adapter positions with child indexes, so it assumes every storage row is laid out from
     * the top. It returns the child whose FileSystem item has the given key, and fails with the
     * key as the message when none matches.
     */
    private static View storageRow(Activity activity, String key) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((FileSystem) list.getItemAtPosition(i)).getKey().equals(key)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(key);
    }

    /** The names the file list shows, in order (none while the storage list is shown). */
    private static List<String> rows(Activity activity) {
        List<String> names = new ArrayList<>();
        // The same id holds a ListView while the storage list is shown and a RecyclerView inside a
        // folder, so this check gives an empty list on the storage screen instead of a cast
        // failure.
        if (activity.findViewById(android.R.id.list) instanceof RecyclerView) {
            for (int i = 0; i < list(activity).getChildCount(); i++) {
                names.add(((TextView) list(activity).getChildAt(i).findViewById(R.id.file_name)).getText().toString());
            }
        }
        return names;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * When the name is not shown, indexOf gives -1 and getChildAt returns null, so a click on the
     * result throws.
     */
    private static View row(Activity activity, String name) {
        return list(activity).getChildAt(rows(activity).indexOf(name));
    }

    /** Runs the FileAccessService the editor started last, as the system would. */
    private void runService() {
        // Takes only the next recorded intent and handles it synchronously, then idles the main
        // looper so results posted back reach the editor. The editor starts the service once to
        // load and again to save, so each needs its own call, in that order.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(FileAccessService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A linked user taps the Dropbox row and sees its top folder (and the list's caching is done). */
    private FileListActivity openDropbox() {
        linked();
        FileListActivity activity = start();
        storageRow(activity, "dropbox").performClick();
        // Waiting for exactly Notes then Ideas.md checks that folders come first and that
        // photo.jpg is left out; settle() then lets background caching finish so it cannot race
        // with later cache or server checks.
        waitFor(() -> rows(activity).equals(Arrays.asList("Notes", "Ideas.md")));
        settle();
        return activity;
    }

    /**
     * Tapping the unlinked row starts the SDK's sign-in: its AuthActivity opens the sign-in page in a
     * browser, the page sends the token back to the AuthActivity, and back in the app the list opens.
     */
    @Test
    public void linkSignsInThroughTheBrowserAndOpensTheList() {
        // No linked() call here, so the Dropbox row is unlinked and a tap starts sign-in instead
        // of opening the folder.
        FileListActivity activity = start();
        storageRow(activity, "dropbox").performClick();

        // Robolectric does not launch started activities, so the AuthActivity is built by hand
        // from the intent the row started.
        Intent auth = shadowOf(activity).getNextStartedActivity();
        ActivityController<AuthActivity> authController = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        // AuthActivity starts the sign-in page only after some delay, so the test waits until it
        // has started something.
        waitFor(() -> shadowOf(authController.get()).peekNextStartedActivity() != null);
        Intent page = shadowOf(authController.get()).getNextStartedActivity();
        // Resolving the page intent through the package manager checks that it reaches
        // ConnectPageActivity, which stands in for the browser here.
        assertEquals(ConnectPageActivity.class.getName(), app.getPackageManager().resolveActivity(page, 0).activityInfo.name);
        ConnectPageActivity browser = Robolectric.buildActivity(ConnectPageActivity.class, page).setup().get();
        waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
        // The page's reply goes to AuthActivity as a new intent, the way the browser hands the
        // token back.
        authController.newIntent(shadowOf(browser).getNextStartedActivity());

        // Pausing and resuming the list acts as coming back to the app, after which the list is
        // expected to show the top folder.
        controller.pause().resume();
        waitFor(() -> rows(activity).equals(Arrays.asList("Notes", "Ideas.md")));
        // Decrypting the stored value must give the "sl." prefix, while the stored string must not
        // contain it, so the token is not kept as plain text.
        String stored = app.preferences.getString("setting.dropboxToken", "");
        assertTrue(new AesStringCipher().transform(stored).startsWith("sl."));
        assertFalse(stored.contains("sl."));
    }

    /** Folders first, only text files (no photo.jpg); a tap opens a folder. */
    @Test
    public void listsFolders() {
        FileListActivity activity = openDropbox();
        row(activity, "Notes").performClick();
        waitFor(() -> rows(activity).equals(Arrays.asList("Draft.md")));

        // Back again with neither Dropbox nor a cached listing, the rows go and the error shows.
        server.unreachable = true;
        // Deleting every file in the cache directory removes cached listings, so the list has
        // nothing to fall back on.
        for (File cached : app.getCacheDir().listFiles()) {
            cached.delete();
        }
        // The resume makes the list reload, and it now fails against the unreachable server.
        controller.pause().resume();
        waitFor(() -> activity.findViewById(R.id.fs_error).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList(), rows(activity));
    }

    /** The text comes through FileAccessService; saving it back makes a new revision on the server. */
    @Test
    public void opensAFileInTheEditorAndSavesItBack() {
        FileListActivity activity = openDropbox();
        // The revision is taken before the edit, so a changed revision on the server proves that
        // an upload happened.
        String before = server.revision("/Ideas.md");
        row(activity, "Ideas.md").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, started).setup();
        // The first run of the service loads the text into the editor.
        runService();
        WriterEditText text = editor.get().findViewById(R.id.editor);
        assertEquals("ideas", text.getText().toString());

        text.getText().append(" and plans");
        // Pausing the editor starts the save, and the second runService performs it.
        editor.pause();
        runService();
        waitFor(() -> !before.equals(server.revision("/Ideas.md")));
        assertEquals("ideas and plans", server.read("/Ideas.md"));
        // The save is complete only when the document manager's current file carries the revision
        // that the server now holds.
        waitFor(() -> server.revision("/Ideas.md").equals(app.documentManager.getCurrentFile().getRevision()));
    }

    /** Long press, the row's menu, rename, type the new name, done. */
    @Test
    public void renamesAFile() {
        FileListActivity activity = openDropbox();
        // The long press starts selection; the checkbox appearing on the row shows that the list
        // has been redrawn in that mode.
        row(activity, "Ideas.md").performLongClick();
        waitFor(() -> row(activity, "Ideas.md").findViewById(R.id.checkbox) != null);
        // The forward button opens the row's popup, and the rename item is sent to its listener
        // directly.
        row(activity, "Ideas.md").findViewById(R.id.forward_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_rename));
        // Child 1 is the Ideas.md row, behind the Notes folder at 0; its name turns into an
        // editable WriterFilenameEditText.
        waitFor(() -> list(activity).getChildAt(1).findViewById(R.id.file_name) instanceof WriterFilenameEditText);
        TextView name = list(activity).getChildAt(1).findViewById(R.id.file_name);
        // The name is typed without an extension, and the server gets /Plans.md, so the existing
        // extension is kept.
        name.setText("Plans");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> server.exists("/Plans.md"));
        assertFalse(server.exists("/Ideas.md"));
        waitFor(() -> rows(activity).equals(Arrays.asList("Notes", "Plans.md")));
    }

    /** Long press, move, pick the folder in the dialog, OK. */
    @Test
    public void movesAFileIntoAFolder() {
        FileListActivity activity = openDropbox();
        row(activity, "Ideas.md").performLongClick();
        waitFor(() -> row(activity, "Ideas.md").findViewById(R.id.checkbox) != null);
        // With the file selected, the move action opens a folder picker dialog.
        shadowOf(activity).clickMenuItem(R.id.action_move);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView folders = dialog.findViewById(R.id.directory_list);
        // At the top, the picker shows only Notes, not Ideas.md, so it lists folders only. Inside
        // Notes, which has no subfolders, only the ".." entry is left.
        waitFor(() -> folders.getChildCount() == 1);
        folders.getChildAt(0).performClick();
        waitFor(() -> folders.getChildCount() == 1 && ((TextView) folders.getChildAt(0).findViewById(R.id.file_name)).getText().equals(".."));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.exists("/Notes/Ideas.md"));
        assertFalse(server.exists("/Ideas.md"));
        waitFor(() -> rows(activity).equals(Arrays.asList("Notes")));
    }

    /** Long press, delete, confirm. */
    @Test
    public void deletesAFile() {
        FileListActivity activity = openDropbox();
        row(activity, "Ideas.md").performLongClick();
        waitFor(() -> row(activity, "Ideas.md").findViewById(R.id.checkbox) != null);
        // The confirmation for delete is an androidx AlertDialog, unlike the platform dialogs for
        // move and new folder, so the cast on the next line must match.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.exists("/Ideas.md"));
        waitFor(() -> rows(activity).equals(Arrays.asList("Notes")));
    }

    /** The new-folder action, a name, OK. */
    @Test
    public void makesANewFolder() {
        FileListActivity activity = openDropbox();
        shadowOf(activity).clickMenuItem(R.id.action_new_folder);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.directory_name)).setText("Archive");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.exists("/Archive"));
        // Archive sorts before Notes by name, and both folders come ahead of the file.
        waitFor(() -> rows(activity).equals(Arrays.asList("Archive", "Notes", "Ideas.md")));
    }

    /** Search finds files in sub-folders; a result opens at the place where the list shows it. */
    @Test
    public void searchesFileNames() {
        FileListActivity activity = openDropbox();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu is filled in after the list opens, so the test waits for the search
        // item.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("draft", true);
        // The lower-case query finds Draft.md inside Notes, so search reaches sub-folders and
        // ignores case.
        waitFor(() -> rows(activity).equals(Arrays.asList("Draft.md")));
        row(activity, "Draft.md").performClick();
        // The result opens with its full path in Notes, not in the top folder where the search
        // began.
        assertEquals("/Notes/Draft.md", app.documentManager.getCurrentFile().getFullPath());
    }

    /**
     * A long press on the linked row and OK unlink it: the row then says it is disconnected, also after
     * the app starts again, and nothing of Dropbox is left in the cache.
     */
    @Test
    public void unlinksOnLongPress() {
        FileListActivity activity = openDropbox();
        // Going back from the folder shows the storage list again, where the linked row has an
        // empty meta line.
        activity.onBackPressed();
        settle();
        TextView meta = storageRow(activity, "dropbox").findViewById(R.id.fs_meta);
        assertEquals("", meta.getText().toString());
        // A cached entry for Ideas.md exists before the unlink, so the final check shows that
        // unlinking removed it.
        assertTrue(new File(app.getCacheDir(), "dropbox%2Ffilemeta%2FIdeas.md").exists());
        ListView storages = activity.findViewById(android.R.id.list);
        View row = storageRow(activity, "dropbox");
        // The list's long-click listener is called directly with the row and its position; OK in
        // the dialog that follows confirms the unlink.
        storages.getOnItemLongClickListener().onItemLongClick(storages, row, storages.indexOfChild(row), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.is_disconnected).equals(((TextView) storageRow(activity, "dropbox").findViewById(R.id.fs_meta)).getText().toString()));
        // Unlinking removes the stored token entirely rather than blanking it.
        assertNull(app.preferences.getString("setting.dropboxToken", null));

        settle();
        // Running the application's onCreate again and starting a new list acts as a restart, and
        // the row still reads as disconnected.
        app.onCreate();
        FileListActivity again = start();
        assertEquals(app.getString(R.string.is_disconnected), ((TextView) storageRow(again, "dropbox").findViewById(R.id.fs_meta)).getText().toString());
        // No cache file for Dropbox directories or files may remain after the unlink.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("dropbox%2Fdirectory") || name.startsWith("dropbox%2Ffile")).length);
    }
}
