/*
 * Holds the text, cursor and current character shared by the metadata parser, and answers
 * questions about the line at a given index: whether it holds a given character, whether it is
 * made only of whitespace, dashes or dots, and whether it starts with an indent. Subclasses must
 * set text and length before calling these checks, and every check returns false for an index
 * outside 0..length-1.
 */
package unnamed;

import net.ia.iawriter.application.WriterApplication;

class BaseParser {
	protected WriterApplication application;
	CharSequence text;
	HtmlDocument sink;
	int position;
	char current;
	int length;

	BaseParser(WriterApplication application, HtmlDocument sink) {
		this.sink = sink;
		this.application = application;
	}

	/**
	 * True when c appears anywhere on the line that contains start: scanning from start forward to
	 * the newline, or from start-1 back to the line's beginning.
	 */
	private boolean hasCharInLine(int start, char c) {
		return hasCharAhead(start, c) || hasCharBehind(start, c);
	}

	private boolean hasCharAhead(int nonSpace, char c) {
		if (nonSpace < 0 || nonSpace >= length) {
			return false;
		}

		// search up to the end of the line
		while (nonSpace < length && text.charAt(nonSpace) != '\n') {
			if (text.charAt(nonSpace) == c) {
				return true;
			}

			nonSpace++;
		}

		return false;
	}

	private boolean hasCharBehind(int nonSpace, char c) {
		if (nonSpace <= 0 || nonSpace >= length) {
			return false;
		}

		// search back to the start of the line
		while (nonSpace > 0 && text.charAt(nonSpace - 1) != '\n') {
			if (text.charAt(--nonSpace) == c) {
				return true;
			}
		}

		return false;
	}

	boolean isColonLine(int lineStart) {
		return hasCharInLine(lineStart, ':');
	}

	/**
	 * Also true for an empty line, because the loop never runs when lineStart sits on a newline;
	 * e.g. "- - -", "..." and a blank line pass, while "-a" fails.
	 */
	boolean isRuleLine(int lineStart) {
		if (lineStart >= length || lineStart < 0) {
			return false;
		}

		// check if just dashes or spaces, or dots
		while (lineStart < length && text.charAt(lineStart) != '\n') {
			char c = text.charAt(lineStart);

			if (!Character.isWhitespace(c) && c != '-' && c != '.') {
				return false;
			}

			lineStart++;
		}

		return true;
	}

	/**
	 * Spaces and tabs are counted separately across the whole leading run, so one tab or four
	 * spaces are enough, while three spaces alone are not.
	 */
	boolean isIndentedLine(int start) {
		if (start < 0 || start >= length) {
			return false;
		}

		// only lines that start here count
		if ((start != 0) && (text.charAt(start - 1) != '\n')) {
			return false;
		}

		int nonSpace = start;
		int spaceCount = 0;
		int tabCount = 0;

		// count the leading spaces and tabs
		while (nonSpace < length
				&& (text.charAt(nonSpace) == ' ' || text.charAt(nonSpace) == '\t')) {
			if (text.charAt(nonSpace) == ' ') {
				spaceCount++;
			}

			if (text.charAt(nonSpace) == '\t') {
				tabCount++;
			}

			nonSpace++;
		}

		return spaceCount >= 4 || tabCount >= 1;
	}
}
