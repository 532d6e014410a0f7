/*
 * An underline span that is also typed as MarkdownSpan.
 */
package net.ia.iawriter.markdown;

import android.text.style.UnderlineSpan;

import unnamed.MarkdownSpan;

public class MDUnderlineSpan extends UnderlineSpan implements MarkdownSpan {
}
