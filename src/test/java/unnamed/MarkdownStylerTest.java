/*
 * Tests the app's MarkdownStyler, TypographyMetrics and an UndoManager on a plain EditText.
 * style() runs styleRange over a whole SpannableStringBuilder. ranges() lists the spans of one
 * kind as sorted "start-end" pairs, and face() reports the typeface that the TypefaceSpans at a
 * position set on a paint. Together they let assertions compare positions and fonts without
 * depending on span order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.markdown.MDForegroundColorSpan;
import net.ia.iawriter.markdown.MDLeadingMarginSpanStandard;
import net.ia.iawriter.markdown.MDStrikethroughSpan;
import net.ia.iawriter.markdown.MDUnderlineSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the editor rests on: Markdown spans, stripping, list prefixes, titles, undo grouping. */
@RunWith(RobolectricTestRunner.class)
public class MarkdownStylerTest {
    private WriterApplication app;
    private MarkdownStyler styler;
    private TypographyMetrics fonts;

    @Before
    public void setUp() {
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        styler = app.markdownStyler;
        fonts = app.typographyMetrics;
    }

    private SpannableStringBuilder style(String text) {
        SpannableStringBuilder s = new SpannableStringBuilder(text);
        styler.styleRange(s, 0, s.length());
        return s;
    }

    /** The ranges of the spans of one kind, in order of their start. */
    private static String ranges(Spanned s, Class<?> kind) {
        List<int[]> out = new ArrayList<>();
        for (Object span : s.getSpans(0, s.length(), kind)) {
            out.add(new int[] {s.getSpanStart(span), s.getSpanEnd(span)});
        }
        out.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
        StringBuilder b = new StringBuilder();
        for (int[] r : out) {
            b.append(b.length() > 0 ? " " : "").append(r[0]).append('-').append(r[1]);
        }
        return b.toString();
    }

    /**
     * Applies every TypefaceSpan covering the position to a fresh TextPaint through
     * updateMeasureState and returns the typeface the paint ends with.
     */
    private static Typeface face(Spanned s, int at) {
        TextPaint paint = new TextPaint();
        for (TypographyMetrics.TypefaceSpan span : s.getSpans(at, at + 1, TypographyMetrics.TypefaceSpan.class)) {
            span.updateMeasureState(paint);
        }
        return paint.getTypeface();
    }

    @Test
    public void blockRulesSetFontsMarginsAndRightAlignedMarkers() {
        // Offsets: "# One" is 0-5, "## Two *it*" is 6-17, "> quote" 18-25, "- item" 26-32, "12.
        // [x] done" 33-45 and "- [ ] task" 46-56.
        SpannableStringBuilder s = style("# One\n## Two *it*\n> quote\n- item\n12. [x] done\n- [ ] task\n***\ntext");
        assertEquals(fonts.boldFont, face(s, 0));
        // A level-2 heading is already bold italic, so single-star emphasis inside adds no span.
        assertEquals("6-17", ranges(s, TypographyMetrics.TypefaceSpan.class).replace("0-5 ", ""));
        assertEquals(fonts.boldItalicFont, face(s, 14));
        // The right-aligned spans cover just the markers "> ", "- ", "12. [x] " and "- [ ] ",
        // while the margin spans cover whole lines. The margin of the numbered task line is 8
        // character widths, the length of "12. [x] ".
        assertEquals("18-20 26-28 33-41 46-52", ranges(s, TypographyMetrics.RightAlignedSpan.class));
        assertEquals("18-25 26-32 33-45 46-56", ranges(s, MDLeadingMarginSpanStandard.class));
        assertEquals(fonts.charWidth * 8, s.getSpans(33, 34, MDLeadingMarginSpanStandard.class)[0].getLeadingMargin(true));

        // Restyling a range replaces the old spans instead of adding to them.
        styler.styleRange(s, 0, s.length());
        assertEquals("0-5 6-17", ranges(s, TypographyMetrics.TypefaceSpan.class));
        // Deleting "# " turns "One" into plain text and shifts the heading from 6-17 to 4-15.
        // Restyling only 0-3 drops the old heading span left there and adds nothing.
        s.replace(0, 2, "");
        styler.styleRange(s, 0, 3);
        assertEquals("4-15", ranges(s, TypographyMetrics.TypefaceSpan.class));
    }

