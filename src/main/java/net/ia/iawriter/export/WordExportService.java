/*
 * Exports Markdown as a Word document and offers it through the share sheet. The worker thread
 * renders the text with the mono template, then posts to the main thread to load that HTML into an
 * off-screen WebView; once the page is loaded, injected JavaScript unwraps the footnotes container
 * and passes the page HTML back to JsObject.processHTML. That callback turns the HTML into XHTML
 * with JTidy, wraps it in a document skeleton, transforms it with the html2wordml XSLT, builds the
 * .docx through DocxExporter and shares it via a FileProvider URI. Meanwhile the worker thread
 * waits on lock for up to 15 seconds; each exit path of processHTML calls notifyAll, and after the
 * wait the WebView is destroyed on the main thread.
 */
package net.ia.iawriter.export;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.tidy.Tidy;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.DocxExporter;
import unnamed.MessageRunnable;
import unnamed.PageTemplateLoader;

public class WordExportService extends IntentService {

    /**
     * app and fileName are set on the worker thread before the WebView starts, and processHTML
     * reads them later from the JavaScript callback.
     */
    private WriterApplication app;
    /**
     * Created, used and destroyed only inside runnables posted to handler, so every access happens
     * on the main thread.
     */
    private WebView webView;
    private String fileName;
    Handler handler = new Handler();

