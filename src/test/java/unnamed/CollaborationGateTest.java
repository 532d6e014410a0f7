/*
 * Tests the export menu's "share for editing" item in the editor and the gate in front of it. A
 * signed-out user is sent to sign-in with request 125, and the result retries the share. The first
 * shared text is free; further texts need the paid unlock from StoreBilling. Helpers come from
 * CollaborationListTest, AsyncTask work runs inline, and tearDown clears the purchase flag set in
 * the second test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.CollaborationListTest.idle;
import static unnamed.CollaborationListTest.pickPopupItem;
import static unnamed.CollaborationListTest.read;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import billing.StoreBilling;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;
import java.util.Map;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.firebase.CollaborationHelper.FirebaseText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Sharing from the editor's export menu, and the gate in front of it. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationGateTest {
    private WriterApplication app;
    private DatabaseReference db;

    @Before
    public void setUp() {
        // AsyncTask work runs on the calling thread, so results are ready once the main looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        db = FirebaseDatabase.getInstance().getReference();
    }

    @After
    public void tearDown() {
        // Clearing the purchase flag after each test keeps the paid path of one test from reaching
        // the next.
        StoreBilling.setPurchasedForTest(false);
    }

    /**
     * Clears the started activities after the setup launch, so later asserts see only the intents
     * the share starts.
     */
    private EditorActivity editor(String text) {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        ((TextView) editor.findViewById(R.id.editor)).setText(text);
        shadowOf(app).clearNextStartedActivities();
        return editor;
    }

    /** Picks "share for editing" from the export menu; false when the menu does not offer it. */
    private boolean share(EditorActivity editor) {
        // Opening the export menu shows a popup. pickPopupItem clicks the item only if it is shown
        // and returns the ids that were shown.
        shadowOf(editor).clickMenuItem(R.id.action_export);
        return pickPopupItem(R.id.export_collaborate_item).contains(R.id.export_collaborate_item);
    }

    /**
     * Counts the children of owners/<uid>. An absent node reads as null and counts as zero.
     */
    private int sharedCount(String uid) {
        Map<?, ?> owned = read(db.child("owners").child(uid), Map.class);
        return owned == null ? 0 : owned.size();
    }

    @Test
    public void signedOutUserSignsInAndSharesTheFirstTextFree() {
        EditorActivity editor = editor("# Trip\nDay one");

        // Signed out, the item is offered and starts the sign-in; its result retries the share.
        assertTrue(share(editor));
        // Request code 125 marks the sign-in result, which the editor answers by retrying the
        // share.
        ShadowActivity.IntentForResult signIn = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(125, signIn.requestCode);
        // Running the sign-in activity signs a user in. Its uid can be read only after the looper
        // idles.
        Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup();
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Delivering RESULT_OK to the editor repeats the share, and this time it opens the web
        // editor.
        shadowOf(editor).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        idle();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The text id is the URL fragment, so the whole URL is the editor address, '#', and that
        // id.
        String id = web.getData().getFragment();
        assertEquals("https://editor.collab.example/#" + id, web.getDataString());
        // After the first share, both the helper's local count and the profile's textCount are 1.
        assertEquals(1, app.collaborationHelper.getTextCount());
        assertEquals(Long.valueOf(1), read(db.child("profiles").child(uid).child("textCount"), Long.class));

        // The shared text then shows in the shared texts list with the same id and a visible
        // active marker.
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        ListView list = CollaborationListTest.openSharedTexts(activity);
        assertEquals(Arrays.asList("# Trip\nDay one"), CollaborationListTest.rows(list));
        assertEquals(id, ((FirebaseText) list.getItemAtPosition(0)).id);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.active_marker).getVisibility());
    }

    @Test
    public void beyondTheFirstTextOnlyThePaidUnlockShares() {
        FirebaseAuth.getInstance().signInAnonymously();
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // One text is already owned, so the share below is beyond the free one.
        app.collaborationHelper.createText(new FirebaseText(uid, "documents", "/", "First"));
        idle();
        EditorActivity editor = editor("Second");

        // Unpaid: the unlock is offered, the store refuses it, and nothing is shared.
        assertTrue(share(editor));
        // Unpaid, the share shows the unlock prompt. Confirming it while the store refuses starts
        // nothing and leaves the count at one.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.collaboration_unlock_text), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, sharedCount(uid));

        // With the purchase flag set, the share skips the prompt, opens the web editor, and brings
        // the owner's count to two.
        StoreBilling.setPurchasedForTest(true);
        // reset clears the last dialog, so the null check below sees only a dialog from this
        // share.
        ShadowAlertDialog.reset();
        assertTrue(share(editor));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(2, sharedCount(uid));
        assertEquals(2, app.collaborationHelper.getTextCount());
    }
}
