/*
 * Publishes to Medium off the main thread: text from a POST intent is converted to HTML and
 * passed, with the raw text, to the application's shared publisher, and toasts report the start
 * and the outcome.
 */
package net.ia.iawriter.export;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.MediumPublisher;
import unnamed.HtmlConverter;
import unnamed.ToastRunnable;

public class MediumPostService extends IntentService
{
    public MediumPostService()
    {
        super("MediumPostService");
    }

    /**
     * This handler is created when the service is constructed, so it uses that thread's looper;
     * posting the toasts through it keeps them off the worker thread that runs onHandleIntent.
     */
    Handler handler = new Handler();

    @Override
    protected void onHandleIntent(Intent intent)
    {
        WriterApplication app = (WriterApplication)getApplicationContext();
        MediumPublisher mediumPublisher = app.mediumPublisher;
        HtmlConverter htmlConverter = app.htmlConverter;
        // Intents with any other action are ignored.
        if (intent.getAction().equals("net.ia.iawriter.POST")) {
            String text = intent.getStringExtra("net.ia.iawriter.TEXT");
            handler.post(new ToastRunnable(this, R.string.medium_start_publishing, Toast.LENGTH_SHORT));
            if (mediumPublisher.publish(null, htmlConverter.convertToHtml(text), text))
                handler.post(new ToastRunnable(this, R.string.medium_publication_success, Toast.LENGTH_SHORT));
            else
                handler.post(new ToastRunnable(this, mediumPublisher.getErrorResId(), Toast.LENGTH_SHORT));
        }
    }
}
