/*
 * Moves the caret and reshapes the selection of a WriterEditText by character, visual line, word,
 * line edge and paragraph, reading positions from the view's Layout and its Spannable text. The
 * move methods collapse a non-empty selection to the end lying on the requested side through
 * getBoundaryOffset, and otherwise compute a new caret offset; the extend methods move one end of
 * the selection and keep the other. Most computed offsets pass through skipSpanBackward or
 * skipSpanForward, so the caret jumps across a TypographyMetrics.RightAlignedSpan instead of
 * stopping one character inside it.
 */
package unnamed;

import android.text.Layout;
import android.text.Spannable;

import java.text.BreakIterator;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.WriterEditText;

public class CursorMover
{
    /**
     * Shrinks the selection by moving its end to the same horizontal position one line up; if that
     * lands at or before start, the selection collapses to start rather than reversing. Example:
     * start 10, end 50 and a target of 8 give a caret at 10. No span skipping is applied to the
     * target.
     */
    public static void extendEndUpLine (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int newOffset = CursorMover.getOffsetOnPreviousLine(editText, end, -1);
        if (newOffset > start)
        {
            editText.setSelection(start, newOffset);
        }
        else
        {
            editText.setSelection(start);
        }
    }

    /**
     * Counterpart of extendEndUpLine: start moves one line down, and the selection collapses to
     * end when the target reaches or passes it.
     */
    public static void extendStartDownLine (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int newOffset = CursorMover.getOffsetOnNextLine(editText, start, -1);
        if (newOffset < end)
        {
            editText.setSelection(newOffset, end);
        }
        else
        {
            editText.setSelection(end);
        }
    }

