/*
 * Replays a text's stored history into its content and checks how the source location of a shared
 * text is kept. Tests write operation lists into the Firebase Realtime Database under
 * texts/<id>/history/<rev>/o. They then call CollaborationHelper.loadText and run the main looper
 * with idle, so the callback delivers the rebuilt text. The second test stores a text through
 * createText, reads its metadata node back with read, and compares the encrypted source fields.
 */
package net.ia.iawriter.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.CollaborationListTest.idle;
import static unnamed.CollaborationListTest.read;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.firebase.CollaborationHelper.FirebaseText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rebuilding a text from the web editor's checkpoint and history, and its encrypted source. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationHelperTest {
    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
    /**
     * The same "texts" node the helper reads and writes, so the data set up here is what loadText
     * and createText see.
     */
    private final DatabaseReference texts = FirebaseDatabase.getInstance().getReference().child("texts");

    /**
     * Revision keys such as A0, A1 and A2 are given in the order the history must be replayed in,
     * and each revision holds its operations as a list under "o".
     */
    private void revision(String id, String rev, Object... ops) {
        texts.child(id).child("history").child(rev).child("o").setValue(Arrays.asList(ops));
    }

    /**
     * The text starts as "stale" and changed, so the test can tell whether a replay replaced it.
     * get(0) fails if the callback did not run during idle.
     */
    private FirebaseText load(String id) {
        FirebaseText text = new FirebaseText();
        text.id = id;
        text.content = "stale";
        text.changed = true;
        List<FirebaseText> loaded = new ArrayList<>();
        app.collaborationHelper.loadText(text, loaded::add);
        idle();
        return loaded.get(0);
    }

    @Test
    public void historyIsReplayedFromAnEmptyText() {
        // Positive numbers retain, numbers <= 0 delete at the cursor (clipped at the end), strings insert.
        revision("edits", "A0", "hello");
        // Trace: "hello" with the cursor at 0. Retain 2 moves it to 2. Inserting "XY" gives
        // "heXYllo" with the cursor at 4. Deleting 1 removes an "l", giving "heXYlo". Retain 2
        // reaches the end. A2 then keeps "heX" and deletes the remaining 3 of the asked 10. A3
        // appends "!" after 3 characters, giving "heX!".
        revision("edits", "A1", 2L, "XY", -1L, 2L);
        revision("edits", "A2", 3L, -10L);
        revision("edits", "A3", 3L, "!");
        FirebaseText text = load("edits");
        assertEquals("heX!", text.content);
        // A successful replay marks the text as no longer changed.
        assertEquals(false, text.changed);

        // An operation that does not end at the text's end is kept, and the replay stops there.
        revision("partial", "A0", "abc");
        revision("partial", "A1", 1L, "x");
        // A1 leaves the cursor at 2 of the 4 characters of "axbc", so A2 is never applied.
        revision("partial", "A2", 4L, "never");
        assertEquals("axbc", load("partial").content);

        // Nothing stored: the text comes back as it was.
        FirebaseText untouched = load("empty");
        assertEquals("stale", untouched.content);
        assertTrue(untouched.changed);
    }

    @Test
    public void sourceIsStoredEncryptedAndReadBack() {
        // The arguments are the uid, the file system, the directory and the body. The constructor
        // already holds the source fields in encrypted form, and the getters return the plain
        // values.
        FirebaseText text = new FirebaseText("uid", "dropbox", "/Work/Drafts", "Body");
        assertNotEquals("dropbox", text.source_fs);
        assertNotEquals("/Work/Drafts", text.source_directory);
        String id = app.collaborationHelper.createText(text);
        FirebaseText stored = read(texts.child(id).child("metadata"), FirebaseText.class);
        // The stored ciphertext equals the one made by the constructor, so createText writes the
        // fields as they are without encrypting them a second time.
        assertEquals(text.source_fs, stored.source_fs);
        assertEquals("dropbox", stored.getSourceFs());
        assertEquals("/Work/Drafts", stored.getSourceDirectory());
        // Shared without a loaded file: no source, so taking it back falls back to the documents.
        assertEquals("", new FirebaseText("uid", null, null, "Body").getSourceFs());
    }
}
