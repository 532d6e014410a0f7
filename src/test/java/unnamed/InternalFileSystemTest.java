/*
 * Tests the app's internal documents storage through FileSystemManager and its "documents"
 * FileSystem. Before each test it writes a tree under the app's files directory: Notes/inner.md,
 * Notes/Sub/deep.txt, and a.md, data.csv, run.sh and photo.png at the top, all holding
 * "line\r\nnext". entries() flattens any result into one sorted string, so listings and search
 * results are compared without depending on their order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The documents storage under the file list: listing, search, moves, deletes, and file names. */
@RunWith(RobolectricTestRunner.class)
public class InternalFileSystemTest {
    private FileSystemManager manager;
    private FileSystem docs;
    private File root;

    @Before
    public void setUp() throws Exception {
        WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
        manager = app.documentManager;
        docs = manager.getFileSystem("documents");
        root = app.getFilesDir();
        new File(root, "Notes/Sub").mkdirs();
        for (String name : new String[]{"Notes/inner.md", "Notes/Sub/deep.txt", "a.md", "data.csv", "run.sh", "photo.png"}) {
            try (FileWriter w = new FileWriter(new File(root, name))) {
                // CRLF line endings, so readText's conversion of line ends can be checked.
                w.write("line\r\nnext");
            }
        }
    }

    /**
     * A folder appears as its path plus "/", a file as its folder, "|" and its name; sorting makes
     * the result order irrelevant.
     */
    private static String entries(List<FileInfo> list) {
        List<String> names = new ArrayList<>();
        for (FileInfo f : list) {
            names.add(f.isDirectory() ? f.getDirectory() + "/" : f.getDirectory() + "|" + f.getDisplayName());
        }
        Collections.sort(names);
        return String.join(" ", names);
    }

    @Test
    public void listsFoldersAndTextFilesWithParentOnlyBelowRoot() {
        // photo.png is left out of the listing, while the .md, .csv and .sh files are shown.
        // listWithParent shows only folders, and it adds "../" only below the top.
        assertEquals("/Notes/ /|a.md /|data.csv /|run.sh", entries(docs.listDirectory(new FileInfo("documents", "/"))));
        assertEquals("/Notes/", entries(docs.listWithParent(new FileInfo("documents", "/"))));
        assertEquals("../ /Notes/Sub/", entries(docs.listWithParent(new FileInfo("documents", "/Notes"))));
        // Search reaches into sub-folders and ignores case: "EEP" finds deep.txt, and "a" finds
        // a.md and data.csv.
        assertEquals("/Notes/Sub|deep.txt", entries(docs.search("EEP")));
        assertEquals("/|a.md /|data.csv", entries(docs.search("a")));
        // "\r\n" becomes "\n", and the text comes back ending with "\n".
        assertEquals("line\nnext\n", docs.readText(new FileInfo("documents", "/", "a.md")));
    }

    @Test
    public void copyingAFolderTakesItsTree() {
        // Copying a folder copies the files inside it as well.
        assertTrue(docs.copyFile(new FileInfo("documents", "/Notes/Sub"), new FileInfo("documents", "/Sub")));
        assertTrue(new File(root, "Sub/deep.txt").exists());
    }

    @Test
    public void deleteRemovesFolderTreeAndReportsMissingFolder() {
        // Deleting removes a folder that is not empty; a second delete reports false because the
        // folder is gone, and creating and saving into it again still work.
        assertTrue(manager.deleteFile(new FileInfo("documents", "/Notes")));
        assertFalse(new File(root, "Notes").exists());
        assertFalse(manager.deleteFile(new FileInfo("documents", "/Notes")));
        assertTrue(manager.createFolder(new FileInfo("documents", "/Notes")));
        assertTrue(manager.saveFile(new FileInfo("documents", "/Notes", "new.md"), "text"));
    }

    @Test
    public void sanitizeFileNameDropsReservedCharactersAndNames() {
        // Path and reserved characters such as "/", ":", "*" and "?" are removed, and so are
        // trailing dots and the emoji surrogate pair. System file names, "~$" names and ".."
        // become empty. A 75-character name comes back with 69 characters, while a 70-character
        // name is kept whole.
        assertEquals("mynotesv2.txt", FileSystemManager.sanitizeFileName("my/notes:v2.txt"));
        assertEquals("v1.2 draft", FileSystemManager.sanitizeFileName("v1.2 draft..."));
        assertEquals("ab", FileSystemManager.sanitizeFileName("a\uD83D\uDE00b*?"));
        assertEquals("", FileSystemManager.sanitizeFileName("Desktop.ini"));
        assertEquals("", FileSystemManager.sanitizeFileName("thumbs.db"));
        assertEquals("", FileSystemManager.sanitizeFileName(".DS_Store"));
        assertEquals("", FileSystemManager.sanitizeFileName("~$report"));
        assertEquals("", FileSystemManager.sanitizeFileName(".."));
        assertEquals(69, FileSystemManager.sanitizeFileName(new String(new char[75]).replace('\0', 'x')).length());
        assertEquals(70, FileSystemManager.sanitizeFileName(new String(new char[70]).replace('\0', 'x')).length());
    }
}