    public WordExportService() {
        super("WordExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent.getAction().equals("net.ia.iawriter.POST")) {

            app = (WriterApplication)getApplicationContext();
            String markdown = intent.getStringExtra("net.ia.iawriter.TEXT");
            fileName = intent.getStringExtra("net.ia.iawriter.NAME");


            handler.post(new MessageRunnable(this, R.string.exporting, Toast.LENGTH_LONG));

            PageTemplateLoader templateLoader = new PageTemplateLoader();
            // Always uses the mono template, whatever styling the other exports use.
            String html = templateLoader.renderTemplate(app, "template_mono/export.tpl.html", markdown);

            if (html.length() != 0) {
                // the WebView must be created on the main thread; its output arrives asynchronously
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView = new WebView(WordExportService.this);
                        webView.getSettings().setJavaScriptEnabled(true);
                        // The page script reaches JsObject under the name HTMLOUTPUT, which the
                        // injected call in onPageFinished uses.
                        webView.addJavascriptInterface(new JsObject(), "HTMLOUTPUT");
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // unwrap the footnotes container
                                view.loadUrl("javascript:(function() {" +
                                        "        var wrapper = document.getElementsByClassName('footnotes')[0];" +
                                        "        if (typeof wrapper !== 'undefined') {" +
                                        "          wrapper.outerHTML = wrapper.innerHTML;" +
                                        "        }" +
                                        "      })()");
                                // ...and capture patched content
                                view.loadUrl("javascript:" +
                                        "window.HTMLOUTPUT.processHTML" +
                                        "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                            }
                        });
                        // The asset base URL lets relative references in the template, such as
                        // stylesheets, resolve against the app's assets.
                        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                    }
                });

                // Blocks the worker thread until processHTML reports back or 15000 ms pass; after
                // a timeout the flow goes on and destroys the WebView anyway.
                synchronized (lock) {
                    try {
                        lock.wait(15000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early with an error toast, and the WebView is
                        // still destroyed below.
                        handler.post(new MessageRunnable(this, R.string.export_error, Toast.LENGTH_LONG));
                    }
                }
                // Posted after the wait so that destruction happens on the main thread once the
                // export has finished or timed out.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.destroy();
                        webView = null;
                    }
                });
            } else {
                handler.post(new MessageRunnable(this, R.string.export_error, Toast.LENGTH_LONG));
            }
        }

    }

    /**
     * Declared below its use but, as an instance field, initialized when the service is created,
     * well before any onHandleIntent call.
     */
    private final Object lock = new Object();

    /**
     * Bridge object whose annotated method the page JavaScript calls; it runs outside the main
     * thread, which is why UI work is posted to handler.
     */
    public class JsObject {
        @JavascriptInterface
        public void processHTML(String html) {
            TransformerFactory factory;
            Transformer transformer;
            StreamSource xslt;
            StreamSource html5in;
            StringWriter xmlOut;

            try {
                Tidy cleaner = new Tidy();
                // XHTML output gives the XSLT transformer well-formed XML to parse.
                cleaner.setXHTML(true);
                // Numeric entities instead of named HTML ones, which a plain XML parser would not
                // know.
                cleaner.setNumEntities(true);
                cleaner.setInputEncoding("UTF-8");
                cleaner.setOutputEncoding("UTF-8");
                // Only the body content is printed, so a fresh document skeleton is added around
                // it below.
                cleaner.setPrintBodyOnly(true);
                // A wrap length of 0 turns off Tidy's line wrapping, so no line breaks are added
                // inside the text.
                cleaner.setWraplen(0);

                final ByteArrayOutputStream xhtml5Cleaned = new ByteArrayOutputStream();
                cleaner.parse(new ByteArrayInputStream(html.getBytes("UTF-8")), xhtml5Cleaned);

                String resourcePrefix = "<!DOCTYPE html>\n<html>\n<head>\n" +
                        "\t<meta charset=\"UTF-8\" />\n" +
                        "\t<meta name=\"generator\" content=\"Markdown Editor\" />\n" +
                        "\t<title></title>\n" +
                        "</head>\n<body>\n";
                String resourceSuffix = "</body>\n</html>\n";

                //noinspection StringConcatenationMissingWhitespace
                final String xhtml5 = resourcePrefix + xhtml5Cleaned.toString() + resourceSuffix;

                xslt = new StreamSource(app.getResources().openRawResource(R.raw.html2wordml));
                html5in = new StreamSource(new ByteArrayInputStream(xhtml5.getBytes("UTF-8")));
                factory = TransformerFactory.newInstance();
                // The stylesheet is read from the raw html2wordml resource and turns the XHTML
                // into the XML that DocxExporter receives.
                transformer = factory.newTransformer(xslt);
                xmlOut = new StringWriter();
                transformer.transform(html5in, new StreamResult(xmlOut));
            } catch (Exception e) {
                handler.post(new MessageRunnable(WordExportService.this, R.string.export_error, Toast.LENGTH_LONG));
                synchronized (lock) {
                    lock.notifyAll();
                }
                return;
            }

            final String xml = xmlOut.getBuffer().toString();
            if (xml.length() == 0) {
                handler.post(new MessageRunnable(WordExportService.this, R.string.export_error, Toast.LENGTH_LONG));
                synchronized (lock) {
                    lock.notifyAll();
                }
                return;
            }

            final DocxExporter exporter = new DocxExporter();
            // A null result is treated as an export failure in the else branch below.
            final File docx = exporter.createDocx(app, xml, fileName);

            if (docx != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The authority string must match a FileProvider configured for this
                            // app, or getUriForFile throws and the catch below shows the no-share
                            // toast.
                            Uri uri = FileProvider.getUriForFile(app, "net.ia.iawriter.fileprovider", docx);

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_title));
                            sharingIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.export_title));
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // Grants the receiving app read access to the content URI of the
                            // generated file.
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(sharingIntent);

                            // Notified only after startActivity, so the worker thread does not
                            // destroy the WebView before the share sheet has been launched.
                            synchronized (lock) {
                                lock.notifyAll();
                            }

                        } catch (Exception e) {
                            handler.post(new MessageRunnable(WordExportService.this,
                                    R.string.no_action_send, Toast.LENGTH_LONG));

                            // The failure path notifies too, so the waiting worker thread is
                            // released either way.
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }
                });

            } else {
                // Reached when DocxExporter returned no file.
                handler.post(new MessageRunnable(WordExportService.this, R.string.export_error, Toast.LENGTH_LONG));
                synchronized (lock) {
                    lock.notifyAll();
                }
            }

        }


    }
}
