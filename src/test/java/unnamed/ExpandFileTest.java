/*
 * Checks MarkdownStyler.expandFile, which replaces each embed line (a path starting with "/", or a
 * URL) in a document in /notes of the documents storage. Text files are inlined, CSV files become
 * tables, code files become fenced blocks and image URLs become image markup. setUp writes a.md,
 * which embeds b.md and sub/c.txt; b.md embeds a.md back; and c.txt reaches up with "..". This
 * exercises recursion, cycles and paths that leave the folder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MarkdownStyler.expandFile: the embed lines of a document in the folder "/notes" of the documents. */
@RunWith(RobolectricTestRunner.class)
public class ExpandFileTest {
    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
    /**
     * The embedding document; embed paths resolve against its folder /notes, which is why every
     * file is written under "notes/" in the files directory.
     */
    private final FileInfo doc = new FileInfo("documents", "/notes", "doc.md");

    private void write(String name, String text) throws Exception {
        File file = new File(app.getFilesDir(), "notes/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        write("a.md", "A says\n/b.md\n/sub/c.txt\n");
        write("b.md", "B says\n/a.md\n");
        write("sub/c.txt", "C says\n/../a.md\n");
        // doc.md exists but is empty, so embedding the document in itself is tested on a real
        // file.
        write("doc.md", "");
    }

    @Test
    public void textFilesAreEmbeddedWithoutCyclesOrClimbingOut() {
        // b.md embeds a.md again (already on the chain), c.txt climbs out with "..", and
        // missing.md and the document itself give empty lines.
        assertEquals("Top\nA says\nB says\n\n\nC says\n\n\n\n\n\n\nend",
                app.markdownStyler.expandFile("Top\n/a.md\n/missing.md\n/doc.md\nend\n", doc));
        // The same file may be embedded again by a later line.
        assertEquals("B says\nA says\n\n\nC says\n\n\nB says\nA says\n\n\nC says\n\n",
                app.markdownStyler.expandFile("/b.md\n  /b.md\n", doc));
    }

    /**
     * In semi.csv the delimiter is ";" and a quoted field keeps its ";". comma.csv is read with
     * "," although its first quoted field holds ";", and tab.csv is read with a tab. An empty cell
     * becomes &nbsp;, the all-empty row ";" gives no table row, and a quoted title after the path
     * becomes a bracketed caption.
     */
    @Test
    public void csvFilesBecomeTablesWithTheDetectedDelimiter() throws Exception {
        write("semi.csv", "Name;Age\nAnn;30\n;\n\"Bo; Jr\";\n");
        write("comma.csv", "\"x;y\",z\n1,2\n");
        write("tab.csv", "p\tq\n1\t2\n");
        assertEquals("\nName | Age |\n---- | ---- | \nAnn | 30 | \nBo; Jr | &nbsp; | \n[Ages]\n\n",
                app.markdownStyler.expandFile("/semi.csv \"Ages\"\n", doc));
        assertEquals("\nx;y | z |\n---- | ---- | \n1 | 2 | \n\n", app.markdownStyler.expandFile("/comma.csv\n", doc));
        assertEquals("\np | q |\n---- | ---- | \n1 | 2 | \n\n", app.markdownStyler.expandFile("/tab.csv\n", doc));
    }

    /**
     * A .py file is fenced with the language name, a file with an unknown extension gives an empty
     * line, and a URL with a quoted title becomes image markup with the title as alt text.
     */
    @Test
    public void codeImagesAndUnknownFiles() throws Exception {
        write("run.py", "print('x')\n");
        write("x.zzz", "zzz\n");
        assertEquals("```python\nprint('x')\n\n```\n", app.markdownStyler.expandFile("/run.py\n", doc));
        assertEquals("\n", app.markdownStyler.expandFile("/x.zzz\n", doc));
        assertEquals("![Pic](https://example.com/p.png)\n", app.markdownStyler.expandFile("https://example.com/p.png \"Pic\"\n", doc));
    }
}
