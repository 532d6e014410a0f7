/*
 * Packs a toast's text and duration into a Runnable, so whoever runs it shows the message through
 * the application's showToast.
 */
package unnamed;

import android.content.Context;

import net.ia.iawriter.application.WriterApplication;

public class MessageRunnable implements Runnable
{
    private final Context context;
    private String text;
    private int duration;

    public MessageRunnable(Context context, int resourceId, int duration)
    {
        // The resource is resolved here, so the text is fixed when the runnable is built.
        this(context, context.getText(resourceId).toString(), duration);
    }

    public MessageRunnable(Context context, String text, int duration)
    {
        this.context = context;
        this.text = text;
        this.duration = duration;
    }

    /**
     * Assumes the application context is a WriterApplication; the cast fails otherwise.
     */
    @Override
    public void run()
    {
        ((WriterApplication)context.getApplicationContext()).showToast(text, duration);
    }
}