    @Test
    public void inlineRulesStyleEmphasisLinksFootnotesStrikesAndUrls() {
        // Offsets: "*a*" 0-3, "**b**" 4-9, "***c***" 10-17, "x*y*z" 18-23 (stars inside a word
        // give no span), the link 24-34, "[r][1]" 35-41, "[^n]" 42-46, "~~s~~" 47-52 and the URL
        // 53-62.
        SpannableStringBuilder s = style("*a* **b** ***c*** x*y*z [l](u \"t\") [r][1] [^n] ~~s~~ www.x.org");
        assertEquals("0-3 4-9 10-17", ranges(s, TypographyMetrics.TypefaceSpan.class));
        assertEquals(fonts.semiLightItalicFont, face(s, 1));
        assertEquals(fonts.boldFont, face(s, 5));
        assertEquals(fonts.boldItalicFont, face(s, 12));
        // Only the markup is greyed: "[" and "](u \"t\")" around the link text, "[" and "][1]"
        // around r, and "[^" and "]" around n. The strike covers just "s".
        assertEquals("24-25 26-34 35-36 37-41 42-44 45-46", ranges(s, MDForegroundColorSpan.class));
        assertEquals("49-50", ranges(s, MDStrikethroughSpan.class));
        assertEquals("53-62", ranges(s, MDUnderlineSpan.class));

        // Definitions grey their markup; a /path embed line gets no inline effects.
        s = style("[1]: http://x\n[^n]: note\n/notes/a *b*.md");
        assertEquals("0-1 2-13 14-16 17-19 25-40", ranges(s, MDForegroundColorSpan.class));
        assertEquals("", ranges(s, TypographyMetrics.TypefaceSpan.class));
    }

    @Test
    public void strippingGivesTitlesAndListPrefixes() {
        // Blank lines and the rule are skipped, and the heading marks, ":" and "?" are stripped,
        // while the "." in v1.2 stays. Input with nothing but a rule gives "".
        assertEquals("Shopping list", styler.firstParagraph("\n\n***\n## Shopping: list?\nmilk"));
        assertEquals("Bold and link", styler.firstParagraph("> **Bold** and [link](http://x.y)").trim().replace("  ", " "));
        assertEquals("Task v1.2", styler.firstParagraph("- [ ] Task v1.2"));
        assertEquals("Task v1.2", styler.firstParagraphText("- [ ] Task v1.2"));
        assertEquals("", styler.firstParagraph("\n***\n"));
        assertEquals("a b c d", styler.processBlocks("*a* __b__ ~~c~~ ``d`` [^1]").replace(" [^1]", ""));

        // Prefixes that Enter continues, and the first block prefix that the line toggles strip.
        assertEquals("  - [ ] ", styler.processInline(5, "  - [ ] milk"));
        assertEquals("3. ", styler.processInline(4, "3. eggs"));
        assertNull(styler.processInline(5, "plain"));
        // processInlines strips the task box with its bullet and the heading marks. processAll
        // toggles a task box, with "[X]" counting as checked, and leaves a plain bullet alone.
        assertEquals("milk", styler.processInlines("- [x] milk"));
        assertEquals("title", styler.processInlines("### title"));
        assertEquals("- [x] milk", styler.processAll("- [ ] milk"));
        assertEquals("1. [ ] milk", styler.processAll("1. [X] milk"));
        assertEquals("- milk", styler.processAll("- milk"));
    }

    @Test
    public void undoMergesRunsOfTypingAndDeletingAndDropsRedoOnNewEdit() {
        // Traced: the two deletes undo as one group back to "ab c", " c" undoes separately to
        // "ab", and "a" and "b" merge and undo to "". Redo gives "ab". Inserting "x" drops the
        // redo, so the second redo changes nothing, and two undos then remove "x" and "ab".
        EditText view = new EditText(app);
        UndoManager undo = new UndoManager(view);
        view.getText().append("a");
        view.getText().append("b");
        view.getText().append(" c");
        view.getText().delete(3, 4);
        view.getText().delete(2, 3);
        assertEquals("ab", view.getText().toString());
        undo.undo();
        assertEquals("ab c", view.getText().toString());
        undo.undo();
        assertEquals("ab", view.getText().toString());
        undo.undo();
        assertEquals("", view.getText().toString());
        undo.redo();
        assertEquals("ab", view.getText().toString());
        view.getText().insert(0, "x");
        undo.redo();
        assertEquals("xab", view.getText().toString());
        undo.undo();
        undo.undo();
        assertEquals("", view.getText().toString());
    }
}
