/*
 * Shows the entries of the storage's current directory in a list and lets the user open, create,
 * rename, move, delete or transfer them. LoadFilesTask fills the shared files list with the
 * directory listing. The file operations run as separate tasks, and those tasks reach this
 * activity's private state through the static accessors at the end of the class. An adapter
 * selected position of -1 means no row is being edited; while a row is selected, no new listing
 * load is started. onResume starts a load and a delayed refresh, and onPause cancels the load,
 * stores the list position in the application object and removes every pending handler callback.
 */
package net.ia.iawriter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import unnamed.BackKeyHandler;
import unnamed.BaseActivity;
import unnamed.DelayedRefreshTask;
import unnamed.DeleteTask;
import unnamed.DirectorySelectDialog;
import unnamed.DocumentFile;
import unnamed.FileChangeListener2;
import unnamed.FileListAdapter;
import unnamed.FileManager;
import unnamed.FileMenuClickListener;
import unnamed.GestureListener;
import unnamed.ListItemTag;
import unnamed.LoadFilesTask;
import unnamed.MoveTask;
import unnamed.NewDirectoryDialog;
import unnamed.OpenEntryTask;
import unnamed.RenameTask;
import unnamed.ShowTextTask;
import unnamed.Styler;
import unnamed.ToolbarCallbacks;

/**
 * The view that allows to browse the file system. It uses a ListView to
 * display a list of files and directories. It allows for creating, renaming,
 * moving or deleting files and directories.
 */
