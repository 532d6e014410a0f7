/*
 * Markdown editor view that reacts to its own edits, to hardware keys, to taps and to paste. Each
 * edit first goes to onTextChanged, which marks the inserted range with an invisible span and
 * counts one-character edits. afterTextChanged then reads that range back, continues a list after
 * a newline and has the markdown styler restyle the range. onKeyPreIme takes key presses before
 * the input method and maps Ctrl combinations to markup, heading and list commands, clipboard
 * actions and undo/redo. Arrow, Home and End keys go to CursorMover and share the
 * selection-direction and column fields. setup runs from every constructor and needs an
 * EditorActivity as the context.
 */
package net.ia.iawriter.editor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.text.BreakIterator;

import androidx.appcompat.widget.AppCompatEditText;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.UndoManager;
import unnamed.EditableFactory;
import unnamed.CursorMover;
import unnamed.CharSequenceEditable;
import unnamed.MarkdownStyler;
import unnamed.TypographyMetrics;

/**
 * The view is its own TextWatcher, added in setup, so beforeTextChanged, onTextChanged and
 * afterTextChanged run for every change to its text, including changes made by the methods below.
 */
public class WriterEditText extends AppCompatEditText implements TextWatcher {
    /**
     * A reference to the editor activity.
     */
    private EditorActivity activity = null;

    /**
     * Helper that reformats markdown.
     */
    private MarkdownStyler formatter;

    /**
     * Keeps track of all our changes and can undo them.
     */
    private UndoManager watcher;

    /**
     * An invisible span that marks the range of the last text change.
     */
    private BackgroundColorSpan changeSpan;

    /**
     * Applied to all text before the cursor in focus mode.
     */
    private ForegroundColorSpan dimBeforeSpan;

    /**
     * Applied to all text after the cursor in focus mode.
     */
    private ForegroundColorSpan dimAfterSpan;

    /**
     * Whether we're in focus mode.
     */
    private boolean focusMode;

    /**
     * Whether we're tracking changes. Set after each change and cleared when
     * new text is set.
     */
    private boolean tracking = true;

    /**
     * Counts consecutive changes of a single character.
     */
    private int typedCount = 0;

    /**
     * Used by keyboard handling to avoid needlessly resetting the selection
     * direction.
     */
    private int selectionDirection = 0;

    /**
     * Used by keyboard handling to avoid needlessly resetting the selection
     * direction.
     */
    private int lastSelectionStart = -1;

    /**
     * Used by keyboard handling to avoid needlessly resetting the selection
     * direction.
     */
    private int lastSelectionEnd = -1;

    /**
     * Keeps track of where the cursor was last when changing lines with
     * up/down, allowing the user to move back to the original column it started
     * from if the line is lengthened again.
     */
    private int verticalColumn = -1;


    /**
     * The global application context.
     */
    private WriterApplication app;


    /**
     * All three constructors call setup after super, so a view made from code or from a layout
     * gets the same spans, listener and undo manager.
     */
    public WriterEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public WriterEditText(Context context) {
        super(context);
        setup(context);
    }

    public WriterEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * The context must be an EditorActivity whose application is a WriterApplication, or the casts
     * throw ClassCastException. Two separate dim spans are made with the same theme color so the
     * ranges before and after the sentence can be set and removed on their own.
     */
    private void setup(Context context) {

        // Layout preview has no EditorActivity, so all wiring is skipped there, and activity,
        // formatter and the spans stay null.
        if (isInEditMode())
            return;

        activity = (EditorActivity) context;
        app = (WriterApplication) activity.getApplication();
        formatter = app.markdownStyler;

        int color = WriterApplication.getThemeColor(R.attr.editor_blind);
        dimBeforeSpan = new ForegroundColorSpan(color);
        dimAfterSpan = new ForegroundColorSpan(color);

        focusMode = false;

        // The custom factory is installed only when usesEditableFactory says so, which is why
        // onTextChanged checks the editable's type at run time.
        if(usesEditableFactory()) {
            setEditableFactory(EditableFactory.getInstance());
        }

        setTextSize(app.typographyMetrics.getFontSizeSp());
        setTypeface(app.typographyMetrics.semiLightFont);
        // Measures a nine-character sample and divides by 9 to get an average character width in
        // pixels, truncated to int; a 180 px measurement gives 20.
        app.typographyMetrics.setCharWidth((int) (getPaint().measureText("Draft Pad")/9));

        // The transparent background draws nothing, so this span serves only as a movable marker
        // for the last changed range.
        changeSpan = new BackgroundColorSpan(Color.TRANSPARENT);

        addTextChangedListener(this);
        watcher = new UndoManager(this);
    }

    /**
     * Builds level hash marks and a space; level 3 gives "### ". The builder capacity level + 1 is
     * exactly that length. prefixLines leaves the marker off when the text it strips from a line
     * equals it.
     */
    public void insertHeading(int level) {
        StringBuilder builder = new StringBuilder(level + 1);

        for (int i = 0; i < level; i++)
            builder.append("#");

        prefixLines(builder.append(" ").toString());
    }

    /**
     * Removes only the two focus-mode dim spans; changeSpan and any styling spans stay.
     * highlightSentence reuses the same span objects, so this is the only step needed to clear the
     * dimming.
     */
    public void clearSpans(Spannable text) {
        text.removeSpan(dimBeforeSpan);
        text.removeSpan(dimAfterSpan);
    }

