/*
 * Records edits to a TextView as a linear history and replays them backwards or forwards. A
 * TextWatcher added in the constructor captures the replaced text in beforeTextChanged and the new
 * text in onTextChanged, builds a TextEdit and pushes it onto an EditStack, where consecutive
 * single-character typing or backspacing merges into one entry. undo and redo take an entry at the
 * stack's position and replace text in the Editable while ignoreChanges is set, so their own
 * changes are not recorded.
 */
package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * An undo manager that uses the {@link TextWatcher} interface to build a history of edits.
 */
public class UndoManager
{
	private EditStack history;
	private TextView   textView;
	/**
	 * Set by undo and redo around their replace calls, so the watcher skips those changes.
	 */
	private boolean    ignoreChanges = false;
	
	/**
	 * Constructs a new undo manager that can be used to undo and redo edits made on the
	 * specified text view.
	 *
	 * @param textView   the text view that should be observed for text edits,
	 *                   and whose edits should be undone
	 */
	public UndoManager (TextView textView)
	{
		this.textView = textView;
		history       = new EditStack();
		
		textView.addTextChangedListener(new UndoWatcher());
	}
	
	/**
	 * Clears the undo history.
	 */
	public void clearHistory ()
	{
		history.clear();
	}
	
	/**
	 * Reverts the most recent edit to the text view.
	 */
	public void undo ()
	{
		// The edit's new text occupies start to start + newText length; that range is replaced
		// with the old text and the caret goes after it. Example: an insertion of "abc" at 4
		// removes 4 to 7 and leaves the caret at 4.
		TextEdit edit = history.previous();
		if (edit == null)
		{
			return;
		}
		
		Editable text = textView.getEditableText();
		int start     = edit.start;
		int end       = start + (edit.newText != null ? edit.newText.length() : 0);
		
		ignoreChanges = true;
		text.replace(start, end, edit.oldText);
		ignoreChanges = false;
		
		// Every UnderlineSpan in the whole text is removed, not only those in the replaced range.
		UnderlineSpan[] links = text.getSpans(0, text.length(), UnderlineSpan.class);
		for (UnderlineSpan link : links)
		{
			text.removeSpan(link);
		}
		
		Selection.setSelection(text, (edit.oldText != null ? start + edit.oldText.length() : start));
	}
	
	/**
	 * Reapplies the most recently reverted edit to the text view.
	 */
	public void redo ()
	{
		// Mirror of undo: the old text's range is replaced with the new text and the caret goes
		// after the new text.
		TextEdit edit = history.next();
		if (edit == null)
		{
			return;
		}
		
		Editable text = textView.getEditableText();
		int start     = edit.start;
		int end       = start + (edit.oldText != null ? edit.oldText.length() : 0);
		
		ignoreChanges = true;
		text.replace(start, end, edit.newText);
		ignoreChanges = false;
		
		UnderlineSpan[] links = text.getSpans(0, text.length(), UnderlineSpan.class);
		for (UnderlineSpan link : links)
		{
			text.removeSpan(link);
		}
		
		Selection.setSelection(text, (edit.newText != null ? start + edit.newText.length() : start));
	}
	
	/**
	 * position counts the edits currently applied; entries from position onward are the ones redo
	 * can reapply.
	 */
	final class EditStack
	{
		private int                  position = 0;
		/**
		 * A negative value disables trimToMaxSize.
		 */
		private int                  maxSize = -1;
		private final LinkedList<TextEdit> edits = new LinkedList<>();
		
		private EditStack () { }
		
		private void clear ()
		{
			position = 0;
			edits.clear();
		}
		
		/**
		 * A new edit first discards everything redo could reapply, then tries to merge into the
		 * last applied edit so a run of typing or backspacing undoes as one step.
		 */
		private void push (TextEdit edit)
		{
			while (edits.size() > position)
			{
				edits.removeLast();
			}
			
			if (position > 0 && edits.get(position - 1).mergeWith(edit))
			{
				return;
			}
			
			edits.add(edit);
			position++;
			
			if (maxSize >= 0)
			{
				trimToMaxSize();
			}
		}
		
