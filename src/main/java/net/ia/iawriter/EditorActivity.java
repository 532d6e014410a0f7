/*
 * Hosts the Markdown-style text editor, tying together file loading and saving, keyboard handling,
 * the action bar and a centered-caret focus mode. A document arrives through loadDocument or
 * resetDocument, and onPause saves it again through closeDocument; the load and save task fields
 * act as a shared lock, so no second load, save or reset starts while one is in flight. Layout
 * callbacks refresh visibleFrame, and that frame drives keyboard detection, action-bar hiding and,
 * in focus mode, the bumper heights and the scroll target that keeps the caret line at the
 * vertical center. Hardware key events are handled before the views see them, to give cursor moves
 * and shortcuts.
 */
package net.ia.iawriter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.TextUpdateRunnable;
import unnamed.FileChangeListener;
import unnamed.SaveDelayRunnable;
import unnamed.FocusRestoreRunnable;
import unnamed.LoadFileTask;
import unnamed.RenameFileTask;
import unnamed.SaveFileTask;
import unnamed.DocumentFile;
import unnamed.FileManager;
import unnamed.BackKeyHandler;
import unnamed.Styler;
import unnamed.UndoManager;
import unnamed.BaseActivity;
import unnamed.GestureListener;
import unnamed.ToolbarCallbacks;
import unnamed.CursorHelper;
import unnamed.ActionBarDelegate;

