/*
 * Checks the two rules behind the file list in a fixed clock: the six comparators of FileInfo and
 * the age text from FileInfo.formatTimeAgo. The sort test builds a mixed list once per order
 * through sorted and compares the joined display names. The age test turns second offsets into
 * dates before NOW through ago and checks which wording bucket each falls into.
 */
package net.ia.iawriter.filesystem;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the file list rests on: sort orders and the age text of a row. */
@RunWith(RobolectricTestRunner.class)
public class FileInfoTest {
    /**
     * A fixed instant, so the file dates and every age text are the same on each run.
     */
    private static final long NOW = 1_700_000_000_000L;

    /**
     * Builds three files with a size and a date and two folders from the two-argument constructor,
     * then sorts them with the given order and joins the display names with single spaces.
     */
    private static String sorted(Comparator<FileInfo> order) {
        List<FileInfo> files = new ArrayList<>(Arrays.asList(
            new FileInfo("documents", "/", "b.md", 500, new Date(NOW - 1000)),
            new FileInfo("documents", "/zeta"),
            new FileInfo("documents", "/", "A.txt", 900, new Date(NOW - 5000)),
            new FileInfo("documents", "/", "c.md", 100, new Date(NOW)),
            new FileInfo("documents", "/Cards")));
        files.sort(order);
        StringBuilder sb = new StringBuilder();
        for (FileInfo f : files) {
            sb.append(f.getDisplayName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void foldersComeFirstThenFilesInEachOrder() {
        // In every order the folders come first, and name order ignores case, so Cards comes
        // before zeta and A.txt before b.md. Only the name order turns the folders around when
        // descending. In date order the newest file comes first (c.md at NOW), and in size order
        // the smallest comes first (c.md 100, b.md 500, A.txt 900).
        assertEquals("Cards zeta A.txt b.md c.md", sorted(FileInfo::compareByName));
        assertEquals("zeta Cards c.md b.md A.txt", sorted(FileInfo::compareByNameDescending));
        assertEquals("Cards zeta c.md b.md A.txt", sorted(FileInfo::compareByDate));
        assertEquals("Cards zeta A.txt b.md c.md", sorted(FileInfo::compareByDateDescending));
        assertEquals("Cards zeta c.md b.md A.txt", sorted(FileInfo::compareBySize));
        assertEquals("Cards zeta A.txt b.md c.md", sorted(FileInfo::compareBySizeDescending));

        // An entry named ".." from the five-argument constructor sorts before a folder and after
        // it in the other direction, with a fixed magnitude of 10 rather than a plain -1 or 1.
        FileInfo parent = new FileInfo("documents", "..", false, false, false);
        assertEquals(-10, parent.compareByName(new FileInfo("documents", "/a")));
        assertEquals(10, new FileInfo("documents", "/a").compareByName(parent));
        // A file opened by Uri has no name; it sorts by its display name.
        FileInfo opened = new FileInfo(android.net.Uri.parse("content://docs/1"));
        assertEquals(-1, Integer.signum(opened.compareByName(new FileInfo("documents", "/", "notes.md"))));
    }

    /**
     * Positive seconds lie in the past; a negative count gives a date after NOW.
     */
    private static String ago(long seconds) {
        return FileInfo.formatTimeAgo(new Date(NOW - seconds * 1000), new Date(NOW));
    }

    @Test
    public void ageTextPicksTheBucket() {
        long day = 86400;
        // Each value sits near a bucket edge. 59 s is still "just now", and 89 minutes is still
        // "an hour". 3 h 59 s gives "3 hours" because the count is rounded down. 30 h gives
        // "yesterday", 45 days gives "a month", 100 days gives "3 months" and 800 days gives "2
        // years".
        assertEquals("not yet", ago(-5));
        assertEquals("just now", ago(59));
        assertEquals("a minute ago", ago(90));
        assertEquals("44 minutes ago", ago(44 * 60));
        assertEquals("an hour ago", ago(89 * 60));
        assertEquals("3 hours ago", ago(3 * 3600 + 59));
        assertEquals("yesterday", ago(30 * 3600));
        assertEquals("29 days ago", ago(29 * day));
        assertEquals("a month ago", ago(45 * day));
        assertEquals("3 months ago", ago(100 * day));
        assertEquals("a year ago", ago(400 * day));
        assertEquals("2 years ago", ago(800 * day));
    }
}
