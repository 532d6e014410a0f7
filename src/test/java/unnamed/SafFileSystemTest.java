/*
 * Drives opening a document through the Storage Access Framework from start to end. Docs,
 * registered under "org.example.docs", serves the files of a cache folder. The test clicks the
 * "Open from…" storage row, answers the picker with a content URI and opens the editor the list
 * starts. Robolectric only records started services, so runFileAccess runs FileAccessService from
 * the recorded intent and polls until the load or save shows. The last test reads the same text
 * stored in three charsets through documentManager.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.filelist.FileListActivity;
import net.ia.iawriter.filesystem.FileAccessService;
import net.ia.iawriter.filesystem.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A document picked through the system picker opens in the editor and saves back to it. */
@RunWith(RobolectricTestRunner.class)
public class SafFileSystemTest {
    /**
     * Every accented letter also exists in ISO-8859-1 and windows-1252, so the text survives being
     * stored in those charsets, and a wrong decoding shows as a mismatch.
     */
    private static final String TEXT = "Caf\u00e9 cr\u00e8me, d\u00e9j\u00e0 vu: les \u00e9l\u00e8ves \u00e9crivent "
        + "\u00e0 la fen\u00eatre pr\u00e8s du ch\u00e2teau, o\u00f9 l'\u00e9t\u00e9 est tr\u00e8s long.";

    /** The picker's document provider: serves the files of one folder with their names and sizes. */
    public static class Docs extends ContentProvider {
        /**
         * Set in setUp before the provider is registered; the provider and the helpers below share
         * it.
         */
        static File dir;

        private static File file(Uri uri) {
            return new File(dir, uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored: there is always one row, with the name
            // and the length in bytes.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string, such as "r" or "w", is turned into open flags, so the app can both
            // read and write back through this provider.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "text/markdown"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private WriterApplication app;

    @Before
    public void setUp() {
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        app.takePendingText();
        Docs.dir = new File(app.getCacheDir(), "picked");
        Docs.dir.mkdir();
        Robolectric.setupContentProvider(Docs.class, "org.example.docs");
    }

    /**
     * Files.write replaces any earlier content; the URI uses the authority Docs is registered
     * under.
     */
    private static Uri document(String name, String text, Charset charset) throws Exception {
        Files.write(new File(Docs.dir, name).toPath(), text.getBytes(charset));
        return Uri.parse("content://org.example.docs/document/" + name);
    }

    private static String read(String name) {
        try {
            // Always decodes UTF-8, so the check after the save passes only if the app wrote
            // UTF-8, even though the document came in as ISO-8859-1.
            return new String(Files.readAllBytes(new File(Docs.dir, name).toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs FileAccessService for the intent the editor started, as the system does. */
    private void runFileAccess(BooleanSupplier done) {
        // Takes the next recorded startService call, which must be for FileAccessService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FileAccessService.class.getName(), intent.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs onStartCommand as the system would.
        Robolectric.buildService(FileAccessService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds: idling the main looper delivers what is posted back to it,
        // and yielding lets other threads run.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    @Test
    public void openFromPickerEditsAndSavesBackToTheDocument() throws Exception {
        Uri uri = document("letter.md", TEXT, StandardCharsets.ISO_8859_1);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        ListView storages = activity.findViewById(android.R.id.list);
        for (int i = 0; i < storages.getChildCount(); i++) {
            View row = storages.getChildAt(i);
            // Picks the storage row by its visible label; only rows the list has laid out are
            // searched.
            if ("Open from\u2026".equals(((TextView) row.findViewById(R.id.fs_name)).getText().toString())) {
                row.performClick();
            }
        }
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The request code FileListActivity gives the picker; the result below is delivered for
        // that request.
        assertEquals(11, picker.requestCode);
        // Answers as the picker would, with the document's URI as the result data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, started).setup();
        TextView text = editor.get().findViewById(R.id.editor);
        // The load counts as done once the editor shows any text.
        runFileAccess(() -> text.getText().length() > 0);
        // Matching TEXT means the ISO-8859-1 bytes were decoded as such.
        assertEquals(TEXT, text.getText().toString());

        Editable editable = (Editable) text.getText();
        editable.replace(0, editable.length(), "Caf\u00e9.");
        // Pausing the editor saves, which again goes through FileAccessService.
        editor.pause();
        // Waits only until the file starts with the new text; the full check follows.
        runFileAccess(() -> read("letter.md").startsWith("Caf\u00e9."));
        assertEquals("Caf\u00e9.", read("letter.md"));
    }

    @Test
    public void charsetIsDetectedAndUtf8StaysUtf8() throws Exception {
        // getBytes with UTF_16LE writes no byte order mark, so the charset has to be told from the
        // bytes alone.
        assertEquals(TEXT, app.documentManager.readText(new FileInfo(document("a.md", TEXT, StandardCharsets.UTF_16LE))));
        assertEquals(TEXT, app.documentManager.readText(new FileInfo(document("b.md", TEXT, Charset.forName("windows-1252")))));
        assertEquals(TEXT, app.documentManager.readText(new FileInfo(document("c.md", TEXT, StandardCharsets.UTF_8))));
    }
}
