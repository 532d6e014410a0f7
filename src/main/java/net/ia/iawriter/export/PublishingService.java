/*
 * Publishes Markdown text to the service named by the TARGET extra ("Medium" or "WordPress") using
 * publisher objects held by the application. The publish call runs synchronously on the
 * IntentService worker thread, while the start, success and failure toasts are posted to the main
 * thread through handler. A missing extra or an unknown target returns without any message.
 */
package net.ia.iawriter.export;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.MarkdownStyler;
import unnamed.MessageRunnable;
import unnamed.Publisher;

public class PublishingService extends IntentService {

    Handler handler = new Handler();

    public PublishingService() {
        super("PublishingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent.getAction().equals("net.ia.iawriter.POST")) {
            String target = intent.getStringExtra("net.ia.iawriter.TARGET");
            String text = intent.getStringExtra("net.ia.iawriter.TEXT");
            // Both extras are required; a missing one ends the request silently.
            if (target == null || text == null) {
                return;
            }

            WriterApplication app = (WriterApplication) getApplicationContext();
            MarkdownStyler markdownStyler = app.markdownStyler;
            Publisher publisher;

            switch (target) {
                case "Medium":
                    publisher = app.mediumPublisher;
                    break;
                case "WordPress":
                    publisher = app.wordPressPublisher;
                    break;
                default:
                    return;
            }

            handler.post(new MessageRunnable(this, R.string.start_publishing, Toast.LENGTH_SHORT));
            // The text of the first paragraph is passed as the first argument to publish, next to
            // the full text.
            String firstLine = markdownStyler.firstParagraphText(text);
            if (publisher.publish(firstLine, text)) {
                handler.post(new MessageRunnable(this, R.string.publication_success, Toast.LENGTH_SHORT));
            } else {
                // The failure toast shows whatever getError returns for that publisher, not a
                // fixed resource string.
                handler.post(new MessageRunnable(this, publisher.getError(), Toast.LENGTH_SHORT));
            }
        }

    }

}
