/*
 * Runs the markdown editor screen: a WriterEditText inside a WriterScrollView, with a toolbar menu
 * for search, export, preview and mode toggles, plus a row of extra keys shown while the soft
 * keyboard is up. Files are loaded and saved by sending intents to FileAccessService, and load
 * results come back as a local broadcast handled by LoadReceiver. documentStore holds two
 * references: the current file, which is the one requested, and the clipboard, which is the one
 * actually shown; onResume compares them to choose between a new document, a load or just
 * refocusing. onGlobalLayout measures the visible window frame on every layout pass, and keyboard
 * detection, padding, bumper sizes and focus-mode centering all build on that measurement. The
 * recreating flag travels through the saved instance state so that a theme recreation skips both
 * the save in onPause and the reload in onResume.
 */
package net.ia.iawriter.editor;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileAccessService;
import net.ia.iawriter.filesystem.FileInfo;
import net.ia.iawriter.firebase.CollaborationHelper;
import net.ia.iawriter.keyboard.KeyboardExtensionView;
import net.ia.iawriter.preferences.SettingsActivity;
import net.ia.iawriter.preview.PreviewActivity;
import net.ia.iawriter.utilities.KickstarterNagActivity;

import unnamed.CollaborationGate;
import unnamed.ExportTask;
import unnamed.FileSystem;
import unnamed.FileSystemManager;
import unnamed.HttpUtils;
import unnamed.KeyboardKeyMapper;
import unnamed.PinGuardActivity;
import unnamed.SwipeGestureListener;
import unnamed.TypographyMetrics;
import unnamed.WordCountTask;

/**
 * The Editor is the main component of the application, where the user writes
 * and edits the markdown source code.
 */
