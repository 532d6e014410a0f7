package unnamed;

/**
 * Marker for every span the Markdown styler sets, so that restyling a line removes exactly those.
 */
public interface MarkdownSpan {
}
