package net.ia.iawriter.filelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.ia.iawriter.R;

import unnamed.Document;

public class WriterFilenameEditText extends AppCompatEditText {

    public WriterFilenameEditText(Context context) {
        super(context);
    }

    public WriterFilenameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WriterFilenameEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Catches the back key release before the input method handles it. Back then only clears
        // the browser selection and is consumed. Other keys, including the back key press, take
        // the normal pre-IME path.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            // The context must be a FragmentActivity, or this cast throws.
            FragmentActivity activity = (FragmentActivity) this.getContext();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if(fragment instanceof Document) {
                ((Document)fragment).clearSelection();
            }

            return true;
        }
        else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after every layout pass, so the field takes focus back whenever it is laid out.
        this.requestFocus();
    }
}
