/*
 * Carries one export request from the editor through an AsyncTask. The constructor keeps the menu
 * item id, text and loaded file, and doInBackground expands embeds and renders HTML only for the
 * PDF entry. onPostExecute then runs on the main thread and hands the text to a share intent, a
 * print job, one of the export or publishing services, or the collaboration store. text is
 * replaced in the background and read afterwards, so every later step sees the expanded version.
 * An id that matches no case does nothing.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.export.HtmlExportService;
import net.ia.iawriter.export.PublishingService;
import net.ia.iawriter.export.WordExportService;
import net.ia.iawriter.filesystem.FileInfo;
import net.ia.iawriter.firebase.CollaborationHelper;

/**
 * Runs one entry of the export menu for the editor's text: the same exports the preview offers,
 * plus sharing the text for collaboration. Embedded files are expanded in the background first,
 * relative to the loaded file; the text shared for collaboration keeps its embed lines.
 */
public class ExportTask extends AsyncTask<Void, Void, String> {
    private final WriterApplication app;
    private final Activity activity;
    private final int itemId;
    /**
     * Not final, because doInBackground swaps in the expanded text.
     */
    private String text;
    /**
     * May be null when the text has no file; then embeds are not expanded and a shared text gets
     * no source.
     */
    private final FileInfo loadedFile;

    public ExportTask(WriterApplication app, Activity activity, int itemId, String text, FileInfo loadedFile) {
        this.app = app;
        this.activity = activity;
        this.itemId = itemId;
        this.text = text;
        this.loadedFile = loadedFile;
    }

    /**
     * Returns the rendered page for the PDF entry, "" when the template index is unknown, and
     * null for every other entry.
     */
    @Override
    protected String doInBackground(Void... nothing) {
        // Expansion uses the loaded file as the base for embed paths, so it is skipped without
        // one.
        if (loadedFile != null && itemId != R.id.export_collaborate_item) {
            text = app.markdownStyler.expandFile(text, loadedFile);
        }

        // Only the PDF entry needs HTML; onPostExecute never reads the null that the other entries
        // return.
        if (itemId != R.id.export_pdf_item) {
            return null;
        }

        // The same templates as the preview shows.
        PageTemplateLoader htmlRenderer = new PageTemplateLoader();
        // The preview template setting picks the page: 0 gives sans, 1 serif, 2 mono and 3 iconic.
        // Any other value yields "", and the PDF entry then shows the export error.
        switch (app.getPreviewTemplate()) {
            case 0:
                return htmlRenderer.renderTemplate(app, "template_sans/local.tpl.html", text);
            case 1:
                return htmlRenderer.renderTemplate(app, "template_serif/local.tpl.html", text);
            case 2:
                return htmlRenderer.renderTemplate(app, "template_mono/local.tpl.html", text);
            case 3:
                return htmlRenderer.renderTemplate(app, "template_iconic/local.tpl.html", text);
            default:
                return "";
        }
    }

    @Override
    protected void onPostExecute(String html) {
        Intent i;

        switch (itemId) {
            case R.id.export_plain_item:
                // startActivity throws when no app accepts ACTION_SEND.
                try {
                    i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, text);
                    i.setType("text/plain");
                    activity.startActivity(i);
                }
                catch (Exception e) {
                    app.showToastFromResource(R.string.no_action_send, Toast.LENGTH_SHORT);
                }

                break;
            case R.id.export_pdf_item:
                // An empty page means the template index was unknown, so a toast replaces the
                // print dialog.
                if (html.length() > 0) {
                    printHtml(html);
                }
                else {
                    app.showToastFromResource(R.string.export_error, Toast.LENGTH_SHORT);
                }

                break;
            case R.id.export_word_item:
                i = new Intent(activity, WordExportService.class);
                i.setAction("net.ia.iawriter.POST");
                i.putExtra("net.ia.iawriter.TEXT", text);

                // The document's first paragraph names the Word file, and an empty one falls back
                // to the export_title string.
                String name = app.markdownStyler.firstParagraph(text);
                name = name.length() == 0 ? activity.getResources().getString(R.string.export_title) : name;

                i.putExtra("net.ia.iawriter.NAME", name);
                activity.startService(i);

                break;
            case R.id.export_html_item:
                i = new Intent(activity, HtmlExportService.class);
                i.setAction("net.ia.iawriter.POST");
                // The HTML service gets the template index and the expanded text, not a rendered
                // page.
                i.putExtra("net.ia.iawriter.TEMPLATE_ID", app.getPreviewTemplate());
                i.putExtra("net.ia.iawriter.TEXT", text);
                activity.startService(i);

                break;
            case R.id.publish_medium_item:
                i = new Intent(activity, PublishingService.class);
                i.setAction("net.ia.iawriter.POST");
                // Both publishing targets go to the same service and are told apart only by the
                // TARGET extra.
                i.putExtra("net.ia.iawriter.TARGET", "Medium");
                i.putExtra("net.ia.iawriter.TEXT", text);
                activity.startService(i);

                break;
            case R.id.publish_wordpress_item:
                i = new Intent(activity, PublishingService.class);
                i.setAction("net.ia.iawriter.POST");
                i.putExtra("net.ia.iawriter.TARGET", "WordPress");
                i.putExtra("net.ia.iawriter.TEXT", text);
                activity.startService(i);

                break;
            case R.id.export_collaborate_item:
                // Without a loaded file the source stays empty, and taking the text back later
                // puts it into the documents' root folder.
                String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                String id = app.collaborationHelper.createText(new CollaborationHelper.FirebaseText(uid,
                        loadedFile != null ? loadedFile.getFileSystem() : null,
                        loadedFile != null ? loadedFile.getDirectory() : null,
                        text));
                // The new text's id is kept on the application as the last shared one, then opened
                // with an ACTION_VIEW intent.
                app.lastSharedTextId = id;

                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://editor.collab.example/#" + id));
                activity.startActivity(i);

                break;
        }
    }

    /**
     * Loads the page into an off-screen WebView and prints it once loaded. The application keeps
     * the WebView, so it lives on while the print job reads it.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printHtml(String html) {
        final WebView webView = new WebView(activity);
        app.webView = webView;
        // Printing starts in onPageFinished, once the page has loaded into the WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager)activity.getSystemService(Context.PRINT_SERVICE);

                PrintDocumentAdapter printAdapter;

                // The adapter that takes a document name exists from Lollipop on; KitKat uses the
                // unnamed form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    printAdapter = view.createPrintDocumentAdapter(activity.getString(R.string.export_title));
                }
                else {
                    printAdapter = view.createPrintDocumentAdapter();
                }

                printManager.print(activity.getString(R.string.export_title), printAdapter, new PrintAttributes.Builder().build());
            }
        });
        // The asset base URL lets the template's relative references resolve to files in the app's
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }
}