    /**
     * Inserts at the cursor or replaces the selection. Either way the edit passes through
     * onTextChanged and afterTextChanged, so the new text is restyled like typed text.
     */
    public void insertText(String text) {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        if (start == end) {
            getText().insert(start, text);
        } else {
            getText().replace(start, end, text);
        }
    }


    // The custom editable factory is used from Lollipop on and on the listed
    // KitKat releases.
    public boolean usesEditableFactory() {
        // Each release is wrapped in dashes so that only a whole version matches: "4.4.2" becomes
        // "-4.4.2-" and matches, while "4.4" becomes "-4.4-" and matches nothing.
        String affectedReleases = "-4.4.4-;-4.4.3-;-4.4.2-";

        // From API 21 on, the release string is not consulted at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        String release = "-" + Build.VERSION.RELEASE + "-";
        return affectedReleases.contains(release);
    }

    /**
     * Restyles only the range that onTextChanged marked, and removes the marker so the next edit
     * starts with none.
     */
    @Override
    public void afterTextChanged(Editable text) {
        // Any edit sets tracking again. setText clears it only after super.setText has run this
        // method, so after a setText the flag stays false until the next edit.
        tracking = true;

        // getSpanStart returns -1 when the marker is not attached, and then no styling is done.
        if (getText().getSpanStart(changeSpan) != -1) {
            Spannable spannable = getText();

            int start = spannable.getSpanStart(changeSpan);
            int end = spannable.getSpanEnd(changeSpan);
            spannable.removeSpan(changeSpan);

            // Continue lists when a line is broken.
            if (end == start + 1 && spannable.charAt(start) == '\n') {
                // A one-character change that is a newline is an Enter. If Enter is typed at
                // offset 10, start is 10 and end is 11. continueListOnEnter may insert a list
                // prefix and returns the end of that prefix, so the styled range grows to cover
                // it.
                end = continueListOnEnter(start);
            }

            // Keep the range within the current text.
            if (start > spannable.length()) {
                // continueListOnEnter can shorten the text by deleting an empty list item and
                // return an offset past the new end, so both ends are clamped and start is never
                // left after end.
                start = spannable.length();
            }

            if (end > spannable.length()) {
                end = spannable.length();
            }

            if (start > end) {
                start = end;
            }

            formatter.styleRange(spannable, start, end);
        }

        // In focus mode, with no range selected, the activity is asked to keep the cursor visible
        // after each edit; onSelectionChanged does the same after cursor moves.
        if (getSelectionStart() == getSelectionEnd() && focusMode) {
            activity.keepCursorVisible();
        }
    }

