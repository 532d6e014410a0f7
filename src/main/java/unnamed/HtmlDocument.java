/*
 * Turns markdown-like text into HTML sections. build strips carriage returns and runs the metadata
 * parser, which registers edit spans back through addSpan; those spans are then merged and their
 * replacements applied to produce the content. Metadata entries fill the title and head sections,
 * and the quotes-language entry selects the typography used for them. getSection serves the
 * results by name, so build must run before it.
 */
package unnamed;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Collections;

import net.ia.iawriter.application.WriterApplication;

public class HtmlDocument {
	private ArrayList<ArrayPriority> spans;
	private MetadataParser parser;
	private String language = "english";

	/**
	 * Each replacement's positions refer to the original text. lengthChange holds the net growth
	 * of all replacements applied so far and shifts the later ones; e.g. replacing 2..5 with "ab"
	 * gives -1, so a piece at 10..12 lands on 9..11. A piece that falls outside the text after
	 * shifting is skipped and leaves the offset unchanged.
	 */
	private String applyReplacements(ArrayList<Replacement> insertions, String source) {
		SpannableStringBuilder result = new SpannableStringBuilder(source);
		Collections.sort(insertions);
		int lengthChange = 0;

		while (!insertions.isEmpty()) {
			Replacement insertion = insertions.get(0);
			insertions.remove(0);

			insertion.start += lengthChange;
			insertion.end += lengthChange;

			if (insertion.start >= 0 && insertion.end <= result.length()) {
				result.replace(insertion.start, insertion.end, insertion.text);
				lengthChange += insertion.text.length() - (insertion.end - insertion.start);
			}
		}

		return result.toString();
	}

	/**
	 * Spans are taken in start-then-priority order, and a range-consuming span discards each
	 * following span that starts before its end; e.g. a span over 0..40 drops one starting at 12
	 * but keeps one starting at 40.
	 */
	private String mergeSpans(String source) {
		// sort all
		Collections.sort(spans);

		ArrayList<Replacement> insertions = new ArrayList<Replacement>();

		while (!spans.isEmpty()) {
			ArrayPriority producer = spans.get(0);
			spans.remove(0);

			insertions.addAll(producer.pieces);

			if (producer.consumesRange) {
				while (!spans.isEmpty() && spans.get(0).start < producer.end) {
					spans.remove(0);
				}
			}
		}

		return applyReplacements(insertions, source);
	}

	private String prepare(String source) {
		// The list must exist before parse, because the parser adds its spans through addSpan
		// while it is parsing.
		spans = new ArrayList<ArrayPriority>();
		String text = TextHelper.stripCarriageReturns(source);

		parser.parse(text);

		language = parser.getValue("quoteslanguage");

		// getValue returns an empty string when the key is absent, so a missing entry falls back
		// to english.
		if (language.equals("")) {
			language = "english";
		}

		return mergeSpans(text);
	}

	public String getLanguage() {
		return language;
	}

	private WriterApplication application;

	public HtmlDocument(WriterApplication application) {
		this.application = application;
	}

	void addSpan(ArrayPriority producer) {
		spans.add(producer);
	}
	private String title;
	/**
	 * 
	 * Build the html document sections for a given markdown based text source
	 * @param source
	 *            the markdown based source
	 */
	public void build(String source) {
		// initialize parser
		parser = new MetadataParser(application, this);

		// A fresh parser is needed for each build because the parser's entry list is not reset
		// when a parse starts.
		content = prepare(source);

		// add markdown metadata
		title = "";
		head = "";

		// go through each entry
		for (MetadataParser.Entry entry : parser.getEntries()) {
			// Keys arrive lowercased with whitespace removed, so "Quotes Language" matches
			// "quoteslanguage". Title and meta values get typography in the document's language,
			// css values are attribute-escaped, and xhtmlheader values are inserted verbatim.
			switch (entry.key) {
			case "title":
				title = TextHelper.applyTypography(entry.value, getLanguage());
				break;

			case "css":
				head += "\t<link type=\"text/css\" rel=\"stylesheet\" href=\""
						+ escapeAttribute(entry.value) + "\"/>\n";
				break;

			case "xhtmlheader":
				head += "\t" + entry.value + "\n";
				break;

			case "mmdfooter":
				break;

			case "baseheaderlevel":
			case "quoteslanguage":
				break;

			default:
				// any other key becomes a meta tag
				head += "\t<meta name=\"" + entry.key + "\" content=\""
						+ TextHelper.applyTypography(entry.value, getLanguage()) + "\"/>\n";

				break;
			}
		}
	}

	private String head;
	private String content;

	/**
	 * Replaces each of the five characters that could end or break a quoted attribute value with
	 * an entity reference.
	 */
	private static String escapeAttribute(String value) {
		StringBuilder out = new StringBuilder();

		for (char c : value.toCharArray()) {
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			default:
				out.append(c);
			}
		}

		return out.toString();
	}

	public String getSection(String section) {
		switch (section) {
		case "head":
			return head;
		case "title":
			// An empty title yields no tag at all, and an unknown section name yields an empty
			// string.
			if (title.length() > 0) {
				return "<title>" + title + "</title>";
			} else {
				return "";
			}
		case "content":
			return content;
		default:
			return "";
		}
	}
}
