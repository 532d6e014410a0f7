/*
 * Translates each key code from a soft KeyboardView into a key-down event with Ctrl held,
 * remapping four codes to Ctrl+Shift or Ctrl+Alt combinations, and passes it to the EditText's
 * onKeyPreIme. All other keyboard callbacks are ignored.
 */
package unnamed;

import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.widget.EditText;

public class KeyboardKeyMapper implements KeyboardView.OnKeyboardActionListener {
    private EditText editText;

    public KeyboardKeyMapper(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Codes pass through unchanged as Android key codes with Ctrl held, except those listed
        // below, e.g. KEYCODE_F becomes Ctrl+Shift+K.
        int keyCode = primaryCode;
        // Ctrl is set on every event; the switch only adds Shift or Alt.
        int metaState = KeyEvent.META_CTRL_ON;

        // Some keys are sent as Ctrl+Shift or Ctrl+Alt shortcuts instead of plain Ctrl
        switch (primaryCode) {
            case KeyEvent.KEYCODE_F:
                keyCode = KeyEvent.KEYCODE_K;
                metaState |= KeyEvent.META_SHIFT_ON;
                break;
            case KeyEvent.KEYCODE_O:
                keyCode = KeyEvent.KEYCODE_L;
                metaState |= KeyEvent.META_SHIFT_ON;
                break;
            case KeyEvent.KEYCODE_R:
                keyCode = KeyEvent.KEYCODE_Z;
                metaState |= KeyEvent.META_SHIFT_ON;
                break;
            case KeyEvent.KEYCODE_T:
                keyCode = KeyEvent.KEYCODE_L;
                metaState |= KeyEvent.META_ALT_ON;
                break;
        }

        // One timestamp serves as both down time and event time, as for a fresh press.
        long time = System.currentTimeMillis();

        // Only ACTION_DOWN is built, with repeat count 0; no matching ACTION_UP is ever sent.
        KeyEvent e = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0, metaState,
                0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

        // Called directly on the EditText instead of dispatched, so only that view's onKeyPreIme
        // handling sees the event.
        editText.onKeyPreIme(e.getKeyCode(), e);
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {
    }
}
