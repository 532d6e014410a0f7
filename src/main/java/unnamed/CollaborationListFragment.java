/*
 * Shows the signed-in user's collaboration texts from Firebase Realtime Database in a
 * swipe-to-refresh list, and lets the user open, share, delete, reactivate or take back each one.
 * loadTexts starts a round by reading the user's owners entry once, then reads each listed text's
 * metadata and merges it into texts. pendingRequests counts the reads still running. When it
 * returns to zero, removeStale drops entries whose ids were not seen in that round and calls
 * applyFilter. onResume either starts a cache read task or loads directly, then schedules a
 * 30-second reload that onPause cancels. Submitting a search puts the list in filter mode, and
 * back or a dialog cancel returns it to the full list.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.firebase.CollaborationHelper;
import net.ia.iawriter.firebase.CollaborationHelper.FirebaseText;

/**
 * Lists the texts shared for collaboration. Ids come from the signed-in user's "owners" entry, and
 * each text comes from its "metadata" entry. The working list is texts; shownTexts is the list the
 * adapter shows, and applyFilter rebuilds it from texts.
 */
public class CollaborationListFragment extends ListFragment implements
    AbsListView.OnScrollListener,
    SwipeRefreshLayout.OnRefreshListener,
    DirectorySelectDialog.CancelListener,
    DirectorySelectDialog.SelectionListener {

    public static final Object sLock = new Object();

    /**
     * Application object shared with other screens; it holds fileListMode, lastSearch,
     * otherActivityStarted, the collaboration helper and the document manager this fragment uses.
     */
    private WriterApplication app;
    private FileSystemManager navigator;
    private Menu menu;

    private CollaborationAdapter adapter;

    private Refreshable listener;

    private ListView listView;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private Handler handler;
    /**
     * Counts Firebase single-value reads in flight: one for the owners list plus one per text id.
     * It is incremented before each read is registered and decremented in both onDataChange and
     * onCancelled, so a failed read still lets a round finish.
     */
    private int pendingRequests = 0;
    /**
     * Limits the automatic sign-in launch to once per fragment instance; after that, sign-in
     * starts only when the user taps the please-log-in view.
     */
    private boolean loginPrompted = false;

    /**
     * Delayed runnable that turns the spinner on if the first load of an empty list takes longer
     * than 200 ms. It sets this field to null when it runs, and removeStale or a failed owners
     * read removes it while it is still pending, so a fast load never shows the spinner.
     */
    private Runnable refreshRunnable = null;

    FirebaseAuth auth;
    private DatabaseReference database;

    private ArrayList<FirebaseText> shownTexts = new ArrayList<>();
    /**
     * Null until a round starts or setTexts supplies a list; loadTexts creates it before any read
     * can touch it.
     */
    private ArrayList<FirebaseText> texts = null;
    /**
     * Ids confirmed by the current round. removeStale keeps only texts whose id appears here.
     */
    private ArrayList<String> textIds = new ArrayList<>();

    private ActionBar actionBarController;

    /**
     * Each run reloads and then posts the next run, so a reload happens every 30 seconds until the
     * handler's callbacks are removed. The runnable is not kept, so only
     * removeCallbacksAndMessages(null), as in onPause(), stops it. Each call starts its own chain.
     */
    private void scheduleRefresh() {
        final Runnable r = new Runnable() {
            public void run() {
                loadTexts();
                scheduleRefresh();
            }
        };
        handler.postDelayed(r, 30 * 1000);
    }

    /**
     * The title is the plain name when fileListMode is 4 and carries the search label prefix
     * otherwise. The span applies the action bar style over the whole string. This returns early
     * until onResume() has set actionBarController.
     */
    private void updateTitle() {

        if (actionBarController == null) {
            return;
        }
        Spannable title = null;

        if (app.fileListMode == 4) {
            title = new SpannableString(app.getString(R.string.firebase_fs_name_short));
        }
        else {
            title = new SpannableString(getString(R.string.search) + ": " + app.getString(R.string.firebase_fs_name_short));

        }

        title.setSpan(new TextAppearanceSpan(getActivity(), R.style.ActionBarTitle),
            0,
            title.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBarController.setTitle(title);
    }

    /**
     * Rebuilds shownTexts in place rather than replacing it, because the adapter holds that same
     * list object. Requires texts to be non-null. An empty texts shows the no-documents view,
     * which only loadTexts hides again. When fileListMode is 5, only texts whose content contains
     * lastSearch, ignoring case, are kept.
     */
    private void applyFilter() {

        shownTexts.clear();
        if (texts.size() == 0){
            rootView.findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
        }
        else if (app.fileListMode == 5) {
            ArrayList<FirebaseText> temp = new ArrayList<>();
            for (FirebaseText text : texts) {
                if (text.content.toLowerCase().contains(app.lastSearch.toLowerCase())) {
                    temp.add(text);
                }
            }
            shownTexts.addAll(temp);
        } else {
            shownTexts.addAll(texts);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Does nothing until the last read of a round has answered (pendingRequests is 0). It then
     * cancels the pending spinner runnable, turns a running spinner off after 400 ms, and prunes
     * texts. Example: texts [A, B, C] with textIds [C, A] leaves [A, C], keeping the existing
     * order. Finally it rebuilds the shown list.
     */
    private void removeStale(){
        if (pendingRequests == 0){
            if (refreshRunnable != null) {
                handler.removeCallbacks(refreshRunnable);
            }
            if (swipeRefresh.isRefreshing()) {
                final Runnable r = new Runnable() {
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                };
                handler.postDelayed(r, 400);
            }
            // texts is non-null here because loadTexts creates it before registering any read
            // whose callback leads to this method.
            Iterator<FirebaseText> itr = texts.iterator();
            while (itr.hasNext())
            {
                FirebaseText text = itr.next();
                boolean remove = true;
                for (String textId: textIds) {
                    if (textId.equals(text.id)) {remove = false; break;}
                }
                if (remove) {itr.remove();}
            }
            applyFilter();
        }
    }

    /**
     * Starts one refresh round from onResume, setTexts, a swipe or the 30-second timer. It first
     * redraws the current list and hides all four status views, then either issues the owners read
     * or handles the signed-out case. It also invalidates the options menu, but only while the
     * search view is absent or iconified.
     */
    private void loadTexts() {

        if (texts == null) {
            texts = new ArrayList<>();
        }

        textIds.clear();
        // applyFilter sets no_documents visible when texts is empty, and the next lines hide it
        // again. So an empty list shows that view only after a round finishes, through
        // removeStale.
        applyFilter();
        updateTitle();
        rootView.findViewById(R.id.no_documents).setVisibility(View.GONE);
        rootView.findViewById(R.id.fs_error).setVisibility(View.GONE);
        rootView.findViewById(R.id.please_log_in).setVisibility(View.GONE);
        rootView.findViewById(R.id.not_online).setVisibility(View.GONE);


        // While a round is still pending, a new call issues no reads and falls into the else
        // branch. Because the user is signed in, that branch only stops the spinner.
        if (auth.getCurrentUser() != null && pendingRequests == 0) {
            // user is already signed in, fetch their list of texts
            if (texts.isEmpty()) {
                // The delayed spinner is used only when nothing is cached, so a list that already
                // has rows refreshes without it.
                refreshRunnable = new Runnable() {
                    public void run() {
                        if (!swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(true);
                        }
                        refreshRunnable = null;
                    }
                };
                handler.postDelayed(refreshRunnable, 200);
            }
            final ValueEventListener ownersListener = new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // This accounts for the owners read itself. The per-id increments below happen
                    // before removeStale at the end, so the round cannot finish early. Example:
                    // three ids move the counter 1→0→3, then 2, 1 and 0 as the metadata reads
                    // answer, and only the last one prunes. With no children the counter is 0 at
                    // once, and every text is pruned.
                    pendingRequests--;
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // Each owners child's value is a text id; the child key is a separate
                        // entry key, which deleteText uses.
                        final String textId = ds.getValue(String.class);
                        final ValueEventListener textListener = new ValueEventListener() {
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                pendingRequests--;

                                // get meta data for text
                                final CollaborationHelper.FirebaseText text = dataSnapshot.getValue(CollaborationHelper.FirebaseText.class);

                                // Missing metadata yields null. Its id is then never added to
                                // textIds, so removeStale drops that text at the end of the round.
                                if (text != null) {
                                    // The metadata object carries no id of its own, so it is taken
                                    // from the owners entry that referenced it.
                                    text.id = textId;
                                    // insert text into texts list
                                    boolean found = false;
                                    // update existing entry
                                    for (final ListIterator<CollaborationHelper.FirebaseText> it = texts.listIterator(); it.hasNext(); ) {
                                        final CollaborationHelper.FirebaseText existing = it.next();
                                        // A known id is replaced in place, keeping its position;
                                        // only ids not yet present are inserted at the front.
                                        if (existing.id.equals(text.id)) {
                                            it.set(text);
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (!found) {
                                        // put in front of list
                                        texts.add(0, text);
                                    }

                                    // Recording the id here marks the text as still owned, so
                                    // removeStale keeps it.
                                    textIds.add(0, text.id);
                                    // When changed is set, the helper reloads the text, and its
                                    // content and changed flag are written back to the metadata
                                    // entry. The loaded object then replaces the entry in texts.
                                    if (text.changed) {
                                        // text has changed, load its content
                                        app.collaborationHelper.loadText(text, new CollaborationHelper.TextCallback() {
                                            public void onTextLoaded(CollaborationHelper.FirebaseText loadedText) {
                                                if (loadedText == null) return;
                                                database.child("texts").child(loadedText.id).child("metadata").child("content").setValue(loadedText.content);
                                                database.child("texts").child(loadedText.id).child("metadata").child("changed").setValue(loadedText.changed);

                                                for (final ListIterator<CollaborationHelper.FirebaseText> it = texts.listIterator(); it.hasNext(); ) {
                                                    final CollaborationHelper.FirebaseText existing = it.next();
                                                    if (existing.id.equals(loadedText.id)) {
                                                        it.set(loadedText);
                                                        break;
                                                    }
                                                }

                                                // While reads are pending, the notify is skipped
                                                // because removeStale re-filters and notifies when
                                                // the round ends.
                                                if (pendingRequests == 0) {
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    }
                                }
                                removeStale();
                            }

                            // A failed metadata read still counts down, so the round can finish.
                            // That text's id is not recorded, so it is pruned.
                            public void onCancelled(DatabaseError databaseError) {
                                pendingRequests--;
                                removeStale();
                            }
                        };
                        if (textId != null) {
                            pendingRequests++;
                            database.child("texts").child(textId).child("metadata").addListenerForSingleValueEvent(textListener);
                        }
                    }
                    removeStale();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed owners read shows the error view and stops the spinner without
                    // pruning, so the list keeps its previous contents.
                    rootView.findViewById(R.id.fs_error).setVisibility(View.VISIBLE);
                    pendingRequests--;
                    if (refreshRunnable != null) handler.removeCallbacks(refreshRunnable);
                    swipeRefresh.setRefreshing(false);
                }
            };
            pendingRequests++;
            // Reads the owners entry under the current user's uid.
            database.child("owners").child(auth.getCurrentUser().getUid()).addListenerForSingleValueEvent(ownersListener);
        }
        else {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                if (HttpUtils.isNetworkAvailable()) {
                    rootView.findViewById(R.id.please_log_in).setVisibility(View.VISIBLE);
                    // Repeat calls, such as from the 30-second timer, keep showing the prompt view
                    // but do not relaunch sign-in.
                    if (!loginPrompted) {
                        loginPrompted = true;
                        CollaborationHelper.startSignIn(app, (AppCompatActivity) getActivity());
                    }
                } else {
                    rootView.findViewById(R.id.not_online).setVisibility(View.VISIBLE);
                }
            }
        }
        SearchView searchView = null;

        if (menu != null) {
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        }

        // The menu is rebuilt only when no search view is expanded.
        if (searchView == null || searchView.isIconified()) {
            getActivity().invalidateOptionsMenu();
        }
    }


    /**
     * The view must carry a CollaborationAdapter.ViewHolder tag; it is either the row's menu
     * button or, through a long press, the context_menu_button found in the row. Remove, take back
     * and reactivate change server data, so they first check the network and show a toast when
     * offline. Open and share do not check.
     */
    private void showContextMenu(View view) {

        final CollaborationAdapter.ViewHolder holder = (CollaborationAdapter.ViewHolder) view.getTag();
        PopupMenu popup = new PopupMenu(getActivity(), view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_open:
                        openText(holder.item);
                        break;
                    case R.id.action_take_back:
                        if (!HttpUtils.isNetworkAvailable()) {
                            app.showToast(getResources().getString(R.string.collaboration_not_online), Toast.LENGTH_SHORT);
                            break;
                        }
                        takeBackText(holder.item);
                        break;
                    case R.id.action_reactivate:

                        if (!HttpUtils.isNetworkAvailable()) {
                            app.showToast(getResources().getString(R.string.collaboration_not_online), Toast.LENGTH_SHORT);
                            break;
                        }
                        reactivateText(holder.item);
                        break;
                    case R.id.action_share:

                        // otherActivityStarted is set before leaving for another activity, as openText
                        // also does.
                        app.otherActivityStarted = true;
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // Uses the same link form as openText: a fixed editor address followed by
                        // "#" and the text id.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://editor.collab.example/#" + holder.item.id);
                        sendIntent.setType("text/plain");
                        CollaborationListFragment.this.startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.collaboration_share)));

                        break;
                    case R.id.action_remove:
                        if (!HttpUtils.isNetworkAvailable()) {
                            app.showToast(getResources().getString(R.string.collaboration_not_online), Toast.LENGTH_SHORT);
                            break;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        Spannable title = new SpannableString(CollaborationListFragment.this.getText(R.string.delete_dialog_title));
                        // The styled dialog title is applied only on API 16 and later; older
                        // devices get the plain title.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            title.setSpan(new TextAppearanceSpan(getActivity(), R.style.DialogTitle), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        builder.setTitle(title);

                        builder.setMessage(getResources().getString(R.string.collaboration_delete_dialog_text));
                        builder.setNegativeButton(R.string.button_cancel, null);
                        // deleteText runs only from the positive button, after the user confirms.
                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteText(holder.item);
                            }
                        });
                        builder.show();
                        break;
                }
                return true;
            }
        });

        popup.inflate(R.menu.collaboration_menu);

        // Exactly one of take back and reactivate is shown, chosen by the text's locked flag.
        popup.getMenu().findItem(R.id.action_take_back).setVisible(!holder.item.locked);
        popup.getMenu().findItem(R.id.action_reactivate).setVisible(holder.item.locked);

        popup.show();
    }

    /**
     * Stops the spinner and removes every pending handler post, which ends the 30-second refresh
     * chain and any spinner runnables. It also clears app.lastSharedTextId.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        handler.removeCallbacksAndMessages(null);
        app.lastSharedTextId = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Saves texts to a per-user cache file named by the user id plus "_collab.json". onResume() reads it
     * back when texts is still null.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (auth.getCurrentUser() != null) {
            CacheWriteTask task = new CacheWriteTask(auth.getCurrentUser().getUid() + "_collab.json", texts);
            task.execute();
        }
    }

    /**
     * The layout is inflated with a theme chosen from the day, night and abyss settings, by
     * cloning the inflater with a themed context. The adapter is bound to shownTexts, so that list
     * must only be changed in place, never reassigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int theme = R.style.WriterAppThemeDay;
        if (app.isNightMode()) {
            if (app.isNightModeAbyss()) {
                theme = R.style.WriterAppThemeAbyss;
            } else {
                theme = R.style.WriterAppThemeNight;
            }
        }

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), theme);
        // clone the inflater using the ContextThemeWrapper
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.fragment_collaboration_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        listView = (ListView) view.findViewById(android.R.id.list);

        View.OnClickListener openOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CollaborationAdapter.ViewHolder viewHolder = (CollaborationAdapter.ViewHolder) view.getTag();
                openText(viewHolder.item);
            }
        };

        View.OnClickListener menuOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContextMenu(view);
            }
        };

        adapter = new CollaborationAdapter(getActivity(), shownTexts, openOnClickListener, menuOnClickListener);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        rootView = view;

        rootView.findViewById(R.id.please_log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(FirebaseAuth.getInstance().getCurrentUser() == null) {
                    CollaborationHelper.startSignIn(app, (AppCompatActivity) getActivity());
                }
            }
        });

        return rootView;
    }

    /**
     * The host activity must implement Refreshable; onBackNavigation calls its refresh() when back
     * is pressed on the unfiltered list.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (Refreshable) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnLeaveFileSystemListener");
        }
    }

    /**
     * Creates the handler, the auth and database handles and the application references before
     * onCreateView and onResume use them. The handler is created on the main thread, so its posts
     * run on the UI thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (WriterApplication) getActivity().getApplicationContext();
        navigator = app.documentManager;

        handler = new Handler();

        auth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * The menu is kept so loadTexts can find the search view later. Without this callback, menu
     * stays null and loadTexts always invalidates the options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu _menu, MenuInflater inflater) {
        menu = _menu;
        inflater.inflate(R.menu.action_bar_collaboration_list, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Assumes current activity is the searchable activity
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        searchView.setIconifiedByDefault(true); // iconify the widget by default


        // Filtering happens only on submit. The view collapses, the query is stored in
        // app.lastSearch, and fileListMode becomes 5, which applyFilter treats as filter mode. A
        // submit is ignored while texts is null.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            public boolean onQueryTextSubmit(String query) {

                // collapse the search view
                menu.findItem(R.id.action_search).collapseActionView();

                // apply search query to texts
                if (texts != null) {
                    app.fileListMode = 5;
                    app.lastSearch = query;

                    applyFilter();

                    updateTitle();
                }
                return true;
            }
        });

    }

    /**
     * Tapping a row opens its text, the same way the row's open listener does.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        CollaborationAdapter.ViewHolder viewHolder = (CollaborationAdapter.ViewHolder) view.getTag();
        openText(viewHolder.item);
    }

    /**
     * Ignored when isAdded() returns false. Otherwise it replaces the working list and starts a reload
     * round.
     */
    public void setTexts(ArrayList<FirebaseText> texts) {
        if (!isAdded()) return;

        this.texts = texts;
        loadTexts();
    }

    public void openText(FirebaseText text) {

        app.otherActivityStarted = true;
        // The link is a fixed editor address with the text id as its fragment; it opens in
        // whatever app handles the link.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://editor.collab.example/#" + text.id));
        startActivity(intent);
    }

    /**
     * The Up button is handled by onBackNavigation, so it first leaves search mode and only then
     * asks the host to refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackNavigation();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Called when the directory dialog from takeBackText is cancelled. It returns fileListMode to
     * 4, so any search filter is dropped and the full list is shown.
     */
    @Override
    public void onCancel() {
        app.fileListMode = 4;
        applyFilter();
        updateTitle();
    }


    /**
     * Back first leaves search mode (fileListMode 5 to 4) and shows the full list. Only from the
     * unfiltered list does it ask the host to refresh.
     */
    public void onBackNavigation() {
        if (app.fileListMode == 5) {
            app.fileListMode = 4;
            applyFilter();
            updateTitle();
        } else {
            if (listener != null) {
                listener.refresh();
            }
        }
    }

    /**
     * Removes the text from the server and from both lists at once, without waiting for the
     * server. The owners read deletes every owner entry whose value equals the text id, and errors
     * from that read are ignored. shownTexts loses every match, while texts stops at the first.
     */
    public void deleteText(final FirebaseText text) {

        if (auth.getCurrentUser() != null) {
            final ValueEventListener ownersListener = new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {

                    for (DataSnapshot ds : dataSnapshot.getChildren()) {

                        final String textId = ds.getValue(String.class);
                        // The entry key is needed to remove the owners child; its value is only
                        // compared with the text id.
                        final String ownerId = ds.getKey();

                        if (ownerId != null && textId != null && textId.equals(text.id)) {
                            database.child("owners").child(auth.getCurrentUser().getUid()).child(ownerId).removeValue();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };

            database.child("owners").child(auth.getCurrentUser().getUid()).addListenerForSingleValueEvent(ownersListener);
            // Removes the whole text node, metadata included, without waiting for the owners read
            // above to answer.
            database.child("texts").child(text.id).removeValue();


            Iterator<FirebaseText> itr = shownTexts.iterator();
            while (itr.hasNext())
            {
                FirebaseText currentText = itr.next();
                if (currentText.id.equals(text.id)) {itr.remove();}
            }

            itr = texts.iterator();
            while (itr.hasNext())
            {
                FirebaseText currentText = itr.next();
                if (currentText.id.equals(text.id)) {itr.remove(); break;}
            }

            adapter.notifyDataSetChanged();
            app.showToast(getResources().getString(R.string.collaboration_removed), Toast.LENGTH_SHORT);
        }
        else {
            app.showToast(getResources().getString(R.string.collaboration_remove_error), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Clears locked on the server and on the matching object in texts. shownTexts holds the same
     * object references, so the shown row changes once the adapter is notified.
     */
    public void reactivateText(final FirebaseText text) {

        if (auth.getCurrentUser() != null) {
            database.child("texts").child(text.id).child("metadata").child("locked").setValue(false);

            for (CollaborationHelper.FirebaseText existingText : texts) {
                if (existingText.id.equals(text.id)) {
                    existingText.locked = false;
                    break;
                }
            }

            adapter.notifyDataSetChanged();
            app.showToast(getResources().getString(R.string.collaboration_reactivated), Toast.LENGTH_SHORT);
        }
        else {
            app.showToast(getResources().getString(R.string.collaboration_reactivate_error), Toast.LENGTH_SHORT);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A long press opens the same popup, anchored at the row's menu button; that button must
        // carry the ViewHolder tag that showContextMenu reads.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                showContextMenu(view.findViewById(R.id.context_menu_button));
                return true;
            }
        });
    }

    /**
     * The helper loads the text's current content first. Content and changed are then written back
     * and the entry in texts is replaced, as in loadTexts. Next, the navigator is pointed at the
     * text's source file system and directory, falling back to "documents" and "/". Finally, a
     * DirectorySelectDialog opens with this fragment as both its cancel and selection listener. If
     * the load yields null, only an error toast is shown.
     */
    public void takeBackText(CollaborationHelper.FirebaseText text) {
        app.collaborationHelper.loadText(text, new CollaborationHelper.TextCallback() {
            @Override
            public void onTextLoaded(CollaborationHelper.FirebaseText text) {
                if (text != null) {
                    database.child("texts").child(text.id).child("metadata").child("content").setValue(text.content);
                    database.child("texts").child(text.id).child("metadata").child("changed").setValue(text.changed);

                    for (final ListIterator<CollaborationHelper.FirebaseText> it = texts.listIterator(); it.hasNext(); ) {
                        final CollaborationHelper.FirebaseText existing = it.next();
                        if (existing.id.equals(text.id)) {
                            it.set(text);
                            break;
                        }
                    }

                    if (pendingRequests == 0) {
                        adapter.notifyDataSetChanged();
                    }

                    // A null or empty source file system selects "documents" at "/". A known file
                    // system with no directory starts at "/".
                    String sourceFs = text.getSourceFs();
                    if (sourceFs != null && sourceFs.length() > 0) {
                        navigator.setFileSystem(sourceFs);

                        String sourceDirectory = text.getSourceDirectory();
                        if (sourceDirectory != null && sourceDirectory.length() > 0) {
                            navigator.setDirectory(sourceDirectory);
                        } else {
                            navigator.setDirectory("/");
                        }
                    } else {
                        navigator.setFileSystem("documents");
                        navigator.setDirectory("/");
                    }

                    DirectorySelectDialog dialog = DirectorySelectDialog.newInstance(text, CollaborationListFragment.this, CollaborationListFragment.this);
                    dialog.show(getActivity().getFragmentManager(), "take_back_dialog");
                } else {
                    app.showToast(getResources().getString(R.string.collaboration_take_back_error), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Sets locked on the server when signed in. The editor is opened either way, with fileListMode
     * set to 2 first.
     */
    @Override
    public void onSelected(FirebaseText text) {

        if (auth.getCurrentUser() != null) {
            database.child("texts").child(text.id).child("metadata").child("locked").setValue(true);
        }
        else {
            app.showToast(getResources().getString(R.string.collaboration_take_back_error), Toast.LENGTH_SHORT);
        }

        // fileListMode becomes 2 and the editor opens even when the user is signed out and the
        // lock was not written.
        app.fileListMode = 2;
        ((FileListActivity) getActivity()).openEditor();
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // disable swipe refresh if the list is not at the start
        int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
            0 : listView.getChildAt(0).getTop();
        // Refresh is allowed only at the very top. Example: firstVisibleItem 0 with its top at -12
        // px, so partly scrolled, disables it; a top of 0 enables it.
        swipeRefresh.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * A swipe starts a new round; while one is still pending it only stops the spinner.
     */
    @Override
    public void onRefresh() {
        loadTexts();
    }

    @Override
    public void onResume() {
        super.onResume();

        actionBarController = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBarController != null) {
            actionBarController.setDisplayHomeAsUpEnabled(true);
            actionBarController.setHomeButtonEnabled(true);
        }

        // Registered on each resume so this fragment's action bar menu and search view are
        // created.
        setHasOptionsMenu(true);

        navigator.getFileSystem("external").ensureConnected();

        // The cache is read only when nothing is loaded yet and a user is signed in. In every
        // other case the list loads directly from Firebase.
        if (texts == null && auth.getCurrentUser() != null) {
            ReadCollaborationTextTask task = new ReadCollaborationTextTask(this, auth.getCurrentUser().getUid() + "_collab.json");
            task.execute();
        }
        else {
            loadTexts();
        }

        // Each resume starts one new refresh chain; onPause clears every handler post, so earlier
        // chains do not pile up.
        scheduleRefresh();
    }
}
