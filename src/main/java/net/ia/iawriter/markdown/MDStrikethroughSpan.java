/*
 * A strikethrough span that is also typed as MarkdownSpan.
 */
package net.ia.iawriter.markdown;

import android.text.style.StrikethroughSpan;

import unnamed.MarkdownSpan;

public class MDStrikethroughSpan extends StrikethroughSpan implements MarkdownSpan{
}
