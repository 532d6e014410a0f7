/*
 * Opens the preview and the editor on a markdown text with embedded files and checks rendering,
 * template choice, link handling and four exports. setUp writes doc.md and its three embedded
 * files into the app's files directory and makes doc.md the current file. Helpers open the
 * preview, pick popup menu entries, open the editor by running the FileAccessService start by
 * hand, and poll the main looper with waitFor for background work. HTML and Word export run in
 * services the test builds from the recorded start intents. Printing reaches
 * RecordingPrintManager, whose job list all tests share.
 */
package net.ia.iawriter.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.export.HtmlExportService;
import net.ia.iawriter.export.WordExportService;
import net.ia.iawriter.filesystem.FileAccessService;
import net.ia.iawriter.filesystem.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The preview with its templates, and the exports from the preview and the editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreviewExportTest.RecordingPrintManager.class)
public class PreviewExportTest {
    /**
     * The text has a heading, emphasis, a footnote, a table, a task item and a web link. Three
     * lines hold only a path, /other.md, /ages.csv and /run.py, and the checks below show each
     * expanded as an embedded file.
     */
    private static final String TEXT = "# Hi\n\nSome *words* here[^1].\n\n| a | b |\n|---|---|\n| 1 | 2 |\n\n"
            + "- [x] done item\n\n[Site](https://example.com/page)\n\n/other.md\n/ages.csv\n/run.py\n\n[^1]: The note.\n";

    /** Stands in for the system print service: records the jobs handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so it outlives each test; setUp clears it before every test.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    private WriterApplication app;

    @Before
    public void setUp() throws Exception {
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        app.takePendingText();
        RecordingPrintManager.jobs.clear();
        // The files go into the app's files directory, which the "documents" root "/" resolves to:
        // the editor loads doc.md's "# Hi" and the embeds resolve from there.
        write("other.md", "Embedded *prose*\n");
        write("ages.csv", "Name;Age\nAnn;30\n");
        write("run.py", "print('x')\n");
        write("doc.md", TEXT);
        app.documentManager.setCurrentFile(new FileInfo("documents", "/", "doc.md"));
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Up to 1000 rounds of running the main looper and sleeping 10 ms, about ten seconds, for work
     * done on other threads. If the condition never holds, the final assert fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The preview gets the text through EXTRA_TEXT and renders it in the background, so the method
     * waits until HTML has been loaded into the WebView.
     */
    private PreviewActivity openPreview() throws InterruptedException {
        Intent intent = new Intent(app, PreviewActivity.class).putExtra(Intent.EXTRA_TEXT, TEXT);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        waitFor(() -> shownHtml(preview) != null);
        return preview;
    }

