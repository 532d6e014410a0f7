/*
 * Styles Markdown in an Android Spannable and turns Markdown lines into plain or expanded text,
 * using one RuleChain of regex rules that the constructor registers once. styleRange clears the
 * MarkdownSpan objects on the touched lines and then walks them one by one. For each line the
 * chain reports a block kind, and unless that kind is 10 the inline effects are applied with it,
 * so emphasis faces fit the heading face. The process methods and firstParagraph hand text to the
 * chain's transforms. expandFile and expandBlocks run each line through the context-aware
 * transform, where the file-embed rule reads text, CSV or code files and inlines them, sharing a
 * set of URIs being loaded so an embed cycle stops.
 */
package unnamed;

import android.text.Spannable;
import android.text.Spanned;

import com.opencsv.CSVReader;

import java.io.StringReader;
import java.util.HashSet;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.FileInfo;
import net.ia.iawriter.markdown.MDForegroundColorSpan;
import net.ia.iawriter.markdown.MDLeadingMarginSpanStandard;
import net.ia.iawriter.markdown.MDStrikethroughSpan;
import net.ia.iawriter.markdown.MDUnderlineSpan;

public class MarkdownStyler {
    /**
     * Used by the file-embed rule to reach the document manager and app.markdownStyler, through
     * which embedded text files are expanded recursively.
     */
    private final WriterApplication app;
    /**
     * Supplies the heading and emphasis typefaces and charWidth, the per-character width that list
     * and quote margins are multiplied by.
     */
    private final TypographyMetrics theme;
    /**
     * Gray foreground for link, footnote and embed markup. It is resolved from the theme once,
     * here, and kept as a final int, so a later theme change is not picked up by this instance.
     */
    private final int iconicGray;
    /**
     * Filled only by registerRules during construction; every public process method below
     * delegates into it.
     */
    private final RuleChain rules;

    public MarkdownStyler(WriterApplication app) {
        this.app = app;
        this.theme = app.typographyMetrics;
        this.iconicGray = WriterApplication.getThemeColor(R.attr.iconic_gray);
        this.rules = new RuleChain();
        registerRules();
    }

    /**
     * Returns the first index at or after index that is neither '\r' nor '\n', or the length if
     * only line breaks remain. A "\r\n" pair is skipped as a whole, and an index already on text
     * is returned unchanged.
     */
    public static int skipNewlines(Spannable spanned, int index) {
        while (index < spanned.length() && (spanned.charAt(index) == '\r' || spanned.charAt(index) == '\n')) {
            ++index;
        }
        return index;
    }

    /**
     * Walks back to just after the previous '\r' or '\n', or to 0. Only the character before index
     * is tested, so an index right after a line break is returned as is.
     */
    public static int lineStart(Spannable spanned, int index) {
        while (index > 0 && (spanned.charAt(index - 1) != '\r' && spanned.charAt(index - 1) != '\n')) {
            --index;
        }
        return index;
    }

    /**
     * String twin of lineStart, used by expandBlocks; it is called there with 0, for which it
     * always returns 0.
     */
    private static int lineStart(String text, int index) {
        while (index > 0 && (text.charAt(index - 1) != '\r' && text.charAt(index - 1) != '\n')) {
            --index;
        }
        return index;
    }

    /**
     * Returns the index of the first line break at or after index, or the length. The result is
     * exclusive, so lineStart to lineEnd covers the line without its terminator.
     */
    public static int lineEnd(Spannable spanned, int index) {
        while (index < spanned.length() && (spanned.charAt(index) != '\r' && spanned.charAt(index) != '\n')) {
            ++index;
        }
        return index;
    }

    /**
     * Rebuilds str line by line: each line goes through expandText, and the run of line breaks
     * between two lines is copied from the source unchanged. For "a\n\nb", "a" is appended, start
     * moves to 3, the next pass appends "\n\n" and then the expanded "b", and the walk stops at
     * the end. Breaks after the last line are not copied, so "a\n" yields "a".
     */
    private String expandBlocks(String str, HashSet<String> loading, String fsIdentifier, String rootPath) {
        StringBuilder result = new StringBuilder();
        int start = lineStart(str, 0);
        int end = lineEnd(str, 0);
        // lastEnd is the end of the previous line, so str from lastEnd to start is the break run
        // that comes before the current line.
        int lastEnd = start;
        while (true) {
            String expanded = expandText(str.subSequence(start, end).toString(), loading, fsIdentifier, rootPath);
            // Leading breaks are kept as well. For "\nx" the first pass expands the empty line at
            // 0, and the next pass copies "\n" before "x".
            if (start > lastEnd) {
                result.append(str.subSequence(lastEnd, start).toString());
            }
            result.append(expanded);
            start = skipNewlines(str, end);
            int nextEnd = lineEnd(str, start);
            // skipNewlines stops on text or at the end, so start equals nextEnd only once the end
            // of str is reached, which ends the loop.
            if (start == nextEnd || start > str.length()) {
                break;
            }
            lastEnd = end;
            end = nextEnd;
        }
        return result.toString();
    }

