/*
 * Draws the keys as usual, then paints a thin separator on the right edge of each key whose first
 * code is DPAD_RIGHT or L, with a drawable picked for day, night or abyss mode.
 */
package net.ia.iawriter.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.util.List;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

public class KeyboardExtensionView extends KeyboardView {
    Context context;

    public KeyboardExtensionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<Keyboard.Key> keys = getKeyboard().getKeys();

        for (Keyboard.Key key : keys) {
            if (key.codes[0] == KeyEvent.KEYCODE_DPAD_RIGHT || key.codes[0] == KeyEvent.KEYCODE_L) {
                Drawable d = context.getResources().getDrawable(((WriterApplication)context.getApplicationContext()).isNightMode()? ((WriterApplication)context.getApplicationContext()).isNightModeAbyss()? R.drawable.key_separator_abyss : R.drawable.key_separator_night : R.drawable.key_separator_day);
                if (d != null) {
                    // The separator is one pixel wide at the key's right edge and covers the
                    // middle half of its height: a key at y 0 with height 100 gets a line from 25
                    // to 75.
                    d.setBounds(key.x + key.width - 1, key.y + (key.height / 4), key.x + key.width, key.y + (key.height / 4) * 3);
                    d.draw(canvas);
                }
            }
        }
    }
}
