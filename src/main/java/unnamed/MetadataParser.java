/*
 * Reads a leading block of "key: value" lines, optionally fenced by dash or dot marker lines, into
 * a list of entries, using a character-by-character state machine over the shared BaseParser
 * cursor. When the block is accepted, it gives HtmlDocument a range-consuming span that deletes
 * the block from the output text. Any character that does not fit the expected shape ends parsing
 * by moving position to length, and entries already read stay in place.
 */
package unnamed;

import java.util.ArrayList;

import net.ia.iawriter.application.WriterApplication;

class MetadataParser extends BaseParser {
	class Entry {
		String key;
		String value;

		Entry(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	private ArrayList<Entry> entries = new ArrayList<Entry>();
	private int keyStart;
	private int keyEnd;
	private int valueStart;
	private int valueEnd;
	private int blockStart;
	private int listIndent;

	MetadataParser(WriterApplication application, HtmlDocument sink) {
		super(application, sink);
	}

	/**
	 * Keys are trimmed and normalized, so spaces inside a key are dropped; values keep their inner
	 * spacing and line breaks but lose surrounding whitespace.
	 */
	private void addEntry() {
		String key = text.subSequence(keyStart, keyEnd).toString().trim();
		String value = text.subSequence(valueStart, valueEnd).toString().trim();
		entries.add(new Entry(TextHelper.normalizeKey(key), value));
	}

	/**
	 * A block holding a single key with no value is not treated as metadata, so "Note:" followed
	 * by a blank line stays in the text; otherwise the span removes everything from listIndent up
	 * to blockStart.
	 */
	private void flushPending() {
		if (blockStart != -1) {
			if (entries.size() == 1 && entries.get(0).value.equals("")) {
				blockStart = -1;
				entries.clear();
			} else {
				ArrayPriority span = new ArrayPriority(10, listIndent,
						blockStart, true);
				span.addPiece(listIndent, blockStart, "");
				sink.addSpan(span);
			}
		}
	}

	/**
	 * Steps from a newline onto the next line, then over a run of one to four identical '-' or '.'
	 * characters and the newline after it; e.g. "---\nTitle" leaves position on the T. A run that
	 * does not end in a newline sets current to a space, which is not a key character, so state 1
	 * gives up.
	 */
	private void skipMarkerLine() {
		// we have a marker string to skip, either expected or unexpected
		if (position > 0 && position < length - 1 && (current == '\n')) {
			// take the new line, first
			position++;
			current = text.charAt(position);
		}

		// keep advancing
		if (current == '-' || current == '.') {
			char starter = current;
			int markerStart = position;
			while (current == starter && (position < length - 1)
					&& ((position - markerStart < 4))) {
				position++;
				current = text.charAt(position);
			}

			// take the new line, too; past the end, current reads as the closing new line, as in
			// parse
			if (current == '\n') {
				position++;
				current = position < length ? text.charAt(position) : '\n';
			} else {
				current = ' ';
			}
		}
	}

	String getValue(String key) {
		for (Entry entry : entries) {
			if (entry.key.equals(key)) {
				return entry.value;
			}
		}

		return "";
	}

	ArrayList<Entry> getEntries() {
		return entries;
	}

	void parse(CharSequence source) {
		text = source;
		length = text.length();
		// States: 1 is a line start, 2 the key, 3 the character after the colon, 4 the whitespace
		// before the value, 5 the value. The loop runs one step past the end with current set to a
		// newline, so the final line is closed like any other.
		int state = 1; // post new line

		blockStart = -1;
		listIndent = 0;

		for (position = 0; position <= length; position++) {
			if (position < length) {
				current = text.charAt(position);
			} else {
				current = '\n';
			}

			switch (state) {
			case 1:
				// beginning
				skipMarkerLine();

				if (TextHelper.isKeyChar(current)) {
					keyStart = position;
					state = 2;
				} else {
					// no metadata in this document
					position = length;
				}
				break;
			case 2:
				// key
				if (current == ':') {
					keyEnd = position;
					state = 3;
				} else if (current == '\n' || !TextHelper.isKeyChar(current)
						&& !Character.isWhitespace(current)) {
					// break out at a line end or an invalid key char
					position = length;
				}
				break;
			case 3:
				// breaking
				if (Character.isWhitespace(current)) {
					// consume whitespace
					position--;
					state = 4;
				} else {
					position = length;
				}

				break;
			case 4:
				// value separator

				// the value starts at the first non-whitespace character
				if (!Character.isWhitespace(current)) {
					valueStart = position;
					state = 5;
				} else if (current == '\n'
						&& (isColonLine(position + 1) || isRuleLine(position + 1))) {
					// no value was set, but we have another key here
					valueStart = position;
					// A key whose line ends before any value is kept with an empty value when the
					// next line is a colon line or a rule line, and a blank line counts as a rule
					// line.
					valueEnd = position;
					addEntry();

					if (!isRuleLine(position + 1)) {
						blockStart = position + 1;
						state = 1;
					} else {
						skipMarkerLine();
						blockStart = position;
						position = length;
					}
				}

				break;
			case 5:
				// value
				if (current == '\n'
						&& (isColonLine(position + 1) || isRuleLine(position + 1))
						&& (!isColonLine(position + 1) || !isIndentedLine(position + 1))) {
					// next line is colon or ruler

					valueEnd = position;
					// The value ends only at a newline whose next line has a colon or is a rule or
					// blank line; an indented colon line does not end it and instead continues the
					// value. Trace: "Title: a\n\nBody" ends at index 8, skipMarkerLine moves to
					// the blank line at 9, blockStart becomes 9, and removing 0..9 leaves
					// "\nBody".
					addEntry();

					// we're really done
					blockStart = position + 1;

					// in case of another colon line following, go immediately
					// to state 1, otherwise, exit.
					if (isColonLine(position + 1) && !isRuleLine(position + 1)) {
						state = 1;
					} else {
						// skipMarkerLine also consumes a closing marker line, so blockStart lands
						// after it and the fence is removed together with the block.
						skipMarkerLine();
						blockStart = position;
						position = length;
					}
				}

				break;
			}
		}

		// The span is registered only after the loop, once blockStart holds the position where the
		// block ended.
		flushPending();
	}
}
