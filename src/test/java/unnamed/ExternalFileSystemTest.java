/*
 * Tests the external storage: a folder named after the app in the public Documents directory, used
 * only while storage is mounted and WRITE_EXTERNAL_STORAGE is granted. The first test taps the
 * storage row, answers the permission request by hand, then opens and saves trip.md through the
 * editor and FileAccessService. The second calls ExternalFileSystem directly while permission and
 * mount state change. setUp mounts storage and writes trip.md with "Day one" before every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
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
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The external storage, the app's folder in the shared Documents folder, behind the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class ExternalFileSystemTest {
    /**
     * The same array is both granted to the shadow app and passed to onRequestPermissionsResult,
     * so the app's own check and the callback agree.
     */
    private static final String[] PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private WriterApplication app;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // Storage is marked mounted first, so the public Documents directory can be created and
        // written in setUp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        app.takePendingText();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            app.getString(R.string.app_name));
        folder.mkdirs();
        Files.write(new File(folder, "trip.md").toPath(), "Day one".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Unlike the Dropbox helper, this polls until the condition holds, idling the main looper and
     * yielding to background threads, and fails after ten seconds of wall-clock time.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /**
     * The fragment in the container tells the screens apart: FileSystemFragment for the storage
     * list, Document for an open folder.
     */
    private static Fragment screen(FileListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void tapExternal(FileListActivity activity) {
        ListView storages = activity.findViewById(android.R.id.list);
        // Child 1 of the storage list is taken to be the external row; idling lets the click's
        // posted work run.
        storages.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs FileAccessService for the intent the editor started, as the system does. */
    private void runFileAccess(BooleanSupplier done) {
        // The started service must be FileAccessService; one start command is sent, and the helper
        // then polls until done holds.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FileAccessService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(FileAccessService.class, intent).create().startCommand(0, 1);
        waitFor(done);
    }

    /**
     * Wraps IOException in AssertionError, so the helper can be called inside a BooleanSupplier
     * lambda, which cannot throw checked exceptions.
     */
    private String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void externalAsksPermissionThenOpensAppFolderForEditing() {
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
        tapExternal(activity);
        // Without the permission, the tap asks for it with request code 13, and the test answers
        // with the same code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(13, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(13, PERMISSION, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // After a denial, the storage list stays on screen.
        assertTrue(screen(activity) instanceof FileSystemFragment);

        tapExternal(activity);
        // The permission is granted in the shadow before the callback, so the app's own check
        // after the grant succeeds.
        shadowOf(app).grantPermissions(PERMISSION);
        activity.onRequestPermissionsResult(13, PERMISSION, new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> screen(activity) instanceof Document
            && ((RecyclerView) activity.findViewById(android.R.id.list)).getChildCount() > 0);
        RecyclerView list = activity.findViewById(android.R.id.list);
        assertEquals("External", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        View row = list.getChildAt(0);
        assertEquals("trip.md", ((TextView) row.findViewById(R.id.file_name)).getText().toString());

        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, started).setup();
        TextView text = editor.get().findViewById(R.id.editor);
        runFileAccess(() -> text.getText().length() > 0);
        // The file holds "Day one" but the editor shows "Day one\n", so loading ends the text with
        // a newline.
        assertEquals("Day one\n", text.getText().toString());
        ((Editable) text.getText()).append("Day two");
        editor.pause();
        runFileAccess(() -> read("trip.md").contains("two"));
        // The saved file holds exactly the editor's text, with no further newline added at the
        // end.
        assertEquals("Day one\nDay two", read("trip.md"));
    }

    @Test
    public void folderIsUsedOnlyWhileMountedAndPermitted() {
        // Its readiness checks run inline, so each answer is the current one.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Built directly while the permission is still missing.
        ExternalFileSystem external = new ExternalFileSystem(app);
        FileInfo root = new FileInfo("external", "/"), trip = new FileInfo("external", "/", "trip.md");
        // Without permission, every operation fails quietly: not connected, an empty listing, a
        // null read and a failed write.
        assertFalse(external.ensureConnected());
        assertTrue(external.listDirectory(root).isEmpty());
        assertNull(external.readText(trip));
        assertFalse(external.writeText(trip, "lost"));

        shadowOf(app).grantPermissions(PERMISSION);
        assertTrue(external.ensureConnected());
        assertEquals("trip.md", external.listDirectory(root).get(0).getDisplayName());

        // Unmounting after the grant makes delete and folder creation fail and ensureConnected
        // answer false, and the file on disk stays as it was.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(external.deleteFile(trip));
        assertFalse(external.createFolder(new FileInfo("external", "/Drafts", true, true, true)));
        assertFalse(external.ensureConnected());
        assertEquals("Day one", read("trip.md"));
    }
}
