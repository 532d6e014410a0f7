/*
 * Tests the Dropbox cache using the test server and app from DropboxTestBase. FileCacheStore keeps
 * listings and texts as files under the cache directory, and CachedFileSystem answers from those
 * files while it refreshes them in the background. Each test calls linked() and then takes fs;
 * calls alternate with settle() so background work has ended before the asserts run. minuteLater
 * moves the main looper past the periodic check of watched entries. The tests cover freshness
 * ages, conflicts on save, watch notices, and cache moves and deletes among folders whose names
 * share a prefix.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.ia.iawriter.filesystem.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the Dropbox cache (CachedFileSystem over FileCacheStore) that the Dropbox storage rests on. */
@RunWith(RobolectricTestRunner.class)
public class CachedFileSystemTest extends DropboxTestBase {
    /**
     * Each watcher callback adds a tag here, so a test can compare the count and order of the
     * notices.
     */
    private final List<String> changes = new ArrayList<>();
    private CachedFileSystem fs;

    @Before
    public void link() {
        linked();
        fs = dropbox();
    }

    /**
     * A folder is built from a storage key and a path, and a file from a key, folder and name.
     * Both use the "dropbox" key that the cache file names start with.
     */
    private static FileInfo dir(String path) {
        return new FileInfo("dropbox", path);
    }

    private static FileInfo file(String dir, String name) {
        return new FileInfo("dropbox", dir, name);
    }

    /**
     * Keeps the list order, so the asserts check the sort order as well as the entries.
     */
    private static List<String> names(List<FileInfo> files) {
        List<String> names = new ArrayList<>();
        for (FileInfo f : files) {
            names.add(f.getDisplayName());
        }
        return names;
    }

    /** One run of the 60 s check of the watched folder and file. */
    private static void minuteLater() {
        // Using 61 s instead of 60 makes sure the scheduled check has come due. settle then lets
        // the work it starts finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
    }

    @Test
    public void listingsComeFromTheCacheUntilTheyAge() {
        FileInfo notes = dir("/Notes"), draft = file("/Notes", "Draft.md");
        // The first listing is a miss and is fetched from the server. The settle that follows lets
        // the cache write the listing file, named with the URL-encoded key, and fetch Draft.md's
        // text.
        assertEquals(Arrays.asList("Draft.md"), names(fs.listDirectory(notes)));
        settle();
        assertTrue(new File(app.getCacheDir(), "dropbox%2Fdirectory%2FNotes").exists());
        assertEquals("# Draft\nfirst words", FileCacheStore.loadFile(draft));

        // Fresh for 15 s: the cached listing is the answer and nothing is asked.
        server.put("/Notes/New.md", "new");
        // server.calls counts requests. An unchanged count after the listing proves that a fresh
        // listing asked nothing.
        int calls = server.calls.get();
        assertEquals(Arrays.asList("Draft.md"), names(fs.listDirectory(notes)));
        settle();
        assertEquals(calls, server.calls.get());

        // Older: the cached listing still answers at once, and is refreshed behind it.
        FileCacheStore.setModifiedTime(notes, System.currentTimeMillis() - 20000);
        // Backdating the listing by 20 s puts it past the 15 s freshness but inside 5 minutes.
        // Only the listing is refreshed, so the next call shows New.md.
        assertEquals(Arrays.asList("Draft.md"), names(fs.listDirectory(notes)));
        settle();
        assertEquals(Arrays.asList("Draft.md", "New.md"), names(fs.listDirectory(notes)));

        // After 5 minutes the texts are fetched again too.
        // A long text whose characters straddle the cache's read chunks comes back whole.
        String changed = new String(new char[1000]).replace("\0", "\u20ac");
        // changed holds 1000 copies of one non-ASCII character, made by replacing each NUL of a
        // new char array.
        server.put("/Notes/Draft.md", changed);
        // Six minutes back puts both the listing and the text past the 5 minute age, so a listing
        // call also fetches Draft.md again.
        long old = System.currentTimeMillis() - 6 * 60 * 1000;
        FileCacheStore.setModifiedTime(notes, old);
        FileCacheStore.setModifiedTime(draft, old);
        fs.listDirectory(notes);
        settle();
        assertEquals(changed, FileCacheStore.loadFile(draft));
    }

    @Test
    public void listingWithParentOnAMissKeepsTheCachedListingWhole() {
        // On an uncached root, listWithParent returns only the folder here, yet the cached root
        // listing must still hold Ideas.md afterwards.
        assertEquals(Arrays.asList("Notes"), names(fs.listWithParent(dir("/"))));
        settle();
        assertEquals(Arrays.asList("Ideas.md", "Notes"), names(fs.listDirectory(dir("/"))));
    }