    /**
     * Removes the existing prefix of each line touched by the selection and
     * adds the given prefix, unless the removed prefix was that same prefix.
     *
     * The selection will be maintained in order to allow repeated presses of
     * the same button without selecting again.
     */
    public void prefixLines(String prefix) {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        // Decides at the end whether the adjusted range or a single cursor is restored.
        boolean wasHighlighting = selectionStart != selectionEnd;

        Editable text = getText();

        // Bounds of the first line.
        int start = MarkdownStyler.lineStart(text, selectionStart);
        // The loop below starts at the line that holds selectionStart, even when the selection was
        // made backwards.
        int end = MarkdownStyler.lineEnd(text, selectionStart);

        // Each pass handles one line from start to end. end is kept in step with each replace and
        // insert, so the search for the next line begins after the rewritten text.
        do {
            int inline = 0;
            String line = text.subSequence(start, end).toString();
            // The code treats the difference in length as characters stripped from the start of
            // the line. If processInlines turned "- a" into "a", inline is 2 and line.substring(0,
            // 2) is "- ".
            String styledLine = formatter.processInlines(line);

            if (!line.equals(styledLine)) {
                text.replace(start, end, styledLine);

                // selectionEnd shifts back only when it lies past this line's start.
                // selectionStart is never shifted, so it can sit inside text that was removed.
                inline = line.length() - styledLine.length();
                if (selectionEnd > start)
                    selectionEnd -= inline;
                end -= inline;
            }

            // When nothing was stripped, inline is 0 and the substring is empty, so a nonempty
            // prefix is always inserted. When the stripped text equals the prefix it is not put
            // back, which makes repeated calls toggle the prefix.
            if (!prefix.equals(line.substring(0, inline))) {
                // Unlike the > test above, the >= test below also moves a cursor sitting exactly
                // at the line start past the inserted prefix.
                text.insert(start, prefix);

                if (selectionEnd >= start)
                    selectionEnd += prefix.length();
                end += prefix.length();
            }

            // Move to the next line. If there is no next line, exit.
            start = MarkdownStyler.skipNewlines(text, end);
            // The next line starts after the newlines that follow end. The loop stops when no text
            // is left (start equals end) or when the next line starts after selectionEnd.
            end = MarkdownStyler.lineEnd(text, start);
        } while (start != end && start <= selectionEnd);

        // Keep the selection within the text.
        if (selectionStart < 0)
            selectionStart = 0;

        if (selectionStart > text.length())
            selectionStart = text.length();

        if (selectionEnd < 0)
            selectionEnd = 0;

        if (selectionEnd > text.length())
            selectionEnd = text.length();

        // A selection whose start ended up past its end collapses onto selectionEnd rather than
        // being inverted.
        if (selectionStart > selectionEnd)
            selectionStart = selectionEnd;

        // Apply the new cursors positions or adjust the selection.
        if (wasHighlighting)
            setSelection(selectionStart, selectionEnd);
        else {
            // With no range selected, the cursor ends at the adjusted selectionEnd, so it stays
            // after an inserted prefix.
            setSelection(0);
            setSelection(selectionEnd);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do here.
    }

    /**
     * Clears the UndoManager's history and leaves the text as it is.
     */
    public void refreshWatcher() {
        watcher.clearHistory();
    }

    /**
     * Only sets the flag; the next afterTextChanged sets it back to true.
     */
    public void disableTracking() {
        tracking = false;
    }

    public void enableTracking() {
        tracking = true;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * Focus mode only decides whether edits and cursor moves ask the activity to keep the cursor
     * visible; the dim spans are applied separately by highlightSentence.
     */
    public void enableFocusMode() {
        focusMode = true;
    }

    public void disableFocusMode() {
        focusMode = false;
    }

    /**
     * Restarts the count of consecutive one-character edits that onTextChanged uses to hide the
     * action bar.
     */
    public void resetTypedCount() {
        typedCount = 0;
    }

    /**
     * Looks for the sentence only within the cursor's line. The BreakIterator works on offsets
     * relative to the line, and start is added back to them.
     */
    public void highlightSentence() {
        Spannable text = getText();
        int caret = getSelectionStart();
        int start = MarkdownStyler.lineStart(text, caret);
        int end = MarkdownStyler.lineEnd(text, caret);

        Resources resources = app.getResources();
        Configuration conf = resources.getConfiguration();
        // Sentence boundaries follow the locale of the current resources configuration.
        BreakIterator iterator = BreakIterator.getSentenceInstance(conf.locale);
        iterator.setText(text.subSequence(start, end).toString());

        // preceding returns the last boundary before the relative offset, or DONE at the line
        // start. If the line starts at 100, the caret is at 130 and a boundary sits at 20,
        // sentenceStart is 120.
        int sentenceStart = iterator.preceding(caret - start);
        if (sentenceStart == BreakIterator.DONE)
            sentenceStart = start;
        else
            sentenceStart += start;

        // following returns the first boundary after the caret, or DONE, and then the line end is
        // used.
        int sentenceEnd = iterator.following(caret - start);
        if (sentenceEnd == BreakIterator.DONE)
            sentenceEnd = end;
        else
            sentenceEnd += start;

        // Dim at most 1500 characters on either side of the sentence.
        int spanStart = sentenceStart - 1500;
        // A sentence starting at 2000 dims from 500; one starting at 400 clamps to 0. This bounds
        // how much text the spans cover in long documents.
        if (spanStart < 0)
            spanStart = 0;

        int spanEnd = sentenceEnd + 1500;
        if (spanEnd > text.length())
            spanEnd = text.length();

        // With INCLUSIVE_INCLUSIVE, text inserted at either edge of a span falls inside it.
        // Setting a span object that is already attached moves it instead of adding a second one.
        text.setSpan(dimBeforeSpan, spanStart, sentenceStart, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        text.setSpan(dimAfterSpan, sentenceEnd, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Inserts two spaces. For Shift+Enter in onKeyPreIme, the Enter key then still goes on to
     * super.onKeyPreIme.
     */
    public void insertIndent() {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        if (start == end) {
            getText().insert(start, "  ");
        } else {
            getText().replace(start, end, "  ");
        }
    }

    /**
     * Each list command passes its marker to prefixLines, which adds it or, when it strips that
     * same marker from a line, leaves it off.
     */
    public void toggleBullet() {
        prefixLines("- ");
    }

    public void toggleNumberedList() {
        prefixLines("1. ");
    }

    public void toggleTaskList() {
        prefixLines("- [ ] ");
    }

    /**
     * The numbers passed here match the markup codes listed on toggleMarkup.
     */
    public void toggleBold() {
        toggleMarkup(1);
    }

    public void toggleItalic() {
        toggleMarkup(2);
    }

    public void toggleStrike() {
        toggleMarkup(3);
    }

    public void toggleLink() {
        toggleMarkup(4);
    }

    public void toggleFootnote() {
        toggleMarkup(5);
    }

    /**
     * Only ACTION_DOWN events are examined, so key-up events always reach the base class.
     * Returning true consumes a key; break lets it go on to super.onKeyPreIme.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // With a hardware keyboard, every key press except Escape and Back hides the action
            // bar, including ones that are consumed below.
            if (isHardwareKeyboardAttached()
                && event.getKeyCode() != KeyEvent.KEYCODE_ESCAPE
                && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                activity.hideActionBar();
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // With a hardware keyboard, Back is sent straight to the activity and
                    // consumed; otherwise the default handling applies.
                    if (isHardwareKeyboardAttached()) {
                        activity.onBackPressed();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_U:
                    // Ctrl+Shift+U inserts one of two fixed strings; Caps Lock or Alt chooses
                    // BIG_UMLAUT. The O and A cases below follow the same pattern.
                    if (event.isCtrlPressed() && event.isShiftPressed()) {
                        String SMALL_UMLAUT = "\u00fc";
                        String BIG_UMLAUT = "\u00dc";
                        insertText(event.isCapsLockOn() || event.isAltPressed()
                                ? BIG_UMLAUT : SMALL_UMLAUT);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_O:
                    if (event.isCtrlPressed() && event.isShiftPressed()) {
                        String SMALL_UMLAUT = "\u00f6";
                        String BIG_UMLAUT = "\u00d6";
                        insertText(event.isCapsLockOn() || event.isAltPressed()
                                ? BIG_UMLAUT : SMALL_UMLAUT);
                        return true;
                    }
                    break;
                // Ctrl+Shift+Z must be tested before plain Ctrl+Z because both have Ctrl held. The
                // same order applies to Minus, K and A, where the Shift or Alt form comes first.
                case KeyEvent.KEYCODE_Z:
                    if (event.isCtrlPressed() && event.isShiftPressed()) {
                        watcher.redo();
                        return true;
                    } else if (event.isCtrlPressed()) {
                        watcher.undo();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_MINUS:
                    if (event.isCtrlPressed() && event.isShiftPressed()) {
                        toggleFootnote();
                        return true;
                    } else if (event.isCtrlPressed()) {
                        toggleLink();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_K:
                    if (event.isCtrlPressed() && event.isShiftPressed()) {
                        toggleNumberedList();
                        return true;
                    } else if (event.isCtrlPressed() && event.isAltPressed()) {
                        toggleTaskList();
                        return true;
                    } else if (event.isCtrlPressed()) {
                        toggleBullet();
                        return true;
                    }
                    break;
                // Shift+Enter inserts the indent and then lets the Enter key through as well.
                case KeyEvent.KEYCODE_ENTER:
                    if (event.isShiftPressed()) {
                        insertIndent();
                    }
                    break;
                case KeyEvent.KEYCODE_A:
                    if (event.isCtrlPressed() && event.isShiftPressed()) {
                        String SMALL_UMLAUT = "\u00e4";
                        String BIG_UMLAUT = "\u00c4";
                        insertText(event.isCapsLockOn() || event.isAltPressed()
                                ? BIG_UMLAUT : SMALL_UMLAUT);
                        return true;
                    }
                    if (event.isCtrlPressed()) {
                        // Select all, copy, paste and cut go through onTextContextMenuItem, so
                        // Ctrl+V uses this class's pasteClipboard.
                        onTextContextMenuItem(android.R.id.selectAll);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_B:
                    if (event.isCtrlPressed()) {
                        toggleBold();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_C:
                    if (event.isCtrlPressed()) {
                        onTextContextMenuItem(android.R.id.copy);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_I:
                    if (event.isCtrlPressed()) {
                        toggleItalic();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_L:
                    if (event.isCtrlPressed()) {
                        toggleStrike();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_V:
                    if (event.isCtrlPressed()) {
                        onTextContextMenuItem(android.R.id.paste);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_X:
                    if (event.isCtrlPressed()) {
                        onTextContextMenuItem(android.R.id.cut);
                        return true;
                    }
                    break;
                // Tab inserts four spaces whatever modifiers are held and is always consumed;
                // insertIndent inserts two.
                case KeyEvent.KEYCODE_TAB:
                    insertText("    ");
                    return true;
                // Ctrl+Backspace deletes back to the previous word; plain Backspace goes to
                // default handling.
                case KeyEvent.KEYCODE_DEL:
                    if (event.isCtrlPressed()) {
                        deleteWordBack();
                        return true;
                    }
                    break;
                // selectionDirection 1 means the end of the selection moves and 2 means the start
                // moves. Down resets it to 1 when there is no selection, when the selection is not
                // the one this code last left (for example it was changed by touch), or when no
                // direction is set. Otherwise a selection grown upward keeps shrinking from its
                // start.
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    int start = getSelectionStart();
                    int end = getSelectionEnd();

                    if (event.isShiftPressed()) {
                        if (start == end
                            || start != lastSelectionStart
                            || end != lastSelectionEnd
                            || selectionDirection == 0) {
                            selectionDirection = 1;
                        }

                        if (selectionDirection == 1) {
                            if (event.isCtrlPressed()) {
                                CursorMover.extendEndToParagraphEnd(this);
                            } else {
                                CursorMover.extendEndToNextLine(this);
                            }
                        } else {
                            if (event.isCtrlPressed()) {
                                CursorMover.extendStartToParagraphEnd(this);
                            } else {
                                CursorMover.extendStartDownLine(this);
                            }
                        }
                    } else if (event.isCtrlPressed()) {
                        CursorMover.moveToParagraphEnd(this);
                    } else {
                        // A plain Down forgets the remembered column if the cursor was moved
                        // elsewhere since the last vertical move. -1 is what CursorMover receives
                        // when there is no column, and its return value is kept for the next Up or
                        // Down.
                        if (start != lastSelectionStart
                            || end != lastSelectionEnd) {
                            verticalColumn = -1;
                        }
                        verticalColumn = CursorMover.moveCursorDown(this, verticalColumn);
                    }

                    // Recorded after every Down, moved or not, so the next key can tell whether
                    // the selection has since been changed elsewhere.
                    lastSelectionStart = getSelectionStart();
                    lastSelectionEnd = getSelectionEnd();
                    return true;
                }
                // Left and Right record the last selection only for Shift moves, while Up and Down
                // always do. After a plain Left or Right, the next Up or Down therefore usually
                // sees a different position and resets verticalColumn.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (event.isShiftPressed()) {
                        int start = getSelectionStart();
                        int end = getSelectionEnd();

                        if (start == end
                            || start != lastSelectionStart
                            || end != lastSelectionEnd
                            || selectionDirection == 0) {
                            // Shift+Left starts a new selection growing at its start (direction
                            // 2); Shift+Right below uses direction 1.
                            selectionDirection = 2;
                        }

                        if (selectionDirection == 2) {
                            if (event.isCtrlPressed()) {
                                CursorMover.extendStartToPreviousWord(this);
                            } else {
                                CursorMover.extendStartLeft(this);
                            }
                        } else {
                            if (event.isCtrlPressed()) {
                                CursorMover.extendEndToPreviousWord(this);
                            } else {
                                CursorMover.extendEndLeft(this);
                            }
                        }
                        lastSelectionStart = getSelectionStart();
                        lastSelectionEnd = getSelectionEnd();
                    } else if (event.isCtrlPressed()) {
                        CursorMover.moveToPreviousWord(this);
                    } else {
                        CursorMover.moveCursorLeft(this);
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.isShiftPressed()) {
                        int start = getSelectionStart();
                        int end = getSelectionEnd();

                        if (start == end
                            || start != lastSelectionStart
                            || end != lastSelectionEnd
                            || selectionDirection == 0) {
                            selectionDirection = 1;
                        }

                        if (selectionDirection == 1) {
                            if (event.isCtrlPressed()) {
                                CursorMover.extendEndToNextWord(this);
                            } else {
                                CursorMover.extendEndRight(this);
                            }
                        } else {
                            if (event.isCtrlPressed()) {
                                CursorMover.extendStartToNextWord(this);
                            } else {
                                CursorMover.extendStartRight(this);
                            }
                        }

                        lastSelectionStart = getSelectionStart();
                        lastSelectionEnd = getSelectionEnd();
                    } else if (event.isCtrlPressed()) {
                        CursorMover.moveToNextWord(this);
                    } else {
                        CursorMover.moveCursorRight(this);
                    }
                    return true;
                // Mirrors Down: a new Shift selection grows at its start (direction 2), and a
                // plain move keeps the column through moveCursorUp.
                case KeyEvent.KEYCODE_DPAD_UP: {
                    int start = getSelectionStart();
                    int end = getSelectionEnd();

                    if (event.isShiftPressed()) {
                        if (start == end
                            || start != lastSelectionStart
                            || end != lastSelectionEnd
                            || selectionDirection == 0) {
                            selectionDirection = 2;
                        }

                        if (selectionDirection == 2) {
                            if (event.isCtrlPressed()) {
                                CursorMover.extendStartToParagraphStart(this);
                            } else {
                                CursorMover.extendStartToPreviousLine(this);
                            }
                        } else {
                            if (event.isCtrlPressed()) {
                                CursorMover.extendEndToParagraphStart(this);
                            } else {
                                CursorMover.extendEndUpLine(this);
                            }
                        }
                    } else if (event.isCtrlPressed()) {
                        CursorMover.moveToParagraphStart(this);
                    } else {
                        if (start != lastSelectionStart
                            || end != lastSelectionEnd) {
                            verticalColumn = -1;
                        }
                        verticalColumn = CursorMover.moveCursorUp(this, verticalColumn);
                    }

                    lastSelectionStart = getSelectionStart();
                    lastSelectionEnd = getSelectionEnd();
                    return true;
                }
                // Ctrl+1 to Ctrl+6 pass the heading level to insertHeading.
                case KeyEvent.KEYCODE_1:
                    if (event.isCtrlPressed()) {
                        insertHeading(1);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_2:
                    if (event.isCtrlPressed()) {
                        insertHeading(2);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_3:
                    if (event.isCtrlPressed()) {
                        insertHeading(3);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_4:
                    if (event.isCtrlPressed()) {
                        insertHeading(4);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_5:
                    if (event.isCtrlPressed()) {
                        insertHeading(5);
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_6:
                    if (event.isCtrlPressed()) {
                        insertHeading(6);
                        return true;
                    }
                    break;
                // Ctrl+Period runs toggleCheckboxes over the lines the selection touches.
                case KeyEvent.KEYCODE_PERIOD:
                    if (event.isCtrlPressed()) {
                        toggleCheckboxes();
                        return true;
                    }
                    break;
                // Home and End use the same direction rules, defaulting to 2 and 1. They leave
                // verticalColumn as it is, and plain moves do not record the last selection.
                case KeyEvent.KEYCODE_MOVE_HOME: {
                    int start = getSelectionStart();
                    int end = getSelectionEnd();

                    if (event.isShiftPressed()) {
                        if (start == end
                                || start != lastSelectionStart
                                || end != lastSelectionEnd
                                || selectionDirection == 0) {
                            selectionDirection = 2;
                        }

                        if (selectionDirection == 2) {
                            CursorMover.extendStartToLineStart(this);
                        } else {
                            CursorMover.extendEndToLineStart(this);
                        }
                        lastSelectionStart = getSelectionStart();
                        lastSelectionEnd = getSelectionEnd();
                    } else {
                        CursorMover.moveToLineStart(this);
                    }
                    return true;
                }
                case KeyEvent.KEYCODE_MOVE_END: {
                    int start = getSelectionStart();
                    int end = getSelectionEnd();

                    if (event.isShiftPressed()) {
                        if (start == end
                                || start != lastSelectionStart
                                || end != lastSelectionEnd
                                || selectionDirection == 0){
                            selectionDirection = 1;
                        }

                        if (selectionDirection == 1) {
                            CursorMover.extendEndToLineEnd(this);
                        } else {
                            CursorMover.extendStartToLineEnd(this);
                        }
                        lastSelectionStart = getSelectionStart();
                        lastSelectionEnd = getSelectionEnd();
                    } else {
                        CursorMover.moveToLineEnd(this);
                    }
                    return true;
                }
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Moves the cursor past the start of a right-aligned span and updates the
     * focus mode target.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The base class handles the selection change first; the adjustment below may then move
        // the cursor again.
        super.onSelectionChanged(selStart, selEnd);

        // A cursor resting at the start of a right-aligned span is moved to
        // the span's end.
        if (selStart == selEnd) {
            Spannable text = getText();
            // Only a single RightAlignedSpan at the cursor counts; with several overlapping spans
            // nothing is moved.
            TypographyMetrics.RightAlignedSpan[] spans = text.getSpans(selStart, selStart, TypographyMetrics.RightAlignedSpan.class);

            if (spans.length == 1) {
                int start = text.getSpanStart(spans[0]);
                int end = text.getSpanEnd(spans[0]);

                if (selStart == start) {
                    if (end != start) {
                        // setSelection calls back into this method with the cursor at the span's
                        // end. The check that the span is not empty keeps an empty span from
                        // moving the cursor to the same spot it is already at.
                        setSelection(end);
                    }
                }
            }
        }

        // Applies to cursor moves as well as edits, as long as no range is selected.
        if (focusMode && selStart == selEnd) {
            activity.keepCursorVisible();
        }
    }

    /**
     * Marks the changed range for afterTextChanged() and counts single
     * character changes.
     *
     * @param text The new text immediately after the change.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Marks the inserted range start to start + count. A pure deletion has count 0 and leaves
        // an empty marker at start, so afterTextChanged still styles around the point of deletion.
        Spannable editable = getText();
        boolean batchable = editable instanceof CharSequenceEditable;
        if(batchable) ((CharSequenceEditable) editable).beginBatch();
        editable.setSpan(changeSpan, start, start + count, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if(batchable) ((CharSequenceEditable) editable).endBatch();

        // Counts any edit that changes the length by exactly one: typing a letter (0 to 1), a
        // backspace (1 to 0), or replacing two characters with one. After three in a row the
        // action bar is hidden and the count restarts; any other edit resets it.
        if (Math.abs(count - before) == 1) {
            typedCount++;
            if (typedCount >= 3) {
                activity.hideActionBar();
                typedCount = 0;
            }
        } else {
            typedCount = 0;
        }

        // Let the activity know that the text changed.
        if (activity != null)
            activity.scheduleWordCount();
    }

    /**
     * With a cursor, deletes back to CursorMover's previous word offset; with a selection, deletes
     * only the selection.
     */
    public void deleteWordBack() {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        if (start == end) {
            start = CursorMover.previousWordOffset(this, start);
        }

        getText().delete(start, end);
    }

    /**
     * Paste is handled by pasteClipboard; every other id goes to the base class. Each menu action
     * restarts the typed count.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        resetTypedCount();

        if (id == android.R.id.paste) {
            int end;
            int start = 0;

            end = getText().length();
            if (isFocused()) {
                int selStart = getSelectionStart();
                int selEnd = getSelectionEnd();

                if (selStart >= 0 && selEnd >= 0) {
                    // min and max put a backward selection into order. Without focus, or without a
                    // valid selection, the range stays 0 to the text length, so the paste replaces
                    // the whole text.
                    start = Math.min(selStart, selEnd);
                    end = Math.max(selStart, selEnd);
                }
            }

            pasteClipboard(start, end);
            return true;
        }

        return super.onTextContextMenuItem(id);
    }

    /**
     * The first clip item with text replaces the range, and the cursor lands after it: for a range
     * 5 to 8 and a 10-character paste, 8 + (10 - 3) = 15. Later items are added at the cursor.
     */
    private void pasteClipboard(int selectionStart, int selectionEnd) {
        Editable content = getText();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // Without a clipboard service nothing is pasted and the text is left unchanged.
        if (clipboard == null)
            return;

        ClipData clip = clipboard.getPrimaryClip();

        if (clip != null) {
            boolean didfirst = false;

            for (int i = 0; i < clip.getItemCount(); i++) {
                // coerceToText gives a text form for each item; items for which it is null are
                // skipped.
                CharSequence paste = clip.getItemAt(i).coerceToText(getContext());

                if (paste != null) {
                    if (!didfirst) {
                        content.replace(selectionStart, selectionEnd, paste);
                        setSelection(0);
                        setSelection(selectionEnd + (paste.length() - (selectionEnd - selectionStart)));
                        didfirst = true;
                    } else {
                        int insertAt = getSelectionEnd();
                        // getSelectionEnd returns -1 when there is no selection, and then the item
                        // goes at the end of the text.
                        insertAt = insertAt >= 0 ? insertAt : content.length();
                        // Both inserts use insertAt, so the item ends up before the newline; the
                        // caret lands after that newline, where the next item goes.
                        content.insert(insertAt, "\n");
                        content.insert(insertAt, paste);
                        setSelection(insertAt + paste.length() + 1);
                    }
                }
            }
        }
    }

    /**
     * Reads the keyboard type from the application's current configuration. Every value other than
     * KEYBOARD_NOKEYS counts as attached, including KEYBOARD_UNDEFINED.
     */
    public static boolean isHardwareKeyboardAttached() {
        WriterApplication application = WriterApplication.getContext();
        Configuration config = application.getResources().getConfiguration();
        return config.keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    // Continues the list of the line before the line break at the given
    // offset. An empty list item ends the list instead. Returns the offset
    // behind the inserted text.
    private int continueListOnEnter(int offset) {
        Editable editable = getText();
        // previousLine runs from the start of the line up to the newline at offset, without the
        // newline itself.
        String previousLine = editable.subSequence(
                MarkdownStyler.lineStart(editable, offset), offset).toString();

        boolean numbered = false;

        // numbered records that the second lookup produced the result; only then is a number
        // incremented below.
        String result = formatter.processInline(5, previousLine);
        // result is the prefix that will be repeated on the new line. If it is as long as the
        // whole line, the item has nothing after its prefix.
        if (result == null) {
            result = formatter.processInline(4, previousLine);
            numbered = true;
        }

        // An empty list item clears the list.
        if (result != null && result.length() == previousLine.length()) {
            // Clears the text of the line and keeps its newline. The returned offset is not
            // shifted, which is why afterTextChanged clamps it to the new length.
            editable.replace(MarkdownStyler.lineStart(editable, offset), offset, "");
            return offset;
        }

        if (result == null) {
            // If the line has no list prefix, the styled range ends just after the newline.
            return offset + 1;
        }

        // Numbered list: increment the last number of the prefix.
        if (numbered) {
            int digitsEnd;
            // Scans backwards for the last digit; digitsEnd ends just past it, or at 0 when the
            // prefix holds no digit.
            for (digitsEnd = result.length(); digitsEnd > 0; digitsEnd--) {
                if ("0123456789".indexOf(result.charAt(digitsEnd - 1)) != -1) {
                    break;
                }
            }

            int digitsStart;
            // Extends back over the run of digits that ends at digitsEnd; for "12. " digitsEnd is
            // 2, digitsStart is 0 and partial is "12", which turns the prefix into "13. ".
            for (digitsStart = digitsEnd; digitsStart > 0; digitsStart--) {
                if ("0123456789".indexOf(result.charAt(digitsStart - 1)) == -1) {
                    break;
                }
            }

            // Increment the number by one.
            String partial = result.substring(digitsStart, digitsEnd);

            // Long.valueOf throws for an empty run (no digit) or one too long for a long, and the
            // prefix is then kept as it is. A carry works as expected: "9. " becomes "10. ".
            try {
                long parsed = Long.valueOf(partial);
                parsed++;

                String whole = Long.toString(parsed);

                result = result.substring(0, digitsStart) + whole +
                        result.substring(digitsEnd, result.length());
            } catch (Exception e) {
                // Keep the prefix unchanged if it holds no usable number.
            }
        }

        // The pre-increment skips the newline, so the prefix starts the new line. For a newline at
        // 20 and the prefix "- ", it is inserted at 21 and 23 is returned.
        editable.insert(++offset, result);
        return offset + result.length();
    }

    @SuppressLint("ClickableViewAccessibility") // performClick ignored.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On touch release, finds the line under the finger. If the text processInlines strips
        // from the line's front ends in a checkbox mark and the touch falls within it, processAll
        // rewrites the line and the event is consumed before the base class sees it.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            Editable text = getText();
            int pos = getOffsetForPosition(event.getX(), event.getY());
            int start = MarkdownStyler.lineStart(text, pos);
            int end = MarkdownStyler.lineEnd(text, pos);

            String line = text.subSequence(start, end).toString();
            String inline = formatter.processInlines(line);

            // last is the number of characters stripped. If "- [ ] task" were stripped to "task",
            // last would be 6 and check would be "- [ ]".
            int last = line.length() - inline.length();
            if (last > 0) {
                String check = line.substring(0, last).trim();
                boolean isCheckbox = check.endsWith("[ ]") || check.endsWith("[x]") || check.endsWith("[X]");

                // pos - start is the touch offset within the line. Offsets 0 to last count, so in
                // that example a touch up to offset 6 toggles the box.
                if (isCheckbox && pos -start <= last) {
                    String result = formatter.processAll(line);
                    if (!line.equals(result)) {
                        text.replace(start, end, result);
                        return true;
                    }
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Runs processAll on each line from the cursor's line to the last line that starts at or
     * before selectionEnd, and writes back only the lines it changed. The original selection
     * offsets are then set again as they were.
     */
    public void toggleCheckboxes() {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();

        Editable text = getText();

        // Bounds of the first line.
        int start = MarkdownStyler.lineStart(text, selectionStart);
        int end = MarkdownStyler.lineEnd(text, selectionStart);

        do {
            String line = text.subSequence(start, end).toString();
            String styledLine = formatter.processAll(line);

            if (!line.equals(styledLine)) {
                text.replace(start, end, styledLine);
            }

            // Move to the next line. If there is no next line, exit.
            start = MarkdownStyler.skipNewlines(text, end);
            end = MarkdownStyler.lineEnd(text, start);
        } while (start != end && start <= selectionEnd);

        // Apply the new cursors positions or adjust the selection.
        if (selectionStart != selectionEnd) {
            setSelection(selectionStart, selectionEnd);
        } else {
            setSelection(0);
            setSelection(selectionEnd);
        }
    }

    /**
     * Toggles markdown markup of a specific type around the selection or the
     * word at the cursor.
     *
     * @param markup 1 bold, 2 italic, 3 strike, 4 link, 5 footnote.
     */
    private void toggleMarkup(int markup) {
        Editable text = getText();

        int start;
        int end;

        String face = "";
        // marks holds the opening and closing strings. face stays empty for links and footnotes,
        // whose two marks differ.
        String marks[] = { "", "" };

        final int BOLD = 1;
        final int ITALIC = 2;
        final int STRIKE = 3;
        final int LINK = 4;
        final int FOOTNOTE = 5;

        switch (markup) {
            case BOLD:
                face = "**";
                marks[0] = face;
                marks[1] = face;
                break;
            case ITALIC:
                face = "*";
                marks[0] = face;
                marks[1] = face;
                break;
            case STRIKE:
                face = "~~";
                marks[0] = face;
                marks[1] = face;
                break;
            case LINK:
                marks[0] = "[";
                marks[1] = "]()";
                break;
            case FOOTNOTE:
                marks[0] = "[^";
                marks[1] = "]";
                break;
        }

        // Only the opening mark's length is needed: after it is inserted, both ends shift by it,
        // and the closing mark goes in at the shifted end.
        int facesize = marks[0].length();

        start = getSelectionStart();
        end = getSelectionEnd();

        // Whether text is selected.
        boolean wasHighlighting = end != start;

        // Leave markup characters at the edges out of the selection.
         if (wasHighlighting) {
            // Markup characters (*, _ and ~) at the edges are dropped from the range, so selecting
            // "**word**" narrows it to "word" and the check below finds the stars around it.
            while (start < end) {
                char c = text.charAt(start);
                boolean isMark = c == '*' || c == '_' || c == '~';
                if (!isMark) break;
                start++;
            }

            while (end > start) {
                char c = text.charAt(end - 1);
                boolean isMark = c == '*' || c == '_' || c == '~';
                if (!isMark) break;
                end--;
            }
        } else {
            // No highlighting. Select word, if possible.
            char c;

            // With a cursor, a word touching it on either side is taken as the range. Letters,
            // digits and underscore count as word characters, and the bounds come from
            // CursorMover.
            if (start < text.length()) {
                c = text.charAt(start);
                if (Character.isLetterOrDigit(c) || c == '_') {
                    end = CursorMover.nextWordOffset(this, start);
                }
            }

            if (start > 0) {
                c = text.charAt(start - 1);
                if (Character.isLetterOrDigit(c) || c == '_') {
                    start = CursorMover.previousWordOffset(this, start);
                }
            }
        }

        // Up to three characters on each side are examined. Near the edges of the text the count
        // shrinks: start 1 gives before 1.
        final int slice = 3;

        int toremove = 0;
        int before = start < slice ? start : slice;
        int after = end + slice > text.length() ? text.length() - end : slice;
        String surround = "";

        // Check if there's markup to remove.
        if (before > 0 && after > 0) {
            // Both sides must have text, so markup at the very start or end of the document is
            // never found for removal.
            char headChars[] = new char[before];
            text.getChars(start - before, start, headChars, 0);
            String head = new String(headChars);

            char restChars[] = new char[after];
            text.getChars(end, end + after, restChars, 0);
            String rest = new String(restChars);

            // Find out what markup there is to remove, if any.
            if ((head.equals("***") && rest.equals("***"))
             || (head.equals("___") && rest.equals("___"))) {
                // The longest match wins: three marks on both sides remove 3, otherwise a matching
                // pair of two, then of one. For "**word**", head ends in "**" and rest starts with
                // "**", so toremove is 2 and surround is "**".
                toremove = 3;
            } else if ((head.endsWith("**") && rest.startsWith("**"))
                    || (head.endsWith("__") && rest.startsWith("__"))
                    || (head.endsWith("~~") && rest.startsWith("~~"))) {
                toremove = 2;
            } else if ((head.endsWith("*") && rest.startsWith("*"))
                    || (head.endsWith("_") && rest.startsWith("_"))) {
                toremove = 1;
            }

            if (toremove > 0) {
                surround = rest.substring(0, toremove);

                // Removing the opening mark first shifts the range left by toremove; the closing
                // mark is then removed at the shifted end.
                text.replace(start - toremove, start, "");
                start -= toremove;
                end -= toremove;
                text.replace(end, end + toremove, "");
            }
        }

        // Trim selection spaces. This removes whitespace surrounding the
        // selection so that it doesn't apply the markup unevenly over the
        // selection.
        if (wasHighlighting && start != end) {
            while (start < end && Character.isWhitespace(text.charAt(start)))
                start++;

            while (start < end && Character.isWhitespace(text.charAt(end - 1)))
                end--;
        }

        // Unless the removed markup was the same markup, add the markup
        // around the area.
        if (!surround.equals(marks[0])) {
            // surround equals the opening mark only when the same markup was just removed. Bold on
            // "**word**" therefore only removes the stars, while italic there removes "**" and
            // adds "*". surround can only hold *, _ or ~, so link and footnote marks are always
            // added.
            text.insert(start, marks[0]);
            // Both ends shift by the opening mark, so end points just past the original content,
            // where the closing mark goes.
            start += facesize;
            end += facesize;
            text.insert(end, marks[1]);
        }

        if (wasHighlighting && start != end) {
            // Reformat the text inside the markup.
            String line = text.subSequence(start, end).toString();
            // Only for a highlighted range, the styler's processLine passes 12, 13 and 14 run in
            // order on the text inside the marks, and end moves back by any change in length.
            String unformatted = line;

            line = formatter.processLine(12, line);
            line = formatter.processLine(13, line);
            line = formatter.processLine(14, line);

            if (!unformatted.equals(line)) {
                text.replace(start, end, line);
                end -= unformatted.length() - line.length();
            }
        }

        /*
         * For links, place the cursor between the parentheses.
         */
        if (markup == LINK) {
            // end + 2 puts the cursor after "](" inside "]()"; for "[word]()" it lands between the
            // parentheses.
            setSelection(0);
            end += 2;
        } else if (markup != FOOTNOTE && wasHighlighting) {
            // Other markups keep a highlighted range selected inside the new marks. Footnotes and
            // commands run with only a cursor end with the cursor at end, just before the closing
            // mark.
            setSelection(start, end);
            return;
        } else {
            setSelection(0);
        }
        setSelection(end);
    }

    /**
     * Clears tracking after the base class has set the text and its afterTextChanged has already
     * set the flag to true.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        tracking = false;
    }
}
