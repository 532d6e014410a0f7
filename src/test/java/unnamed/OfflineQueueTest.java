/*
 * Checks that Dropbox changes made while the app sees no network are accepted at once, show in the
 * cached listing and wait in the stored queue. It also checks that the job
 * DelayedFsOperationService runs replays them in order once a network is back. goOffline runs
 * before each test, after listing the root online, and networkBack restores what it took away.
 * queue() shows the whole stored queue as one string, and runJobs plays the scheduler for every
 * pending job.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.ia.iawriter.filesystem.DelayedFsOperationService;
import net.ia.iawriter.filesystem.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Changes made on Dropbox without a network are queued, shown at once, and replayed by the scheduled job. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest extends DropboxTestBase {
    private ConnectivityManager connectivity;
    private NetworkInfo network;
    private CachedFileSystem fs;

    @Before
    public void goOffline() {
        linked();
        fs = dropbox();
        // Listed before the network goes; the first test lists "/" offline and expects these
        // entries, changed by its queued operations.
        fs.listDirectory(new FileInfo("dropbox", "/"));
        settle();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so networkBack can hand back the same network info.
        network = connectivity.getActiveNetworkInfo();
        // Both sides go down: the shadow reports no active network, and the server drops any call
        // that still reaches it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.unreachable = true;
    }

    private void networkBack() {
        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.unreachable = false;
    }

    private static List<String> sorted(List<FileInfo> files) {
        List<String> names = new ArrayList<>();
        for (FileInfo f : files) {
            names.add(f.getDisplayName());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Each entry is its operation code, the path of its first file, '#' and its attempts. The
     * first test's write, createFolder, move, copy and delete show as codes 1, 5, 3, 4 and 2, in
     * call order. An empty queue gives "".
     */
    private static String queue() {
        StringBuilder sb = new StringBuilder();
        for (PendingOperation op : FileCacheStore.loadDelayedOperations("dropbox")) {
            sb.append(op.mOperation).append(op.mF1.getFullPath()).append('#').append(op.mAttempts).append(' ');
        }
        return sb.toString().trim();
    }

    /** Runs the pending jobs as JobScheduler does once a network is there; true if one asks to run again. */
    private boolean runJobs() {
        boolean again = false;
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            // Each job must run DelayedFsOperationService and need some network, so the scheduler
            // holds it until one is there.
            assertEquals(DelayedFsOperationService.class.getName(), job.getService().getClassName());
            assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
            // JobParameters has no public constructor, so it is built by reflection from the job's
            // id and extras, with empty values for the rest. The arguments must match the
            // constructor of the Android version Robolectric runs.
            JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class, from(IBinder.class, null),
                from(String.class, null), from(int.class, job.getId()), from(PersistableBundle.class, job.getExtras()),
                from(Bundle.class, null), from(ClipData.class, null), from(int.class, 0), from(boolean.class, false),
                from(boolean.class, false), from(boolean.class, false), from(Uri[].class, null), from(String[].class, null),
                from(Network.class, null));
            DelayedFsOperationService service = Robolectric.buildService(DelayedFsOperationService.class).create().get();
            ShadowJobService shadow = Shadow.extract(service);
            // True means the work goes on after onStartJob returns, so the loop waits for the
            // shadow to record jobFinished.
            assertTrue(service.onStartJob(params));
            waitFor(shadow::getIsJobFinished);
            // Once any job asked for a reschedule the result stays true; later jobs cannot reset
            // it.
            again |= shadow.getIsRescheduleNeeded();
        }
        return again;
    }

    @Test
    public void offlineChangesShowAtOnceAndReplayWhenTheNetworkIsBack() {
        FileInfo ideas = new FileInfo("dropbox", "/", "Ideas.md");
        assertTrue(fs.writeText(ideas, "written offline"));
        settle();
        assertTrue(fs.createFolder(new FileInfo("dropbox", "/Archive", true, true, false)));
        assertTrue(fs.moveFile(ideas, new FileInfo("dropbox", "/", "Plans.md")));
        assertTrue(fs.copyFile(new FileInfo("dropbox", "/Notes", "Draft.md"), new FileInfo("dropbox", "/Archive", "Draft.md")));
        assertTrue(fs.deleteFile(new FileInfo("dropbox", "/Notes", true, true, false)));
        settle();
        // The queued changes already show: Ideas.md moved to Plans.md, Notes gone, Archive made.
        assertEquals(Arrays.asList("Archive", "Plans.md"), sorted(fs.listDirectory(new FileInfo("dropbox", "/"))));
        assertEquals("1/Ideas.md#0 5/Archive#0 3/Ideas.md#0 4/Notes/Draft.md#0 2/Notes#0", queue());
        // Nothing reached the server while offline.
        assertTrue(server.exists("/Notes/Draft.md"));

        networkBack();
        assertFalse(runJobs());
        assertEquals("", queue());
        // Replayed in call order: the write lands before the move, and the copy out of Notes
        // happens before Notes is deleted.
        assertEquals("written offline", server.read("/Plans.md"));
        assertEquals("# Draft\nfirst words", server.read("/Archive/Draft.md"));
        assertFalse(server.exists("/Ideas.md"));
        assertFalse(server.exists("/Notes"));
    }

    @Test
    public void failingItemIsRetriedUpToItsAttemptsWhileLaterOnesWait() {
        FileInfo ideas = new FileInfo("dropbox", "/", "Ideas.md");
        fs.writeText(ideas, "one");
        settle();
        fs.writeText(ideas, "two");
        settle();
        assertTrue(fs.createFolder(new FileInfo("dropbox", "/Archive", true, true, false)));
        settle();
        // The second write to Ideas.md added no entry of its own.
        assertEquals("1/Ideas.md#0 5/Archive#0", queue());

        // The network is back but Dropbox does not answer.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With a network but no answers, each run fails the head entry, raises its attempts and
        // asks to run again, while Archive waits behind it at #0.
        for (int run = 1; run <= PendingOperation.MAX_ATTEMPTS; run++) {
            assertTrue(runJobs());
            assertEquals("1/Ideas.md#" + run + " 5/Archive#0", queue());
            assertEquals("two", FileCacheStore.loadBackup(ideas));
        }
        // One more run removes the write once its count has reached MAX_ATTEMPTS, then tries
        // Archive, which fails once.
        assertTrue(runJobs());
        assertEquals("5/Archive#1", queue());

        server.unreachable = false;
        assertFalse(runJobs());
        assertEquals("", queue());
        assertTrue(server.exists("/Archive"));
        // The server keeps its own text of Ideas.md, not "two": the removed write never landed.
        assertEquals("ideas", server.read("/Ideas.md"));
    }
}