    @Test
    public void ownSavesAreNoRemoteChangeButOthersAre() {
        fs.listDirectory(dir("/"));
        settle();
        FileInfo ideas = file("/", "Ideas.md");
        assertEquals("ideas", fs.readText(ideas));
        // The read's background check for a newer text ends before the save starts.
        settle();
        // The copy keeps the revision Ideas.md had before our save, for the later save made from a
        // stale copy.
        FileInfo earlier = new FileInfo(ideas);

        fs.writeText(ideas, "mine");
        settle();
        // The save writes the server's new revision back into the FileInfo passed in.
        assertEquals(server.revision("/Ideas.md"), ideas.getRevision());
        // Saving again from a copy that missed the first save's revision replaces our own upload.
        fs.writeText(earlier, "mine again");
        settle();
        assertEquals("mine again", server.read("/Ideas.md"));
        assertFalse(server.exists("/Ideas (conflicted copy).md"));

        // The watch is set on the stale copy. Neither the read nor the minute's check may count
        // our own uploads as a change.
        fs.watchFile(() -> changes.add("file"), earlier);
        assertEquals("mine again", fs.readText(file("/", "Ideas.md")));
        minuteLater();
        assertEquals(Collections.emptyList(), changes);

        // An edit made on the server is the only change the next check reports.
        server.put("/Ideas.md", "theirs");
        minuteLater();
        assertEquals(Arrays.asList("file"), changes);
        // A save based on an older revision than someone else's keeps both texts.
        fs.writeText(ideas, "late");
        settle();
        // ideas still carries the first save's revision, which is older than the outside edit. The
        // server keeps "theirs", and our text goes to a conflicted copy.
        assertEquals("theirs", server.read("/Ideas.md"));
        assertEquals("late", server.read("/Ideas (conflicted copy).md"));
    }

    @Test
    public void watchedFolderReportsEditsMadeElsewhere() {
        FileInfo notes = dir("/Notes");
        // An unchanged folder reports nothing over a minute's check.
        fs.watch(() -> changes.add("dir"), notes);
        fs.listDirectory(notes);
        settle();
        minuteLater();
        assertEquals(Collections.emptyList(), changes);

        // Our own save into the watched folder notifies once, straight away, and the next minute's
        // check does not report it again.
        fs.writeText(fs.listDirectory(notes).get(0), "mine");
        settle();
        assertEquals(Arrays.asList("dir"), changes);
        fs.listDirectory(notes);
        minuteLater();
        assertEquals(Arrays.asList("dir"), changes);

        // An edit made on the server is reported by the following check.
        server.put("/Notes/Draft.md", "edited elsewhere");
        minuteLater();
        assertEquals(Arrays.asList("dir", "dir"), changes);
    }

    @Test
    public void folderMovesAndDeletesInTheCacheLeaveLikeNamedEntriesAlone() {
        FileInfo a = dir("/a"), ab = dir("/ab"), abText = file("/", "ab.md");
        // The cache is seeded directly. /a, /ab and /ab.md share the start "/a", so a move or
        // delete of /a must not reach the other two.
        FileCacheStore.saveDirectory(dir("/"), new ArrayList<>(Arrays.asList(a, ab, abText)));
        FileCacheStore.saveDirectory(a, new ArrayList<>(Arrays.asList(file("/a", "1.md"))));
        FileCacheStore.saveDirectory(ab, new ArrayList<>(Arrays.asList(file("/ab", "2.md"))));
        FileCacheStore.saveFile(abText, "root text", true);

        // Moving /a re-keys its listing under /x and leaves /ab's listing and ab.md's text in
        // place.
        FileCacheStore.moveEntry(a, dir("/x"));
        assertEquals(Arrays.asList("1.md"), names(FileCacheStore.loadDirectory(dir("/x"), true)));
        assertEquals(Arrays.asList("2.md"), names(FileCacheStore.loadDirectory(ab, true)));
        assertEquals("root text", FileCacheStore.loadFile(abText));

        // After deleting /x the root listing holds only ab and ab.md, and their cached data is
        // untouched.
        FileCacheStore.deleteEntry(dir("/x"));
        assertEquals(Arrays.asList("ab", "ab.md"), names(FileCacheStore.loadDirectory(dir("/"), true)));
        assertEquals(Arrays.asList("2.md"), names(FileCacheStore.loadDirectory(ab, true)));
        assertEquals("root text", FileCacheStore.loadFile(abText));
    }
}
