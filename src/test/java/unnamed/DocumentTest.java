/*
 * Drives FileListActivity's file browser over the documents storage, which lists the app's files
 * directory. setUp runs AsyncTask work inline and takes any pending text from the app. It also
 * writes a Notes folder with inner.md, plus a.md, b.txt and image.png; the PNG never appears in
 * the rows. Helpers render the visible rows as one string, find rows and dialog rows by name, and
 * press buttons on either kind of AlertDialog. The tests cover browsing, opening, new folders,
 * rename, delete, move, transfer to external storage, multi-select, search, and refresh under the
 * sort settings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileWriter;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.filelist.WriterFilenameEditText;
import net.ia.iawriter.filesystem.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The file browser on the documents storage, driven through FileListActivity. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    private WriterApplication app;
    private File root;
    private ActivityController<FileListActivity> controller;
    private FileListActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // InlineExecutorService runs AsyncTask work at once on the caller, so results only need
        // the main looper idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        // Called before each test so no pending text from an earlier one carries over into the
        // editor state.
        app.takePendingText();
        root = app.getFilesDir();
        new File(root, "Notes").mkdir();
        write(root, "Notes/inner.md", "x");
        write(root, "a.md", "hello");
        write(root, "b.txt", "world!");
        // Written only to show that this file is left out of the listing.
        write(root, "image.png", "not listed");
    }

    private static void write(File dir, String path, String text) throws Exception {
        try (FileWriter w = new FileWriter(new File(dir, path))) {
            w.write(text);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and taps the Documents row of the storage list. */
    private void openDocuments() {
        // The first row of the storage list is taken to be Documents. After the click, the same
        // list id holds the RecyclerView of files.
        controller = Robolectric.buildActivity(FileListActivity.class).setup();
        activity = controller.get();
        ListView storages = activity.findViewById(android.R.id.list);
        storages.getChildAt(0).performClick();
        idle();
        list = activity.findViewById(android.R.id.list);
    }

    /** The rows on screen: name, [age] for files, ">" for folders. */
    private String rows() {
        // Idles first so a pending reload shows. Only attached children are read, so after
        // scrolling only the rows on screen appear. For example, Notes plus two files give "Notes>
        // a.md[3 hours ago] b.txt[just now]".
        idle();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView meta = row.findViewById(R.id.file_metadata);
            sb.append(((TextView) row.findViewById(R.id.file_name)).getText())
                .append(meta.getVisibility() == View.VISIBLE ? "[" + meta.getText() + "]" : "")
                .append(row.findViewById(R.id.forward_button).getVisibility() == View.VISIBLE ? ">" : "")
                .append(i + 1 < list.getChildCount() ? " " : "");
        }
        return sb.toString();
    }

    /**
     * When the name is absent, it fails with the rows on screen, so a failing test shows what was
     * listed.
     */
    private View row(String name) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " not in " + rows());
    }

    private Menu toolbarMenu() {
        // Idles before reading, so menu changes queued by the fragment are in place.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private void longPress(String name) {
        View row = row(name);
        // Rows must be long-clickable; the long press is what starts multi-edit in rowMenu.
        assertTrue(row.isLongClickable());
        row.performLongClick();
    }

    /** Long press starts multi-edit; the row's menu button opens its popup, where the item is tapped. */
    private void rowMenu(String name, int itemId) {
        longPress(name);
        // In multi-edit, the forward button opens the row's popup, and the popup's listener is
        // called directly with the chosen item.
        row(name).findViewById(R.id.forward_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /**
     * The latest dialog may be a platform or an AppCompat AlertDialog. Both have getButton, so the
     * cast follows the dialog's class.
     */
    static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Works like row, but over the folder list of the latest dialog.
     */
    private static View dialogRow(String name) {
        idle();
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.directory_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " not in the folder list");
    }

    private static String dialogPath() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.directory)).getText().toString();
    }

    @Test
    public void browseFoldersUpAndBack() {
        // Backdating a.md by 3 h 1 min makes its age read "3 hours ago", while the other files
        // read "just now".
        new File(root, "a.md").setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000L - 60000L);
        openDocuments();
        assertEquals("Documents", title());
        assertEquals("Notes> a.md[3 hours ago] b.txt[just now]", rows());

        row("Notes").performClick();
        assertEquals("inner.md[just now]", rows());
        // The toolbar's home item returns from Notes to the root, and so does back below.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("Notes> a.md[3 hours ago] b.txt[just now]", rows());

        row("Notes").performClick();
        activity.onBackPressed();
        assertEquals("Notes> a.md[3 hours ago] b.txt[just now]", rows());
        // Back at the root leaves the folder view and returns to the storage list fragment.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof FileSystemFragment);
    }

    @Test
    public void fileOpensInEditorAndButtonStartsNewDocument() {
        openDocuments();
        // Opening a file starts the editor and makes it the document manager's current file. The
        // floating button starts the editor with no current file.
        row("a.md").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("a.md", app.documentManager.getCurrentFile().getDisplayName());

        activity.findViewById(R.id.fab).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        assertNull(app.documentManager.getCurrentFile());
    }

    @Test
    public void newFolderAppearsAndExistingNameIsRefused() {
        openDocuments();
        toolbarMenu().performIdentifierAction(R.id.action_new_folder, 0);
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.directory_name)).setText("Drafts");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(root, "Drafts").isDirectory());
        // Folders list before files, each group by name, so Drafts comes before Notes.
        assertEquals("Drafts> Notes> a.md[just now] b.txt[just now]", rows());

        toolbarMenu().performIdentifierAction(R.id.action_new_folder, 0);
        idle();
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.directory_name);
        // A name that already exists is refused with a toast. The IME done action submits just
        // like the positive button.
        name.setText("Notes");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Could not create the folder", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameInPlaceKeepsExtensionAndFollowsOpenFile() {
        openDocuments();
        // a.md is opened first so it is the current file, and the rename has to carry over to it.
        row("a.md").performClick();
        rowMenu("a.md", R.id.action_rename);
        // In-place editing shows only the base name; a.md sits at adapter position 1, after Notes.
        // A plain key press is not consumed before the IME.
        WriterFilenameEditText edit = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.file_name);
        assertEquals("a", edit.getText().toString());
        assertFalse(edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C)));

        // Dots in the new base name are kept and the .md extension is added back, giving "v1.2
        // c.md", which sorts after b.txt.
        edit.setText("v1.2 c");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Renamed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "v1.2 c.md").exists());
        assertFalse(new File(root, "a.md").exists());
        assertEquals("Notes> b.txt[just now] v1.2 c.md[just now]", rows());
        assertEquals("v1.2 c.md", app.documentManager.getCurrentFile().getDisplayName());

        // Submitting the name unchanged only shows a toast and renames nothing.
        rowMenu("v1.2 c.md", R.id.action_rename);
        edit = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.file_name);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("The name is unchanged", ShadowToast.getTextOfLatestToast());

        rowMenu("b.txt", R.id.action_rename);
        edit = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.file_name);
        // Back before the IME cancels the rename and leaves the rows as they were.
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Notes> b.txt[just now] v1.2 c.md[just now]", rows());
    }

    @Test
    public void deleteAfterConfirmation() {
        openDocuments();
        rowMenu("b.txt", R.id.action_delete);
        // The confirmation quotes the full file name, extension included.
        assertEquals("Delete \"b.txt\"?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(root, "b.txt").exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Notes> a.md[just now]", rows());
        // The new-folder action being visible again shows that multi-edit ended with the delete.
        activity.invalidateOptionsMenu();
        assertTrue(toolbarMenu().findItem(R.id.action_new_folder).isVisible());
    }

    @Test
    public void moveToFolderAndTransferToExternalStorage() throws Exception {
        // External storage is mounted and writable, so the popup offers a transfer to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(root, "Drafts/Old").mkdirs();
        openDocuments();
        row("a.md").performClick();

        rowMenu("a.md", R.id.action_move);
        assertEquals("/", dialogPath());
        // A tap on another folder before the first one has listed shows the folder tapped last.
        View notes = dialogRow("Notes");
        dialogRow("Drafts").performClick();
        notes.performClick();
        idle();
        assertEquals("/Notes", dialogPath());
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.directory_list)).getAdapter().getCount());
        dialogRow("..").performClick();
        assertEquals("/", dialogPath());
        dialogRow("Notes").performClick();
        // Confirming at /Notes moves a.md, and the current file follows it to /Notes.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Moved", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "Notes/a.md").exists());
        assertEquals("Drafts> Notes> b.txt[just now]", rows());
        assertEquals("/Notes", app.documentManager.getCurrentFile().getDirectory());

        longPress("b.txt");
        row("b.txt").findViewById(R.id.forward_button).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // For a documents file here, only the transfer to external storage is visible.
        assertFalse(menu.findItem(R.id.action_transfer_documents).isVisible());
        assertFalse(menu.findItem(R.id.action_transfer_dropbox).isVisible());
        assertTrue(menu.findItem(R.id.action_transfer_external_fs).isVisible());
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
            .onMenuItemClick(menu.findItem(R.id.action_transfer_external_fs));
        idle();
        assertEquals("/", dialogPath());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The transfer target is an app-named folder under the public Documents folder. Reading
        // the file back gives the text with a newline added, and the source file is gone.
        File external = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            app.getString(R.string.app_name));
        assertEquals("world!\n", app.documentManager.readText(new FileInfo("external", "/", "b.txt")));
        assertTrue(new File(external, "b.txt").exists());
        assertFalse(new File(root, "b.txt").exists());
        assertEquals("Drafts> Notes>", rows());
    }

    @Test
    public void multiSelectActsOnCheckedFilesOfScrolledList() throws Exception {
        // Twelve extra files, n10 to n21, make the list scroll; position 14 brings its last rows
        // into view.
        for (int i = 10; i < 22; i++) {
            write(root, "n" + i + ".md", "n");
        }
        openDocuments();
        list.scrollToPosition(14);
        idle();
        // The long press checks n21 and the tap adds n20. With two checked, rename is hidden and
        // delete is enabled.
        longPress("n21.md");
        row("n20.md").performClick();
        Menu menu = toolbarMenu();
        assertFalse(menu.findItem(R.id.action_rename).isVisible());
        assertTrue(menu.findItem(R.id.action_delete).isEnabled());

        // A second long press shows the file menu for that row.
        longPress("n19.md");
        idle();
        // A long press during multi-edit opens that row's file menu as a dialog instead of
        // checking the row. The dialog is dismissed without a choice.
        ListView contextMenu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < contextMenu.getAdapter().getCount(); i++) {
            items.append(((MenuItem) contextMenu.getAdapter().getItem(i)).getTitle()).append(' ');
        }
        assertEquals("Rename Delete Move to folder… ", items.toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Deleting from the toolbar removes only the two checked files.
        menu.performIdentifierAction(R.id.action_delete, 0);
        idle();
        assertEquals("Delete the selected files?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(root, "n21.md").exists());
        assertFalse(new File(root, "n20.md").exists());
        assertTrue(new File(root, "n19.md").exists());
        assertTrue(new File(root, "a.md").exists());
    }

    @Test
    public void reloadWithFilesCheckedKeepsChecksForSameFilesAndEndsMultiSelectForNewRows() throws Exception {
        openDocuments();
        longPress("a.md");
        row("b.txt").performClick();
        write(root, "c.md", "c");
        // Calls the refresh listener from SwipeRefreshLayout's private field, as a finished pull
        // would. The new row ends multi-select, so the folder action is back.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals("Notes> a.md[just now] b.txt[just now] c.md[just now]", rows());
        assertTrue(toolbarMenu().findItem(R.id.action_new_folder).isVisible());

        // Back from another screen, the list reloads in the background: the same files keep their checks.
        longPress("a.md");
        row("c.md").performClick();
        // Pausing and resuming reloads in the background. The file set is the same, so a.md and
        // c.md keep their checks and every file row keeps its ">" menu button.
        controller.pause().resume();
        assertEquals("Notes> a.md[just now]> b.txt[just now]> c.md[just now]>", rows());
        assertTrue(((CheckBox) row("a.md").findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) row("b.txt").findViewById(R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) row("c.md").findViewById(R.id.checkbox)).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.action_delete).isVisible());

        // More rows end multi-select.
        write(root, "d.md", "d");
        // The new file changes the set, so this reload ends multi-select.
        controller.pause().resume();
        assertEquals("Notes> a.md[just now] b.txt[just now] c.md[just now] d.md[just now]", rows());
        assertTrue(toolbarMenu().findItem(R.id.action_new_folder).isVisible());
    }

    @Test
    public void searchFileNamesAndReturnToFolder() {
        openDocuments();
        toolbarMenu().findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) toolbarMenu().findItem(R.id.action_search).getActionView();
        // Search matches file names in every folder, ignoring case: "INN" finds Notes/inner.md,
        // and opening it sets /Notes as the current file's folder.
        search.setQuery("INN", true);
        assertEquals("Search: Documents", title());
        assertEquals("inner.md[just now]", rows());
        row("inner.md").performClick();
        assertEquals("/Notes", app.documentManager.getCurrentFile().getDirectory());

        // Back leaves search and restores the folder view and its title.
        activity.onBackPressed();
        assertEquals("Documents", title());
        assertEquals("Notes> a.md[just now] b.txt[just now]", rows());
    }

    @Test
    public void pullToRefreshFollowsSortAndExtensionSettings() throws Exception {
        // Sort setting "2" with the order reversed and extensions hidden puts b (6 bytes) before a
        // (5 bytes), so the larger file comes first. Folders still lead.
        app.preferences.edit().putString("setting.sortBy", "2").putBoolean("setting.changeSortOrder", true)
            .putBoolean("setting.hideFileExtensions", true).commit();
        openDocuments();
        assertEquals("Notes> b[just now] a[just now]", rows());

        write(root, "z.md", "the largest file");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        long t = SystemClock.uptimeMillis();
        // A drag down from y 20 to 600 in 40 px steps pulls far enough to start refreshing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The layout calls its listener when the spinner's view animation ends, which Robolectric does not draw.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // After the refresh, z, the largest file, leads the files.
        assertEquals("Notes> z[just now] b[just now] a[just now]", rows());
    }
}