    /**
     * Gives the data of the last loadDataWithBaseURL call, or null before the first one.
     */
    private static String shownHtml(Activity activity) {
        WebView webView = activity.findViewById(R.id.preview);
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Taps a toolbar action and then the entry of the popup menu it opens. */
    private void choose(Activity activity, int action, int entry) throws InterruptedException {
        activity.findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The action's popup menu shows as a popup window whose content is a ListView of
        // MenuItems. The entry is matched by item id, and if no id matches nothing is clicked.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (((MenuItem) list.getAdapter().getItem(p)).getItemId() == entry) {
                list.performItemClick(null, p, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditorActivity openEditorOnDoc() throws InterruptedException {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        // Starting the editor records a FileAccessService start that is not run by itself, so it
        // is built from that intent and given one start command to load the current file.
        Robolectric.buildService(FileAccessService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> ((TextView) editor.findViewById(R.id.editor)).getText().toString().startsWith("# Hi"));
        shadowOf(app).clearNextStartedActivities(); // the editor's one-time campaign screen
        return editor;
    }

    @Test
    public void previewRendersTemplatesEmbedsAndOpensWebLinksOutside() throws Exception {
        PreviewActivity preview = openPreview();
        String html = shownHtml(preview);
        // The default template links template_sans, and the markdown is turned into emphasis, an
        // anchored heading, a table and a footnotes section.
        assertTrue(html, html.contains("template_sans/style.css") && html.contains("<em>words</em>"));
        assertTrue(html, html.contains("<h1><a href=\"#hi\" id=\"hi\">Hi</a></h1>") && html.contains("<td>1</td>"));
        assertTrue(html, html.contains("<div class=\"footnotes\">") && html.contains("<p>The note.</p>"));
        // The embedded files: a text file, a CSV as a table and a code file as a fenced block.
        assertTrue(html, html.contains("Embedded <em>prose</em>") && html.contains("<td>Ann</td><td>30</td>"));
        // The CSV's semicolon-separated rows become table cells, and the .py file becomes a code
        // block tagged python.
        assertTrue(html, html.contains("<code class=\"language-python\">print('x')"));

        // Classic switches to the serif style sheet and iconic to the iconic one, and the choice
        // is stored as template 3. Choosing iconic also leaves a dialog showing.
        choose(preview, R.id.action_select_template, R.id.classic_item);
        waitFor(() -> shownHtml(preview).contains("template_serif/style.css"));
        choose(preview, R.id.action_select_template, R.id.iconic_item);
        waitFor(() -> shownHtml(preview).contains("template_iconic/style.css"));
        assertEquals(3, app.getPreviewTemplate());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        WebView webView = preview.findViewById(R.id.preview);
        // Finishing the page load shows the WebView and hides the loading indicator.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.loading_indicator).getVisibility());
        // A footnote anchor within the asset page stays in the WebView, while a web link is taken
        // over and opened with ACTION_VIEW.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/#fn-1"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/page"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/page"), opened.getData());
    }

    @Test
    public void shareAsPlainTextFromPreviewAndEditor() throws Exception {
        choose(openPreview(), R.id.action_export, R.id.export_plain_item);
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The shared plain text keeps the markdown, with the embed path lines replaced by the
        // embedded file's text.
        assertTrue(text, text.startsWith("# Hi\n") && text.contains("Embedded *prose*") && !text.contains("/other.md"));

        // From the editor's export menu the embeds are expanded relative to the loaded file.
        write("other.md", "Changed prose\n");
        choose(openEditorOnDoc(), R.id.action_export, R.id.export_plain_item);
        // The editor's export finishes in the background, so the share is awaited before it is
        // taken.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        shared = shadowOf(app).getNextStartedActivity();
        assertEquals("text/plain", shared.getType());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Changed prose"));
    }

    @Test
    public void htmlExportSharesTheChosenTemplate() throws Exception {
        // Template 1 is set before the preview opens, and its id travels to the export service in
        // the TEMPLATE_ID extra.
        app.setPreviewTemplate(1);
        choose(openPreview(), R.id.action_export, R.id.export_html_item);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(1, start.getIntExtra("net.ia.iawriter.TEMPLATE_ID", -1));
        // The export service is built and started by hand from the recorded intent, and it shares
        // its result when done.
        Robolectric.buildService(HtmlExportService.class, start).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/html", shared.getType());
        String html = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The shared HTML carries the template's style rules themselves, such as the Georgia font,
        // together with the rendered text and the embed.
        assertTrue(html, html.contains("font-family: Georgia") && html.contains("<em>words</em>") && html.contains("Embedded <em>prose</em>"));
    }

    @Test
    public void wordExportSharesADocxThroughTheFileProvider() throws Exception {
        choose(openPreview(), R.id.action_export, R.id.export_word_item);
        Intent start = shadowOf(app).getNextStartedService();
        // The document name is "Hi", the first heading of the text, not the file name doc.md.
        assertEquals("Hi", start.getStringExtra("net.ia.iawriter.NAME"));
        WordExportService service = Robolectric.buildService(WordExportService.class, start).create().startCommand(0, 1).get();
        // The service creates its WebView only after starting, so the private field is read by
        // reflection once it is set.
        waitFor(() -> ReflectionHelpers.getField(service, "webView") != null);

        // Robolectric runs no JavaScript: hand over the page as the bridge would get it.
        WebView webView = ReflectionHelpers.getField(service, "webView");
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        ((WordExportService.JsObject) shadowOf(webView).getJavascriptInterface("HTMLOUTPUT")).processHTML(page);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", shared.getType());
        // The receiving app gets a content Uri from the app's file provider along with a read
        // grant, so it can open the .docx.
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("net.ia.iawriter.fileprovider", uri.getAuthority());

        String document = null;
        List<String> entries = new ArrayList<>();
        // Left open: closing a provider stream needs java.io opened to Robolectric.
        ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(uri));
        // Walks every entry of the .docx and keeps the text of word/document.xml for the checks
        // below.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            entries.add(entry.getName());
            if (entry.getName().equals("word/document.xml")) {
                document = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(entries.toString(), entries.contains("[Content_Types].xml") && entries.contains("word/styles.xml"));
        assertNotNull(document);
        // Each phrase is checked with its angle brackets, as the text of a run between XML tags.
        for (String words : new String[] {">Hi<", ">words<", ">done item<", ">Embedded <", ">The note.<"}) {
            assertTrue(words, document.contains(words));
        }
    }

    @Test
    public void printGoesToThePrintManagerFromPreviewAndEditor() throws Exception {
        choose(openPreview(), R.id.action_export, R.id.export_pdf_item);
        // The preview submits its print job under the name "Document" right away.
        assertEquals(List.of("Document"), RecordingPrintManager.jobs);

        // The editor prints an off-screen page once it has loaded.
        choose(openEditorOnDoc(), R.id.action_export, R.id.export_pdf_item);
        // The editor renders into the application's off-screen WebView. Until that page reports
        // finished, no second job is submitted.
        waitFor(() -> app.webView != null && shadowOf(app.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(app.webView).getLastLoadDataWithBaseURL().data.contains("Embedded <em>prose</em>"));
        assertEquals(1, RecordingPrintManager.jobs.size());
        shadowOf(app.webView).getWebViewClient().onPageFinished(app.webView, "file:///android_asset/");
        assertEquals(List.of("Document", "Document"), RecordingPrintManager.jobs);
    }
}
