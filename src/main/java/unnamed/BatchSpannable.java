/*
 * Callers bracket bulk span edits with beginBatch and a matching endBatch.
 */
package unnamed;

/**
 * A spannable that can hold back span-change notifications while many spans are set at once.
 */
public interface BatchSpannable {
    void beginBatch();
    void endBatch();
}
