/*
 * Turns Markdown text sent in a POST intent into HTML and hands it to the system share sheet.
 * onHandleIntent runs on the IntentService worker thread, picks one of four asset templates by the
 * integer template id, and renders the text through PageTemplateLoader. The share intent and every
 * toast are posted to handler, which is created together with the service and so posts to the main
 * thread. An unknown template id or an empty render ends in an export-error toast instead of
 * sharing.
 */
package net.ia.iawriter.export;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.MessageRunnable;
import unnamed.PageTemplateLoader;

public class HtmlExportService extends IntentService {

    /**
     * Created at construction, so posted runnables run on the thread that created the service
     * rather than on the worker thread.
     */
    Handler handler = new Handler();

    public HtmlExportService() {
        super("HtmlExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WriterApplication app = (WriterApplication) getApplicationContext();

        if (intent.getAction().equals("net.ia.iawriter.POST")) {
            // -1 is the fallback when the extra is missing; like any id outside 0 to 3 it matches
            // no case, leaves html empty and leads to the export-error branch.
            int templateType = intent.getIntExtra("net.ia.iawriter.TEMPLATE_ID", -1);
            String text = intent.getStringExtra("net.ia.iawriter.TEXT");

            String html = "";
            String publisherTemplatePath;

            PageTemplateLoader templateLoader = new PageTemplateLoader();

            switch (templateType) {
                case 0:
                    publisherTemplatePath = "template_sans/export.tpl.html";
                    html = templateLoader.renderTemplate(app, publisherTemplatePath, text);
                    break;
                case 1:
                    publisherTemplatePath = "template_serif/export.tpl.html";
                    html = templateLoader.renderTemplate(app, publisherTemplatePath, text);
                    break;
                case 2:
                    publisherTemplatePath = "template_mono/export.tpl.html";
                    html = templateLoader.renderTemplate(app, publisherTemplatePath, text);
                    break;
                case 3:
                    publisherTemplatePath = "template_iconic/export.tpl.html";
                    html = templateLoader.renderTemplate(app, publisherTemplatePath, text);
                    break;
            }

            // Reached with an empty string both for an unknown template and for a template render
            // that returned nothing.
            if (html.length() > 0) {

                final String htmlOut = html;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent sharingIntent = new Intent();
                            sharingIntent.setAction(Intent.ACTION_SEND);
                            // Needed because the activity is started from a service context, not
                            // from an activity.
                            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, htmlOut);
                            sharingIntent.setType("text/html");
                            startActivity(sharingIntent);

                        } catch (Exception e) {
                            handler.post(new MessageRunnable(HtmlExportService.this,
                                    R.string.no_action_send, Toast.LENGTH_LONG));
                        }
                    }
                });


            } else {
                handler.post(new MessageRunnable(this, R.string.export_error, Toast.LENGTH_LONG));
            }
        }
    }

}
