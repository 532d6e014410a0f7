/*
 * Exercises the import activity through real intents. importFrom checks that the manifest routes
 * an intent to ImportDataActivity, grants storage permission, runs the activity and waits until it
 * finishes. Each test then either opens the editor with the started intent or reads the
 * application's pending text through takePendingText, which also empties it. The permission test
 * skips importFrom so it can see the request made without a grant.
 */
package net.ia.iawriter.application;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import net.ia.iawriter.R;
import net.ia.iawriter.editor.EditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Text shared by another app and files opened with the app become a new document in the editor. */
@RunWith(RobolectricTestRunner.class)
public class ImportDataActivityTest {
    private WriterApplication app;

    @Before
    public void setUp() {
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        // Clears any pending text left by an earlier test, so each test reads only its own.
        app.takePendingText();
    }

    private static void waitUntilFinished(ImportDataActivity activity) throws InterruptedException {
        // Gives the import time to complete: it polls up to 500 times at 10 ms, about five
        // seconds, idling the main looper each time so posted work runs, and stops once the
        // activity is finishing.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ImportDataActivity importFrom(Intent intent) throws InterruptedException {
        // Fails early if the manifest's intent filters send this intent to another activity.
        assertEquals(ImportDataActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImportDataActivity activity = Robolectric.buildActivity(ImportDataActivity.class, intent).setup().get();
        waitUntilFinished(activity);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void sharedTextOpensInTheEditorAsANewDocument() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Groceries").putExtra(Intent.EXTRA_TEXT, "- milk\n- bread");
        Intent started = shadowOf(importFrom(send)).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started).setup().get();
        // The subject becomes a level-one heading on its own line above the shared text.
        assertEquals("# Groceries\n- milk\n- bread", ((TextView) editor.findViewById(R.id.editor)).getText().toString());
    }

    @Test
    public void eachIntentFormGivesItsText() throws Exception {
        Uri content = Uri.parse("content://com.example.files/notes/1");
        // Content URIs are read through the content resolver, and the CRLF here must come back as
        // LF.
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("# Notes\r\nline two".getBytes(UTF_8)));
        File file = new File(app.getCacheDir(), "opened.md");
        Files.write(file.toPath(), "plain\n".getBytes(UTF_8));

        importFrom(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "text/markdown"));
        // Each takePendingText call empties the pending text, so every step checks only its own
        // import.
        assertEquals("# Notes\nline two\n", app.takePendingText());
        importFrom(new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(file), "text/plain"));
        assertEquals("plain\n", app.takePendingText());
        importFrom(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "body only"));
        // Without a subject, the text still starts with a newline where the heading line would be.
        assertEquals("\nbody only", app.takePendingText());
        importFrom(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file.getParent(), "gone.md")), "text/plain"));
        // A file that does not exist gives an empty text rather than no import at all.
        assertEquals("", app.takePendingText());
    }

    @Test
    public void withoutStoragePermissionItAsksFirstAndImportsWhateverTheAnswer() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "later");
        ImportDataActivity activity = Robolectric.buildActivity(ImportDataActivity.class, send).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(324, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Waits and idles to show that nothing is imported while the request is unanswered.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.hasPendingText());

        // A denial still imports the text and opens the editor.
        activity.onRequestPermissionsResult(324, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        waitUntilFinished(activity);
        assertEquals("\nlater", app.takePendingText());
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