public class EditorActivity extends PinGuardActivity implements ViewTreeObserver.OnGlobalLayoutListener,
        CollaborationGate.Listener, SwipeGestureListener.SwipeListener, WriterScrollView.ScrollViewListener {
    private WriterApplication application;
    private FileSystemManager documentStore;
    private TypographyMetrics textSettings;
    private Handler handler;
    private DisplayMetrics displayMetrics;
    private WriterEditText editor;
    private WriterScrollView scrollView;
    private KeyboardExtensionView keyboardView;
    private View wordCountView;
    private ActionBar actionBar;
    private SearchHelper searchHelper;
    private Menu optionsMenu;
    private Tracker analyticsTracker;
    /**
     * Scroll position set by keepCursorVisible; onScrolled compares against it to tell a scroll
     * made by centering from one made by the user.
     */
    private int lastScrollY;
    /**
     * Visible window frame, refreshed in onCreate and on every global layout; keyboard detection
     * and centering both read it.
     */
    private Rect visibleFrameRect = new Rect();
    private View activityRoot;
    private GestureDetector gestureDetector = null;
    /**
     * Captured in onPause so that focusEditor can bring the soft keyboard back on return.
     */
    private boolean keyboardWasShown = false;
    /**
     * Holds the debounced word-count runnable so that a newer request can cancel it.
     */
    private Runnable pendingWordCountTask = null;
    private CollaborationGate collaborationGate;
    /**
     * Theme applied in onCreate; onResume recreates the activity when the preferred theme no
     * longer matches it.
     */
    private int themeResId;
    /**
     * True only while a visible (non-silent) load is waiting; the delayed indicator and
     * LoadReceiver's error handling both check it.
     */
    private boolean loadingFile = false;
    LoadReceiver loadReceiver;
    IntentFilter broadcastFilter;
    /**
     * In focus mode, spacer views above and below the editor let the first and last lines scroll
     * to the vertical center.
     */
    private View topBumper;
    private View bottomBumper;
    /**
     * Set whenever the extension row changes visibility, so that the next global layout reapplies
     * the editor padding once.
     */
    private boolean layoutDirty;
    /**
     * True across a recreate(): it is saved in onSaveInstanceState, makes onPause skip saving and
     * makes onResume only refocus.
     */
    private boolean recreating = false;

    /**
     * Fixed ids for the previous/next items added to the menu during search; invalidateOptionsMenu
     * drops them again when search collapses.
     */
    private static final int SEARCH_PREV_ITEM = 5678;
    private static final int SEARCH_NEXT_ITEM = 5679;


    /**
     * Opens the preview activity and passes the markdown source() as extra
     * argument.
     */
    private void openPreview() {
        // The intent carries a copy of the current text, so the preview does not see edits made
        // later.
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, editor.getText().toString());
        startActivity(intent);
    }

    /**
     * Opens the settings activity.
     */
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Focuses the editor field and opens the soft-keyboard.
     */
    private void focusEditor() {
        // Focus mode re-enters fully (bumpers, keyboard, toolbar). Otherwise the keyboard is
        // reopened after 200 ms only if it was up at the last pause, and in every other case the
        // editor just takes focus.
        if (application.isFocusMode()) {
            enterFocusMode();
        }
        else if (keyboardWasShown) {
            scheduleKeyboardShow(200);
        }
        else {
            editor.requestFocus();
        }
    }

    /**
     * Hides the action bar.
     */
    void hideActionBar() {
        if (actionBar != null && actionBar.isShowing()) {
            // The word count view is hidden together with the bar.
            wordCountView.setVisibility(View.GONE);
            if (!application.isFocusMode()) {
                // Outside focus mode, when the cursor line sits less than a bar height from the
                // top, the view is scrolled back by that height before the bar hides.
                if (getCursorY() < getActionBarSize()) {
                    scrollView.smoothScrollBy(0, -getActionBarSize());
                }
            }
            actionBar.hide();
        }
    }

    /**
     * Shows the action bar.
     */
    private void showActionBar() {
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
        }
    }

    /**
     * Checks wether the soft-keyboard is visible.
     */
    private boolean isKeyboardVisible() {
        // This is the visible rectangle of the activity (subtracting other visible UI elements, like the
        // soft-keyboard and the extensions keyboard).
        int rootHeight = activityRoot.getRootView().getHeight();
        int visibleHeight = visibleFrameRect.bottom - visibleFrameRect.top;
        // The gap between root height and visible frame is converted to dp before the test. For
        // example, a root of 2000 px with a visible frame of 1200 px at density 2 gives 400 dp,
        // which is above 150, so the keyboard counts as visible.
        int heightDiff = (int) ((rootHeight - visibleHeight) / displayMetrics.density);

        return (heightDiff > 150);
    }

    private void showKeyboardExtension() {
        // The row appears only when the preference is on and no search is active; searchHelper is
        // non-null for exactly as long as the search view is expanded.
        if (isKeyboardExtensionEnabled() && keyboardView.getVisibility() != View.VISIBLE &&
                searchHelper == null) {
            keyboardView.setVisibility(View.VISIBLE);
            layoutDirty = true;
        }
    }

    private void hideKeyboardExtension() {
        if (keyboardView.getVisibility() != View.GONE) {
            keyboardView.setVisibility(View.GONE);
            layoutDirty = true;
        }
    }

    private void toggleSoftKeyboard() {
        // Toggling is used only while the keyboard is hidden, so here it can only show the
        // keyboard, never close it.
        if (!isKeyboardVisible()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    private void scheduleKeyboardShow() {
        // Uses the same 200 ms delay that focusEditor uses.
        scheduleKeyboardShow(200);
    }

    private void updateBumperHeights() {
        // Each bumper is half the visible height minus the editor padding on its side, so that
        // padding plus bumper together equal half the screen. For example, a 1600 px frame with no
        // extension row gives a center of 800; with 300 px of top padding the top bumper becomes
        // 500 px.
        int topBumperHeight = getVisibleCenterY() - editor.getPaddingTop();
        int bottomBumperHeight = getVisibleCenterY() - editor.getPaddingBottom();

        ViewGroup.LayoutParams topParams = topBumper.getLayoutParams();
        ViewGroup.LayoutParams bottomParams = bottomBumper.getLayoutParams();

        // Layout params are reassigned only when the height changes, because setLayoutParams
        // requests a new layout, and this method runs from onGlobalLayout.
        if (topParams.height != topBumperHeight) {
            topParams.height = topBumperHeight;
            topBumper.setLayoutParams(topParams);
        }
        if (bottomParams.height != bottomBumperHeight) {
            bottomParams.height = bottomBumperHeight;
            bottomBumper.setLayoutParams(bottomParams);
        }
    }

    private void showBumpers() {
        topBumper.setVisibility(View.VISIBLE);
        bottomBumper.setVisibility(View.VISIBLE);
        updateBumperHeights();
    }

    private void hideBumpers() {
        topBumper.setVisibility(View.GONE);
        bottomBumper.setVisibility(View.GONE);
    }

    private int getActionBarSize() {
        // Calculate ActionBar height
        TypedArray actionBarStyle = WriterApplication.getContext().getTheme().obtainStyledAttributes(new int[] {
                android.R.attr.actionBarSize });

        // The value is in pixels; if the theme lacks the attribute the result is 0.
        int actionBarSize = (int)actionBarStyle.getDimension(0, 0);
        actionBarStyle.recycle();
        return actionBarSize;
    }

    /**
     * Converts the dimension from px to dp with truncation; for example, 50 px at density 3 gives
     * 16.
     */
    private int getPaddingTopDp() {
        float paddingTopPx = getResources().getDimension(R.dimen.editor_padding_top);
        float density = getResources().getDisplayMetrics().density;
        return (int)(paddingTopPx / density);
    }

    private int getPaddingBottomDp() {
        // Same conversion as getPaddingTopDp, applied to the bottom padding dimension.
        float paddingBottomPx = getResources().getDimension(R.dimen.editor_padding_bottom);
        float density = getResources().getDisplayMetrics().density;
        return (int)(paddingBottomPx / density);
    }

    // Get the absolute coordinate of the cursor (line) inside the ScrollView
    private int getCursorY() {
        // Requires a laid-out editor, because getLayout() must be non-null. The line ascent is
        // negative, so baseline plus ascent is the top of the cursor line. For example, baseline
        // 120 and ascent −30 give 90; adding 200 px of padding, subtracting a scroll of 50 and
        // adding no bumper yields 240 px from the top of the viewport.
        int index = editor.getSelectionStart();
        Layout layout = editor.getLayout();
        int line = layout.getLineForOffset(index);
        int baseline = layout.getLineBaseline(line);
        int ascent = layout.getLineAscent(line);

        int topBumperHeight = topBumper.getVisibility() == View.VISIBLE ? topBumper.getHeight() : 0;
        return baseline + ascent + editor.getPaddingTop() - scrollView.getScrollY() + topBumperHeight;
    }

    private int getVisibleCenterY() {
        // Half the visible frame, after removing the extension row when it is shown; this is the
        // target line for focus-mode centering.
        int h = visibleFrameRect.bottom - visibleFrameRect.top;

        if (keyboardView.getVisibility() == View.VISIBLE) {
            h -= keyboardView.getHeight();
        }

        return h / 2;
    }

    private void enterFocusMode() {
        // Get rid of selection to avoid problem with truncting spans while editing.
        editor.setSelection(editor.getSelectionEnd());
        // The editor's own focus mode is enabled before the bumpers appear and the keyboard is
        // scheduled; the toolbar is shown as well.
        editor.enableFocusMode();
        showBumpers();
        scheduleKeyboardShow();
        showActionBar();
    }

    private void exitFocusMode() {
        hideBumpers();
        // Focus-mode spans are cleared before the editor leaves focus mode.
        editor.clearSpans(editor.getText());
        editor.disableFocusMode();
        // Hiding the bumpers moves the content up by the top bumper's height, which still reports
        // its last laid-out size at this point. The scroll position is reduced by that height and
        // clamped at 0.
        int scrollYPos = scrollView.getScrollY() - topBumper.getHeight();

        if (scrollYPos < 0) scrollYPos = 0;
        scrollView.scrollTo(0, scrollYPos);
    }

    private void applyEditorPadding() {
        // Horizontal padding comes from the typography margin. The top padding adds the action bar
        // height because the toolbar sits over the text area.
        int editorPaddingSide = textSettings.getMarginPx();
        editor.setPadding(editorPaddingSide, getResources().getDimensionPixelSize(R.dimen.editor_padding_top) + getActionBarSize(),
                editorPaddingSide, getResources().getDimensionPixelSize(R.dimen.editor_padding_bottom));
    }

    /**
     * Create a new file, this will actually open a blank text
     */
    private void createNewDocument(String text) {
        // Create a temporary file.
        documentStore.setClipboard(new FileInfo(documentStore.getFsKey(), documentStore.getDirectory(), "net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY"));
        // The placeholder FileInfo becomes both the clipboard and the current file, so onResume
        // later sees them as matching and only refocuses.
        documentStore.setCurrentFile(documentStore.getClipboard());

        // When text is supplied, tracking is turned on so that the next saveDocument writes it
        // through the service; a blank document starts untracked.
        if (text != null) {
            editor.setText(text);
            editor.enableTracking();
        }
        else {
            editor.setText("");
        }

        // The watcher is refreshed only after the text has been replaced, whichever branch ran.
        editor.refreshWatcher();
        focusEditor();
    }

    /**
     * Load the file referenced by the FileInfo
     */
    private void loadFile(FileInfo file, boolean silently) {
        // A visible load clears and disables the editor until LoadReceiver re-enables it. A silent
        // load leaves the current text editable on screen.
        if (silently == false) {
            loadingFile = true;
            editor.setText("");
            editor.setEnabled(false);

            Runnable loadingIndicatorTask = new Runnable() {
                @Override
                public void run() {
                    if (loadingFile == true) {
                        findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                    }
                }
            };
            // The indicator appears only if the load is still pending after 200 ms, so fast loads
            // never show it; LoadReceiver hides it again.
            handler.postDelayed(loadingIndicatorTask, 200);
        }

        // The result does not come back through this call; it arrives later as a broadcast handled
        // by LoadReceiver.
        Intent service = new Intent(this, FileAccessService.class);
        service.setAction("net.ia.iawriter.LOAD");
        service.putExtra("net.ia.iawriter.FILE", file);
        startService(service);
    }

    private String getExportLabel(int itemId) {
        // Maps export menu ids to analytics action names; any other id is reported as "None".
        switch(itemId) {
            case R.id.export_plain_item:
                return "Export-Plain";
            case R.id.export_html_item:
                return "Export-HTML";
            case R.id.export_word_item:
                return "Export-Word";
            case R.id.export_pdf_item:
                return "Export-PDF";
            case R.id.publish_medium_item:
                return "Publish-Medium";
            case R.id.publish_wordpress_item:
                return "Publish-Wordpress";
            case R.id.export_collaborate_item:
                return "Export-Collaborate";
            default:
                return "None";
        }
    }

    private void scheduleKeyboardShow(int delay) {
        Runnable keyboardRunnable = new Runnable() {
            @Override
            public void run() {
                toggleSoftKeyboard();
                editor.requestFocus();
            }
        };
        // Posted on the activity handler, so onPause's removeCallbacksAndMessages drops any
        // keyboard show that is still pending.
        handler.postDelayed(keyboardRunnable, delay);
    }

    /**
     * Without a signed-in user, this starts sign-in when online or shows a toast when offline. A
     * signed-in user exports directly when the gate is unlocked or when the shared-text count is
     * below 1; otherwise the gate prompt is shown.
     */
    private void startCollaboration() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user == null) {
            if (HttpUtils.isNetworkAvailable() == false) {
                String message = getResources().getString(R.string.collaboration_not_online);
                application.showToast(message, Toast.LENGTH_SHORT);
            }
            else {
                // The flag is set on the application before sign-in takes over the screen.
                application.otherActivityStarted = true;
                CollaborationHelper.startSignIn(application, this);
            }
        }
        else if (collaborationGate.isUnlocked() || application.collaborationHelper.getTextCount() < 1) {
            application.otherActivityStarted = true;
            // Exports a copy of the current text along with the clipboard file, which may be null.
            ExportTask task = new ExportTask(application, this, R.id.export_collaborate_item,
                    editor.getText().toString(), documentStore.getClipboard());
            task.execute();
        }
        else {
            collaborationGate.showPrompt(this);
        }
    }

    private void reloadCurrentFile() {
        // Triggered by the file watcher. It runs only when there are no tracked edits, so unsaved
        // typing is never replaced, and it uses a silent load so the text stays on screen.
        if (documentStore.getClipboard() != null && !editor.isTracking()) {
            loadFile(documentStore.getClipboard(), true);
        }
    }

    private void saveDocument() {
        // Without tracked changes nothing is written to the file; only the text hash and selection
        // are stored, so they can be restored on the next load.
        if (editor.isTracking() == false) {
            saveDraftState();
            return;
        }

        // Save through the file access service.
        Intent service = new Intent(this, FileAccessService.class);
        service.setAction("net.ia.iawriter.SAVE");
        // With no loaded file, the save goes to the same placeholder FileInfo that
        // createNewDocument uses.
        service.putExtra("net.ia.iawriter.FILE", documentStore.getClipboard() == null ? new FileInfo(documentStore.getFsKey(), documentStore.getDirectory(), "net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY") : documentStore.getClipboard());
        service.putExtra("net.ia.iawriter.TEXT", editor.getText().toString());
        service.putExtra("net.ia.iawriter.SELECTION", editor.getSelectionStart());
        startService(service);
        // Tracking is switched off after the intent is sent, so a repeated call only stores the
        // draft state.
        editor.disableTracking();
    }

    private void saveDraftState() {
        if (documentStore.getClipboard() == null) {
            return;
        }

        // Preference keys are the file URI plus a suffix, keeping the state for different files
        // separate.
        String uriStr = documentStore.getClipboard().getUriString();
        SharedPreferences.Editor prefs = application.preferences.edit();
        prefs.putString(uriStr + ".hash", String.valueOf(editor.getText().toString().hashCode()));
        prefs.putInt(uriStr + ".sel_start", editor.getSelectionStart());
        prefs.apply();
    }

    private void restoreDraftState() {
        if (documentStore.getClipboard() == null) {
            return;
        }

        String uriStr = documentStore.getClipboard().getUriString();
        String savedHash = application.preferences.getString(uriStr + ".hash", null);

        if (savedHash == null) {
            return;
        }

        // The saved selection is reused only when the stored hash matches the loaded text, so the
        // offset refers to the same content. For example, text saved with hash 42 whose content
        // later changed elsewhere keeps the default cursor.
        if (Integer.valueOf(savedHash) != editor.getText().toString().hashCode()) {
            return;
        }

        int selStart = application.preferences.getInt(uriStr + ".sel_start", 0);
        editor.setSelection(selStart);
    }

    /**
     * Closes the editor.
     * From android lifecycle terms finishes itself.
     */
    private void closeEditor() {
        // Finishing triggers onPause, which saves unless a recreate is in progress.
        finish();
    }

    /*
     * This method is called whenever the view is scrolled (either by touch
     * events or fling events).
     */
    @Override
    public void onScrolled(int scrollX, int scrollY, int oldX, int oldY) {
        // A scroll back towards the start of the text brings the hidden action bar back.
        if (scrollY < oldY) {
            // Any scroll toward the start of the text brings the toolbar back.
            refreshActionBar();
        }
        // Any scroll position other than the one keepCursorVisible last set clears the focus-mode
        // highlight spans.
        if (application.isFocusMode() && scrollView.getScrollY() != lastScrollY) {
            // scrollView scrolled somewhere
            editor.clearSpans(editor.getText());
        }
    }

    /*
     * Handles keyboard shortcuts.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; everything not consumed falls through to the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            // Ctrl+N
            case KeyEvent.KEYCODE_N:
                if (event.isCtrlPressed()) {
                    if (event.isShiftPressed()) {
                        // Ctrl+Shift+N switches the theme. recreating is set first so that onPause
                        // skips the save and onResume only refocuses.
                        application.toggleNightMode();
                        recreating = true;
                        recreate();
                        return true;
                    }
                    else {
                        // New blank file
                        saveDocument();
                        // Ctrl+N first saves the current document (or its draft state) and then
                        // replaces it with a blank one.
                        createNewDocument(null);
                        return true;
                    }
                }
                break;

            // Ctrl+R
            case KeyEvent.KEYCODE_R:
                if (event.isCtrlPressed()) {
                    openPreview();
                    return true;
                }
                break;

            // Ctrl+E
            case KeyEvent.KEYCODE_E:
                if (event.isCtrlPressed()) {
                    closeEditor();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_ESCAPE:
                // Escape is handled with or without modifiers and acts like the back key.
                onBackPressed();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Checks for swipe gestures in the editor.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Swipes recognised by the detector are consumed before any child view sees the touch. The
        // detector is null when horizontal swipes are turned off.
        if ((gestureDetector != null ? gestureDetector.onTouchEvent(event) : false)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * This method is called from the layout when the background is clicked.
     */
    public void layoutClick(View view) {
        // A tap on the background hides the toolbar and brings the keyboard back after 200 ms.
        hideActionBar();
        scheduleKeyboardShow();
    }

    public boolean isKeyboardExtensionEnabled() {
        // The extension row is on unless the preference has been set to false.
        return application.preferences.getBoolean("setting.keyboardExtension", true);
    }

    public void keepCursorVisible() {
        // this should ensure that the cursor is always fixed to the the
        // center of the visible area, since there are now padded areas on
        // the top & bottom of the EditView this never actually truly
        // happens, AKA the top and bottom lines of visible text can still
        // be partially cut off.

        Layout layout = editor.getLayout();
        // Before the first layout pass there is no layout, and getCursorY would fail without it.
        if (layout == null) {
            return;
        }

        int scrollY = scrollView.getScrollY();
        int y = getCursorY();
        int centerY = getVisibleCenterY();

        if (y != centerY) {
            // Scrolls by the distance between the cursor line and the center. For example, a
            // cursor at 900 with a center at 800 and a scroll of 100 moves the scroll to 200.
            scrollView.scrollTo(0, scrollY + y - centerY);
            lastScrollY = scrollView.getScrollY();
        }
        // The sentence highlight is redrawn after every centering attempt, even when no scroll was
        // needed.
        editor.highlightSentence();
    }

    public void refreshActionBar() {
        showActionBar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 11 carries the URI of a picked document in data, which becomes the current file
        // and is loaded visibly.
        if (requestCode == 11
                && resultCode == RESULT_OK) {
            // The document selected by the user won't be returned in the
            // intent.
            // Instead, a URI to that document will be contained in the
            // return intent
            // provided to this method as a parameter.
            // Pull that URI using data.getData().
            if (data != null) {
                Uri uri = data.getData();
                FileInfo file = new FileInfo(uri);
                documentStore.setCurrentFile(file);
                loadFile(file, false);
            }
        }
        else if (requestCode == 125) {
            // For request 125, collaboration is retried whenever a user is now signed in, whatever
            // the result code.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                startCollaboration();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // With a hardware keyboard, the first back press hides the toolbar and focuses it, and a
        // later press refocuses it if focus has moved away; only once the bar is hidden and
        // focused does back leave the editor.
        if (WriterEditText.isHardwareKeyboardAttached() && actionBar != null) {
            View actionbarView = findViewById(R.id.toolbar);

            if (actionBar.isShowing()) {
                hideActionBar();
                actionbarView.requestFocusFromTouch();
                return;
            }
            else if (!actionbarView.hasFocus()) {
                actionbarView.requestFocusFromTouch();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application  = (WriterApplication) getApplication();
        // The theme must be set before setContentView to take effect; it is kept in themeResId for
        // the comparison in onResume.
        themeResId = application.isNightMode()
                ? (application.isNightModeAbyss() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight)
                : R.style.WriterAppThemeDay;
        setTheme(themeResId);
        setContentView(R.layout.activity_editor);
        textSettings = application.typographyMetrics;
        documentStore = ((WriterApplication) getApplication()).documentManager;

        // Look up the editor view.
        editor = (WriterEditText) findViewById(R.id.editor);
        // A tap on the editor hides the toolbar.
        editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideActionBar();
            }
        });

        topBumper = findViewById(R.id.editor_top_bumper);
        bottomBumper = findViewById(R.id.editor_bottom_bumper);

        // Dimension info.
        displayMetrics = getResources().getDisplayMetrics();

        analyticsTracker = application.getTracker();

        // Set up an action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Change icon color
        Drawable drawable = toolbar.getOverflowIcon();
        if (drawable != null) {
            // The overflow icon is tinted with the theme's blue attribute, when the toolbar has
            // one.
            drawable.setColorFilter(WriterApplication.getThemeColor(R.attr.iconic_blue), PorterDuff.Mode.SRC_ATOP);
        }
        toolbar.setOverflowIcon(drawable);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back));
        }

        wordCountView = findViewById(R.id.word_count);

        // Look up the keyboard extension
        final Keyboard extensionKeyboard = new Keyboard(this,
                application.isNightMode() ? R.xml.extension_keyboard_night : R.xml.extension_keyboard_day);
        keyboardView = (KeyboardExtensionView) findViewById(R.id.keyboard_extension_view);
        keyboardView.setKeyboard(extensionKeyboard);
        // Key presses on the extension row are translated into edits on the editor.
        keyboardView.setOnKeyboardActionListener(new KeyboardKeyMapper(editor));

        // Background of the application.
        activityRoot = findViewById(R.id.activityRoot);
        // From here on, every layout pass runs onGlobalLayout. The frame is also read once now so
        // it is valid before the first pass.
        activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
        activityRoot.getWindowVisibleDisplayFrame(visibleFrameRect);

        // Listen to events from scrollview
        scrollView = (WriterScrollView) findViewById(R.id.editor_scroll_view);
        scrollView.setScrollViewListener(this);

        handler = new Handler();

        // Forces the first global layout to apply the editor padding.
        layoutDirty = true;

        broadcastFilter = new IntentFilter("net.ia.iawriter.BROADCAST");
        loadReceiver = new LoadReceiver();
        // Registered here and unregistered in onDestroy, so load results reach the activity for
        // its whole lifetime, including while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, broadcastFilter);

        collaborationGate = new CollaborationGate(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Action Bars
        getMenuInflater().inflate(R.menu.action_bar_editor, menu);

        // Update image on action items
        optionsMenu = menu;
        // The checked states mirror application settings; toggles call invalidateOptionsMenu so
        // that this method runs again with the new state.
        optionsMenu.findItem(R.id.action_night_mode).setChecked(application.isNightMode());
        optionsMenu.findItem(R.id.action_focus_mode).setChecked(application.isFocusMode());
        optionsMenu.findItem(R.id.action_word_count).setChecked(application.isWordCount());

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(
                Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) optionsMenu.findItem(
                R.id.action_search).getActionView();
        if (searchManager != null) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }

        // Show the search view as an icon by default
        searchView.setIconifiedByDefault(true);
        optionsMenu.findItem(R.id.action_search).setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    // Hides every other action while search is expanded; rebuilding the menu on
                    // collapse makes them visible again.
                    private void hideMenuItems() {
                        optionsMenu.findItem(R.id.action_new_document).setVisible(false);
                        optionsMenu.findItem(R.id.action_export).setVisible(false);
                        optionsMenu.findItem(R.id.action_preview).setVisible(false);
                        optionsMenu.findItem(R.id.action_night_mode).setVisible(false);
                        optionsMenu.findItem(R.id.action_focus_mode).setVisible(false);
                        optionsMenu.findItem(R.id.action_word_count).setVisible(false);
                        optionsMenu.findItem(R.id.action_settings).setVisible(false);
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Ending search drops the helper, which also lets the extension row show
                        // again, and rebuilds the menu, which removes the prev/next items. The
                        // keyboard returns after 600 ms.
                        searchHelper.clearSearch();
                        searchHelper = null;
                        invalidateOptionsMenu();
                        scheduleKeyboardShow(600);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Focus mode messes with the scroll view so turn it
                        // off, we wont be losing any information.
                        if (application.isFocusMode()) {
                            application.toggleFocusMode();
                            exitFocusMode();
                        }

                        // Creating the helper marks search as active, and showKeyboardExtension
                        // checks this.
                        searchHelper = new SearchHelper(application, EditorActivity.this);

                        // Hide all menu items
                        hideMenuItems();

                        // Next and previous
                        optionsMenu.add(0, SEARCH_PREV_ITEM, 0, "").setIcon(R.drawable.ic_chevron_left).setShowAsAction(
                                MenuItem.SHOW_AS_ACTION_ALWAYS);
                        optionsMenu.add(0, SEARCH_NEXT_ITEM, 1, "").setIcon(R.drawable.ic_chevron_right).setShowAsAction(
                                MenuItem.SHOW_AS_ACTION_ALWAYS);
                        optionsMenu.findItem(SEARCH_PREV_ITEM).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (searchHelper != null) {
                                    searchHelper.findPrevious();
                                }
                                // Returning false leaves the click unconsumed after the helper has
                                // moved the match.
                                return false;
                            }
                        });
                        optionsMenu.findItem(SEARCH_NEXT_ITEM).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (searchHelper != null) {
                                    searchHelper.findNext();
                                }
                                return false;
                            }
                        });

                        // The extension row is hidden during search and stays hidden while
                        // searchHelper is set.
                        hideKeyboardExtension();
                        return true;
                    }
                });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting collapses the view, which runs onMenuItemActionCollapse and ends the
                // search.
                optionsMenu.findItem(R.id.action_search).collapseActionView();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (searchHelper != null) {
                    // Every text change restarts the search with the full query; changes made
                    // while no helper exists are ignored.
                    searchHelper.startSearch(newText);
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);

        if (optionsMenu != null) {
            // Detaches the listener so the menu no longer refers back to this activity.
            optionsMenu.findItem(R.id.action_search).setOnActionExpandListener(null);
        }

        // Reset the clipboard.
        documentStore.setClipboard(null);
    }

    @Override
    public void onGlobalLayout() {
        // Padding is reapplied once per change to the extension row's visibility, not on every
        // pass.
        if (layoutDirty) {
            layoutDirty = false;
            applyEditorPadding();
        }

        // The frame is refreshed before the keyboard check, so visibility is judged against this
        // layout.
        activityRoot.getWindowVisibleDisplayFrame(visibleFrameRect);

        // The extension row follows the soft keyboard. Showing it again sets layoutDirty, which
        // leads to one more pass that adjusts the padding.
        if (isKeyboardVisible()) {
            showKeyboardExtension();
        }
        else {
            hideKeyboardExtension();
        }

        if (application.isFocusMode()) {
            // Bumpers track frame changes such as the keyboard opening, and only an empty
            // selection gets centered.
            updateBumperHeights();

            // Keep the cursor line centered when nothing is selected.
            if (editor.getSelectionStart() == editor.getSelectionEnd()) {
                keepCursorVisible();
            }
        }
    }

    /*
     * Called whenever an actionbar item is clicked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                closeEditor();
                return true;

            // Menus
            case R.id.action_export:
                // The popup is anchored to the export action's view in the toolbar.
                PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.action_export));
                Menu menu = popupMenu.getMenu();

                popupMenu.getMenuInflater().inflate(R.menu.export_menu, menu);

                // Collaboration depends on the gate being available, PDF needs API 19 or higher,
                // and each publishing target appears only when credentials for it are present.
                menu.findItem(R.id.export_collaborate_item).setVisible(collaborationGate.isAvailable());
                menu.findItem(R.id.export_pdf_item).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
                menu.findItem(R.id.publish_medium_item).setVisible(application.mediumPublisher.hasToken());
                menu.findItem(R.id.publish_wordpress_item).setVisible(application.wordPressPublisher.loadCredentials());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                          @Override
                                                          public boolean onMenuItemClick(final MenuItem item) {
                                                              // Each choice is reported to analytics before it
                                                              // runs.
                                                              HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory("Action").setAction(getExportLabel(item.getItemId()));
                                                              analyticsTracker.send(builder.build());

                                                              if (item.getItemId() == R.id.export_collaborate_item) {
                                                                  startCollaboration();
                                                              }
                                                              else {
                                                                  application.otherActivityStarted = true;
                                                                  // Other exports run immediately on a copy of the
                                                                  // current text and the clipboard file.
                                                                  ExportTask task = new ExportTask(application, EditorActivity.this, item.getItemId(), editor.getText().toString(), documentStore.getClipboard());
                                                                  task.execute();
                                                              }
                                                              return true;
                                                          }
                                                      }
                );
                popupMenu.show();
                return true;
            // New document
            case R.id.action_new_document:
                // Same sequence as Ctrl+N: save, then open a blank document.
                saveDocument();
                createNewDocument(null);
                return true;
            // Word count
            case R.id.action_word_count:
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Word-Count-Toggle").build());
                // The menu is rebuilt so the checkbox shows the new state; scheduleWordCount reads
                // the flag on every call.
                application.toggleWordCount();
                invalidateOptionsMenu();
                return true;
            // Preview
            case R.id.action_preview:
                openPreview();
                return true;
            // Focus mode
            case R.id.action_focus_mode:
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Focus-Mode-Toggle").build());
                // The setting is toggled first, and the view is then brought in line with its new
                // value.
                application.toggleFocusMode();
                invalidateOptionsMenu();

                if (application.isFocusMode()) {
                    enterFocusMode();
                }
                else {
                    exitFocusMode();
                }
                return true;

            // Night mode
            case R.id.action_night_mode:
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Night-Mode-Toggle").build());
                application.toggleNightMode();
                invalidateOptionsMenu();
                // Same recreate path as Ctrl+Shift+N.
                recreating = true;
                recreate();

                return true;
            case R.id.action_settings:
                openSettings();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops all pending work on the handler: keyboard shows, the loading indicator and the
        // word count.
        handler.removeCallbacksAndMessages(null);
        // File watching stops while paused; onResume installs a fresh listener.
        documentStore.stopWatchFile();
        // Recorded before the save so the next resume knows whether to reopen the keyboard.
        keyboardWasShown = isKeyboardVisible();

        // Flush the text.
        if (!recreating) {
            // A recreation keeps the text through saved instance state instead of saving it here.
            saveDocument();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Restored text is treated as changed so the next saveDocument writes it.
        editor.enableTracking();

        // Restore state members from saved instance
        recreating = savedInstanceState.getBoolean("IAWRITER_RECREATE_KEY");
        WriterApplication app = (WriterApplication) getApplication();
        // The clipboard is restored from the parcel, or set to null when none was saved.
        app.documentManager.setClipboard((FileInfo) savedInstanceState.getParcelable("IAWRITER_LOADED_FILE_KEY"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // A change to the watched file triggers a silent reload, unless there are tracked edits.
        documentStore.setFileListener(new FileSystem.FileSystemListener() {
            @Override
            public void onChange() {
                reloadCurrentFile();
            }
        });

        // Refresh the text size.
        int currentFontSize = textSettings.getFontSizeSp();

        // getTextSize returns px, while setTextSize(float) takes sp, so the stored size is
        // converted before comparing; 18 sp at density 2 is 36 px. The character width and the
        // spans over the whole text are recomputed only when the size changes.
        if (editor.getTextSize() != (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, currentFontSize, getResources().getDisplayMetrics())) {
            // Sets the size in sp, the same unit as the stored font size.
            editor.setTextSize(currentFontSize);

            // The character width is the width of a fixed sample string divided by 9 and
            // truncated; a 180 px sample gives 20.
            textSettings.setCharWidth((int) (editor.getPaint().measureText("iA Writer") / 9.0f));
            // Markdown styling is reapplied across the whole text, because span metrics depend on
            // the size.
            application.markdownStyler.styleRange(editor.getText(), 0, editor.getText().length());
        }

        // Open the new file and watch it
        if (recreating != true) {
            // Get the unsaved text.
            String untitledNote = application.takePendingText();
            FileInfo currentFile = documentStore.getCurrentFile();

            // A pending shared or unsaved text always wins and starts a new document, as does
            // having no current file.
            if (currentFile == null || untitledNote != null) {
                // Open a new empty file
                createNewDocument(untitledNote);
            }
            else if (documentStore.getClipboard() == null || (currentFile.getUuid() != null && !currentFile.getUuid().equals(documentStore.getClipboard().getUuid()))) {
                loadFile(currentFile, false);
            }
            else {
                // Just focus on the edit field
                focusEditor();
            }
        }
        else {
            // Consumes the flag set before recreate(), so the next pause saves normally.
            recreating = false;
            focusEditor();
        }

        analyticsTracker.setScreenName("Editor");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The detector is rebuilt on each resume, so changes to the swipe setting made elsewhere
        // take effect.
        gestureDetector = (application.isHorizontalSwipe() ? new GestureDetector(this, new SwipeGestureListener(this)) : null);

        int newThemeResId = application.isNightMode()
                ? (application.isNightModeAbyss() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight)
                : R.style.WriterAppThemeDay;

        // A theme changed elsewhere, for instance in settings, triggers a recreate with the same
        // flag as the manual toggle.
        if (themeResId != newThemeResId) {
            invalidateOptionsMenu();
            recreating = true;
            recreate();
        }

        // Prompt the user to join the Kickstarter campaign
        if (!KickstarterNagActivity.isNagDismissed()) {
            // The prompt is marked dismissed before it starts, so it is shown once.
            KickstarterNagActivity.markNagDismissed();
            startActivity(new Intent(this, KickstarterNagActivity.class));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Remember whether the activity is being recreated.
        savedInstanceState.putBoolean("IAWRITER_RECREATE_KEY", recreating);
        WriterApplication app = (WriterApplication) getApplication();

        if (app.documentManager.getClipboard() != null) {
            // The clipboard is saved only when non-null; on restore a missing key gives null.
            savedInstanceState.putParcelable("IAWRITER_LOADED_FILE_KEY", app.documentManager.getClipboard());
        }
        // Focus-mode spans are stripped before the superclass saves the view state, so they are
        // not carried into the restored text.
        editor.clearSpans(editor.getText());

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Checks for touch events and notifies the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Covers touches that reach the activity without being consumed by a child view.
        if ((gestureDetector != null ? gestureDetector.onTouchEvent(event) : false)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void scheduleWordCount() {
        // Nothing happens when the word count is off or before onCreate has created the handler.
        if (handler == null || !application.isWordCount()) {
            return;
        }

        if (pendingWordCountTask != null) {
            // Debounce: each call cancels the previous runnable. For example, calls at 0, 100 and
            // 300 ms produce a single count at 700 ms.
            handler.removeCallbacks(pendingWordCountTask);
        }

        pendingWordCountTask = new Runnable() {
            @Override
            public void run() {
                pendingWordCountTask = null;
                // The count runs only while the toolbar is visible or there is no action bar.
                if (actionBar==null || actionBar.isShowing()) {
                    // Perform the task that needs to run after the event has stopped occurring for 400ms
                    WordCountTask task = new WordCountTask(EditorActivity.this, editor.getText().toString());
                    // Runs on the thread pool, so it does not wait behind other serial AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        };

        // Schedule the handler.
        handler.postDelayed(pendingWordCountTask, 400);
    }

    @Override
    public boolean onSwipeLeft() {
        // Left swipe opens the preview and right swipe closes the editor; vertical swipes return
        // false so they are not consumed.
        openPreview();
        return true;
    }

    @Override
    public boolean onSwipeRight() {
        closeEditor();
        return true;
    }

    @Override
    public boolean onSwipeUp() {
        return false;
    }

    @Override
    public boolean onSwipeDown() {
        return false;
    }

    @Override
    public void onCollaborateSelected() {
        // Called by the gate once collaboration is chosen, and exports the same way as the
        // unlocked path in startCollaboration.
        application.otherActivityStarted = true;
        ExportTask task = new ExportTask(application, EditorActivity.this, R.id.export_collaborate_item, editor.getText().toString(), documentStore.getClipboard());
        task.execute();
    }

    // Update the TextEditor from within the event thread.
    class LoadReceiver extends BroadcastReceiver {
        /**
         * Handles every broadcast on the load action, whether it comes from a visible load or a
         * silent load. Text present means success; null text means the load failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Load the document if it exists and is different...
            String contents = intent.getStringExtra("net.ia.iawriter.TEXT");
            FileInfo file = intent.getParcelableExtra("net.ia.iawriter.FILE");

            // Re-enables the editor that a visible load disabled.
            editor.setEnabled(true);

            // The text is replaced only when the revision differs from the clipboard or the
            // content hash differs. Re-reading an unchanged file therefore keeps the cursor and
            // the undo state.
            if (contents != null) {
                // Check if the loaded file is different than what we have.
                if (!file.isSameRevision(documentStore.getClipboard()) || editor.getText().toString().hashCode() != contents.hashCode()) {
                    // It is different set the text
                    editor.setText(contents);
                    editor.refreshWatcher();
                    // A copy of the received FileInfo becomes both the clipboard and the current
                    // file, so onResume's UUID check sees them as matching.
                    documentStore.setClipboard(new FileInfo(file));
                    documentStore.setCurrentFile(documentStore.getClipboard());
                    // Puts back the saved cursor position when the text matches the stored hash.
                    restoreDraftState();
                }

                focusEditor();
            }
            else {
                // Only a failed visible load reports an error and falls back to a blank document;
                // a failed silent reload keeps the current text.
                if (loadingFile == true) {
                    application.showToastFromResource(R.string.load_error, Toast.LENGTH_LONG);
                    createNewDocument(null);
                }
                else {
                    focusEditor();
                }
            }

            // Ends the loading state, so a delayed indicator task that runs later does nothing,
            // and hides the indicator if it is already shown.
            loadingFile = false;
            findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        }
    }
}
