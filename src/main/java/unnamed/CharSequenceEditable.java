/*
 * Hides SpanWatcher instances from getSpans while batchDepth is above zero, so
 * SpannableStringBuilder finds nobody to notify. Meanwhile setSpan and removeSpan record, through
 * markChanged, the smallest start and largest end touched and whether any UpdateLayout span was
 * involved. endBatch turns that record into one onSpanChanged call per watcher, passing
 * LAYOUT_CHANGE or APPEARANCE_CHANGE as the span. Every beginBatch needs a matching endBatch, or
 * notices stay hidden.
 */
package unnamed;

import android.text.SpanWatcher;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.text.style.UpdateLayout;

import java.lang.reflect.Array;

/**
 * The editor's Editable. Between beginBatch() and endBatch() the span watchers (the TextView and
 * its layout) hear nothing about spans being set or removed; the outermost endBatch() then tells
 * them once about the whole range that changed, so restyling many lines costs one relayout
 * instead of one per span. Batches may nest.
 */
public class CharSequenceEditable extends SpannableStringBuilder implements BatchSpannable {
    /**
     * Passed to the watchers at the end of a batch in which a span that changes the layout was
     * set or removed; being a MetricAffectingSpan, it makes the layout reflow the range.
     */
    private static final Object LAYOUT_CHANGE = new MetricAffectingSpan() {
        @Override
        public void updateMeasureState(TextPaint textPaint) {
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
        }
    };

    /**
     * Passed to the watchers at the end of a batch that only changed how text is drawn; the
     * TextView redraws the range.
     */
    private static final Object APPEARANCE_CHANGE = new CharacterStyle() {
        @Override
        public void updateDrawState(TextPaint textPaint) {
        }
    };

    /**
     * Nesting count; notices are hidden while it is above zero.
     */
    private int batchDepth;
    /**
     * -1 in both bounds means nothing has changed in the current batch.
     */
    private int changedStart = -1;
    private int changedEnd = -1;
    private boolean layoutChanged;

    public CharSequenceEditable(CharSequence source) {
        super(source);
    }

    @Override
    public void beginBatch() {
        batchDepth++;
    }

    @Override
    public void endBatch() {
        batchDepth--;

        // Inner endBatch calls only lower the depth, and an outermost one with nothing recorded
        // returns without sending notices.
        if (batchDepth > 0 || changedStart < 0) {
            return;
        }

        // The text may have shrunk during the batch.
        int start = Math.min(changedStart, length());
        int end = Math.min(changedEnd, length());
        Object what = layoutChanged ? LAYOUT_CHANGE : APPEARANCE_CHANGE;
        // Cleared before the watchers run, so the next batch starts from an empty range.
        changedStart = -1;
        changedEnd = -1;
        layoutChanged = false;

        // Depth is zero here, so getSpans returns the real watchers over the changed range.
        for (SpanWatcher watcher : getSpans(start, end, SpanWatcher.class)) {
            watcher.onSpanChanged(this, what, start, end, start, end);
        }
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        if (batchDepth > 0) {
            // Setting a span that is already attached moves it, so its old range changes too.
            int oldStart = getSpanStart(what);
            if (oldStart >= 0) {
                // Example: moving a span from 10..20 to 40..45 marks 10..20 and then 40..45,
                // giving a changed range of 10..45 that covers both places.
                markChanged(what, oldStart, getSpanEnd(what));
            }
            markChanged(what, start, end);
        }
        super.setSpan(what, start, end, flags);
    }

    @Override
    public void removeSpan(Object what) {
        if (batchDepth > 0) {
            int start = getSpanStart(what);
            if (start >= 0) {
                markChanged(what, start, getSpanEnd(what));
            }
        }
        super.removeSpan(what);
    }

    /**
     * SpannableStringBuilder looks its watchers up through this method before each notice, so
     * during a batch there are none to tell.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
        if (batchDepth > 0 && kind == SpanWatcher.class) {
            return (T[]) Array.newInstance(kind, 0);
        }
        return super.getSpans(queryStart, queryEnd, kind);
    }

    private void markChanged(Object what, int start, int end) {
        if (changedStart < 0 || start < changedStart) {
            changedStart = start;
        }
        // Only ever grows the range: marks of 5..8 and then 2..6 leave 2..8.
        if (end > changedEnd) {
            changedEnd = end;
        }
        // A single layout-affecting span in the batch is enough for the whole range to be
        // reflowed.
        if (what instanceof UpdateLayout) {
            layoutChanged = true;
        }
    }
}
