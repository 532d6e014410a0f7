/*
 * Shared setup for the Dropbox tests. Before each test it starts a fresh local server, points the
 * app's "setting.dropboxUrl" preference at it, and seeds two text files and one non-text file.
 * After each test it waits for background work, stops the server and clears the static sign-in
 * result. waitFor polls a condition while advancing the main looper, and settle waits until both
 * executors have been idle for three checks in a row.
 */
package unnamed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.dropbox.api.DropboxServer;
import com.dropbox.core.android.AuthActivity;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.ia.iawriter.application.WriterApplication;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Runs each test against a fresh local Dropbox server that the app's "setting.dropboxUrl" points at. */
abstract class DropboxTestBase {
    DropboxServer server;
    WriterApplication app;

    @Before
    public void startServer() throws Exception {
        server = DropboxServer.start();
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        // commit writes the URL synchronously, so the app sees it before any test code runs.
        app.preferences.edit().putString("setting.dropboxUrl", server.getUrl()).commit();
        server.put("/Notes/Draft.md", "# Draft\nfirst words");
        server.put("/Ideas.md", "ideas");
        // A file with non-text content, so listings can be checked to leave it out.
        server.put("/photo.jpg", "not text");
    }

    @After
    public void stopServer() {
        settle();
        server.stop();
        // AuthActivity.result is static and outlives the test, so clearing it keeps one test's
        // sign-in result from reaching the next.
        AuthActivity.result = null;
    }

    /** A user linked earlier: the token is stored encrypted, as the app keeps it. */
    void linked() {
        // The token from the server's sign-in is stored encrypted with AesStringCipher, as it
        // would be after a real link.
        app.preferences.edit().putString("setting.dropboxToken", new AesStringCipher().encrypt(server.signIn())).commit();
    }

    CachedFileSystem dropbox() {
        return (CachedFileSystem) app.documentManager.getFileSystem("dropbox");
    }

    /**
     * Runs up to 300 rounds, each advancing the main looper by 50 ms of simulated time and then
     * sleeping 20 ms so background threads can progress. That is 15 s of looper time before the
     * test fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            pause(20);
        }
        fail("timed out");
    }

    /** Idles the main looper until no background work (AsyncTasks, the serial prefetch) is left. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        SerialExecutor serial = (SerialExecutor) SerialExecutor.SERIAL_EXECUTOR;
        // quiet counts idle checks in a row; three are needed because a finishing task can post
        // work that starts another. After 300 rounds it gives up without failing.
        for (int quiet = 0, i = 0; quiet < 3 && i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
            pause(20);
            // Idle means the AsyncTask pool has no active or queued task and the SerialExecutor
            // has neither a queued nor a running one.
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && serial.tasks.isEmpty() && serial.active == null;
            quiet = idle ? quiet + 1 : 0;
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
