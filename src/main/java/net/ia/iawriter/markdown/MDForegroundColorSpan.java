/*
 * A plain ForegroundColorSpan with the given color, also typed as MarkdownSpan.
 */
package net.ia.iawriter.markdown;

import android.text.style.ForegroundColorSpan;

import unnamed.MarkdownSpan;

public class MDForegroundColorSpan extends ForegroundColorSpan implements MarkdownSpan {
    public MDForegroundColorSpan(int color) {
        super(color);
    }
}
