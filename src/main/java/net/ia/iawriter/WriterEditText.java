/*
 * An EditText that tracks unsaved edits, reformats each freshly edited range and tells its hosting
 * EditorActivity about caret moves. onTextChanged marks the changed range with one reused yellow
 * background span, and afterTextChanged, which runs after it, removes that span and passes the
 * same range to the application's formatter. Caret watching is off until startWatchingCursor. A
 * collapsed caret landing on the start of a SnapSpan is moved to its end, and paste is handled
 * here so that multiple clip items are joined with newlines.
 */
package net.ia.iawriter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import unnamed.EditableFactoryProvider;
import unnamed.SnapSpan;

public class WriterEditText extends EditText implements TextWatcher {

    private WriterApplication app;
    private EditorActivity editor;
    private BackgroundColorSpan highlight;
    private boolean watchCursor;
    /**
     * Starts true; only markSaved and setText clear it.
     */
    private boolean modified = true;

    public WriterEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public WriterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public WriterEditText(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        // In a layout preview the context is not an EditorActivity, so the casts are skipped, the
        // fields stay null and no listener is added.
        if (!isInEditMode()) {
            this.editor = (EditorActivity) context;
            this.app = (WriterApplication) editor.getApplication();
            this.watchCursor = false;

            if (app.isFeatureEnabled(1)) {
                setEditableFactory(EditableFactoryProvider.getInstance());
            }

            this.setTextSize(app.fontSettings.getTextSize());
            this.setTypeface(app.fontSettings.typeface);
            // average width of one character, measured over a 9-character sample
            app.fontSettings.setCharWidth((int) (getPaint().measureText("Ab Editor") / 9));
            // One span instance is reused, so setting it again moves it rather than adding a
            // second highlight.
            highlight = new BackgroundColorSpan(0xFFFFFF00);

            addTextChangedListener(this);
        }
    }

    public void markSaved() {
        this.modified = false;
    }

    public void afterTextChanged(Editable s) {
        modified = true;
        // Typing "x" at offset 5 leaves the span on 5..6, so the formatter reformats exactly 5..6;
        // a deletion leaves an empty span at the start offset, which still reports a start.
        if (getText().getSpanStart(highlight) != -1) {
            // remove highlight
            Spannable sp = getText();
            int start = sp.getSpanStart(highlight);
            int end = sp.getSpanEnd(highlight);
            sp.removeSpan(highlight);

            app.formatter.format(sp, start, end);
        }

        if (watchCursor) {
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();
            if (selStart == selEnd) {
                editor.onCursorMoved();
            }
        }

    }

    public boolean isModified() {
        return modified;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void startWatchingCursor() {
        this.watchCursor = true;
    }

    public void stopWatchingCursor() {
        this.watchCursor = false;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (selStart == selEnd) {
            Spannable sp = getText();
            SnapSpan[] snapSpans = sp.getSpans(selStart, selStart, SnapSpan.class);
            if (snapSpans.length == 1) {
                int start = sp.getSpanStart(snapSpans[0]);
                int end = sp.getSpanEnd(snapSpans[0]);
                // A span on 10..14 with the caret at 10 moves the caret to 14; the nested call
                // then sees start 10 ≠ 14 and stops.
                if (start == selStart && end != start) {
                    this.setSelection(end);
                }
            }
        }

        if (watchCursor) {
            if (selStart == selEnd) {
                editor.onCursorMoved();
            }
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // SPAN_INCLUSIVE_INCLUSIVE lets the span grow if text is inserted at either edge before it
        // is consumed.
        getText().setSpan(highlight, start, start + count, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // When unfocused, a paste replaces the whole text.
        int selStart = 0;
        int selEnd = getText().length();

        if (isFocused()) {
            final int selectionStart = getSelectionStart();
            final int selectionEnd = getSelectionEnd();

            // The anchor may sit after the caret, so min and max put the bounds in order, and the
            // clamp turns a missing selection (-1) into 0.
            selStart = Math.max(0, Math.min(selectionStart, selectionEnd));
            selEnd = Math.max(0, Math.max(selectionStart, selectionEnd));
        }

        switch (id) {
            case android.R.id.paste:
                pasteFromClipboard(selStart, selEnd);
                return true; // Handled
        }
        return super.onTextContextMenuItem(id);
    }

    private void pasteFromClipboard(int selStart, int selEnd) {
        Editable txt = getText();
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = cm.getPrimaryClip();
        if (data != null) {
            boolean first = false;
            for (int i = 0; i < data.getItemCount(); i++) {
                ClipData.Item item = data.getItemAt(i);
                CharSequence text = item.coerceToText(getContext());
                if ((text != null)) {
                    if (!first) {
                        // The first item with text replaces the selection; items that coerce to
                        // null are skipped and do not count as first.
                        Selection.setSelection(txt, selEnd);
                        txt.replace(selStart, selEnd, text);
                        first = true;
                    } else {
                        // Later items go at the current caret, each preceded by a newline.
                        txt.insert(getSelectionEnd(), "\n");
                        txt.insert(getSelectionEnd(), text);
                    }
                }
            }
        }
    }

    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // super.setText fires afterTextChanged, which sets modified; loading text must not count
        // as an edit, so the flag is cleared after the call.
        modified = false;
    }
}
