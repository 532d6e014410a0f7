/*
 * Base activity that keeps the WriterApplication told which editor is visible and asks for the PIN
 * on return after a pause. onPause stores the pause time in app.startTime. onResume measures from
 * that time and starts PinProtectActivity when more than 10 seconds have passed and PIN protection
 * is on, or when a check is already pending. Activity results go first to an optional listener and
 * reach the default handling only if the listener declines them.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.pinprotect.PinProtectActivity;

public abstract class PinGuardActivity extends AppCompatActivity
{

    static {
        // Set in a static block, so it applies before any subclass inflates views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public interface ResultListener {
        /**
         * Returning true consumes the result; returning false passes it to the superclass.
         */
        boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    }

    private ResultListener resultListener = null;

    public void setResultListener(ResultListener listener)
    {
        this.resultListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (this.resultListener == null || !this.resultListener.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private WriterApplication app = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // onPause and onResume dereference app, so it must be set here.
        app = (WriterApplication) getApplication();
        app.setActiveEditor(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        app.clearActiveEditor(this);
        app.startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        app.setActiveEditor(this);

        // If another activity was started and the user came back within 30 seconds, the clock
        // restarts; e.g. 20 s away gives an elapsed time near 0, so no prompt.
        if ((app.otherActivityStarted) && (System.currentTimeMillis() - app.startTime < 30000)) {
            app.startTime = System.currentTimeMillis();
        }

        // The flag covers only one return.
        app.otherActivityStarted = false;

        if ((System.currentTimeMillis() - app.startTime > 10000 && app.isPinProtected()) || app.pinCheckPending) {
            // While the flag stays set, every later resume prompts again.
            app.pinCheckPending = true;
            Intent intent = new Intent(this, PinProtectActivity.class);
            intent.putExtra("definePin", false);
            startActivity(intent);
        }
    }

}
