/*
 * Lists the files of the current directory, or the results of the last search, for the file system
 * held by the shared FileSystemManager, and lets the user open, rename, delete, move or transfer
 * them. refreshList() replaces any running LoadTask, which lists or searches in the background;
 * onLoadDone fills the shared files list, sorts it by sortMode and switches the empty and error
 * views. Row taps, long presses, the context menu and the options menu all reach handleItemAction,
 * which starts DeleteTask or RenameTask or opens a directory dialog whose callback reloads the
 * list. A Handler runs delayed refreshes and spinner changes while the fragment is resumed;
 * onPause removes them and, in directory mode, leaves a ListState on the application. onCreate
 * must run before onCreateView, since the view code reads application and handler, and the toolbar
 * title is only set once onResume has fetched the action bar.
 */
package unnamed;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filelist.ContextMenuRecyclerView;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.filesystem.FileInfo;

/**
 *  Document fragment lists documents on different file systems.
 */
public class Document extends Fragment implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        SwipeRefreshLayout.OnRefreshListener,
        NewDirectoryDialog.DirectoryCreatedListener,
        DirectorySelectDialogFragment.MoveFinishedListener {

    /**
     * Snapshot of the browsing position taken in onPause(). A load compares its name, path and sortMode
     * with the current state, and the snapshot is cleared after any load finishes.
     */
    public class ListState {
        /**
         * Key of the file system, from getFsKey(), when the snapshot was taken.
         */
        String name;
        /**
         * Directory from getDirectory() at pause time.
         */
        String path;
        int sortMode;
        /**
         * Number of rows listed at pause time.
         */
        int fileCount;
        /**
         * Top of the first attached row minus the list's top padding, or 0 when no row is
         * attached; for example a top of -40 with padding 8 gives -48.
         */
        int scrollOffset;
    }

    /**
     * Application object holding state shared with other screens: fileListMode, lastSearch,
     * listState and preferences. Set in onCreate.
     */
    private WriterApplication application;
    /**
     * Shared manager for the current file system, directory and current file, taken from the
     * application in onCreate.
     */
    private FileSystemManager fileSystemManager;

    /**
     * The same instance is handed to the adapter in onCreateView, so it is only ever changed in
     * place (clear, addAll, set, removeAll), followed by a notify call. Assigning a new list would
     * leave the adapter showing the old one.
     */
    private ArrayList<FileInfo> files = new ArrayList<>();
    private FileListRecyclerAdapter adapter;
    /**
     * Sort mode 1 to 6 from readSortMode(), read once in onCreate.
     */
    private int sortMode;
    /**
     * Menu from the latest onCreateOptionsMenu call; stays null until the first call.
     */
    private Menu optionsMenu;
    private View rootView;
    private Handler handler;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * When true, the next LoadTask empties the list and shows the spinner before loading.
     * Navigation, swipe refresh, search submit and onCreateView set it; onLoadDone clears it.
     */
    private boolean reloadPending;
    /**
     * Load in progress, or null once it has finished or the fragment has paused.
     */
    private LoadTask loadTask = null;
    private ContextMenuRecyclerView recyclerView = null;
    private ActionBar toolbar;
    /**
     * Host activity, cast in onAttach; asked to refresh when the user navigates up from the root
     * directory.
     */
    private Refreshable hostListener = null;

    /**
     * Wraps one row into a one-element list, so the adapter's per-row menu goes through the same
     * handler as the multi-select path.
     */
    private void handleSingleItemAction(MenuItem item, final FileInfo info, int position) {
        ArrayList<FileInfo> selectedFile = new ArrayList(){{add(info);}};
        handleItemAction(item, selectedFile, position);
    }

    /**
     * The dialog starts in the parent directory of the first selected file, on that file's file
     * system. An empty list opens nothing. The result arrives through onMoveFinished().
     */
    private void showMoveDialog(List<FileInfo> selectedFiles) {
        if(selectedFiles.size() > 0) {
            FileInfo info = selectedFiles.get(0);
            DirectorySelectDialogFragment newFragment = DirectorySelectDialogFragment.newInstance(
                getString(R.string.select_directory), selectedFiles,
                info.getFileSystem(), info.getParentPath());
            newFragment.show(getActivity().getFragmentManager(), "directory_select_dialog");
        }
    }

    /**
     * Opens the directory picker at "/" on the target file system fs, titled with that file
     * system's name; onMoveFinished() reloads afterwards.
     */
    private void showTransferDialog(List<FileInfo> selectedFiles, String fs) {
        DirectorySelectDialogFragment newFragment = DirectorySelectDialogFragment.newInstance(
            fileSystemManager.getFileSystemName(fs),
            selectedFiles, fs, "/");
        newFragment.show(getActivity().getFragmentManager(), "directory_select_dialog");
    }

    /**
     * position is the adapter row, or -1 when the files come from multi-edit. Each recognised id
     * returns true; other ids fall back to the Fragment default.
     */
    private boolean handleItemAction(MenuItem item, final ArrayList<FileInfo> selectedFiles, int position) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Any inline rename is ended before the dialog appears.
                clearSelection();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                SpannableString title= new SpannableString(getText(R.string.delete_dialog_title));
                // The styled title span is applied only on API 16 and above; older versions get
                // the plain text.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    title.setSpan(new TextAppearanceSpan(getActivity(), R.style.DialogTitle),
                            0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                builder.setTitle(title);
                // With one file the message names it; with several it uses the generic text.
                builder.setMessage(selectedFiles.size() == 1 ?
                        getResources().getString(R.string.delete_dialog_text, selectedFiles.get(0).getVisibleName()) :
                        getResources().getString(R.string.delete_dialog_text_multi));
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion starts only from the positive button; cancel just closes the
                        // dialog.
                        DeleteTask deleteTask = new DeleteTask(selectedFiles);
                        deleteTask.execute();
                    }
                });

                builder.show();
                return true;
            case R.id.action_rename:
                // Rename leaves multi-edit and puts the row at position into edit mode.
                // toggleSoftInput flips the keyboard, so it is only called when no row was already
                // being edited, which keeps a second rename from closing it.
                if(adapter.isMultiEdit()) {
                    adapter.endMultiEdit();
                }
                if(adapter.getEditPosition() == -1) {
                    showKeyboard();
                }
                // With -1, as from multi-edit, no row enters edit mode.
                if(position != -1) {
                    adapter.setEditPosition(position);
                    adapter.notifyDataSetChanged();
                }
                return true;
            case R.id.action_move:
                clearSelection();
                showMoveDialog(selectedFiles);
                return true;
            case R.id.action_transfer_drive:
                clearSelection();
                // "drive", "dropbox", "external" and "documents" are file-system keys given to the
                // manager.
                showTransferDialog(selectedFiles, "drive");
                return true;
            case R.id.action_transfer_dropbox:
                clearSelection();
                showTransferDialog(selectedFiles, "dropbox");
                return true;
            case R.id.action_transfer_external_fs:
                clearSelection();
                showTransferDialog(selectedFiles, "external");
                return true;
            case R.id.action_transfer_documents:
                clearSelection();
                showTransferDialog(selectedFiles, "documents");
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void updateTitle() {
        // The toolbar is null until onResume() fetches it.
        if(toolbar == null) {
            return;
        }
        SpannableString title;
        // fileListMode 2 is plain directory browsing and 3 is showing search results for
        // lastSearch. Only mode 2 gets the bare file system name; every other mode gets the search
        // label prefixed.
        if(application.fileListMode == 2) {
            title = new SpannableString(fileSystemManager.getCurrentFileSystem().getShortName());
        } else {
            title = new SpannableString(getString(R.string.search) + ": " + fileSystemManager.getCurrentFileSystem().getShortName());
        }
        title.setSpan(new TextAppearanceSpan(getActivity(), R.style.ActionBarTitle),
            0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        toolbar.setTitle(title);
    }

    /**
     * No load starts while a row is being renamed, so the edited row is not wiped. cancel(false)
     * does not interrupt the old task; it gets onCancelled instead of onPostExecute, so only the
     * newest task updates the list.
     */
    private void refreshList() {
        updateTitle();
        if(adapter.getEditPosition() == -1) {
            if(loadTask != null) {
                loadTask.cancel(false);
            }
            loadTask = new LoadTask();
            loadTask.execute();
        }
        // The menu is only rebuilt when no menu exists yet or the search field is collapsed, so an
        // open search field is not rebuilt while the user types.
        MenuItem searchItem = optionsMenu != null ? optionsMenu.findItem(R.id.action_search) : null;
        // Rebuilding the menu re-applies the visibility rules in onCreateOptionsMenu for the
        // current fileListMode.
        if(searchItem == null || ((SearchView) searchItem.getActionView()).isIconified()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Reposts itself every 60000 ms for as long as the fragment is resumed. Only
     * removeCallbacksAndMessages in onPause() ends the chain. Search results (mode 3) are never reloaded
     * by the timer.
     */
    private void scheduleRefresh() {
        // Each run posts the next one, even in search mode, so timed reloads continue once the
        // list returns to directory mode.
        Runnable refreshRunnable = new Runnable() {
            @Override public void run() {
                if(application.fileListMode == 2) {
                    fileSystemManager.stopWatch();
                    refreshList();
                }
                scheduleRefresh();
            }
        };
        handler.postDelayed(refreshRunnable, 60000L);
    }

    /**
     * A single extra refresh 1000 ms after resume, on top of the immediate one in onResume().
     */
    private void scheduleRefreshOnce() {
        Runnable refreshRunnable = new Runnable() {
            @Override public void run() {
                if(application.fileListMode == 2) {
                    fileSystemManager.stopWatch();
                    refreshList();
                }
            }
        };
        handler.postDelayed(refreshRunnable, 1000L);
    }

    /**
     * Modes 1/2 sort by name, 3/4 by date and 5/6 by size, ascending then descending; any other
     * value keeps the order the load returned. The adapter is notified in every case.
     */
    private void sortFiles() {
        switch (sortMode) {
            case 1:
                Collections.sort(files, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o1.compareByName(o2);
                    }
                });
                break;
            case 2:
                Collections.sort(files, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o1.compareByNameDescending(o2);
                    }
                });
                break;
            case 3:
                Collections.sort(files, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o1.compareByDate(o2);
                    }
                });
                break;
            case 4:
                Collections.sort(files, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o1.compareByDateDescending(o2);
                    }
                });
                break;
            case 5:
                Collections.sort(files, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o1.compareBySize(o2);
                    }
                });
                break;
            case 6:
                Collections.sort(files, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o1.compareBySizeDescending(o2);
                    }
                });
                break;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps setting.sortBy "0", "1" and "2" to the base modes 1, 3 and 5, and adds 1 when
     * setting.changeSortOrder is true. For example "1" with the flag set gives 4, date descending.
     * Missing or unknown values give 1.
     */
    private int readSortMode() {
        String sorting = application.preferences.getString("setting.sortBy", "0");
        boolean changeSortOrder = application.preferences.getBoolean("setting.changeSortOrder", false);
        switch (sorting) {
            case "0":
                if(changeSortOrder) {
                    return 2;
                } else {
                    return 1;
                }
            case "1":
                if(changeSortOrder) {
                    return 4;
                } else {
                    return 3;
                }
            case "2":
                if(changeSortOrder) {
                    return 6;
                } else {
                    return 5;
                }
            default:
                break;
        }
        return 1;
    }

    /**
     * The created directory is reported back through onDirectoryCreated(), which reloads the list.
     */
    private void showNewFolderDialog() {
        NewDirectoryDialog newFragment = NewDirectoryDialog.newInstance(R.string.create_new_directory);
        newFragment.show(getActivity().getFragmentManager(), "directory_name_dialog");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                application.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token identifies this window, so the keyboard is closed whichever view
        // has focus.
        imm.hideSoftInputFromWindow(getActivity().getWindow().
                getDecorView().getRootView().getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)
            application.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This flips the keyboard state, so callers must only use it when the keyboard is expected
        // to be hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
    }

    /**
     * The load is cancelled with interruption, the spinner is stopped, any rename ends and every
     * pending Handler post is removed: the timers, a delayed spinner and a delayed spinner stop.
     */
    @Override
    public void onPause()   {
        super.onPause();
        if(loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
        if(swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        clearSelection();
        fileSystemManager.stopWatchCurrent();
        handler.removeCallbacksAndMessages(null);
        // A snapshot is saved only in directory mode; search results leave listState unchanged.
        if(application.fileListMode == 2) {
            application.listState = new ListState();
            application.listState.name = fileSystemManager.getFsKey();
            application.listState.path = fileSystemManager.getDirectory();
            application.listState.sortMode = sortMode;
            application.listState.fileCount = files.size();
            int scrollOffset = 0;
            // getChildAt(0) is the first attached row view, which after scrolling is not
            // necessarily adapter position 0.
            View view = recyclerView.getChildAt(0);
            if (view != null) {
                scrollOffset = view.getTop() - recyclerView.getPaddingTop();
            }
            application.listState.scrollOffset = scrollOffset;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The theme follows the application's night flags: abyss inside night mode, then night,
        // otherwise day.
        int themeId;
        if (application.isNightMode()) {
            if (application.isNightModeAbyss()) {
                themeId = R.style.WriterAppThemeAbyss;
            } else {
                themeId = R.style.WriterAppThemeNight;
            }
        } else {
            themeId = R.style.WriterAppThemeDay;
        }

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), themeId);
        // The cloned inflater applies the chosen theme to this layout only, not to the activity.
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.fragment_file_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        FloatingActionButton myFab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The button leaves multi-edit and clears the current file before opening the editor; a
        // row tap makes the same call with the tapped file.
        myFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                adapter.endMultiEdit();
                getActivity().invalidateOptionsMenu();
                fileSystemManager.setCurrentFile(null);
                ((FileListActivity) getActivity()).openEditor();
            }
        });

        recyclerView = (ContextMenuRecyclerView) view.findViewById(android.R.id.list);
        // The fragment acts as both the row click listener and the editor-action listener; the
        // lambda sends per-row menu picks to handleSingleItemAction. files is shared, not copied
        // here.
        adapter = new FileListRecyclerAdapter(getActivity(), this, this,
            (item, fileInfo, position) -> handleSingleItemAction(item, fileInfo, position),
            files);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
            ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation()));
        recyclerView.setLongClickable(true);
        // clearSelection() registers the list again after a rename.
        registerForContextMenu(recyclerView);

        // The first load after the view is created starts from an empty list with the spinner.
        reloadPending = true;
        rootView = view;
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement Refreshable; any other activity gets a ClassCastException at
            // attach time.
            hostListener = (Refreshable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                       + " must implement OnLeaveFileSystemListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (WriterApplication) getActivity().getApplicationContext();
        fileSystemManager = application.documentManager;
        sortMode = readSortMode();
        // Created on the thread that runs onCreate, so posted runnables run on that thread's
        // looper and may touch views.
        handler = new Handler();
    }

    /**
     * Two menus: in multi-edit, file_menu filtered for the checked files with rename hidden;
     * otherwise the list bar, with new folder only in mode 2 and search in modes 2 and 3. It reads
     * the adapter, so it needs onCreateView to have run.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        if(adapter.isMultiEdit()) {
            inflater.inflate(R.menu.file_menu, optionsMenu);
            FileActionMenu.update(menu, adapter.getCheckedFiles(), fileSystemManager);
            optionsMenu.findItem(R.id.action_rename).setVisible(false);
        } else {
            inflater.inflate(R.menu.action_bar_file_list, optionsMenu);
            optionsMenu.findItem(R.id.action_new_folder).setVisible(application.fileListMode == 2);
            optionsMenu.findItem(R.id.action_search).setVisible(
                application.fileListMode == 2 || application.fileListMode == 3);
            SearchManager searchManager = (SearchManager)
                getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) optionsMenu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconifiedByDefault(true);
            // While the search field is open, new folder is hidden; on collapse, its visibility
            // follows the mode again.
            optionsMenu.findItem(R.id.action_search).setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        optionsMenu.findItem(R.id.action_new_folder).setVisible(
                            application.fileListMode == 2);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        optionsMenu.findItem(R.id.action_new_folder).setVisible(false);
                        return true;
                    }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Submitting a query switches to mode 3 and forces a clearing reload;
                // refreshList() then shows the search title prefix through updateTitle().
                @Override
                public boolean onQueryTextSubmit(String query) {
                    optionsMenu.findItem(R.id.action_search).collapseActionView();
                    application.fileListMode = 3;
                    application.lastSearch= query;
                    reloadPending = true;
                    refreshList();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false keeps the SearchView default; the list is not filtered while
                    // typing.
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In multi-edit, options items are first offered to the file-action handler onContextItemSelected(item). Only
        // items it rejects fall through to home and "new folder".
        if(!adapter.isMultiEdit() || !onContextItemSelected(item)) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    navigateUp();
                    return true;
                case R.id.action_new_folder:
                    clearSelection();
                    showNewFolderDialog();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Steps in order: leave multi-edit if active; in mode 2 go up one level unless the directory
     * is the root; in mode 3 return to directory mode in the same directory; other modes do
     * nothing. For example "/notes" has length 6 and goes up, while "/" has length 1 and asks the
     * host to refresh without reloading.
     */
    public void navigateUp() {
            if (adapter.isMultiEdit()) {
                adapter.endMultiEdit();
                getActivity().invalidateOptionsMenu();
                return;
            } else if (application.fileListMode == 2) {
                clearSelection();
                if (fileSystemManager.getDirectory().length() > 1) {
                    fileSystemManager.goUp();
                    reloadPending = true;
                } else {

                    if(hostListener != null) {
                        hostListener.refresh();
                    }
                    return;
                }
            } else if(application.fileListMode == 3) {
                clearSelection();
                reloadPending = true;
                application.fileListMode = 2;
            } else {
                return;
            }
            refreshList();
    }

    /**
     * Does something only while a row is in rename mode: it ends the edit, hides the keyboard and
     * registers the context menu again.
     */
    public void clearSelection() {
        if (adapter.getEditPosition() != -1) {
            adapter.setEditPosition(-1);
            adapter.notifyDataSetChanged();
            hideKeyboard();
            registerForContextMenu(recyclerView);
        }
    }

    /**
     * Called by the directory dialog after a move or transfer; the checked rows no longer match,
     * so multi-edit ends before the reload.
     */
    @Override
    public void onMoveFinished() {
        adapter.endMultiEdit();
        getActivity().invalidateOptionsMenu();
        refreshList();
    }

    @Override
    public void onDirectoryCreated() {
        refreshList();
    }

    /**
     * Also used by onOptionsItemSelected in multi-edit. Outside multi-edit, the
     * ContextMenuRecyclerView menu info gives the adapter position of the long-pressed row, and
     * its holder supplies the file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ArrayList<FileInfo> selectedFiles = new ArrayList();
        int position = -1;
        if (adapter.isMultiEdit()) {
            selectedFiles.addAll(adapter.getCheckedFiles());
        } else {
            ContextMenuRecyclerView.ContextMenuItemInfo info =
                (ContextMenuRecyclerView.ContextMenuItemInfo) item.getMenuInfo();
            FileViewHolder holder   =
                (FileViewHolder) recyclerView.findViewHolderForAdapterPosition(info.position);
            selectedFiles.add(holder.fileInfo);
            position = info.position;
        }
        return handleItemAction(item, selectedFiles, position);
    }

    /**
     * A directory row changes the directory and forces a clearing reload; the ".." entry goes up a
     * level instead. A file row becomes the current file and opens the editor.
     */
    @Override
    public void onClick(View view) {
        FileViewHolder holder = (FileViewHolder) recyclerView.getChildViewHolder(view);
        if (holder.fileInfo.isDirectory()) {
            if (holder.fileInfo.getDirectory().equals("..")) {
                fileSystemManager.goUp();
            } else {
                fileSystemManager.setDirectory(holder.fileInfo.getDirectory());
            }
            reloadPending = true;
            refreshList();
        } else {
            fileSystemManager.setCurrentFile(holder.fileInfo);
            ((FileListActivity)getActivity()).openEditor();
        }
    }

    /**
     * Outside multi-edit a long press shows no menu items; it starts multi-edit at the pressed row
     * and rebuilds the options menu. In multi-edit it shows file_menu filtered for that single
     * row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(adapter.isMultiEdit()) {
            getActivity().getMenuInflater().inflate(R.menu.file_menu, menu);
            ContextMenuRecyclerView.ContextMenuItemInfo info =
                (ContextMenuRecyclerView.ContextMenuItemInfo) menuInfo;
            FileViewHolder holder = (FileViewHolder)
                recyclerView.findViewHolderForAdapterPosition(info.position);
            FileInfo fileInfo = holder.fileInfo;
            ArrayList<FileInfo> fileInfoArray = new ArrayList();
            fileInfoArray.add(fileInfo);
            FileActionMenu.update(menu, fileInfoArray, fileSystemManager);
        } else {
            ContextMenuRecyclerView.ContextMenuItemInfo info =
                (ContextMenuRecyclerView.ContextMenuItemInfo) menuInfo;
            adapter.startMultiEdit(info.position);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Runs one listing or search; a new instance is made for each refreshList() call.
     */
    class LoadTask extends AsyncTask<Void, Void, ArrayList<FileInfo>> {

        /**
         * Pending delayed spinner start; it sets itself to null when it runs, so only a spinner
         * that is still pending gets removed.
         */
        private Runnable spinnerRunnable = null;

        private LoadTask() {}

        @Override
        protected void onPreExecute() {
            // A timed or change-triggered reload keeps the current rows on screen until the
            // results arrive; only a forced reload, or one while not logged in, empties the list
            // first.
            if (!fileSystemManager.isCurrentLoggedIn() || reloadPending) {
                // The checked set indexes the old list, so multi-edit ends when the list is emptied.
                if(adapter.isMultiEdit()) {
                    adapter.endMultiEdit();
                    getActivity().invalidateOptionsMenu();
                }
                files.clear();
                adapter.notifyDataSetChanged();
                spinnerRunnable = new Runnable(){
                    @Override public void run() {
                        if(!swipeRefresh.isRefreshing()){
                            swipeRefresh.setRefreshing(true);
                        }
                        spinnerRunnable = null;
                    }
                };
                // The 200 ms delay means loads faster than that never show the spinner.
                handler.postDelayed(spinnerRunnable, 200L);
                rootView.findViewById(R.id.no_documents).setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(Void... params) {
            // Polls every 200 ms until the file system is logged in or the task is cancelled; the
            // cancelled check also ends the wait after an interruption from onPause.
            while (!fileSystemManager.isCurrentLoggedIn() && !isCancelled()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }
            }
            // Mode 3 searches for lastSearch; every other mode lists the current directory. A
            // cancelled task returns null.
            if(!isCancelled()) {
                if(application.fileListMode == 3) {
                    return fileSystemManager.search(application.lastSearch);
                } else {
                    return fileSystemManager.listCurrentFiles();
                }
            } else {
                return null;
            }
        }

        protected void onPostExecute(final ArrayList<FileInfo> result)  {
            onLoadDone(result);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel; only the pending spinner is
         * removed, and the list and reloadPending are left as they are.
         */
        protected void onCancelled(final ArrayList<FileInfo> result) {
            onLoadCancelled(result);
        }

        protected void onLoadCancelled(final ArrayList<FileInfo> result) {
            if(spinnerRunnable != null) {
                handler.removeCallbacks(spinnerRunnable);
            }
        }

        protected void onLoadDone(final ArrayList<FileInfo> result) {
            if(spinnerRunnable != null) {
                handler.removeCallbacks(spinnerRunnable);
            }
            // The spinner is stopped 400 ms after the result arrives.
            if(swipeRefresh.isRefreshing()) {
                Runnable stopSpinner = new Runnable(){
                    @Override public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                };
                handler.postDelayed(stopSpinner, 400L);
            }
            // Copy of the rows shown before the replacement, used below to decide whether
            // multi-edit can continue.
            ArrayList<FileInfo> shownFiles = new ArrayList<FileInfo>(files);
            if(result != null) {
                files.clear();
                files.addAll(result);
                sortFiles();
                rootView.findViewById(R.id.fs_error).setVisibility(View.GONE);
                if(files.size() == 0) {
                    rootView.findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.no_documents).setVisibility(View.GONE);
                }
                if(application.fileListMode == 2 && application.listState != null &&
                    fileSystemManager.getFsKey().equals(application.listState.name) &&
                    fileSystemManager.getDirectory().equals(application.listState.path) &&
                    application.listState.sortMode == sortMode) {
                        int fileCountChange = application.listState.fileCount - files.size();
                }
            } else {
                // A null result empties the list and shows the file system error view instead of
                // the empty view.
                files.clear();
                adapter.notifyDataSetChanged();
                rootView.findViewById(R.id.fs_error).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.no_documents).setVisibility(View.GONE);
            }
            // The checked set indexes the old list, so multi-edit ends when the sorted listing
            // brings other rows; a refresh with the same files keeps the checks.
            boolean sameRows = shownFiles.size() == files.size();
            // Compares row by row with isSameFile: old [a, b] and new [a, b] keeps the checks,
            // while new [b, a] or a different length ends multi-edit.
            for(int i = 0; sameRows && i < files.size(); i++) {
                sameRows = shownFiles.get(i).isSameFile(files.get(i));
            }
            if(adapter.isMultiEdit() && !sameRows) {
                adapter.endMultiEdit();
                getActivity().invalidateOptionsMenu();
            }
            application.listState = null;
            reloadPending = false;
            // Enables pull-to-refresh again after every completed load.
            swipeRefresh.setEnabled(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter pressed down, or the IME Done action, commits the rename of the row at the
        // adapter's edit position. Returns true when consumed.
        if (event != null && event.getAction()==KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
            FileViewHolder holder = (FileViewHolder)
                recyclerView.findViewHolderForAdapterPosition(adapter.getEditPosition());
            FileInfo original = holder.fileInfo;
            String fileName = FileSystemManager.sanitizeFileName(((TextView) holder.fileNameView).getText().toString());
            FileInfo renamed;
            if(original.isDirectory()) {
                // A directory is renamed as a whole name inside the current directory. A file
                // keeps its extension, so typing "draft" for a ".txt" file gives "draft.txt".
                renamed = fileSystemManager.fileInDirectory(fileName);
            } else {
                renamed = fileSystemManager.createFileInfo(original.getDirectory(),
                    fileName + original.getExtension());
            }
            // If the sanitised name points to the same file, nothing is renamed: a toast appears
            // and edit mode ends.
            if(original.isSameFile(renamed)) {
                application.showToastFromResource(R.string.nothing_to_rename,
                    android.widget.Toast.LENGTH_SHORT);
                clearSelection();
            } else {
                RenameTask renameTask = new RenameTask(original, renamed);
                renameTask.execute();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh() {
        reloadPending = true;
        refreshList();
    }

    @Override
    public void onResume() {
        // Fetches the action bar for updateTitle(), turns on the options menu and starts the
        // one-shot 1 s and repeating 60 s refreshes plus an immediate one. From then on, every
        // change reported by the file system reloads the list.
        super.onResume();
        AppCompatActivity toolbarHost = (AppCompatActivity) getActivity();
        toolbar = toolbarHost.getSupportActionBar();
        if(toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setHomeButtonEnabled(true);
        }
        setHasOptionsMenu(true);
        fileSystemManager.getFileSystem("external").ensureConnected();
        scheduleRefreshOnce();
        scheduleRefresh();
        refreshList();
        fileSystemManager.setListener(new FileSystem.FileSystemListener() {
            @Override
            public void onChange() {
                refreshList();
            }
        });
    }

    /**
     * Renames on screen first: onPreExecute swaps original for renamed in files and re-sorts, and
     * a failed rename swaps it back. Rows are found with FileInfo.equals through indexOf.
     */
    class RenameTask extends AsyncTask<Void, Void, Boolean> {

        private FileInfo renamed;
        private FileInfo original;

        RenameTask(FileInfo original, FileInfo renamed) {
            this.original = original;
            this.renamed = renamed;
        }

        protected Boolean renameInBackground(Void... args) {
            // Returns false without calling moveFile when the target is already accessible, so an
            // existing file is not moved over.
            return !fileSystemManager.isAccessible(renamed) &&
                fileSystemManager.moveFile(original, renamed);
        }

        protected void onRenameDone(Boolean result) {
            if (result) {
                // If the renamed file was the current file, the current file now points to the new
                // name.
                if(original.isSameFile(fileSystemManager.getCurrentFile())) {
                    fileSystemManager.setCurrentFile(renamed);
                }
                application.showToastFromResource(R.string.file_renamed,
                    android.widget.Toast.LENGTH_SHORT);
            } else {
                int changedFileIndex = files.indexOf(renamed);
                if(changedFileIndex != -1) {
                    files.set(changedFileIndex, original);
                    sortFiles();
                }
                application.showToastFromResource(R.string.rename_error,
                    android.widget.Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onPreExecute() {
            clearSelection();
            int changedFileIndex = files.indexOf(original);
            if(changedFileIndex != -1) {
                files.set(changedFileIndex, renamed);
                sortFiles();
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return renameInBackground(args);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            onRenameDone(result);
        }
    }

    /**
     * Deletes the targets one by one and stops at the first failure, returning false. The list
     * only drops rows when every delete succeeded.
     */
    class DeleteTask extends AsyncTask<Void, Void, Boolean> {

        private List<FileInfo> targets;

        DeleteTask(List<FileInfo> targets) {
            this.targets = targets;
        }

        protected Boolean deleteInBackground(Void... args) {
            for(FileInfo target : targets) {
                if(!fileSystemManager.deleteFile(target)) {
                    return false;
                }
            }
            return true;
        }

        protected void onDeleteDone(Boolean result) {
            if (result) {
                // If any deleted file is the current file, the current file is cleared.
                FileInfo currentFile = fileSystemManager.getCurrentFile();
                for(FileInfo target : targets) {
                    if(currentFile != null && currentFile.isSameFile(target)) {
                        fileSystemManager.setCurrentFile(null);
                        break;
                    }
                }
                // The checked set indexes the old list, so multi-edit ends as after a move.
                adapter.endMultiEdit();
                getActivity().invalidateOptionsMenu();
                // Rows are removed by equals; the empty view appears only when this removal leaves
                // no rows.
                if(files.removeAll(targets)) {
                    adapter.notifyDataSetChanged();
                    if (files.size() == 0) {
                        rootView.findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
                    }
                }
                application.showToast(getResources().getString(R.string.file_deleted_text),
                    android.widget.Toast.LENGTH_SHORT);
            } else {
                application.showToast(getResources().getString(R.string.file_not_deleted_text),
                    android.widget.Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return deleteInBackground(args);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            onDeleteDone(result);
        }
    }
}
