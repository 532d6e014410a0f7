/*
 * Drives the shared texts list in FileListActivity against Firebase auth and database. It covers
 * sign-in through request 125, loading and caching the user's texts, the periodic refresh and
 * search, opening and sharing the web editor link, taking a text back into a folder, reactivating
 * it and removing it. setUp builds the activity with AsyncTask work running inline. The static
 * helpers idle, read, pickPopupItem, openSharedTexts and rows are also used by
 * CollaborationGateTest. read turns the database's single-value callback into a direct return by
 * idling the main looper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.filesystem.FileInfo;
import net.ia.iawriter.firebase.CollaborationHelper.FirebaseCheckpoint;
import net.ia.iawriter.firebase.CollaborationHelper.FirebaseText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared texts through the storage list's "shared texts" row: sign-in, the list and its cache, the web editor, taking a text back. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationListTest {
    private WriterApplication app;
    private DatabaseReference db;
    /**
     * Kept so tests can cycle the activity's lifecycle, which makes the list reload.
     */
    private ActivityController<FileListActivity> controller;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        db = FirebaseDatabase.getInstance().getReference();
        controller = Robolectric.buildActivity(FileListActivity.class).setup();
        // Drops intents started during setup, so each test sees only its own.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Runs every task queued on the main looper, including database and auth callbacks, before
     * returning.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the "shared texts" row of the storage list. */
    static ListView openSharedTexts(FileListActivity activity) {
        // Clicks the row whose FileSystem key is "firebase", then idles. After the click the same
        // list id holds the shared texts, so the view is looked up again.
        ListView storages = activity.findViewById(android.R.id.list);
        for (int i = 0; i < storages.getCount(); i++) {
            if (((FileSystem) storages.getItemAtPosition(i)).getKey().equals("firebase")) {
                storages.getChildAt(i).performClick();
            }
        }
        idle();
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Reads each row's FirebaseText content in adapter order, so asserts check the sort order too.
     */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((FirebaseText) list.getItemAtPosition(i)).content);
        }
        return rows;
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    /**
     * Signs in anonymously. The uid is only there after the looper idles.
     */
    private String signIn() {
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Opens the row's ⋮ menu and picks an item; returns the ids of the items shown. */
    private static List<Integer> rowMenu(ListView list, int row, int itemId) {
        // Taps the row's menu button, then picks from the popup that it shows.
        list.getChildAt(row).findViewById(R.id.context_menu_button).performClick();
        return pickPopupItem(itemId);
    }

    /** Picks the item from the popup menu last shown, if it is shown; returns the ids of the items shown. */
    static List<Integer> pickPopupItem(int itemId) {
        // Reads the item ids from the ListView found inside the latest popup's content. The item
        // is clicked by its index only if it is present, and the popup is always dismissed.
        // Callers can therefore assert from the returned ids whether an item was offered.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            ids.add(((MenuItem) menu.getItemAtPosition(i)).getItemId());
        }
        if (ids.contains(itemId)) menu.performItemClick(null, ids.indexOf(itemId), 0);
        popup.dismiss();
        idle();
        return ids;
    }

    /**
     * The value goes into a list because the anonymous listener can only write through an
     * effectively final local. idle delivers the callback. A cancelled read leaves the list empty,
     * so get(0) throws and the test fails.
     */
    public static <T> T read(DatabaseReference ref, Class<T> type) {
        List<T> value = new ArrayList<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value.add(snapshot.getValue(type));
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value.get(0);
    }

    /**
     * Depth-first search of the view tree for the first ListView. A view that is neither a
     * ListView nor a ViewGroup gives null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void signInListRefreshAndSearch() {
        FileListActivity activity = controller.get();
        // Keeps the active network so it can be put back after simulating offline.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the list shows the offline notice and starts no sign-in.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openSharedTexts(activity);
        assertEquals(View.VISIBLE, view(R.id.not_online).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back online, a pull reloads: the sign-in screen opens once, for request 125.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Calls the fragment's refresh directly, as a pull would.
        CollaborationListFragment fragment = (CollaborationListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.onRefresh();
        idle();
        assertEquals(View.GONE, view(R.id.not_online).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.please_log_in).getVisibility());
        // Back online but signed out, the reload shows the log-in notice and starts sign-in for
        // result 125.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(125, signIn.requestCode);
        Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup();
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // These texts are created after sign-in, and cycling the activity from pause through
        // resume reloads the list with them.
        app.collaborationHelper.createText(new FirebaseText(uid, "documents", "/", "Shopping list"));
        app.collaborationHelper.createText(new FirebaseText(uid, "documents", "/", "Meeting notes"));
        controller.pause().stop().restart().start().resume();
        idle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(View.GONE, view(R.id.please_log_in).getVisibility());
        // The newest text comes first: Meeting notes was created after Shopping list.
        assertEquals(Arrays.asList("Meeting notes", "Shopping list"), rows(list));
        assertEquals("Meeting notes", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // Another device shares a text; the list picks it up within 30 seconds.
        app.collaborationHelper.createText(new FirebaseText(uid, "documents", "/", "Packing list"));
        // Advancing the looper by 30 s runs the list's periodic reload, which puts the new text at
        // the top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList("Packing list", "Meeting notes", "Shopping list"), rows(list));

        // The search box keeps the texts that contain the query, ignoring case; back leaves search.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // The query is uppercase while the texts are lowercase, so the match has to ignore case.
        // Meanwhile the title switches to the search form.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("LIST", true);
        idle();
        assertEquals(Arrays.asList("Packing list", "Shopping list"), rows(list));
        assertEquals("Search: Shared", toolbar.getTitle().toString());
        // Back leaves search and shows all three texts again.
        activity.onBackPressed();
        assertEquals(3, rows(list).size());
    }

    @Test
    public void openShareAndRebuildChangedText() {
        String uid = signIn();
        String id = app.collaborationHelper.createText(new FirebaseText(uid, "documents", "/", "Hello"));
        // The web editor's edits: a checkpoint at revision A1 and one later revision.
        DatabaseReference text = db.child("texts").child(id);
        // Builds the web editor's data: a checkpoint at A1 holding the whole text, and history
        // operation lists A0 to A2. The list must apply only the revisions after the checkpoint.
        // For example, A2's [6, -5, "world"] keeps "Hello ", drops the next five characters and
        // inserts "world", so "Hello there" becomes "Hello world".
        FirebaseCheckpoint checkpoint = new FirebaseCheckpoint();
        checkpoint.id = "A1";
        checkpoint.o = Arrays.asList("Hello there");
        text.child("checkpoint").setValue(checkpoint);
        text.child("history").child("A0").child("o").setValue(Arrays.asList("Hello"));
        text.child("history").child("A1").child("o").setValue(Arrays.asList(5L, " there"));
        text.child("history").child("A2").child("o").setValue(Arrays.asList(6L, -5L, "world"));
        // The changed flag leads the list to rebuild the text, write the result into
        // metadata.content and clear the flag, as asserted below.
        text.child("metadata").child("changed").setValue(true);

        ListView list = openSharedTexts(controller.get());
        assertEquals(Arrays.asList("Hello world"), rows(list));
        assertEquals("Hello world", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        FirebaseText stored = read(db.child("texts").child(id).child("metadata"), FirebaseText.class);
        assertEquals("Hello world", stored.content);
        assertFalse(stored.changed);

        // Tapping the row opens the web editor at the same URL that sharing sends.
        list.getChildAt(0).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://editor.collab.example/#" + id, view.getDataString());

        // Share wraps an ACTION_SEND carrying the link in a chooser; the inner intent is the
        // chooser's EXTRA_INTENT.
        rowMenu(list, 0, R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://editor.collab.example/#" + id, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void takeBackIntoFolderThenReactivateAndRemove() {
        String uid = signIn();
        // A real subfolder, so the folder picker has an entry besides "..".
        assertTrue(new File(app.getFilesDir(), "Notes/Ideas").mkdirs());
        String id = app.collaborationHelper.createText(new FirebaseText(uid, "documents", "/Notes", "Plan for Monday"));
        ListView list = openSharedTexts(controller.get());

        // Take back is offered while the text is unlocked. Picking it opens a folder picker that
        // starts at the text's source folder, /Notes.
        assertTrue(rowMenu(list, 0, R.id.action_take_back).contains(R.id.action_take_back));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView path = dialog.findViewById(R.id.directory);
        ListView folders = dialog.findViewById(R.id.directory_list);
        assertEquals("/Notes", path.getText().toString());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < folders.getCount(); i++) {
            names.add(((FileInfo) folders.getItemAtPosition(i)).getVisibleName());
        }
        assertEquals(Arrays.asList("..", "Ideas"), names);
        // Tapping ".." moves the picker up to the root, and confirming there takes the text into
        // "/".
        folders.getAdapter().getView(0, null, folders).performClick();
        idle();
        assertEquals("/", path.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Taking the text back locks it in the database and opens the editor on its content, with
        // the root as the current folder.
        assertTrue(read(db.child("texts").child(id).child("metadata"), FirebaseText.class).locked);
        Intent editorIntent = shadowOf(app).getNextStartedActivity();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup().get();
        assertEquals("Plan for Monday", ((TextView) editor.findViewById(R.id.editor)).getText().toString());
        assertEquals("/", app.documentManager.getDirectory());

        // Back in the list the text is locked: it offers reactivate instead of take back.
        controller.pause().stop().restart().start().resume();
        // After the lifecycle cycle and back, the shared texts row is opened again, so the list
        // reloads with the locked state.
        controller.get().onBackPressed();
        idle();
        list = openSharedTexts(controller.get());
        // A locked text offers reactivate instead of take back, and picking reactivate unlocks it.
        assertFalse(rowMenu(list, 0, R.id.action_reactivate).contains(R.id.action_take_back));
        assertFalse(read(db.child("texts").child(id).child("metadata"), FirebaseText.class).locked);

        // Removing after confirmation deletes both the text node and the owner's node and empties
        // the list.
        rowMenu(list, 0, R.id.action_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read(db.child("texts").child(id), Object.class));
        assertNull(read(db.child("owners").child(uid), Object.class));
        assertEquals(0, list.getCount());
    }

    @Test
    public void cachedListShowsBeforeTheDatabaseAnswers() {
        String uid = signIn();
        String id = app.collaborationHelper.createText(new FirebaseText(uid, "dropbox", "/Work", "Cached text"));
        openSharedTexts(controller.get());
        // By the time the activity stops, the list is cached in a file named after the uid.
        controller.pause().stop();
        assertTrue(new File(app.getCacheDir(), uid + "_collab.json").exists());
        // Editing the content straight in the database makes the cached answer and the live answer
        // differ.
        db.child("texts").child(id).child("metadata").child("content").setValue("Edited on the web");

        // The next visit reads the cache file first, then the database; the fragment's cache read is
        // the last task it queues.
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued instead of run, so the cache read can run alone before the
        // database answers.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        FileListActivity next = Robolectric.buildActivity(FileListActivity.class).setup().get();
        // Runs only the last queued task, the cache read, and then one main-looper task, which is
        // enough to show the cached list.
        background.get(background.size() - 1).run();
        shadowOf(Looper.getMainLooper()).runOneTask();
        ListView list = next.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Cached text"), rows(list));
        // The cached row keeps the id, source storage and source folder, not only the content.
        FirebaseText cached = (FirebaseText) list.getItemAtPosition(0);
        assertEquals(id, cached.id);
        assertEquals("dropbox", cached.getSourceFs());
        assertEquals("/Work", cached.getSourceDirectory());
        // Once the looper idles, the database's content replaces the cached one.
        idle();
        assertEquals(Arrays.asList("Edited on the web"), rows(list));
    }
}