public class EditorActivity extends BaseActivity
	implements
        View.OnClickListener,
        View.OnFocusChangeListener,
		ViewTreeObserver.OnGlobalLayoutListener,
		ViewTreeObserver.OnScrollChangedListener,
        TextView.OnEditorActionListener,
		BackKeyHandler,
		ToolbarCallbacks {

    /**
     * Filename text field held in the action bar's custom view; the user can edit it to rename the
     * current file.
     */
    private EditText filenameField;
    private ScrollView scrollView;
    private ImageButton menuButton;
    /**
     * Main text area; text changes, styling, focus mode and the modified flag all go through it.
     */
    private WriterEditText editor;
    private Styler styler;
    private UndoManager undoManager;
    private FileManager fileManager;

    private Menu optionsMenu;
    private DisplayMetrics displayMetrics;

    private boolean focusMode = false;
    private DocumentFile currentFile = null;
    private GestureDetector gestureDetector;
    private WriterApplication writerApp;
    /**
     * The two bumpers are blank views shown only in focus mode, one above and one below the text,
     * so the first and last lines can also scroll to the center.
     */
    private View topBumper;
    private View bottomBumper;
    /**
     * Starts as the bumper_height dimension; while focus mode is on, onGlobalLayout overwrites it
     * with centerOffset(), so it tracks the live bumper size.
     */
    private int bumperHeight;
    /**
     * Created on the UI thread in onCreate, so the runnables posted to it run there.
     */
    private Handler handler;
    private View rootView;
    /**
     * Visible window area, refilled in onGlobalLayout; the keyboard check and centerOffset read
     * the frame from the most recent layout.
     */
    private Rect visibleFrame = new Rect();

    /**
     * A non-null task blocks loadDocument, resetDocument and the save branch of closeDocument from
     * starting other work.
     */
    private LoadFileTask loadFileTask = null;
    private SaveFileTask saveFileTask = null;

    /**
     * whether the filename edittext has focus
     */
    private boolean filenameFocused = false;

    /**
     * Selection last left by the shift and up/down handling; a mismatch with the current selection
     * means it was changed some other way.
     */
    private int lastSelectionStart = -1;
    private int lastSelectionEnd = -1;

    /*
     * Column kept across consecutive up/down cursor moves; -1 when unset.
     */
    private int stickyColumn = -1;

    private ActionBarDelegate actionBarDelegate;

    /**
     * Pixel distance from the top of the content area to the middle of the visible frame. Example:
     * a frame 1200 px high with a 168 px action bar showing gives 600 - 168 = 432.
     */
    private int centerOffset() {
        // vertical center position, in pixel offset
        int height = visibleFrame.bottom - visibleFrame.top;
        int actionBarOffset = actionBarDelegate.isShowing() ? actionBarDelegate.getHeight() : 0;

        return height / 2 - actionBarOffset;
    }
	
	/**
	 * Only the side padding comes from the styler; the top and bottom padding are kept, so this
	 * can be called again after a configuration change.
	 */
	private void applyEditorPadding() {
		int sidePadding = styler.getSidePadding();
		editor.setPadding(sidePadding,
				editor.getPaddingTop(),
				sidePadding,
				editor.getPaddingBottom());
	}

    /**
     * The files are passed to the task through its fields, so they have to be set before
     * execute().
     */
    private void renameFile(DocumentFile oldFile, DocumentFile newFile) {
        RenameFileTask renameFileTask = new RenameFileTask(this, null);
        renameFileTask.oldFile = oldFile;
        renameFileTask.newFile = newFile;
        renameFileTask.execute();
    }

    /**
     * Reloads the current file if the editor holds no unsaved changes;
     * retries later while a load or save is still running.
     */
    private void saveIfChanged() {
        // Runs only when a file is open and the editor holds no unsaved edits, so loading from
        // disk cannot overwrite the user's typing. The editor is reloaded from currentFile. If a
        // load or save task is busy, a SaveDelayRunnable is posted one second later instead.
        if (currentFile != null && !editor.isModified()) {
            if (loadFileTask == null &&
                    saveFileTask == null) {
                loadDocument(currentFile);
            }
            else {
                SaveDelayRunnable saveRun = new SaveDelayRunnable(this);
                handler.postDelayed(saveRun, 1000);
            }
        }
    }
	
	/**
	 * Stores a hash of the whole text and the caret start under keys built from the file path,
	 * e.g. "<path>.hash" and "<path>.sel_start", so each file keeps its own cursor.
	 */
	private void saveCursorState() {
		if (currentFile != null) {
			String filename = currentFile.getPath();
			SharedPreferences prefs = writerApp.prefs;
			SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.putString(filename + ".hash",
					String.valueOf(editor.getText().toString().hashCode()));
			prefEdit.putInt(filename + ".sel_start", editor.getSelectionStart());
			prefEdit.apply();
		}
	}
	
	/**
	 * The caret is restored only when the stored hash matches the current text, so a file edited
	 * elsewhere keeps its default caret instead of jumping to a stale offset.
	 */
	private void restoreCursorState() {
		if (currentFile != null) {
			String filename = currentFile.getPath();
			SharedPreferences prefs = writerApp.prefs;
			String cachedHash = prefs.getString(filename + ".hash", null);
			if (cachedHash != null && Integer.valueOf(cachedHash).intValue() ==
					editor.getText().toString().hashCode()) {
				int selStart = prefs.getInt(filename + ".sel_start", 0);
				editor.setSelection(selStart);
			}
		}
	}
	
	// Detects whether the soft keyboard is shown from the visible window height
	private boolean isKeyboardShown() {
		// The full root height minus the visible frame height is the area covered by the keyboard.
		// Example: 1920 - 1100 = 820 px, which is about 312 dp at density 2.625; that is over 150,
		// so the keyboard counts as shown.
		int heightDiff = rootView.getRootView().getHeight() -
				(visibleFrame.bottom - visibleFrame.top);
		// Converting the height difference to dp units.
		int dp = (int)(heightDiff / displayMetrics.density);
		return dp > 150;
	}
	
	// Whether a hardware keyboard is available
	private boolean hasHardwareKeyboard() {
		Configuration config = getResources().getConfiguration();
		// Any keyboard type other than KEYBOARD_NOKEYS counts, including 12-key pads.
		if (config.keyboard != Configuration.KEYBOARD_NOKEYS) {
			return true;
		}
		return false;
	}

	private void showSoftKeyboard() {
		// toggleSoftInput toggles the keyboard, so this guard stops an already visible keyboard
		// from being hidden.
		if (!isKeyboardShown()) {
			editor.requestFocus();
			InputMethodManager kybdMgr = (InputMethodManager) getSystemService
					(Context.INPUT_METHOD_SERVICE);
			kybdMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}
	
	private void showBumpers() {
		topBumper.setVisibility(View.VISIBLE);
		bottomBumper.setVisibility(View.VISIBLE);
	}
	
	private void hideBumpers() {
		topBumper.setVisibility(View.GONE);
		bottomBumper.setVisibility(View.GONE);
	}

    /**
     * currentFile is set before the task starts, so the task and the other callbacks see the new
     * file; the call is dropped silently while another load or save is running.
     */
    protected void loadDocument(DocumentFile file) {
        if (loadFileTask == null &&
                saveFileTask == null) {
            currentFile = file;
            loadFileTask = new LoadFileTask(this, null);
            loadFileTask.execute();
        }
    }

    @Override
    public void showMessage(String msg) {
        // Posting to the UI-thread handler lets any thread call this.
        TextUpdateRunnable updateRun = new TextUpdateRunnable(this, msg);
        handler.post(updateRun);
    }

    public void resetDocument(String content) {
        // The reset is skipped entirely while a load or save runs, so in-flight file work is not
        // mixed with a blank document.
        if (loadFileTask == null && saveFileTask == null) {
            currentFile = null;
            filenameField.setText(styler.getStyledString(R.string.default_file_name));

            // init editor for new document
            if (content != null) {
                editor.setText(content);
                // Text passed in from outside is marked modified, so the next closeDocument saves
                // it instead of dropping it.
                editor.markModified();
            } else {
                editor.setText("");
            }

            undoManager.clear();

            if (focusMode) {
                enableFocusMode();
            } else {
                showSoftKeyboard();
            }
            // Takes focus back from the filename field so typing goes into the new document.
            if (filenameFocused) {
                editor.requestFocus();
            }
        }

    }

    protected void closeDocument(boolean isReopen) {
        // Unmodified text needs no save: only the cursor is stored, and for a reopen the editor is
        // cleared right away. Modified text is handed to the save task with the reopen flag; if a
        // task is already busy, nothing happens.
        if (!editor.isModified()) {
            saveCursorState();
            if (isReopen) {
                fileManager.setCurrentFile((DocumentFile) null);
                resetDocument(null);
            }
        } else if (loadFileTask == null && saveFileTask == null) {
            saveFileTask = new SaveFileTask(this, null);
            saveFileTask.reopen = isReopen;
            saveFileTask.execute();
        }
    }

    public void bumperClick(View v) {
    	showSoftKeyboard();
    }

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are handled here; key-up events and any key not consumed below go
		// on to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Any key except Escape typed on a hardware keyboard outside the filename field swaps
            // the action bar for the floating menu button. Escape is left out because it is what
            // brings the bar back.
            if (hasHardwareKeyboard() &&
                    !filenameFocused &&
					event.getKeyCode() != KeyEvent.KEYCODE_ESCAPE) {
                // hide action bar while typing, show the menu button instead
                actionBarDelegate.hide();
				menuButton.setVisibility(View.VISIBLE);
			}

			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_1:
					if (event.isCtrlPressed()) {
						editor.applyHeading(1);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_2:
					if (event.isCtrlPressed()) {
						editor.applyHeading(2);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_3:
					if (event.isCtrlPressed()) {
						editor.applyHeading(3);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_4:
					if (event.isCtrlPressed()) {
						editor.applyHeading(4);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_5:
					if (event.isCtrlPressed()) {
						editor.applyHeading(5);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_6:
					if (event.isCtrlPressed()) {
						editor.applyHeading(6);
						return true;
					}
					break;
				// With Shift, the side that moves is chosen as for left/right, with up acting like
				// left. Without modifiers, the caret keeps a sticky column across repeated up/down
				// presses.
				case KeyEvent.KEYCODE_DPAD_UP: {
					int nowStart = editor.getSelectionStart();
					int nowEnd = editor.getSelectionEnd();

					if (event.isShiftPressed()) {
						// Start a new direction for a fresh selection or one changed elsewhere
						if (nowStart == nowEnd
								|| nowStart != lastSelectionStart
								|| nowEnd != lastSelectionEnd
								|| shiftDirection == 0) {
							shiftDirection = 2;
						}

						if (shiftDirection == 2) {
							if (event.isCtrlPressed()) {
								CursorHelper.moveSelectionStartParagraphUp(editor);
							} else {
								CursorHelper.moveSelectionStartUp(editor);
							}
						} else {
							if (event.isCtrlPressed()) {
								CursorHelper.moveSelectionEndParagraphUp(editor);
							} else {
								CursorHelper.moveSelectionEndUp(editor);
							}
						}
					} else if (event.isCtrlPressed()) {
						CursorHelper.moveCursorParagraphUp(editor);
					} else {
						// forget the kept column once the selection changed elsewhere
						if (nowStart != lastSelectionStart || nowEnd != lastSelectionEnd) {
							stickyColumn = -1;
						}
						// moveCursorUp returns the column to keep for the next vertical move, so a
						// caret passing through a short line returns to its column on a longer
						// one.
						stickyColumn = CursorHelper.moveCursorUp(editor, stickyColumn);
					}
					// Recorded so the next key press can tell whether the selection was changed in
					// between.
					lastSelectionStart = editor.getSelectionStart();
					lastSelectionEnd = editor.getSelectionEnd();
					return true;
				}
				case KeyEvent.KEYCODE_DPAD_DOWN: {
					int nowStart = editor.getSelectionStart();
					int nowEnd = editor.getSelectionEnd();

					if (event.isShiftPressed()) {
						// Start a new direction for a fresh selection or one changed elsewhere
						if (nowStart == nowEnd
								|| nowStart != lastSelectionStart
								|| nowEnd != lastSelectionEnd
								|| shiftDirection == 0) {
							shiftDirection = 1;
						}

						if (shiftDirection == 1) {
							if (event.isCtrlPressed()) {
								CursorHelper.moveSelectionEndParagraphDown(editor);
							} else {
								CursorHelper.moveSelectionEndDown(editor);
							}
						} else {
							if (event.isCtrlPressed()) {
								CursorHelper.moveSelectionStartParagraphDown(editor);
							} else {
								CursorHelper.moveSelectionStartDown(editor);
							}
						}
					} else if (event.isCtrlPressed()) {
						CursorHelper.moveCursorParagraphDown(editor);
					} else {
						// forget the kept column once the selection changed elsewhere
						if (nowStart != lastSelectionStart || nowEnd != lastSelectionEnd) {
							stickyColumn = -1;
						}
						stickyColumn = CursorHelper.moveCursorDown(editor, stickyColumn);
					}
					lastSelectionStart = editor.getSelectionStart();
					lastSelectionEnd = editor.getSelectionEnd();
					return true;
				}
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (event.isShiftPressed()) {
						int nowStart = editor.getSelectionStart();
						int nowEnd = editor.getSelectionEnd();

						// Start a new direction for a fresh selection or one changed elsewhere
						if (nowStart == nowEnd
								|| nowStart != lastSelectionStart
								|| nowEnd != lastSelectionEnd
								|| shiftDirection == 0) {
							shiftDirection = 2;
						}

						if (shiftDirection == 2) {
							/* selection grows to the left */
							if (event.isCtrlPressed()) {
								CursorHelper.moveSelectionStartWordLeft(editor);
							} else {
								CursorHelper.moveSelectionStartLeft(editor);
							}
						} else {
							/* selection shrinks from its end */
							if (event.isCtrlPressed()) {
								CursorHelper.moveSelectionEndWordLeft(editor);
							} else {
								CursorHelper.moveSelectionEndLeft(editor);
							}
						}
						lastSelectionStart = editor.getSelectionStart();
						lastSelectionEnd = editor.getSelectionEnd();
						return true;
					}
					// Plain left/right moves do not update lastSelectionStart/End, so after such a
					// move the next up/down sees a changed caret and drops the sticky column.
					if (event.isCtrlPressed()) {
						CursorHelper.moveCursorWordLeft(editor);
						return true;
					}
					CursorHelper.moveCursorLeft(editor);
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (event.isShiftPressed()) {
						int nowStart = editor.getSelectionStart();
						int nowEnd = editor.getSelectionEnd();

						// Start a new direction for a fresh selection or one changed elsewhere
						if (nowStart == nowEnd
								|| nowStart != lastSelectionStart
								|| nowEnd != lastSelectionEnd
								|| shiftDirection == 0) {
							shiftDirection = 1;
						}

						if (shiftDirection == 1) {
							/* selection grows to the right */
							if (event.isCtrlPressed()) {
								CursorHelper.moveSelectionEndWordRight(editor);
							} else {
								CursorHelper.moveSelectionEndRight(editor);
							}
						} else {
							/* selection shrinks from its start */
							if (event.isCtrlPressed()) {
								CursorHelper.moveSelectionStartWordRight(editor);
							} else {
								CursorHelper.moveSelectionStartRight(editor);
							}
						}
						lastSelectionStart = editor.getSelectionStart();
						lastSelectionEnd = editor.getSelectionEnd();
						return true;
					}
					if (event.isCtrlPressed()) {
						CursorHelper.moveCursorWordRight(editor);
						return true;
					}
					CursorHelper.moveCursorRight(editor);
					return true;
				case KeyEvent.KEYCODE_A:
					if (event.isCtrlPressed()) {
						editor.onTextContextMenuItem(android.R.id.selectAll);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_B:
					if (event.isCtrlPressed()) {
						editor.toggleBold();
						return true;
					}
					break;
				case KeyEvent.KEYCODE_C:
					if (event.isCtrlPressed()) {
						editor.onTextContextMenuItem(android.R.id.copy);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_I:
					if (event.isCtrlPressed()) {
						editor.toggleItalic();
						return true;
					}
					break;
				case KeyEvent.KEYCODE_V:
					if (event.isCtrlPressed()) {
						editor.onTextContextMenuItem(android.R.id.paste);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_X:
					if (event.isCtrlPressed()) {
						editor.onTextContextMenuItem(android.R.id.cut);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_Z:
					if (event.isCtrlPressed()) {
						if (event.isShiftPressed()) {
							undoManager.redo();
						} else {
							undoManager.undo();
						}
						return true;
					}
					break;
				case KeyEvent.KEYCODE_TAB:
					editor.insertTab();
					return true;
				case KeyEvent.KEYCODE_ENTER:
					if (event.isShiftPressed()) {
						// Not consumed: after the editor's own handling, the Enter still passes to
						// the default dispatch below.
						editor.handleShiftEnter();
					}

					break;
				case KeyEvent.KEYCODE_DEL:
					if (event.isCtrlPressed()) {
						editor.deletePreviousWord();
						return true;
					}
					break;
				case KeyEvent.KEYCODE_MINUS:
					if (event.isCtrlPressed()) {
						editor.handleCtrlMinus();
						return true;
					}
					break;
                case KeyEvent.KEYCODE_ESCAPE:
                    if (!actionBarDelegate.isShowing()) {
                        // Action bar is hidden: show it again
                        actionBarDelegate.show();
						menuButton.setVisibility(View.GONE);
					} else {
                        // With the action bar already visible, Escape acts like Back and opens the
                        // file list.
                        openFileList();
                    }
                    return true;
				case KeyEvent.KEYCODE_MOVE_HOME:
					if (event.isShiftPressed()) {
						int nowStart = editor.getSelectionStart();
						int nowEnd = editor.getSelectionEnd();

						// Home moves the selection start by default, and End (below) moves the
						// end, using the same direction rules as the arrow keys.
						if (nowStart == nowEnd
								|| nowStart != lastSelectionStart
								|| nowEnd != lastSelectionEnd
								|| shiftDirection == 0) {
							shiftDirection = 2;
						}

						if (shiftDirection == 2) {
							CursorHelper.moveSelectionStartToLineStart(editor);
						} else {
							CursorHelper.moveSelectionEndToLineStart(editor);
						}
						lastSelectionStart = editor.getSelectionStart();
						lastSelectionEnd = editor.getSelectionEnd();
						return true;
					}
					CursorHelper.moveCursorToLineStart(editor);
					return true;
				case KeyEvent.KEYCODE_MOVE_END:
					if (event.isShiftPressed()) {
						int nowStart = editor.getSelectionStart();
						int nowEnd = editor.getSelectionEnd();

						if (nowStart == nowEnd
								|| nowStart != lastSelectionStart
								|| nowEnd != lastSelectionEnd
								|| shiftDirection == 0) {
							shiftDirection = 1;
						}

						if (shiftDirection == 1) {
							CursorHelper.moveSelectionEndToLineEnd(editor);
						} else {
							CursorHelper.moveSelectionStartToLineEnd(editor);
						}
						lastSelectionStart = editor.getSelectionStart();
						lastSelectionEnd = editor.getSelectionEnd();
						return true;
					}
					CursorHelper.moveCursorToLineEnd(editor);
					return true;
				default:
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/*
	 * Which end of the selection moves on shift + arrow keys:
	 * 0 none yet, 1 the end (extends rightwards/down), 2 the start (extends leftwards/up).
	 */
	private int shiftDirection = 0;


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// show action bar again
		if (hasHardwareKeyboard()) {
			actionBarDelegate.show();
			menuButton.setVisibility(View.GONE);
		}
		return (gestureDetector != null ? gestureDetector.onTouchEvent(ev) : false) ||
				super.dispatchTouchEvent(ev);
	}

	public void openFileList() {
		Intent fileListIntent = new Intent(this, FileListActivity.class);
		startActivity(fileListIntent);
		overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	public void hideSoftKeyboard() {
		InputMethodManager kybdMgr = (InputMethodManager) getSystemService
				(Context.INPUT_METHOD_SERVICE);
		kybdMgr.hideSoftInputFromWindow(editor.getWindowToken(), 0);
	}

	public void enableFocusMode() {
		// Needs optionsMenu to be set, which onCreateOptionsMenu does; the menu item then reads as
		// "turn focus mode off".
		MenuItem focusItem = optionsMenu.findItem(R.id.action_focus);
		focusItem.setIcon(R.drawable.ic_focus_blue_solid);
		focusItem.setTitle(R.string.focus_mode_off);
		styler.styleMenuItem(focusItem);
		// The bumpers become visible before the editor enters focus mode, so onGlobalLayout can
		// size them to the center offset.
		showBumpers();
		showSoftKeyboard();
		editor.startFocusMode();
		FocusRestoreRunnable focusRun = new FocusRestoreRunnable(this);
		// The same runnable runs twice, after one and after two seconds.
		handler.postDelayed(focusRun, 1000);
		handler.postDelayed(focusRun, 2000);
	}

	void disableFocusMode() {
		MenuItem focusItem = optionsMenu.findItem(R.id.action_focus);
		focusItem.setIcon(R.drawable.ic_focus_blue);
		focusItem.setTitle(R.string.focus_mode_on);
		styler.styleMenuItem(focusItem);
		hideBumpers();
		editor.applyStyling(editor.getText());
		// compensate for the hidden top bumper
		int scrollY = scrollView.getScrollY() - bumperHeight;
		if (scrollY < 0) scrollY = 0;
		scrollView.scrollTo(0, scrollY);
		editor.stopFocusMode();
	}
	
	public void scrollCursorIntoView() {
		Layout layout = editor.getLayout();
		if (layout != null) {
			int line = layout.getLineForOffset(editor.getSelectionStart());
			int scrollY = scrollView.getScrollY();
			// Baseline of the caret line, measured from the top of the visible area; the top
			// bumper sits above the editor, so its height is added.
			int baseline = layout.getLineBaseline(line) + editor.getPaddingTop() - scrollY +
				bumperHeight;
			int centerOffset = centerOffset();
			if (baseline != centerOffset) {
				// Example: baseline 972, scrollY 1500, center 432 gives a scroll to 2040, which
				// puts the caret line at the center.
				scrollView.scrollTo(0, baseline + scrollY - centerOffset);
				// Recording the new position lets onScrollChanged skip restyling for this scroll,
				// which the code made itself.
				savedScrollY = scrollView.getScrollY();
			}
			editor.updateFocus();
		}
	}

    @Override
    public boolean isSaveBlocked() {
        return false;
    }

    @Override
    public void onBackPressed() {
        openFileList();
    }

    @Override
	public void onClick(View v) {
        // A tap on the floating menu button hides the soft keyboard and, with a hardware keyboard,
        // brings the action bar back.
        hideSoftKeyboard();
        // show action bar again
        if (hasHardwareKeyboard()) {
            actionBarDelegate.show();
            menuButton.setVisibility(View.GONE);
        }
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Rebuilds the menu and, in focus mode, reapplies it so the menu item and bumpers match
		// the new configuration.
		invalidateOptionsMenu();
		if (focusMode) {
			enableFocusMode();
		}
		applyEditorPadding();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The action bar's custom filename view is set up before setContentView, and this activity
        // listens to it for edits and focus.
        actionBarDelegate = getActionBarDelegate();
        actionBarDelegate.setCustomView(R.layout.item_file_name_actionbar);
        filenameField = (EditText)actionBarDelegate.getCustomView().findViewById(R.id.action_bar_filename);
        filenameField.setOnFocusChangeListener(this);
        filenameField.setOnEditorActionListener(this);
        // show the custom view
        actionBarDelegate.setDisplayOptions(16);

        // turn on the up button
        actionBarDelegate.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_editor);

        gestureDetector = new GestureDetector(this, new GestureListener(this));

        writerApp = (WriterApplication) getApplication();
		styler = writerApp.viewStyler;
        fileManager = writerApp.storage;
		editor = (WriterEditText) findViewById(R.id.editor);
		topBumper = findViewById(R.id.editor_top_bumper);
		bottomBumper = findViewById(R.id.editor_bottom_bumper);
		bumperHeight = (int) getResources().getDimension(R.dimen.bumper_height);
		displayMetrics = getResources().getDisplayMetrics();
		styler.styleTextView((TextView) findViewById(R.id.loading_indicator));

		rootView = findViewById(R.id.activityRoot);
		// The global layout listener keeps visibleFrame current; without it, keyboard detection
		// and centering would keep using an empty frame.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		scrollView = (ScrollView) findViewById(R.id.editor_scroll_view);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

		menuButton = (ImageButton) findViewById(R.id.button_menu);
		menuButton.setColorFilter(getResources().getColor(R.color.iconic_gray),
                PorterDuff.Mode.SRC_ATOP);
		menuButton.setOnClickListener(this);

        handler = new Handler();

        // init padding
		applyEditorPadding();

        // Built after the editor is looked up, because the undo manager is bound to that view.
        undoManager = new UndoManager(editor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so the focus-mode methods can update the focus item later.
		optionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.editor, optionsMenu);
		MenuItem focusItem = optionsMenu.findItem(R.id.action_focus);
		if (focusMode) {
			focusItem.setIcon(R.drawable.ic_focus_blue_solid);
			focusItem.setTitle(R.string.focus_mode_off);
		} else {
			focusItem.setIcon(R.drawable.ic_focus_blue);
			focusItem.setTitle(R.string.focus_mode_on);
		}
		styler.styleMenuItem(focusItem);
		return super.onCreateOptionsMenu(optionsMenu);
	}

    /**
     * Filename field callback
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts a hardware Enter or the IME Done action. The sanitized name is compared with the
        // current base name: a different name renames the file and keeps its extension, while an
        // equal name only shows a toast. With no current file, nothing is renamed.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                actionId == EditorInfo.IME_ACTION_DONE) {
            String userInputName = FileManager.sanitizeFileName(filenameField.getText().toString());

            if (currentFile != null && !currentFile.getBaseName().equals(userInputName)) {
                DocumentFile newFile = fileManager.getFile(userInputName + currentFile.getExtension());
                renameFile(currentFile, newFile);
            } else if (currentFile != null && currentFile.getBaseName().equals(userInputName)) {
                Toast toast = Toast.makeText(this,
                        styler.styleMessage(getResources().getString(R.string.nothing_to_rename)),
					Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 48);
				toast.show();
            }

            filenameFocused = false;

            if (isKeyboardShown()) {
                // in case the keyboard is also up
                actionBarDelegate.hide();
                menuButton.setVisibility(View.VISIBLE);
            }

            editor.requestFocus();
        }
        // Returning false leaves the default editor-action handling in place.
        return false;
    }

    /**
     * Filename field, focus changed
     * @param v
     * @param hasFocus
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus puts the current base name back into the field, so a name that was typed
        // but not confirmed is thrown away.
        filenameFocused = hasFocus;
        if (!hasFocus) {
            if (currentFile != null) {
                filenameField.setText(styler.styleText((CharSequence) currentFile.getBaseName()));
            }

            if (isKeyboardShown()) {
                // in case the keyboard is also up
                actionBarDelegate.hide();
                menuButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Main editor layout callback
     */
    @Override
    public void onGlobalLayout() {
		
		// Runs after each layout pass. With the soft keyboard up, and the filename not being
		// edited, the action bar gives way to the menu button; otherwise, unless a hardware
		// keyboard is present, the bar is shown again.
		rootView.getWindowVisibleDisplayFrame(visibleFrame);
		if (isKeyboardShown() && !filenameFocused) {
			// Hide action bar, show the menu button instead
			actionBarDelegate.hide();
			menuButton.setVisibility(View.VISIBLE);
		} else if (!hasHardwareKeyboard()) {
			// Show action bar again
			actionBarDelegate.show();
			menuButton.setVisibility(View.GONE);
		}
		
		if (focusMode) {
			// Bumpers as tall as the center offset let even the first or last line scroll to the
			// middle. Both bumpers share one params object, and it is reapplied only when the
			// height actually changed, to avoid extra layout passes.
			bumperHeight = centerOffset();
			ViewGroup.LayoutParams params = topBumper.getLayoutParams();
			if (params.height != bumperHeight) {
				params.height = bumperHeight;
				topBumper.setLayoutParams(params);
				bottomBumper.setLayoutParams(params);
			}
			
			// The view is re-centered only for a plain caret, so a selection being dragged is not
			// scrolled away.
			if (editor.getSelectionStart() == editor.getSelectionEnd()) {
				scrollCursorIntoView();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case android.R.id.home:
                openFileList();
                return true;
			case R.id.action_new:
				// Saves or clears the current document, then starts a blank one.
				closeDocument(true);
				return true;
			case R.id.action_focus:
				focusMode = !focusMode;
				if (focusMode) {
					enableFocusMode();
				} else {
					disableFocusMode();
				}
				return true;
			case R.id.action_share:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// Shares the full plain text with any app that accepts text/plain.
				sendIntent.putExtra(Intent.EXTRA_TEXT, editor.getText().toString());
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				return true;
			case R.id.undo:
				undoManager.undo();
				return true;
			case R.id.redo:
				undoManager.redo();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

        // stop listening to file changes
        fileManager.stopWatching();

        // cancel loading task
        if (loadFileTask != null) {
			loadFileTask.cancel(true);
		}

        // remember whether the keyboard was up
		keyboardWasShown = isKeyboardShown();
		hideSoftKeyboard();
		closeDocument(false);

        writerApp.bus.unregister(this);
	}

	/**
	 * Read by onResume to decide whether to bring the soft keyboard back.
	 */
	private boolean keyboardWasShown = false;

	@Override
	protected void onResume() {
		super.onResume();

        // Pending text from outside takes priority and starts a new, modified document. Otherwise
        // the file manager's current file is compared by identity with the open one: the same
        // object, unchanged on disk, keeps the editor content as it is; anything else is loaded
        // again.
        fileManager.startWatching(new FileChangeListener(this));

        // take pending text, if any
        String pendingText = writerApp.takePendingText();

        DocumentFile pendingFile = fileManager.getCurrentFile();
		if (pendingFile == null || pendingText != null) {
			resetDocument(pendingText);
		} else {
            if (pendingFile == currentFile && !fileManager.isCurrentFileChanged()) {
                filenameField.setText(styler.styleText((CharSequence) currentFile.getBaseName()));
                if (focusMode) {
                    enableFocusMode();
                } else if (keyboardWasShown) {
                    // showSoftKeyboard() decides whether keyboard has been shown,
                    // just call it if it was shown before
					showSoftKeyboard();
				}
			} else {
				loadDocument(pendingFile);
			}
		}
		
		if (hasHardwareKeyboard()) {
			// Show action bar again
			actionBarDelegate.show();
			menuButton.setVisibility(View.GONE);
		}
		writerApp.bus.register(this, true);
	}

	/**
	 * Scroll position set by scrollCursorIntoView; onScrollChanged compares against it.
	 */
	private int savedScrollY;
	
	@Override
	public void onScrollChanged() {
		// Restyle in focus mode when the scroll position really moved
		if (focusMode && scrollView.getScrollY() != savedScrollY) {
			// In focus mode, a scroll made by the user restyles the text so that the emphasis
			// follows the visible center.
			editor.applyStyling(editor.getText());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not handled by any view also go to the gesture detector first.
		return (gestureDetector != null ? gestureDetector.onTouchEvent(event) : false) ||
			super.onTouchEvent(event);
	}

	@Override
	public boolean onBackKeyPressed() {
		// Back opens the file list instead of finishing the activity, as onBackPressed also does.
		openFileList();
		return true;
	}

	@Override
	public boolean isMenuHidden() {
		// The editor never asks for its menu to be hidden or for fullscreen.
		return false;
	}

	@Override
	public boolean isFullscreen() {
		return false;
	}
}
