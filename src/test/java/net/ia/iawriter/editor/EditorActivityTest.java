/*
 * Drives the editor screen end to end under Robolectric. Each test builds an EditorActivity, feeds
 * it text, keys, touches or menu clicks, and then checks the editable, the selection, spans,
 * toasts or the files on disk. Loading and saving go through FileAccessService, which the activity
 * only starts. runService takes that started intent, runs it synchronously and then drains the
 * main looper so the result reaches the activity. Tests share state through the WriterApplication
 * (its preferences and documentManager), so each one sets the current file before opening an
 * editor, and saves follow the order act, pause or menu click, then runService.
 */
package net.ia.iawriter.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileAccessService;
import net.ia.iawriter.filesystem.FileInfo;
import net.ia.iawriter.preview.PreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The editor's jobs, driven through the running EditorActivity and FileAccessService. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    /**
     * The application holds the preferences and documentManager that both the editor and the test
     * read. docs is the directory the "documents" root resolves to, since files written there are
     * what the editor loads and read() checks.
     */
    private WriterApplication app;
    private File docs;

    /**
     * takePendingText is called only for its effect and its result is dropped, so no text left in
     * the application by an earlier test seeds the next editor.
     */
    @Before
    public void setUp() {
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        app.takePendingText();
        docs = app.getFilesDir();
    }

    private ActivityController<EditorActivity> open() {
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // work the activity posted, so the views are laid out and enabled before a test asserts.
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class).setup();
        idle();
        return controller;
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now. Without this, posted callbacks such
        // as toasts or results handed back from the service would never run in the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the FileAccessService the editor started last, as the system would. */
    private Intent runService() {
        // Takes the next unread started-service intent from the application's shadow, and fails if
        // the editor started none or started another service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(FileAccessService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the file is read or written
        // before idle delivers the outcome to the activity.
        Robolectric.buildIntentService(FileAccessService.class, intent).create().handleIntent();
        idle();
        return intent;
    }

    private static WriterEditText editor(EditorActivity a) {
        return a.findViewById(R.id.editor);
    }

    private static void type(WriterEditText e, String s) {
        // Inserting one character at a time at the caret fires the editor's text watchers once per
        // keystroke, as typing would. A "\n" therefore reaches list continuation alone. Each
        // insert moves the caret past itself, so the next character lands after it.
        for (char c : s.toCharArray()) {
            e.getText().insert(e.getSelectionEnd(), String.valueOf(c));
        }
    }

    private static boolean key(WriterEditText e, int code, int meta) {
        // The KeyEvent arguments are down time, event time, action, key code, repeat count and
        // meta state. onKeyPreIme lets the editor act on shortcuts before an input method sees
        // them, and the returned flag tells whether it consumed the key.
        return e.onKeyPreIme(code, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
    }

    private String read(String name) throws Exception {
        // Reads the saved document as UTF-8 from the same directory the service writes to.
        return new String(Files.readAllBytes(new File(docs, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The file holds "# Note\nbody", but the editor shows it with a trailing newline. The hash
     * stored under the file's URI is of that shown text, and the caret position 3 kept beside it
     * is expected back after the load. The editor stays disabled until the LOAD service has run.
     */
    @Test
    public void e1_opensFileThroughServiceAndShowsLoadErrorForMissingFile() throws Exception {
        Files.write(new File(docs, "Note.md").toPath(), "# Note\nbody".getBytes(StandardCharsets.UTF_8));
        FileInfo file = new FileInfo("documents", "/", "Note.md");
        app.preferences.edit().putString(file.getUriString() + ".hash", String.valueOf("# Note\nbody\n".hashCode()))
                .putInt(file.getUriString() + ".sel_start", 3).commit();
        app.documentManager.setCurrentFile(file);
        EditorActivity activity = open().get();

        assertFalse(editor(activity).isEnabled());
        Intent load = runService();
        assertEquals("net.ia.iawriter.LOAD", load.getAction());
        assertEquals("# Note\nbody\n", editor(activity).getText().toString());
        assertTrue(editor(activity).isEnabled());
        assertEquals(3, editor(activity).getSelectionStart());
        assertEquals("Note.md", app.documentManager.getClipboard().getDisplayName());

        // A missing file leads to the load_error toast, an empty editor and a clipboard entry
        // under a fixed display name instead of the file's name.
        app.documentManager.setCurrentFile(new FileInfo("documents", "/", "Gone.md"));
        EditorActivity second = open().get();
        runService();
        assertEquals(app.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", editor(second).getText().toString());
        assertEquals("net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY",
                app.documentManager.getClipboard().getDisplayName());
    }

    /**
     * xxhdpi has a density of 3, so the 48 dp bottom padding comes out as 48 × 3 = 144 pixels.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void editorPaddingIsSetInPixelsOnADenseScreen() {
        WriterEditText e = editor(open().get());
        assertEquals(48 * 3, e.getPaddingBottom());
    }

    /**
     * Pausing the activity starts SAVE for a document that has no file yet. The name comes from
     * the first line with its "## " and colon dropped, so "## Shopping: list" becomes "Shopping
     * list.md". The new file is also the first entry in the current listing.
     */
    @Test
    public void e2_savesNewDocumentsOnPauseNamedFromFirstLine() throws Exception {
        ActivityController<EditorActivity> c = open();
        type(editor(c.get()), "## Shopping: list\nmilk");
        c.pause();
        Intent save = runService();
        assertEquals("net.ia.iawriter.SAVE", save.getAction());
        assertEquals("## Shopping: list\nmilk", read("Shopping list.md"));
        assertEquals("Shopping list.md", app.documentManager.getClipboard().getDisplayName());
        assertEquals("Shopping list.md", app.documentManager.listCurrentFiles().get(0).getDisplayName());

        // The same title again gets " 1"; the .txt setting switches the extension; no title gives the default name.
        app.preferences.edit().putBoolean("setting.switchDefaultExtension", true).commit();
        // setCurrentFile(null) makes each pass a new document. The second "Shopping list" meets
        // the file from the first pass and gets " 1", and "\n***\n" yields no title, so the
        // default name is used. All three names end in .txt because of the preference set above.
        for (String text : new String[] {"Shopping list", "Shopping list", "\n***\n"}) {
            app.documentManager.setCurrentFile(null);
            ActivityController<EditorActivity> next = open();
            type(editor(next.get()), text);
            next.pause();
            runService();
        }
        assertEquals("Shopping list", read("Shopping list.txt"));
        assertEquals("Shopping list", read("Shopping list 1.txt"));
        assertEquals("\n***\n", read(app.getString(R.string.default_file_name) + ".txt"));
    }

    /**
     * In "# Head\nsome **bold** and [a](b)" the heading covers 0 to 6. "bold" covers 14 to 18 and
     * its closing asterisks 18 to 20, so the range 17 to 19 meets one typeface span. The link
     * "[a](b)" starts at offset 25 and carries two colour spans.
     */
    @Test
    public void e3_stylesMarkdownWhileTyping() {
        WriterEditText e = editor(open().get());
        type(e, "# Head\nsome **bold** and [a](b)");
        Editable t = e.getText();
        assertEquals(1, t.getSpans(0, 6, unnamed.TypographyMetrics.TypefaceSpan.class).length);
        assertEquals(1, t.getSpans(17, 19, unnamed.TypographyMetrics.TypefaceSpan.class).length);
        assertEquals(2, t.getSpans(25, t.length(), net.ia.iawriter.markdown.MDForegroundColorSpan.class).length);
        // Breaking the heading line restyles both lines.
        t.replace(0, 2, "");
        assertEquals(0, t.getSpans(0, 4, unnamed.TypographyMetrics.TypefaceSpan.class).length);
    }

    /**
     * Each shortcut works on the word at the caret and toggles. Pressing Ctrl+B or Ctrl+L again
     * removes the marks, and each line marker (heading, checkbox, numbered item) replaces the one
     * before it. Ctrl+- turns "x" into "[x]()" and leaves the caret between the parentheses, one
     * before the end. Ctrl+Shift+U inserts ü, and Ctrl+Del removes it again before Enter continues
     * the list with "3. ".
     */
    @Test
    public void e4_shortcutsAndListContinuation() {
        WriterEditText e = editor(open().get());
        type(e, "word");
        assertTrue(key(e, KeyEvent.KEYCODE_B, KeyEvent.META_CTRL_ON));
        assertEquals("**word**", e.getText().toString());
        key(e, KeyEvent.KEYCODE_B, KeyEvent.META_CTRL_ON);
        assertEquals("word", e.getText().toString());
        key(e, KeyEvent.KEYCODE_I, KeyEvent.META_CTRL_ON);
        assertEquals("*word*", e.getText().toString());
        key(e, KeyEvent.KEYCODE_L, KeyEvent.META_CTRL_ON);
        assertEquals("~~word~~", e.getText().toString());
        key(e, KeyEvent.KEYCODE_L, KeyEvent.META_CTRL_ON);
        key(e, KeyEvent.KEYCODE_3, KeyEvent.META_CTRL_ON);
        assertEquals("### word", e.getText().toString());
        key(e, KeyEvent.KEYCODE_K, KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON);
        assertEquals("- [ ] word", e.getText().toString());
        key(e, KeyEvent.KEYCODE_PERIOD, KeyEvent.META_CTRL_ON);
        assertEquals("- [x] word", e.getText().toString());
        key(e, KeyEvent.KEYCODE_K, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals("1. word", e.getText().toString());
        type(e, "\n");
        assertEquals("1. word\n2. ", e.getText().toString());
        type(e, "x");
        key(e, KeyEvent.KEYCODE_MINUS, KeyEvent.META_CTRL_ON);
        assertEquals("1. word\n2. [x]()", e.getText().toString());
        assertEquals(e.getText().length() - 1, e.getSelectionStart());
        e.setSelection(e.getText().length());
        key(e, KeyEvent.KEYCODE_U, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals("1. word\n2. [x]()\u00fc", e.getText().toString());
        key(e, KeyEvent.KEYCODE_DEL, KeyEvent.META_CTRL_ON);
        type(e, "\n");
        assertEquals("1. word\n2. [x]()\n3. ", e.getText().toString());
        // Enter on an empty item ends the list.
        type(e, "\n");
        assertEquals("1. word\n2. [x]()\n\n", e.getText().toString());
    }

    /**
     * In "ab\n- [ ] milk" the marker "- [ ] " covers offsets 3 to 9. A caret set to 3 jumps to 9.
     * Left from 9 goes to 2 at the end of "ab", Right comes back to 9, and Home on that line also
     * stops at 9. Ctrl+Left steps 9 → 2 → 0, and Ctrl+Shift+Right selects "ab".
     */
    @Test
    public void caretSkipsRightAlignedMarkersAndTapTogglesCheckbox() {
        EditorActivity a = open().get();
        WriterEditText e = editor(a);
        e.getText().append("ab\n- [ ] milk");
        idle();
        e.setSelection(3);
        assertEquals(9, e.getSelectionStart());
        key(e, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertEquals(2, e.getSelectionStart());
        key(e, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertEquals(9, e.getSelectionStart());
        key(e, KeyEvent.KEYCODE_MOVE_END, 0);
        key(e, KeyEvent.KEYCODE_MOVE_HOME, 0);
        assertEquals(9, e.getSelectionStart());
        key(e, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_CTRL_ON);
        assertEquals(2, e.getSelectionStart());
        key(e, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_CTRL_ON);
        assertEquals(0, e.getSelectionStart());
        key(e, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals("ab", e.getText().subSequence(e.getSelectionStart(), e.getSelectionEnd()).toString());

        android.text.Layout layout = e.getLayout();
        // The tap lands 2 pixels into the second line at the left text edge, where the checkbox
        // marker begins, and the release alone toggles "[ ]" to "[x]".
        float y = e.getTotalPaddingTop() + layout.getLineTop(1) + 2;
        e.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, e.getTotalPaddingLeft(), y, 0));
        assertEquals("ab\n- [x] milk", e.getText().toString());
    }

    /**
     * Typing "one two" one character at a time is undone in a single step, so the second Ctrl+Z
     * empties the editor. Two redos replay both steps and give "1 two".
     */
    @Test
    public void e5_undoAndRedoWithCtrlZ() {
        WriterEditText e = editor(open().get());
        type(e, "one two");
        e.getText().replace(0, 3, "1");
        key(e, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
        assertEquals("one two", e.getText().toString());
        key(e, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
        assertEquals("", e.getText().toString());
        key(e, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        key(e, KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
        assertEquals("1 two", e.getText().toString());
    }

    /**
     * The search ignores case. The query "cat" selects 0 to 3 ("Cat") at once, next moves to 8,
     * next again wraps to 0, and previous wraps back to 8. A query with no match toasts
     * search_nothing_found, and collapsing the search brings back the other toolbar items.
     */
    @Test
    public void e6_findNextPreviousAndMiss() {
        EditorActivity a = open().get();
        WriterEditText e = editor(a);
        type(e, "Cat dog cat bird");
        e.setSelection(0);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        menu.findItem(R.id.action_search).expandActionView();
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQuery("cat", false);
        assertEquals(0, e.getSelectionStart());
        assertEquals(3, e.getSelectionEnd());
        // 5679 and 5678 are the next and previous items the search adds to the bar.
        menu.performIdentifierAction(5679, 0);
        assertEquals(8, e.getSelectionStart());
        menu.performIdentifierAction(5679, 0);
        assertEquals(0, e.getSelectionStart());
        menu.performIdentifierAction(5678, 0);
        assertEquals(8, e.getSelectionStart());
        search.setQuery("fish", false);
        assertEquals(app.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
        menu.findItem(R.id.action_search).collapseActionView();
        idle();
        assertTrue(menu.findItem(R.id.action_new_document).isVisible());
    }

    /**
     * In "First one. Second" the caret sits in "Second", which starts at 11, so focus mode dims
     * only "First one. " at 0 to 11. Turning focus mode off removes that span and hides the top
     * bumper.
     */
    @Test
    public void e7_focusModeWordCountAndNightMode() throws Exception {
        ActivityController<EditorActivity> c = open();
        EditorActivity a = c.get();
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_focus_mode));
        assertTrue(app.isFocusMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.editor_top_bumper).getVisibility());
        // Typing in focus mode dims the text around the sentence at the caret.
        editor(a).getText().append("First one. Second");
        assertEquals("0-11", dimmed(editor(a).getText()));
        shadowOf(a).clickMenuItem(R.id.action_focus_mode);
        assertEquals(View.GONE, a.findViewById(R.id.editor_top_bumper).getVisibility());
        assertEquals("", dimmed(editor(a).getText()));
        editor(a).setText("");

        shadowOf(a).clickMenuItem(R.id.action_word_count);
        editor(a).getText().append("One two. Three");
        // The count panel appears only after a delay. Besides advancing the clock by 500 ms, the
        // loop sleeps in real time and drains the looper for up to about one second until the
        // panel is visible. "One two. Three" has 14 characters, 3 words and 2 sentences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 100 && a.findViewById(R.id.word_count).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("14 characters, 3 words, 2 sentences",
                ((TextView) a.findViewById(R.id.word_count_text)).getText().toString());

        // Night mode recreates the editor in the Abyss theme when that is chosen, keeping the text unsaved.
        app.preferences.edit().putBoolean("setting.nightModeAbyss", true).commit();
        // Ctrl+Shift+N switches night mode and the activity is recreated, so the active editor is
        // looked up again from the application. The Abyss colours resolve both through the new
        // theme and through getThemeColor. No service was started, so nothing was saved during the
        // recreate.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON)));
        idle();
        EditorActivity night = (EditorActivity) app.getActiveEditor();
        assertTrue(app.isNightMode());
        assertTrue(night != a);
        android.util.TypedValue color = new android.util.TypedValue();
        night.getTheme().resolveAttribute(R.attr.iconic_blue, color, true);
        assertEquals(app.getColor(R.color.iconic_blue_abyss), color.data);
        assertEquals(app.getColor(R.color.editor_blind_abyss), WriterApplication.getThemeColor(R.attr.editor_blind));
        assertEquals("One two. Three", editor(night).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static String dimmed(Editable t) {
        // Joins start-end for every ForegroundColorSpan that covers at least one character, so
        // "0-11" means exactly one such span and "" means none. Zero-length spans are skipped.
        StringBuilder b = new StringBuilder();
        for (android.text.style.ForegroundColorSpan span : t.getSpans(0, t.length(), android.text.style.ForegroundColorSpan.class)) {
            if (t.getSpanEnd(span) > t.getSpanStart(span)) {
                b.append(t.getSpanStart(span)).append('-').append(t.getSpanEnd(span));
            }
        }
        return b.toString();
    }

    /**
     * The view is made visible and laid out by hand at the keyboard's own size, so the key
     * rectangles that press() hits line up. The assertions show each key code's effect: the second
     * press adds "1. " and the third removes it again.
     */
    @Test
    public void e8_extensionKeysSendShortcuts() {
        EditorActivity a = open().get();
        WriterEditText e = editor(a);
        type(e, "word");
        net.ia.iawriter.keyboard.KeyboardExtensionView k = a.findViewById(R.id.keyboard_extension_view);
        k.setVisibility(View.VISIBLE);
        k.layout(0, 0, k.getKeyboard().getMinWidth(), k.getKeyboard().getHeight());
        press(k, 30);
        assertEquals("**word**", e.getText().toString());
        press(k, 34);
        assertEquals("1. **word**", e.getText().toString());
        press(k, 54);
        assertEquals("**word**", e.getText().toString());
    }

    /** Taps the extension key with this code. */
    private static void press(net.ia.iawriter.keyboard.KeyboardExtensionView k, int code) {
        // Every key whose first code matches gets a down and an up at its centre, shifted by the
        // view's padding, 100 ms apart. The view may act on the key through a delayed message, so
        // the clock is then advanced by 500 ms.
        for (android.inputmethodservice.Keyboard.Key key : k.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                long t = SystemClock.uptimeMillis();
                float x = k.getPaddingLeft() + key.x + key.width / 2f;
                float y = k.getPaddingTop() + key.y + key.height / 2f;
                k.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                k.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
        }
    }

    /**
     * Both the menu item and Ctrl+N clear the editor at once and queue a save of the previous
     * text, named from its first line. runService then writes "First.md" and "Second.md".
     */
    @Test
    public void e9_newDocumentSavesFirst() throws Exception {
        EditorActivity a = open().get();
        type(editor(a), "First");
        shadowOf(a).clickMenuItem(R.id.action_new_document);
        assertEquals("", editor(a).getText().toString());
        runService();
        assertEquals("First", read("First.md"));

        type(editor(a), "Second");
        assertTrue(a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N, 0, KeyEvent.META_CTRL_ON)));
        assertEquals("", editor(a).getText().toString());
        runService();
        assertEquals("Second", read("Second.md"));
    }

    /**
     * A horizontal fling from x 700 to 100 opens PreviewActivity with the editor text as
     * EXTRA_TEXT. A fling from 100 to 700 finishes the editor.
     */
    @Test
    public void e10_swipeLeftPreviewsSwipeRightCloses() {
        EditorActivity a = open().get();
        type(editor(a), "Text");
        fling(a, 700, 100);
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("Text", preview.getStringExtra(Intent.EXTRA_TEXT));
        fling(a, 100, 700);
        assertTrue(a.isFinishing());
    }

    private static void fling(EditorActivity a, float fromX, float toX) {
        // Down, move and up, 20 ms apart at a fixed y of 500. That covers 600 pixels in 40 ms,
        // which dispatchTouchEvent treats as a fling.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 500, 0));
    }

    @Test
    public void actionBarHidesWhileTypingAndReturnsOnScrollUp() {
        EditorActivity a = open().get();
        WriterEditText e = editor(a);
        WriterScrollView scroll = a.findViewById(R.id.editor_scroll_view);
        // new char[200] is 200 NUL characters, and replacing each with "line\n" gives 200 lines
        // (1000 characters), tall enough to scroll. Typing at the end moves the scroll position
        // below 300 and hides the action bar, and scrolling back up to 200 shows it again.
        e.getText().append(new String(new char[200]).replace("\0", "line\n"));
        idle();
        assertTrue(a.getSupportActionBar().isShowing());
        // Typing at the end scrolls down and hides the bar; scrolling back up shows it again.
        scroll.scrollTo(0, 300);
        type(e, "abc");
        idle();
        assertTrue(scroll.getScrollY() > 300);
        assertFalse(a.getSupportActionBar().isShowing());
        scroll.scrollTo(0, 200);
        assertTrue(a.getSupportActionBar().isShowing());
    }
}