    /**
     * Returns the offset whose horizontal position serves as the remembered column; the caller
     * passes it back as xOffset so repeated vertical moves keep the first column across short
     * lines. Example: a caret at 40 with xOffset -1 moves using the x of offset 40 and returns 40,
     * and the next call with 40 still aims for that x. A non-empty selection only collapses to its
     * earlier end (start may exceed end, hence Math.min) and returns -1, which resets the column.
     */
    public static int moveCursorUp (WriterEditText editText, int xOffset)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start != end)
        {
            editText.setSelection(skipSpanBackward(editText, Math.min(start, end)));
            return -1;
        }
        else
        {
            editText.setSelection(skipSpanBackward(editText, CursorMover.getOffsetOnPreviousLine(editText, end, xOffset)));
            if (xOffset == -1)
            {
                return start;
            }
            else
            {
                return xOffset;
            }
        }
    }

    /**
     * Finds the offset on the line above nearest the x of offset, or of xOffset when one is given;
     * on the first line it returns 0. When the two lines differ in paragraph direction their x
     * positions don't correspond, so it goes to the start of the line above instead.
     */
    private static int getOffsetOnPreviousLine (WriterEditText editText, int offset, int xOffset)
    {
        Layout layout = editText.getLayout();

        int line = layout.getLineForOffset(offset);
        if (line > 0)
        {
            int paraDir = layout.getParagraphDirection(line);
            int otherDir = layout.getParagraphDirection(line - 1);
            if (paraDir != otherDir)
            {
                return layout.getLineStart(line - 1);
            }
            else
            {
                float horizontal = xOffset == -1 ? layout.getPrimaryHorizontal(offset) : layout.getPrimaryHorizontal(xOffset);
                return layout.getOffsetForHorizontal(line - 1, horizontal);
            }
        }
        else
        {
            return 0;
        }
    }

    /**
     * Chooses the end of a non-empty selection that the caret lands on when collapsing it.
     * direction is -1 for left and +1 for right, the same values as Layout's DIR_RIGHT_TO_LEFT and
     * DIR_LEFT_TO_RIGHT, and start may be either before or after end.
     */
    private static int getBoundaryOffset (WriterEditText editText, int direction, int start, int end)
    {
        Layout layout = editText.getLayout();

        if (layout.getLineForOffset(start) == layout.getLineForOffset(end))
        {
            // On one line the ends are compared by x: moving left returns the end drawn further
            // left. Example: start at x 120, end at x 30 and direction -1 make xA < xB false, so
            // end is chosen.
            float xA = layout.getPrimaryHorizontal(start);
            float xB = layout.getPrimaryHorizontal(end);

            if (direction < 0)
            {
                if (xA < xB)
                {
                    return skipSpanBackward(editText, start);
                }
                return skipSpanForward(editText, end);
            }
            else
            {
                if (xA > xB)
                {
                    return skipSpanBackward(editText, start);
                }
                return skipSpanForward(editText, end);
            }
        }
        else
        {
            // Across lines x can't be compared, so the start line's paragraph direction decides:
            // moving with the reading direction returns the logically later end, moving against it
            // the earlier one. Example: a left-to-right paragraph, direction +1, start 5 and end
            // 30 return 30.
            int primaryParagraphDirection = layout.getParagraphDirection(layout.getLineForOffset(start));
            if (primaryParagraphDirection == direction)
            {
                if (start > end)
                {
                    return skipSpanBackward(editText, start);
                }
                return skipSpanForward(editText, end);
            }
            else
            {
                if (end > start)
                {
                    return skipSpanBackward(editText, start);
                }
                return skipSpanForward(editText, end);
            }
        }
    }

    /**
     * Steps one character back in text order, not visual order; at offset 0 the -1 is clamped back
     * to 0 by skipSpanBackward.
     */
    public static void moveCursorLeft (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int index;
        if (start != end)
        {
            index = getBoundaryOffset(editText, -1, start, end);
        }
        else
        {
            index = skipSpanBackward(editText, end - 1);
        }
        editText.setSelection(index);
    }

    /**
     * Mirror of moveCursorUp: a selection collapses to its later end and returns -1; otherwise the
     * returned offset is the column to pass back on the next vertical move.
     */
    public static int moveCursorDown (WriterEditText editText, int xOffset)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start != end)
        {
            editText.setSelection(skipSpanForward(editText, Math.max(start, end)));
            return -1;
        }
        else
        {
            editText.setSelection(skipSpanForward(editText, getOffsetOnNextLine(editText, end, xOffset)));
            if (xOffset == -1)
            {
                return start;
            }
            else
            {
                return xOffset;
            }
        }
    }

    /**
     * On the last line there is no line below, so the caret goes to the text length; otherwise a
     * change of paragraph direction leads to the next line's start, and equal directions keep the
     * x position.
     */
    private static int getOffsetOnNextLine (WriterEditText editText, int offset, int xOffset)
    {
        Layout layout = editText.getLayout();

        int line = layout.getLineForOffset(offset);
        if (line < layout.getLineCount() - 1)
        {
            int paraDir = layout.getParagraphDirection(line);
            int otherDir = layout.getParagraphDirection(line + 1);
            if (paraDir != otherDir)
            {
                return layout.getLineStart(line + 1);
            }
            else
            {
                float horizontal = xOffset == -1 ? layout.getPrimaryHorizontal(offset) : layout.getPrimaryHorizontal(xOffset);
                return layout.getOffsetForHorizontal(line + 1, horizontal);
            }
        }
        else
        {
            return editText.length();
        }
    }

    /**
     * One character forward in text order; at the end of the text skipSpanForward clamps end + 1
     * to the length.
     */
    public static void moveCursorRight (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int index;
        if (start != end)
        {
            index = getBoundaryOffset(editText, 1, start, end);
        }
        else
        {
            index = skipSpanForward(editText, end + 1);
        }
        editText.setSelection(index);
    }

    /**
     * Asks a word BreakIterator, built for the application's configured locale, for the last
     * boundary before offset; DONE, returned when there is none, maps to 0.
     */
    public static int previousWordOffset (WriterEditText editText, int offset)
    {
        BreakIterator iterator = BreakIterator.getWordInstance(WriterApplication.getContext().getResources().getConfiguration().locale);
        iterator.setText(editText.getText().toString());

        int boundary = iterator.preceding(offset);
        return boundary == BreakIterator.DONE ? 0 : boundary;
    }

    /**
     * Multiplying by the paragraph direction makes alignSign follow reading order: in a
     * right-to-left paragraph (-1) an alignSign of -1 yields the line end and +1 yields the line
     * start.
     */
    private static int getLineEdgeOffset (WriterEditText editText, int offset, int alignSign)
    {
        Layout layout = editText.getLayout();

        // If the alignment sign is negative, this finds the start of the
        // line. Otherwise, it finds the end of the line.
        int line = layout.getLineForOffset(offset);
        int paraDir = layout.getParagraphDirection(line);
        if (alignSign * paraDir < 0)
        {
            return layout.getLineStart(line);
        }
        else
        {
            // getLineEnd is exclusive and includes the line's newline, so a line "abc\n" covering
            // 0 to 4 gives 3; the last line has no newline after it, so its end is kept.
            int result = layout.getLineEnd(line);
            // Position the cursor between the last character and the newline.
            if (line != layout.getLineCount() - 1)
            {
                result--;
            }
            return result;
        }
    }

    /**
     * A selection collapses to its left-side end; a caret goes to the line edge getLineEdgeOffset
     * picks for -1, then past any right-aligned span.
     */
    public static void moveToLineStart (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        int index;
        if (start != end)
        {
            index = getBoundaryOffset(editText, -1, start, end);
        }
        else
        {
            index = skipSpanBackward(editText, getLineEdgeOffset(editText, start, -1));
        }

        editText.setSelection(index);
    }

    /**
     * Next word boundary after offset; when none remains the caret goes to the text length.
     */
    public static int nextWordOffset (WriterEditText editText, int offset)
    {
        BreakIterator iterator = BreakIterator.getWordInstance(WriterApplication.getContext().getResources().getConfiguration().locale);
        iterator.setText(editText.getText().toString());

        int boundary = iterator.following(offset);
        return boundary == BreakIterator.DONE ? editText.length() : boundary;
    }

    public static void moveToLineEnd (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        int index;
        if (start != end)
        {
            index = getBoundaryOffset(editText, +1, start, end);
        }
        else
        {
            index = skipSpanForward(editText, getLineEdgeOffset(editText, start, +1));
        }

        editText.setSelection(index);
    }

    /**
     * Keeps a backward move from stopping just inside a right-aligned span: landing on its last
     * character (end - 1) jumps to the character before its start. Example: span 10 to 20, index
     * 19 becomes 9. It acts only when exactly one such span touches index; a negative result, such
     * as -1 from a move left at 0 or a span starting at 0, is clamped to 0.
     */
    private static int skipSpanBackward (WriterEditText editText, int index)
    {
        Spannable spannable = editText.getText();

        TypographyMetrics.RightAlignedSpan[] spans = spannable.getSpans(index, index, TypographyMetrics.RightAlignedSpan.class);
        if (spans.length == 1)
        {
            int start = spannable.getSpanStart(spans[0]);
            int end = spannable.getSpanEnd(spans[0]);

            if (index == end - 1)
            {
                index = start - 1;
            }
        }

        return index < 0 ? 0 : index;
    }

    public static void moveToPreviousWord (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        int index;
        if (start != end)
        {
            index = getBoundaryOffset(editText, -1, start, end);
        }
        else
        {
            index = skipSpanBackward(editText, previousWordOffset(editText, start));
        }

        editText.setSelection(index);
    }

    /**
     * Forward counterpart: landing one past a span's start jumps one past its end, and the result
     * is clamped to the text length. Example: span 10 to 20, index 11 becomes 21.
     */
    private static int skipSpanForward (WriterEditText editText, int index)
    {
        Spannable spannable = editText.getText();

        TypographyMetrics.RightAlignedSpan[] spans = spannable.getSpans(index, index, TypographyMetrics.RightAlignedSpan.class);
        if (spans.length == 1)
        {
            int start = spannable.getSpanStart(spans[0]);
            int end = spannable.getSpanEnd(spans[0]);

            if (index == start + 1)
            {
                index = end + 1;
            }
        }

        int length = editText.getText().length();
        return index > length ? length : index;
    }

    public static void moveToNextWord (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        int index;
        if (start != end)
        {
            index = getBoundaryOffset(editText, 1, start, end);
        }
        else
        {
            index = skipSpanForward(editText, nextWordOffset(editText, start));
        }

        editText.setSelection(index);
    }

    /**
     * Returns the offset just after the line break that begins the paragraph before index; both
     * '\r' and '\n' count as breaks. When index already sits at a paragraph start, the first loop
     * steps over the break into the previous paragraph, so repeated calls keep moving back.
     * Example: in "ab\ncd", index 5 gives 3 and index 3 gives 0.
     */
    private static int findParagraphStart (WriterEditText editText, int index)
    {
        Spannable spannable = editText.getText();

        // If the character before index lies in exactly one right-aligned span, the search starts
        // from that span's start.
        TypographyMetrics.RightAlignedSpan[] spans = spannable.getSpans(index - 1, index - 1, TypographyMetrics.RightAlignedSpan.class);
        if (spans.length == 1)
        {
            index = spannable.getSpanStart(spans[0]);
        }

        // Move back over any newlines before starting the regular search.
        while (index > 0 && (spannable.charAt(index - 1) == '\r' || spannable.charAt(index - 1) == '\n'))
        {
            index--;
        }

        while (index > 0 && spannable.charAt(index - 1) != '\r' && spannable.charAt(index - 1) != '\n')
        {
            index--;
        }

        return index;
    }

    public static void moveToParagraphStart (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        int index;
        if (start != end)
        {
            index = getBoundaryOffset(editText, -1, start, end);
        }
        else
        {
            index = findParagraphStart(editText, start);
            index = skipSpanBackward(editText, index);
        }

        editText.setSelection(index);
    }

    /**
     * Skips any breaks at index, then returns the offset of the next '\r' or '\n', or the text
     * length when none follows. Example: in "ab\ncd", index 0 gives 2, and index 2 skips the
     * newline and gives 5.
     */
    private static int findParagraphEnd (WriterEditText editText, int index)
    {
        Spannable spannable = editText.getText();

        // Skip the newlines (if any) after the cursor.
        while ((index < spannable.length()) && (spannable.charAt(index) == '\r' || spannable.charAt(index) == '\n'))
        {
            index++;
        }

        while (index < spannable.length() && spannable.charAt(index) != '\r' && spannable.charAt(index) != '\n')
        {
            index++;
        }

        return index;
    }

    public static void moveToParagraphEnd (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        int index;
        if (start != end)
        {
            index = getBoundaryOffset(editText, 1, start, end);
        }
        else
        {
            index = findParagraphEnd(editText, start);
            index = skipSpanForward(editText, index);
        }

        editText.setSelection(index);
    }

    /**
     * Grows the selection by one character at start, keeping end fixed; no collapse check is made.
     */
    public static void extendStartLeft (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(skipSpanBackward(editText, start - 1), end);
    }

    public static void extendEndRight (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(start, skipSpanForward(editText, end + 1));
    }

    public static void extendStartToLineStart (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(skipSpanBackward(editText, getLineEdgeOffset(editText, start, -1)), end);
    }

    public static void extendEndToLineEnd (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(start, skipSpanForward(editText, getLineEdgeOffset(editText, end, +1)));
    }

    public static void extendStartToPreviousWord (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(skipSpanBackward(editText, previousWordOffset(editText, start)), end);
    }

    public static void extendEndToNextWord (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(start, skipSpanForward(editText, nextWordOffset(editText, end)));
    }

    public static void extendStartToParagraphStart (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(skipSpanBackward(editText, findParagraphStart(editText, start)), end);
    }

    public static void extendEndToParagraphEnd (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(start, skipSpanForward(editText, findParagraphEnd(editText, end)));
    }

    /**
     * start moves to the column of start itself on the line above; no column is remembered here,
     * unlike moveCursorUp.
     */
    public static void extendStartToPreviousLine (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(skipSpanBackward(editText, CursorMover.getOffsetOnPreviousLine(editText, start, -1)), end);
    }

    public static void extendEndToNextLine (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(start, skipSpanForward(editText, CursorMover.getOffsetOnNextLine(editText, end, -1)));
    }

    /**
     * No comparison with start is made, so the new end may fall before start.
     */
    public static void extendEndLeft (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(start, skipSpanBackward(editText, end - 1));
    }

    public static void extendStartRight (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.setSelection(skipSpanForward(editText, start + 1), end);
    }

    /**
     * Pulls end back to its line's edge for -1; if that is at or before start the selection
     * collapses to start, and the result is not passed through span skipping.
     */
    public static void extendEndToLineStart (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int newOffset = CursorMover.getLineEdgeOffset(editText, end, -1);
        if (newOffset > start)
        {
            editText.setSelection(start, newOffset);
        }
        else
        {
            editText.setSelection(start);
        }
    }

    public static void extendStartToLineEnd (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int newOffset = CursorMover.getLineEdgeOffset(editText, start, +1);
        if (newOffset < end)
        {
            editText.setSelection(newOffset, end);
        }
        else
        {
            editText.setSelection(end);
        }
    }

    /**
     * Example: start 5, end 12 and a previous word boundary of 3; since 3 is not greater than 5
     * the selection collapses to a caret at 5.
     */
    public static void extendEndToPreviousWord (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int newOffset = CursorMover.previousWordOffset(editText, end);
        if (newOffset > start)
        {
            editText.setSelection(start, newOffset);
        }
        else
        {
            editText.setSelection(start);
        }
    }

    public static void extendStartToNextWord (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int newOffset = CursorMover.nextWordOffset(editText, start);
        if (newOffset < end)
        {
            editText.setSelection(newOffset, end);
        }
        else
        {
            editText.setSelection(end);
        }
    }

    /**
     * Uses findParagraphStart from end, so when end already sits at a paragraph start the target
     * is the previous paragraph's start.
     */
    public static void extendEndToParagraphStart (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int newOffset = CursorMover.findParagraphStart(editText, end);
        if (newOffset > start)
        {
            editText.setSelection(start, newOffset);
        }
        else
        {
            editText.setSelection(start);
        }
    }

    /**
     * Moves start to the end of its paragraph; when that reaches or passes end, the selection
     * collapses to end.
     */
    public static void extendStartToParagraphEnd (WriterEditText editText)
    {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        int newOffset = CursorMover.findParagraphEnd(editText, start);
        if (newOffset < end)
        {
            editText.setSelection(newOffset, end);
        }
        else
        {
            editText.setSelection(end);
        }
    }
}