		private void trimToMaxSize ()
		{
			// Drops the oldest edits, shifting position down with them; position is floored at 0.
			while (edits.size() > maxSize)
			{
				edits.removeFirst();
				position--;
			}
			
			if (position < 0)
			{
				position = 0;
			}
		}
		
		private TextEdit previous ()
		{
			if (position == 0)
			{
				return null;
			}
			
			position--;
			return edits.get(position);
		}
		
		private TextEdit next ()
		{
			if (position >= edits.size())
			{
				return null;
			}
			
			TextEdit edit = edits.get(position);
			position++;
			
			return edit;
		}
	}
	
	final class TextEdit
	{
		private int           start;
		private StringBuilder oldText;
		private StringBuilder newText;
		
		private boolean mergeableInsert = false;
		private boolean mergeableDelete = false;
		
		/**
		 * Narrows a reported replacement to a single-character insert or delete when one side is
		 * the other plus one trailing character. Example: start 10, before "ab", after "abc"
		 * becomes an insert of "c" at 12. Anything else stays a full replacement, mergeable only
		 * when it is itself one inserted or one deleted character.
		 */
		public TextEdit (int start, CharSequence before, CharSequence after)
		{
			int beforeLen = before.length();
			int afterLen  = after.length();
			
			// insert one char
			if (beforeLen > 0 && beforeLen == afterLen - 1 && after.subSequence(0, beforeLen).toString().equals(before.toString()))
			{
				this.start = start + beforeLen;
				
				oldText    = new StringBuilder();
				newText    = new StringBuilder(after.subSequence(beforeLen, beforeLen + 1));
				
				mergeableInsert = true;
			}
			// delete one char
			else if (afterLen > 0 && beforeLen == afterLen + 1 && before.subSequence(0, afterLen).toString().equals(after.toString()))
			{
				this.start = start + afterLen;
				
				oldText    = new StringBuilder(before.subSequence(afterLen, afterLen + 1));
				newText    = new StringBuilder();
				
				mergeableDelete = true;
			}
			// replace
			else
			{
				this.start = start;
				
				oldText    = new StringBuilder(before);
				newText    = new StringBuilder(after);
				
				mergeableInsert = beforeLen == 0 && afterLen == 1;
				mergeableDelete = beforeLen == 1 && afterLen == 0;
			}
		}
		
		/**
		 * Inserts merge when the next starts right after this one's text: start 4 with "ab" and
		 * next at 6 append. Deletes merge only when the next removes the character just before, as
		 * backspace does: start 6 with "c" and next at 5 with "b" become start 5 with "bc";
		 * deletes at the same start stay separate.
		 */
		public boolean mergeWith (TextEdit next)
		{
			if (mergeableInsert && next.mergeableInsert && next.start == start + newText.length())
			{
				newText.append(next.newText);
				return true;
			}
			if (mergeableDelete && next.mergeableDelete && next.start == start - 1)
			{
				oldText.insert(0, next.oldText);
				start--;
				
				return true;
			}
			
			return false;
		}
	}
	
	final class UndoWatcher implements TextWatcher
	{
		private CharSequence beforeText;
		private CharSequence afterText;
		
		private UndoWatcher () { }
		
		@Override
		public void afterTextChanged (Editable s)
		{
		
		}
		
		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after)
		{
			if (ignoreChanges)
			{
				return;
			}
			
			// Only the count characters about to be replaced are kept; onTextChanged pairs them
			// with the new text.
			beforeText = s.subSequence(start, start + count);
		}
		
		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count)
		{
			if (ignoreChanges)
			{
				return;
			}
			
			afterText = s.subSequence(start, start + count);
			
			// A change that leaves the same characters in place is not recorded.
			if (! beforeText.toString().equals(afterText.toString()))
			{
				TextEdit edit = new TextEdit(start, beforeText, afterText);
				history.push(edit);
			}
		}
	}
}