public class FileListActivity extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, TextView.OnEditorActionListener, BackKeyHandler,
        ToolbarCallbacks {
    /**
     * Styler taken from the application in onCreate; it applies fonts to the labels and the popup
     * menu and shows the toasts.
     */
    public Styler viewStyler;
    /**
     * Application-wide file manager holding the current location, path and document; navigation in
     * this screen changes it directly.
     */
    private FileManager storage;
    private Handler handler;
    /**
     * The same list instance is handed to the adapter in onCreate and exposed through getFiles, so
     * tasks that fill it change the adapter's data.
     */
    private ArrayList files;
    private FileListAdapter adapter;
    private ListView listView;
    /**
     * Set to true in onResume before a load starts; otherwise it changes only through setLoading.
     */
    private boolean loading;
    private WriterApplication app;
    /**
     * Non-null while a load is in flight; startLoadTask starts nothing until this is put back to
     * null through setLoadTask.
     */
    private LoadFilesTask loadTask = null;
    private GestureDetector gestureDetector;
    /**
     * Options menu kept from onCreateOptionsMenu so onResume can update the new-directory item; it
     * stays null until the menu is created.
     */
    private Menu menu = null;

    /**
     * Finishes this screen with the slide-right-in and slide-left-out transition, the reverse of
     * the direction used by openHome.
     */
    void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView()
                .getWindowToken(), 0);
    }

    /**
     * Starts the home screen on top of this one without finishing it, sliding in from the left.
     */
    void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Reloads the storage, starts a listing load unless one is already running, and posts a
     * DelayedRefreshTask 5000 ms later; onPause removes that pending task along with all other
     * handler callbacks.
     */
    private void scheduleRefresh() {
        this.storage.refresh();
        startLoadTask();

        DelayedRefreshTask refreshTask = new DelayedRefreshTask(this);
        handler.postDelayed(refreshTask, 5000);
    }

    /**
     * Opens the target-directory picker under a fixed title, starting in the file's own location
     * and directory.
     */
    private void showDirectoryDialog(DocumentFile file) {
        DirectorySelectDialog dialog;

        dialog = DirectorySelectDialog.newInstance(R.string.select_directory,
                file.getLocation(), file.getPath(),
                file.getName(), file.getLocation(), file.getDirectory());

        dialog.show(getFragmentManager(), "directory_select_dialog");

    }

    /**
     * Same picker, but it starts at the root "/" of the given location and is titled with that
     * location's title.
     */
    private void showChooseDirectoryDialog(DocumentFile newFile, String location) {
        DirectorySelectDialog dialog;

        dialog = DirectorySelectDialog.newInstance(storage.getLocationTitle(location),
                newFile.getLocation(), newFile.getPath(),
                newFile.getName(), location, "/");

        dialog.show(getFragmentManager(), "directory_select_dialog");
    }

    private void showNewDirectoryDialog() {
        NewDirectoryDialog dialog = NewDirectoryDialog.newInstance(R.string.create_new_directory);
        dialog.show(getFragmentManager(), "directory_name_dialog");
    }

    /**
     * Drops the row selection, redraws the list and hides the keyboard; it does nothing when no
     * row is selected.
     */
    public void clearSelection() {
        int selectedPosition = this.adapter.getSelectedPosition();
        if (selectedPosition != -1) {
            this.adapter.setSelectedPosition(-1);
            this.adapter.notifyDataSetChanged();
            this.hideKeyboard();
        }
    }

    // Open the given path on the UI thread

    @Override
    public void onPathSelected(String path) {
        // Posting defers ShowTextTask until the current callback returns; onPause removes the task
        // if the activity pauses before it runs.
        ShowTextTask task = new ShowTextTask(this, path);
        handler.post(task);

    }

    public void openPath(String path) {
        // The path is normalized first, so the storage lookup and OpenEntryTask both work on the
        // normalized form.
        String pathToParse = FileManager.normalize(path);
        DocumentFile newFile = storage.entryFor(pathToParse);

        // Open the entry in the background
        OpenEntryTask openFile = new OpenEntryTask(this, null);
        openFile.document = newFile;
        openFile.execute();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean r = false;

        // The gesture detector sees every touch before the views do; when it consumes an event,
        // super is skipped and the views never get it.
        if (this.gestureDetector != null) {
            r = this.gestureDetector.onTouchEvent(ev);
        }

        return (r || super.dispatchTouchEvent(ev));
    }

    public void onPreviewHidden() {
    }

    public void onPreviewShown() {
    }

    @Override
    public boolean onNavigateBack() {
        closeWithAnimation();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Below the root the path is longer than "/": for example "/notes" (6 characters) goes up
        // one level and reloads, while "/" opens the home screen.
        if (storage.getCurrentPath().length() > "/".length()) {
            storage.navigateUp();
            startLoadTask();
        } else {
            openHome();
        }
    }

    @Override
    public void onClick(View view) {
        ListItemTag tag = (ListItemTag) view.getTag();
        if (tag.document.isDirectory()) {
            // The ".." row stands for the parent directory, so tapping it navigates up instead of
            // entering a directory.
            if (tag.document.getPath().equals("..")) {
                storage.navigateUp();
            } else {
                storage.enterDirectory(tag.document.getPath());
            }
            startLoadTask();
        } else {
            // The current document is replaced only when none is set or the tapped file differs in
            // path or name; an already-open file is left as it is before this screen closes.
            DocumentFile currentFile = storage.getCurrentDocument();
            if (currentFile == null
                    || !currentFile.getPath().equals(tag.document.getPath())
                    || !currentFile.getName().equals(tag.document.getName())) {
                storage.setCurrentDocument(tag.document);
            }
            closeWithAnimation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_file_list);
        this.gestureDetector = new GestureDetector(this, new GestureListener(
                    this));
        this.getCompatActionBar().setDisplayHomeAsUp(true);

        app = (WriterApplication) this.getApplication();
        viewStyler = app.viewStyler;
        storage = app.storage;
        // The list is created before the adapter so that both share this one instance.
        files = new ArrayList();
        listView = (ListView) findViewById(R.id.file_list);
        adapter = new FileListAdapter(app, this, this.files);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(this);

        TextView loading = (TextView) findViewById(R.id.loading_indicator_filelist);
        viewStyler.applyFont(loading);

        TextView nodocs = (TextView) findViewById(R.id.no_documents);
        viewStyler.applyFont(nodocs);

        // The handler is bound to the thread running onCreate, the main thread, and carries all
        // the posted tasks.
        this.handler = new Handler();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept for onResume; the new-directory item is shown only where the storage
        // allows creating directories.
        this.menu = menu;

        getMenuInflater().inflate(R.menu.file_list, this.menu);
        this.menu.findItem(R.id.action_new_directory).setVisible(
            storage.canCreateDirectory()
        );

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent e) {
        // Proceeds only on the Enter key or the IME Done action: a null event with Done proceeds,
        // an Enter event proceeds with any action, and anything else returns false so default
        // handling applies.
        if ((e == null || e.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                && (actionId != EditorInfo.IME_ACTION_DONE)) {
            return false;
        }

        ListItemTag tag = (ListItemTag) view.getTag();
        DocumentFile oldFile = tag.document;
        String newName = FileManager.normalize(((TextView) tag.nameView).getText()
                .toString());
        DocumentFile newFile;
        // For a file, the old file's extension is appended to the typed name, so the typed text is
        // treated as the name without it; directories are looked up by the typed name alone.
        if (oldFile.isDirectory()) {
            newFile = storage.entryFor(newName);
        } else {
            newFile = storage.documentFor(newName + oldFile.getExtension());
        }

        this.startRename(oldFile, newFile, tag);

        return true;
    }

    public void onNewFile(View v) {
        // Clears the current document before closing, so no stored document stays selected.
        storage.setCurrentDocument((DocumentFile) null);
        closeWithAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar's up arrow acts like the back key: one directory up, or home at the
            // root.
            case android.R.id.home:
                this.onBackPressed();
                break;

            case R.id.action_new_directory:
                this.clearSelection();
                this.showNewDirectoryDialog();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling does not clear loadTask; startLoadTask in onResume only starts a new load
        // once loadTask has been reset through setLoadTask.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        if (this.adapter.getSelectedPosition() != -1) {
            this.adapter.setSelectedPosition(-1);
            this.hideKeyboard();
        }
        // Saves the storage state, then records the location, path, entry count and scroll
        // position in the application object.
        this.storage.saveState();
        this.app.lastLocation = this.storage.getCurrentLocation();
        this.app.lastPath = this.storage.getCurrentPath();
        this.app.fileCount = this.files.size();
        this.app.firstVisiblePosition = this.listView
                .getFirstVisiblePosition();
        // Pixel offset of the top visible row from the list's top padding: a row scrolled 30 px
        // above the edge with no padding gives -30, and an empty list gives 0.
        View c = this.listView.getChildAt(0);
        this.app.scrollOffset = (c == null) ? 0 : (c.getTop() - this
                .listView.getPaddingTop());
        this.app.bus.unregister(this);

        // Removes every pending post, including the delayed refresh and any queued ShowTextTask,
        // so none of them runs while the activity is paused.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set by the home screen's third-touch action; the flag is consumed once, and this screen
        // closes without loading anything.
        if (app.skipNextResume) {
            app.skipNextResume = false;
            closeWithAnimation();
            return;
        }

        if (this.menu != null) {
            this.menu.findItem(R.id.action_new_directory).setVisible(
                storage.canCreateDirectory()
            );
        }

        this.loading = true;
        this.startLoadTask();
        this.storage.setChangeListener(new FileChangeListener2(this));

        this.app.bus.register(this, true);

        // scheduleRefresh calls startLoadTask again, but that second call starts nothing while the
        // first load is still held in loadTask.
        this.scheduleRefresh();
    }

    @Override
    public void onScroll(
            AbsListView view,
            int firstVisibleItem,
            int visibleItemCount,
            int totalItemCount
    ) {
        // Example: firstVisibleItem 10 and visibleItemCount 5 keep rows 10 to 14, so a selection
        // at 9 or at 15 is dropped; unlike clearSelection, this path does not redraw the list.
        int selectedPosition = this.adapter.getSelectedPosition();
        // A selection scrolled outside firstVisibleItem to firstVisibleItem + visibleItemCount - 1
        // is dropped and the keyboard is hidden.
        if ((selectedPosition != -1)
                && (
                    (selectedPosition < firstVisibleItem)
                    || (selectedPosition >= (firstVisibleItem + visibleItemCount))
                )
        ) {
            this.adapter.setSelectedPosition(-1);
            this.hideKeyboard();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean r = false;

        if (this.gestureDetector != null) {
            r = this.gestureDetector.onTouchEvent(ev);
        }

        return (r || super.onTouchEvent(ev));
    }

    @Override
    public boolean onNavigateHome() {
        this.openHome();
        return true;
    }

    @Override
    public boolean isPanEnabled() {
        return false;
    }

    @Override
    public boolean isOptionsEnabled() {
        return false;
    }

    /**
     * Builds the per-row popup from the row's tag: rename, delete and move follow the document's
     * own permissions, and the transfer items appear only for files that are not already in the
     * target location.
     */
    public void showFileMenu(View v) {
        PopupMenu menu = new PopupMenu(this, v);
        Menu popup = menu.getMenu();
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.file_menu, popup);

        ListItemTag tag = (ListItemTag) v.getTag();
        DocumentFile document = tag.document;

        popup.findItem(R.id.action_rename).setVisible(document.canRename());
        popup.findItem(R.id.action_delete).setVisible(document.canDelete());
        popup.findItem(R.id.action_move).setVisible(document.canMove());
        popup.findItem(R.id.action_transfer_documents).setVisible(
            !document.isDirectory() && !storage.getCurrentLocation().equals("documents")
        );
        // A cloud target also needs its account to be linked and to have finished syncing.
        popup.findItem(R.id.action_transfer_dropbox).setVisible(
            !document.isDirectory()
            && !storage.getCurrentLocation().equals("dropbox")
            && storage.getAccount("dropbox").isLinked()
            && storage.getAccount("dropbox").isSynced()
        );
        popup.findItem(R.id.action_transfer_drive).setVisible(
            !document.isDirectory()
            && !storage.getCurrentLocation().equals("drive")
            && storage.getAccount("drive").isLinked()
            && storage.getAccount("drive").isSynced()
        );

        viewStyler.applyFont(popup);
        menu.setOnMenuItemClickListener(new FileMenuClickListener(this, v));

        menu.show();
    }

    /**
     * Toggles the soft keyboard using the implicit-show flag.
     */
    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * At most one load runs at a time, and none starts while a row is selected for editing, so the
     * list under an edited row is not reloaded.
     */
    private void startLoadTask() {
        if ((this.loadTask == null) && (this.adapter.getSelectedPosition() == -1)) {
            this.loadTask = new LoadFilesTask(this, null);
            this.loadTask.execute();
        }
    }

    private void startRename(DocumentFile oldFile, DocumentFile newFile, ListItemTag tag) {
        // A target equal to the source by isSameAs only shows a toast and drops the selection;
        // otherwise a RenameTask receives the source, the target and the row tag.
        if (oldFile.isSameAs(newFile)) {
            viewStyler.showToast(this,
                R.string.nothing_to_rename, Toast.LENGTH_SHORT);
            this.clearSelection();
        } else {
            RenameTask r = new RenameTask(this, null);
            r.source = oldFile;
            r.target = newFile;
            r.tag = tag;
            r.execute();
        }
    }

    public void startMove(
        String oldLocation,
        String oldPath,
        String newAccount,
        String newLocation,
        String newPath
    ) {
        // When the location and path are both unchanged, only a toast is shown. Otherwise both
        // ends become DocumentFile entries, and the account name is attached to both when one is
        // given.
        if (oldLocation.equals(newLocation) && oldPath.equals(newPath)) {
            viewStyler.showToast(this,
                R.string.nothing_to_move, Toast.LENGTH_SHORT);
        } else {
            MoveTask m = new MoveTask(this, null);
            if (newAccount == null) {
                m.source = new DocumentFile(oldLocation, oldPath);
                m.target = new DocumentFile(newLocation, newPath);
            } else {
                m.source = new DocumentFile(oldLocation, oldPath, newAccount);
                m.target = new DocumentFile(newLocation, newPath, newAccount);
            }
            m.execute();
        }
    }

    private void startDelete(DocumentFile oldFile, ListItemTag tag) {
        // DeleteTask receives the row tag along with the document.
        DeleteTask d = new DeleteTask(this, null);
        d.document = oldFile;
        d.tag = tag;
        d.execute();
    }

    // Accessors used by the tasks and listeners working on this activity

    public static LoadFilesTask setLoadTask(FileListActivity activity, LoadFilesTask value) {
        // Stores the task reference and returns it; passing null here allows startLoadTask to
        // start the next load.
        activity.loadTask = value;
        return value;
    }

    public static void startLoadTask(FileListActivity activity) {
        activity.startLoadTask();
    }

    public static void showDirectoryDialog(FileListActivity activity, DocumentFile file) {
        activity.showDirectoryDialog(file);
    }

    public static void startDelete(FileListActivity activity, DocumentFile oldFile, ListItemTag tag) {
        activity.startDelete(oldFile, tag);
    }

    public static void showChooseDirectoryDialog(FileListActivity activity, DocumentFile newFile,
            String location) {
        activity.showChooseDirectoryDialog(newFile, location);
    }

    public static boolean setLoading(FileListActivity activity, boolean value) {
        // Stores the loading flag and returns the same value.
        activity.loading = value;
        return value;
    }

    public static FileManager getStorage(FileListActivity activity) {
        return activity.storage;
    }

    public static ArrayList getFiles(FileListActivity activity) {
        return activity.files;
    }

    public static FileListAdapter getAdapter(FileListActivity activity) {
        return activity.adapter;
    }

    public static boolean isLoading(FileListActivity activity) {
        return activity.loading;
    }

    public static WriterApplication getApp(FileListActivity activity) {
        return activity.app;
    }

    public static ListView getListView(FileListActivity activity) {
        return activity.listView;
    }

    public static void scheduleRefresh(FileListActivity activity) {
        activity.scheduleRefresh();
    }
}
