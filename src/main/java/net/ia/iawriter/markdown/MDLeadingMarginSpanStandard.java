/*
 * A standard leading-margin span indenting by the given margin, also typed as MarkdownSpan.
 */
package net.ia.iawriter.markdown;

import android.text.style.LeadingMarginSpan;

import unnamed.MarkdownSpan;

public class MDLeadingMarginSpanStandard extends LeadingMarginSpan.Standard implements MarkdownSpan {
    public MDLeadingMarginSpanStandard(int margin) {
        super(margin);
    }
}