    /**
     * Runs one line through the chain's context-aware transform. loading, fsIdentifier and
     * rootPath are passed along so embeds can resolve paths and detect cycles.
     */
    private String expandText(String text, HashSet<String> loading, String fsIdentifier, String rootPath) {
        return rules.transformWithContext(text, loading, fsIdentifier, rootPath);
    }

    /**
     * Registers every rule once. The block rules added with addRule report a kind from matchSpan,
     * and styleRange hands that kind to the inline effects. Headings give 1 to 6, horizontal rules
     * 7, quotes and lists 8, link and footnote definitions 9, and file and image embeds 10. Each
     * matchSpan returns 0 when its pattern does not match.
     */
    private void registerRules() {
        // BLOCK rules

        rules.addRule(new RuleChain.Rule(1, "^([\\s]{0,2}([\\s]?[*_][\\s]?){3,}[\\s]*)$") {
            @Override
        public int matchSpan(Spannable spannable, CharSequence text, int start, int end) {
                // A line of three or more '*' or '_', each optionally padded by a space, as in "*
                // * *" or "___", reports kind 7 and sets no span.
                matcher = pattern.matcher(text);
                if (matcher.find()) {
                    return 7;
                }
                return 0;
            }
            @Override
        public String applyRule(String input) {
                // Repeatedly cuts the matched marker run from the front until the pattern no
                // longer matches. The same loop is used by the other block rules.
                while (true) {
                    matcher = pattern.matcher(input);
                    if (!matcher.find()) {
                        break;
                    }
                    input = input.substring(matcher.group(1).length());
                }
                return input;
            }
        });

        // One or more '>' with optional spaces must be followed by at least one whitespace
        // character, so "> text" matches but ">text" does not.
        rules.addRule(new RuleChain.Rule(2, "^((>[\\s]*)+[\\s]+)") {
            @Override
        public int matchSpan(Spannable spannable, CharSequence text, int start, int end) {
                matcher = pattern.matcher(text);
                if (matcher.find()) {
                    // The margin grows with the marker length: "> > " is 4 characters, so the
                    // margin is 4 * theme.charWidth. The right-aligned span covers only the marker
                    // characters.
                    spannable.setSpan(new MDLeadingMarginSpanStandard(theme.charWidth * matcher.group(1).length()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new TypographyMetrics.RightAlignedSpan(), start, matcher.group(1).length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Kind 8 is shared with both list rules and hits no heading case in the
                    // emphasis tables, so emphasis inside quotes uses the default faces.
                    return 8;
                }
                return 0;
            }
            @Override
        public String applyRule(String input) {
                while (true) {
                    matcher = pattern.matcher(input);
                    if (!matcher.find()) {
                        break;
                    }
                    input = input.substring(matcher.group(1).length());
                }
                return input;
            }
        });

        // ATX heading of one to six '#' followed by whitespace; group 2 holds the hashes, and
        // their count picks both the typeface and the kind.
        rules.addRule(new RuleChain.Rule(3, "^((#{1,6})[\\s]+)") {
            @Override
        public int matchSpan(Spannable spannable, CharSequence text, int start, int end) {
                matcher = pattern.matcher(text);
                if (matcher.find()) {
                    // Level maps to face and kind: 1 bold (5), 2 bold italic (6), 3 medium (3), 4
                    // medium italic (4), 5 semi-light (1), 6 semi-light italic (2). For example,
                    // "## Intro" gets boldItalicFont and returns 6. The spans are inclusive at
                    // both ends, so text typed at the line edges takes the face too.
                    switch (matcher.group(2).length()) {
                        case 1:
                            spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.boldFont), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            return 5;
                        case 2:
                            spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.boldItalicFont), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            return 6;
                        case 3:
                            spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.mediumFont), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            return 3;
                        case 4:
                            spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.mediumItalicFont), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            return 4;
                        case 5:
                            spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.semiLightFont), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            return 1;
                        case 6:
                            spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.semiLightItalicFont), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            return 2;
                    }
                }
                return 0;
            }
            @Override
        public String applyRule(String input) {
                while (true) {
                    matcher = pattern.matcher(input);
                    if (!matcher.find()) {
                        break;
                    }
                    // The loop also strips stacked markers: "# # Title" loses "# " twice and
                    // becomes "Title".
                    input = input.substring(matcher.group(1).length());
                }
                return input;
            }
        });

        // Ordered list items (1. 2.), optionally with a task box:
        // [ ] Not completed
        // [x] Completed
        // [X] Completed

        rules.addRule(new RuleChain.Rule(4, "^([\\s]*(\\d+\\.+)+([\\s]+\\[([\\ xX])\\])?[\\s]+)") {
            @Override
        public int matchSpan(Spannable spannable, CharSequence text, int start, int end) {
                matcher = pattern.matcher(text);
                if (matcher.find()) {
                    spannable.setSpan(new MDLeadingMarginSpanStandard(theme.charWidth * matcher.group(1).length()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new TypographyMetrics.RightAlignedSpan(), start, matcher.group(1).length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return 8;
                }
                return 0;
            }
            @Override
        public String applyRule(String input) {
                while (true) {
                    matcher = pattern.matcher(input);
                    if (!matcher.find()) {
                        break;
                    }
                    input = input.substring(matcher.group(1).length());
                }
                return input;
            }

            @Override
        public String reverseRule(String reverseInput) {
                matcher = pattern.matcher(reverseInput);
                if (matcher.find()) {
                    return reverseInput.substring(0, matcher.group(1).length());
                }
                return null;
            }

            @Override
        public String reverseRuleContext(String reverseInput) {
                matcher = pattern.matcher(reverseInput);
                if (matcher.find() && matcher.group(3) != null) {
                    String content = matcher.group(3);
                    String newContent = content.endsWith("[ ]")
                            ? content.substring(0, content.length() - 3) + "[x]"
                            : content.substring(0, content.length() - 3) + "[ ]";
                    // Splices by group 3's offsets, so the indent, the number and the item text
                    // stay exactly as they were.
                    reverseInput = reverseInput.substring(0, matcher.start(3)) + newContent + reverseInput.substring(matcher.end(3));
                }
                return reverseInput;
            }
        });

        // Unordered list items (- * +), optionally with a task box:
        // - [ ] Not completed
        // - [x] Completed
        // - [X] Completed

        rules.addRule(new RuleChain.Rule(5, "^(([\\s]*[\\-\\*\\+]+([\\s]+\\[([\\ xX])\\])?[\\s]+)+)") {
            @Override
        public int matchSpan(Spannable spannable, CharSequence text, int start, int end) {
                matcher = pattern.matcher(text);
                if (matcher.find()) {
                    // Example: "- [ ] buy milk" gives group 1 "- [ ] ", six characters, so the
                    // margin is 6 * charWidth.
                    spannable.setSpan(new MDLeadingMarginSpanStandard(theme.charWidth * matcher.group(1).length()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new TypographyMetrics.RightAlignedSpan(), start, matcher.group(1).length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return 8;
                }
                return 0;
            }
            @Override
        public String applyRule(String input) {
                while (true) {
                    matcher = pattern.matcher(input);
                    if (!matcher.find()) {
                        break;
                    }
                    input = input.substring(matcher.group(1).length());
                }
                return input;
            }

            @Override
        public String reverseRule(String reverseInput) {
                matcher = pattern.matcher(reverseInput);
                if (matcher.find()) {
                    return reverseInput.substring(0, matcher.group(1).length());
                }
                return null;
            }

            @Override
        public String reverseRuleContext(String reverseInput) {
                matcher = pattern.matcher(reverseInput);
                if (matcher.find() && matcher.group(3) != null) {
                    String content = matcher.group(3);
                    String newContent = content.endsWith("[ ]")
                            ? content.substring(0, content.length() - 3) + "[x]"
                            : content.substring(0, content.length() - 3) + "[ ]";
                    reverseInput = reverseInput.substring(0, matcher.start(3)) + newContent + reverseInput.substring(matcher.end(3));
                }
                return reverseInput;
            }
        });

        // Inline links and images: [foo](address "title") and ![bar](address).
        // The markup around the label is grayed out; plain text keeps only the label.
        rules.addReverseRule(new RuleChain.Rule(6,
                "(\\!?\\[)((?>[^\\[\\]]*|\\[(.*?)\\]))(\\]\\(\\<?(\\S+?[\\)]?)\\>?(?:[\\s]+[\\'\\\"\\\u2018\\\u201c\\\u00ab\\\u201f\\\u201b\\\u2039\\\u300c\\\u300e\\\u301d\\\u301f\\\uff02].*?[\\'\\\"\\\u2019\\\u201d\\\u00bb\\\u201e\\\u201a\\\u203a\\\u300d\\\u300f\\\u301e\\\uff02][\\s]*)?\\))") {
            @Override
        public String applyRule(String input) {
                while (true) {
                    matcher = pattern.matcher(input);
                    if (!matcher.find()) {
                        break;
                    }
                    // Cuts out the markup but pads the label with one space on each side, so "see
                    // [foo](x) now" becomes "see  foo  now". Each pass searches the new string
                    // from its start, so the loop ends once no link is left.
                    int idx = matcher.start();
                    int tl = matcher.group(1).length();
                    int tc = matcher.group(2).length();
                    int sl = matcher.end();
                    input = input.substring(0, idx) + " " + input.substring(idx + tl, idx + tl + tc) + " " + input.substring(sl, input.length());
                }
                return input;
            }
            @Override
        public void applySpanEffect(Spannable spannable, CharSequence text, int start, int end, int blockType) {
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    // Sets two gray spans per link: one on the opening "[" or "![", and one from
                    // the "](" after the label to the closing ")". The label keeps its color.
                    // Matcher offsets are relative to the line, so start is added to each.
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.start()+start, matcher.start()+start+matcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.start()+start+matcher.group(1).length()+matcher.group(2).length(), matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        });

        // Reference links [foo][bar]
        rules.addReverseRule(new RuleChain.Rule(7, "(\\!?\\[)((?>[^\\[\\]]+|\\[(.+?)\\]))(\\][\\s]*\\[(.*?)\\])") {
            @Override
        public String applyRule(String input) { return input; }
            @Override
        public void applySpanEffect(Spannable spannable, CharSequence text, int start, int end, int blockType) {
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.start()+start, matcher.start()+start+matcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.start()+start+matcher.group(1).length()+matcher.group(2).length(), matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        });

        // [bar]: http://foo
        rules.addRule(new RuleChain.Rule(8, "^([\\s]{0,3}\\[)(?!\\^)(?=\\S)(.+?)(?=\\S)(\\]:[\\s]+\\<?([^\\s]*)\\>?.*?$)") {
            @Override
        public int matchSpan(Spannable spannable, CharSequence text, int start, int end) {
                matcher = pattern.matcher(text);
                if (matcher.find()) {
                    // Grays the indent with the "[" and everything from "]:" to the end of the
                    // line, leaving the id in its normal color; the line reports kind 9.
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), start, matcher.group(1).length()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.group(1).length()+start+matcher.group(2).length(), start+matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    return 9;
                }
                return 0;
            }
        });

        // Footnote references [^1]
        rules.addReverseRule(new RuleChain.Rule(9, "(?<!\\!)(\\[\\^)(?=\\S)([^\\[\\]]+?)(?<=\\S)(\\])(?![:\\(])") {
            @Override
        public void applySpanEffect(Spannable spannable, CharSequence text, int start, int end, int blockType) {
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.start()+start, matcher.start()+start+matcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.start()+start+matcher.group(1).length()+matcher.group(2).length(), matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        });

        // [^id]: Text
        rules.addRule(new RuleChain.Rule(10, "(\\[\\^)(?=\\S)(\\S+?)(?=\\S)(\\]:)[s]?(.+?)$") {
            @Override
        public int matchSpan(Spannable spannable, CharSequence text, int start, int end) {
                matcher = pattern.matcher(text);
                if (matcher.find()) {
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.start()+start, matcher.start()+start+matcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    // Grays "[^" and "]:" only; the id and the note text keep their color, and the
                    // line reports kind 9, the same as link definitions.
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.start()+start+matcher.group(1).length()+matcher.group(2).length(), start+matcher.start()+matcher.group(1).length()+matcher.group(2).length()+matcher.group(3).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    return 9;
                }
                return 0;
            }
        });

        // /path at the start of a line - embeds a text, CSV or code file relative to the document's folder

        rules.addRule(new RuleChain.Rule(16, "^[\\s]{0,3}(\\/((?!https?:).+\\.[a-zA-Z0-9]+))(?:[\\s]+\\((.*)\\)|[\\s]+\"(.*)\"|[\\s]+'(.*)')?[\\s]*$") {
            @Override
        public int matchSpan(Spannable spannable, CharSequence text, int start, int end) {
                matcher = pattern.matcher(text);
                if (matcher.find()) {
                    // Grays only the path. Kind 10 makes applySpans skip the inline effects on
                    // this line, so no emphasis or URL span is set on it.
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.start(1)+start, start+matcher.start(1)+matcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    return 10;
                }
                return 0;
            }

            /**
             * Detects the most likely CSV delimiter by scanning the first few lines of content.
             * Supports comma, semicolon, and tab delimiters. Respects quoted fields.
             */
            private char detectDelimiter(CharSequence content) {
                char[] candidates = {',', ';', '\t'};
                int[] counts = new int[candidates.length];
                int linesScanned = 0;
                int maxLines = 10; // scan up to 10 lines for detection
                boolean inQuotes = false;
                // atFieldStart decides whether a '"' opens a quoted field. Only a quote at the
                // start of a line or right after a candidate delimiter does, so a quote in
                // mid-field is ordinary text.
                boolean atFieldStart = true;

                for (int i = 0; i < content.length() && linesScanned < maxLines; i++) {
                    char c = content.charAt(i);
                    if (c == '"') {
                        if (inQuotes) {
                            // Peek ahead for escaped quote
                            if (i + 1 < content.length() && content.charAt(i + 1) == '"') {
                                i++; // skip escaped quote
                            } else {
                                inQuotes = false;
                            }
                        } else if (atFieldStart) {
                            inQuotes = true;
                        }
                        atFieldStart = false;
                    } else if (c == '\n') {
                        if (!inQuotes) {
                            linesScanned++;
                            atFieldStart = true;
                        }
                    } else if (!inQuotes) {
                        // Every unquoted comma, semicolon or tab is counted, with the totals
                        // summed over all scanned lines.
                        int idx = indexOfChar(candidates, c);
                        if (idx != -1) {
                            counts[idx]++;
                            atFieldStart = true;
                        } else {
                            atFieldStart = false;
                        }
                    } else {
                        atFieldStart = false;
                    }
                }

                // Pick the delimiter with the highest count
                int bestIdx = 0;
                int bestCount = 0;
                // The strict > means ties, and text with no candidates at all, go to the earlier
                // entry, ending at comma. For example, "a;b\n1;2" counts ';' twice and returns
                // ';', while "a b" returns ','.
                for (int i = 0; i < counts.length; i++) {
                    if (counts[i] > bestCount) {
                        bestCount = counts[i];
                        bestIdx = i;
                    }
                }
                return candidates[bestIdx];
            }

            private int indexOfChar(char[] array, char c) {
                for (int i = 0; i < array.length; i++) {
                    if (array[i] == c) return i;
                }
                return -1;
            }

            // Returns false if any segment is ".." after trimming, e.g. "docs/../x.md" or "a/ ..
            // /b.txt". Names that merely contain dots, such as "..notes.md", return true.
            private boolean isWithinFolder(String path) {
                for (String segment : path.split("/")) {
                    if (segment.trim().equals("..")) {
                        return false;
                    }
                }
                return true;
            }

            // True when the row's joined cells hold any non-whitespace; this drops blank CSV rows
            // after the header.
            private boolean hasContent(String[] row) {
                StringBuilder buffer = new StringBuilder();
                for (String cell : row) {
                    buffer.append(cell);
                }
                return buffer.toString().trim().length() > 0;
            }

            @Override
        public String applyRuleWithContext(String str, HashSet<String> loading, String fsIdentifier, String rootPath) {
                // Resolves the embed against rootPath and returns replacement text: the expanded
                // file, a Markdown table or a fenced code block. Every unsupported or failed case
                // below falls through to a single "\n". A line that does not match is returned as
                // given.
                matcher = pattern.matcher(str);
                if (matcher.find()) {
                    String linkPath = str.substring(matcher.start(2), matcher.start(2) + matcher.group(2).length());
                    // Only a double-quoted title (group 4) is read; a title in parentheses or
                    // single quotes matches the pattern but is ignored.
                    String title = matcher.group(4) != null ? str.substring(matcher.start(4), matcher.start(4) + matcher.group(4).length()) : "";
                    if (!isWithinFolder(linkPath)) {
                        return "\n";
                    }
                    String fileName = linkPath;
                    // Splits off the folder: "/data/table.csv" gives fileName "table.csv" and
                    // appends "/data" to rootPath. That rootPath is also what a recursively
                    // expanded text file receives, so nested embeds resolve from its own folder.
                    if (linkPath.contains("/")) {
                        fileName = linkPath.substring(linkPath.lastIndexOf("/") + 1, linkPath.length());
                        rootPath += "/" + linkPath.substring(0, linkPath.lastIndexOf("/"));
                    }
                    FileSystem fileSystem = app.documentManager.getFileSystem(fsIdentifier);
                    FileInfo requestedFile = new FileInfo(fsIdentifier, rootPath, fileName);

                    if (FileInfo.isTextFile(fileName)) {
                        // loading holds the URIs of the files being expanded along the current
                        // chain. A file already in it is skipped and the line becomes "\n", which
                        // stops A embedding B embedding A from recursing without end.
                        if (!loading.contains(requestedFile.getUriString())) {
                            String text = null;
                            // A CachedFileSystem is read through its cache; any other file system
                            // is read directly. A null result also leads to "\n".
                            if (fileSystem instanceof CachedFileSystem) {
                                text = ((CachedFileSystem) fileSystem).readCachedText(requestedFile);
                            } else {
                                text = fileSystem.readText(requestedFile);
                            }
                            if (text != null) {
                                // The URI is added only for the recursive call and removed
                                // afterwards, so a file can be embedded several times one after
                                // another, just not inside itself.
                                loading.add(requestedFile.getUriString());
                                str = app.markdownStyler.expandBlocks(text, loading, fsIdentifier, rootPath);
                                loading.remove(requestedFile.getUriString());
                                return str;
                            }
                        }
                    } else if (FileInfo.isCsvFile(fileName)) {
                        String text = null;
                        if (fileSystem instanceof CachedFileSystem) {
                            text = ((CachedFileSystem) fileSystem).readCachedText(requestedFile);
                        } else {
                            text = fileSystem.readText(requestedFile);
                        }
                        if (text != null) {
                            // Any exception thrown in this block discards the partial table, and
                            // the line then becomes "\n".
                            try {
                                // Each CSV row becomes a Markdown table row; the first row is the header
                                String table = "";
                                boolean firstRow = true;
                                // The delimiter is guessed from the content, and opencsv then
                                // parses quoted fields, including line breaks inside them.
                                char detectedDelimiter = detectDelimiter(text);
                                CSVReader reader = new CSVReader(new StringReader(text), detectedDelimiter);
                                String row[];
                                while ((row = reader.readNext()) != null) {
                                    // The header row is kept even when blank; later rows need at
                                    // least one non-blank cell.
                                    if (firstRow || hasContent(row)) {
                                        for (String s : row) {
                                            // A blank cell becomes "&nbsp;" so it does not stay
                                            // empty in the table.
                                            if (s.trim().length() == 0) {
                                                s = "&nbsp;";
                                            }
                                            // Each cell is followed by " | ", so the row "a,b"
                                            // becomes "a | b | ".
                                            table += s + " | ";
                                        }
                                        table+="\n";
                                        // After the header, the text is trimmed and given a
                                        // leading "\n", and then one "---- | " per header cell
                                        // forms the separator line. Header "a,b" yields "\na | b
                                        // |\n---- | ---- | \n".
                                        if (firstRow) {
                                            table = "\n" + table.trim();
                                            table += "\n";
                                            for (String s : row) {
                                                table += "---- | ";
                                            }
                                            table += "\n";
                                            firstRow = false;
                                        }
                                    }
                                }
                                // A double-quoted title goes on its own line after the table, in
                                // brackets, as in "[Sales]". The final "\n" closes the block.
                                if (title.length() > 0) {
                                    table += "[" + title + "]\n";
                                }
                                table += "\n";
                                return table;
                            } catch (Exception e) {
                            }
                        }
                    } else if (FileInfo.isCodeFile(fileName)) {
                        // Only files whose extension maps to a language are embedded. The text is
                        // wrapped in a fence tagged with that language, and a null language falls
                        // through to "\n".
                        String language = FileInfo.getLanguageByExtension(fileName);
                        if (language != null) {
                            String text = null;
                            if (fileSystem instanceof CachedFileSystem) {
                                text = ((CachedFileSystem) fileSystem).readCachedText(requestedFile);
                            } else {
                                text = fileSystem.readText(requestedFile);
                            }
                            if (text != null) {
                                return "```" + language + "\n" + text + "\n```\n";
                            }
                        }
                    }
                    str = "\n";
                }
                return str;
            }

        });

        // Embedding images using http(s)://

        rules.addRule(new RuleChain.Rule(17, "^[\\s]{0,3}(\\/?\\<?(https?:\\/\\/[^\\s]+\\.(?:jpe?g|gif|a?png|tiff?|svg)" +
                    "(?:\\?(?:[\\w-]+(?:=[\\w-]*)?)?(?:&[\\w-]+(?:=[\\w-]*)?)*)?)\\>?)" +
                    "(?:[\\s]+\\((.*)\\)|[\\s]+\"(.*)\"|[\\s]+'(.*)')?[\\s]*$") {
            @Override
        public int matchSpan(Spannable spannable, CharSequence text, int start, int end) {
                // An http or https address ending in an image extension, optionally with a simple
                // query string, angle brackets or a leading '/'. Group 1 is that whole token and
                // group 2 the bare address. Kind 10 skips inline effects, so the URL rule does not
                // underline it.
                matcher = pattern.matcher(text);
                if (matcher.find()) {
                    spannable.setSpan(new MDForegroundColorSpan(iconicGray), matcher.start(1)+start, start+matcher.start(1)+matcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    return 10;
                }
                return 0;
            }

            @Override
        public String applyRuleWithContext(String str, HashSet<String> loading, String fsIdentifier, String rootPath) {
                matcher = pattern.matcher(str);
                if (matcher.find()) {
                    String linkPath = str.substring(matcher.start(2), matcher.start(2) + matcher.group(2).length());
                    String fileName = matcher.group(4) != null ? str.substring(matcher.start(4), matcher.start(4) + matcher.group(4).length()) : "";
                    str = "![" + fileName + "](" + linkPath + ")\n";
                }
                return str;
            }
        });

        // Inline code `foo`
        rules.addReverseRule(new RuleChain.Rule(11, "(`+)(.+?)(\\1)") {
            @Override
        public String applyRule(String input) {
                while (true) {
                    matcher = pattern.matcher(input);
                    if (!matcher.find()) {
                        break;
                    }
                    // The closing run must have as many backticks as the opening one, so "``a`b``"
                    // is a single span. The loop removes both runs and keeps the inside, so "run
                    // `ls` now" becomes "run ls now".
                    int tl = matcher.group(1).length();
                    int idx = matcher.start();
                    int sl = matcher.end();
                    input = input.substring(0, idx) + input.substring(idx + tl, sl - tl) + input.substring(sl, input.length());
                }
                return input;
            }
        });
        // Asterisk emphasis, where group 2 is one to three '*' and the closing run must repeat it.
        // A letter on either side blocks a match, so "a*b*c" stays plain. Whitespace just inside
        // the opening marker also blocks it, as in "* x *".
        rules.addReverseRule(new RuleChain.Rule(12, "(?<![\\p{L}])((?<!\\*_)(\\*{1,3})(?![_\\*])(?![\\s]).+?(?<![\\s])(?:[\\s]{0,2})(?<![\r\n\\*_])(\\2))(?![\\p{L}])") {
            @Override
        public String applyRule(String input) {
                while (true) {
                    matcher = pattern.matcher(input);
                    if (!matcher.find()) {
                        break;
                    }
                    // Strips both marker runs and keeps the text, so "**bold** and *it*" becomes
                    // "bold and it".
                    int tl = matcher.group(2).length();
                    int idx = matcher.start();
                    int sl = matcher.end();
                    input = input.substring(0, idx) + input.substring(idx + tl, sl - tl) + input.substring(sl, input.length());
                }
                return input;
            }
            @Override
        public void applySpanEffect(Spannable spannable, CharSequence text, int start, int end, int blockType) {
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    // The face depends on the marker count and the heading kind. With one marker
                    // there is no span in kinds 2, 4 and 6, whose heading faces are already
                    // italic. It is medium italic in kind 3, bold italic in kind 5, and semi-light
                    // italic otherwise.
                    if (matcher.group(2).length() == 1) {
                        switch (blockType) {
                            case 2: case 4: case 6:
                                break;
                            case 3:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.mediumItalicFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                break;
                            case 5:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.boldItalicFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                break;
                            default:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.semiLightItalicFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    } else if (matcher.group(2).length() == 2) {
                        switch (blockType) {
                            case 5:
                                break;
                            case 2: case 4: case 6:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.boldItalicFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                break;
                            default:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.boldFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    } else if (matcher.group(2).length() == 3) {
                        switch (blockType) {
                            case 6: break;
                            default:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.boldItalicFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
            }
        });
        // Same as the asterisk rule but with '_' markers. The letter checks keep names like
        // snake_case_name plain, and faces follow the same table.
        rules.addReverseRule(new RuleChain.Rule(13, "(?<![\\p{L}])((?<!\\*_)(_{1,3})(?![_\\*])(?![\\s]).+?(?<![\\s])(?:[\\s]{0,2})(?<![\r\n\\*_])(\\2))(?![\\p{L}])") {

            @Override
        public String applyRule(String input) {
                while (true) {
                    matcher = pattern.matcher(input);
                    if (!matcher.find()) {
                        break;
                    }
                    // For example, "__x__" becomes "x".
                    int tl = matcher.group(2).length();
                    int idx = matcher.start();
                    int sl = matcher.end();
                    input = input.substring(0, idx) + input.substring(idx + tl, sl - tl) + input.substring(sl, input.length());
                }
                return input;
            }
            @Override
        public void applySpanEffect(Spannable spannable, CharSequence text, int start, int end, int blockType) {
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    if (matcher.group(2).length() == 1) {
                        switch (blockType) {
                            case 2: case 4: case 6:
                                break;
                            case 3:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.mediumItalicFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                break;
                            case 5:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.boldItalicFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                break;
                            default:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.semiLightItalicFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    } else if (matcher.group(2).length() == 2) {
                        switch (blockType) {
                            case 5:
                                break;
                            case 2: case 4: case 6:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.boldItalicFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                break;
                            default:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.boldFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    } else if (matcher.group(2).length() == 3) {
                        switch (blockType) {
                            case 6: break;
                            default:
                                spannable.setSpan(new TypographyMetrics.TypefaceSpan(theme.boldItalicFont), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
            }
        });
        // Strikethrough needs exactly two tildes on each side. The inner text may not start or end
        // with whitespace, '~', ':' or '-', and no letter may touch the outside, so "a~~b~~" stays
        // plain.
        rules.addReverseRule(new RuleChain.Rule(14, "(?<![\\p{L}~])(~{2})((?![\\s~:-])(.+?)(?<![\\s~:-]))(\\1)(?![\\p{L}~:-])") {
            @Override
        public String applyRule(String input) {
                while (true) {
                    matcher = pattern.matcher(input);
                    if (!matcher.find()) {
                        break;
                    }
                    int tl = matcher.group(1).length();
                    int idx = matcher.start();
                    int sl = matcher.end();
                    // Removes both "~~" runs, so "~~old~~ new" becomes "old new".
                    input = input.substring(0, idx) + input.substring(idx + tl, sl - tl) + input.substring(sl, input.length());
                }
                return input;
            }
            @Override
        public void applySpanEffect(Spannable spannable, CharSequence text, int start, int end, int blockType) {
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    // The strike covers only the inner text, not the tildes.
                    spannable.setSpan(new MDStrikethroughSpan(), start+matcher.start()+matcher.group(1).length(), start+matcher.end()-matcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        });
        rules.addReverseRule(new RuleChain.Rule(15, "((?:[a-z][\\w-]+:(?:/{1,3}|[a-z0-9%])|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]|\\((?:[^\\s()<>]|(?:\\([^\\s()<>]+\\)))*\\))+(?:\\((?:[^\\s()<>]|(?:\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?«»“”‘’]))") {

            @Override
        public void applySpanEffect(Spannable spannable, CharSequence text, int start, int end, int blockType) {
                matcher = pattern.matcher(text);
                while (matcher.find()) {
                    // Underlines the whole matched address; this rule only adds spans and does not
                    // override applyRule.
                    spannable.setSpan(new MDUnderlineSpan(), matcher.start()+start, matcher.end()+start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        });
    }

    /**
     * String versions of skipNewlines and lineEnd, used by expandBlocks and the firstParagraph
     * methods, with the same results as the Spannable ones.
     */
    private int skipNewlines(String str, int index) {
        while (index < str.length() && (str.charAt(index) == '\r' || str.charAt(index) == '\n')) {
            ++index;
        }
        return index;
    }

    private int lineEnd(String str, int index) {
        while (index < str.length() && (str.charAt(index) != '\r' && str.charAt(index) != '\n')) {
            ++index;
        }
        return index;
    }

    /**
     * Styles one line. rules.applySpan sets the block spans and returns a kind, which is passed on
     * so emphasis faces fit the heading. Kind 10, an embed line, gets no inline effects.
     */
    private void applySpans(Spannable spannable, int start, int end) {
        CharSequence data = spannable.subSequence(start, end);
        int kind = rules.applySpan(spannable, data, start, end);
        if (kind != 10) {
            rules.applySpanEffects(spannable, data, start, end, kind);
        }
    }

    /**
     * Removes only MarkdownSpan instances overlapping first to last; spans of other types stay on
     * the text.
     */
    private void removeSpans(Spannable s, int first, int last) {
        MarkdownSpan toremove[] = s.getSpans(first, last, MarkdownSpan.class);
        for (MarkdownSpan c : toremove) {
            s.removeSpan(c);
        }
    }


    /**
     * Thin delegates to the RuleChain. processBlocks is also what both firstParagraph methods use
     * to turn a line into its text.
     */
    public String processLine(int i, String s) {
        return rules.transformByGroup(i, s);
    }

    public String processBlocks(String s) {
        return rules.transformAll(s);
    }

    public String processInline(int i, String s) {
        return rules.reverseByGroup(i, s);
    }

    public String processInlines(String s) {
        return rules.reverseAll(s);
    }

    public String processAll(String s) {
        return rules.reverseAllContext(s);
    }

    /**
     * Returns the first line whose block-transformed, sanitized text is not empty, skipping blank
     * lines and lines that reduce to nothing. start equals firstIndex only at the end of the text,
     * which ends the loop with the last result, an empty string if nothing was found.
     */
    public String firstParagraph(String text) {
        int start;
        String result;
        int firstIndex = 0;
        do {
            start = skipNewlines(text, firstIndex);
            firstIndex = lineEnd(text, start);
            result = processBlocks(text.subSequence(start, firstIndex).toString());
            result = FileSystemManager.sanitizeFileName(result);
        } while (start != firstIndex && start < text.length() && result.length() == 0);
        return result;
    }

    /**
     * Same search as firstParagraph, except the result is not passed through sanitizeFileName.
     */
    public String firstParagraphText(String text) {
        int start;
        String result;
        int firstIndex = 0;
        do {
            start = skipNewlines(text, firstIndex);
            firstIndex = lineEnd(text, start);
            result = processBlocks(text.subSequence(start, firstIndex).toString());
        } while (start != firstIndex && start < text.length() && result.length() == 0);
        return result;
    }

    /**
     * Entry point for embedding. It seeds loading with the file's own URI so the file cannot embed
     * itself, and resolves paths from the file's directory.
     */
    public String expandFile(String text, FileInfo file) {
        HashSet<String> loading = new HashSet<>();
        loading.add(file.getUriString());
        return expandBlocks(text, loading, file.getFileSystem(), file.getDirectory());
    }

    /**
     * Restyles every line touching start to end. Spans are cleared from the start of start's line
     * to the end of end's line, and then each non-empty line is styled anew.
     */
    public void styleRange(Spannable spannable, int start, int end) {
        int curLineStart = lineStart(spannable, start);
        int curLineEnd = lineEnd(spannable, start);
        removeSpans(spannable, curLineStart, lineEnd(spannable, end));
        // Ranges over 5000 characters on a BatchSpannable are wrapped in beginBatch and endBatch;
        // shorter ranges are styled without them.
        int range = end - start;
        if (range > 5000 && spannable instanceof BatchSpannable) {
            ((BatchSpannable) spannable).beginBatch();
        }
        int length = spannable.length();
        // curLineStart <= end includes a line that begins exactly at end; curLineStart < length
        // stops at the end of the text.
        while (curLineStart <= end && curLineStart < length) {
            if (curLineStart != curLineEnd) {
                applySpans(spannable, curLineStart, curLineEnd);
            }
            // Skipping the whole break run also skips blank lines, so empty lines never reach
            // applySpans.
            curLineStart = skipNewlines(spannable, curLineEnd);
            curLineEnd = lineEnd(spannable, curLineStart);
        }
        if (range > 5000 && spannable instanceof BatchSpannable) {
            ((BatchSpannable) spannable).endBatch();
        }
    }
}
