/*
 * Provides static text helpers for the metadata pipeline: removing carriage returns, normalizing
 * and validating metadata keys, checking web addresses, and turning plain text into HTML-escaped
 * output with language-specific quotes and entity forms for hyphen and dot runs. applyTypography
 * makes a single pass over the characters, holding hyphen and dot runs in counters and a pending
 * backslash in a flag until the next character decides what is written.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Patterns;

public class TextHelper {

	/**
	 * Drops every carriage return character, so CRLF line ends become single newlines that the
	 * parsers can rely on.
	 */
	static String stripCarriageReturns(String text) {
		StringBuilder out = new StringBuilder();

		for (char current : text.toCharArray()) {
			if (current != 0x0d) {
				out.append(current);
			}
		}

		return out.toString();
	}

	public static String applyTypography(String text, String language) {
		String openDQuote = "&#8220;";
		String closeDQuote = "&#8221;";
		String openSQuote = "&#8216;";
		String closeSQuote = "&#8217;";

		// Each language sets the four opening and closing entity strings; any name not listed
		// here, including english, uses the default set.
		switch (language) {
		case "swedish":
			openDQuote = "&#8221;";
			closeDQuote = "&#8221;";
			openSQuote = "&#8217;";
			closeSQuote = "&#8217;";
			break;

		case "dutch":
			openDQuote = "&#8222;";
			closeDQuote = "&#8221;";
			openSQuote = "&#8216;";
			closeSQuote = "&#8217;";
			break;

		case "germanguillemets":
			openDQuote = "&#187;";
			closeDQuote = "&#171;";
			openSQuote = "&#8250;";
			closeSQuote = "&#8249;";
			break;

		case "french":
			openDQuote = "&#171;";
			closeDQuote = "&#187;";
			openSQuote = "&#39;";
			closeSQuote = "&#8217;";

			break;
		case "german":

			openDQuote = "&#8222;";
			closeDQuote = "&#8220;";
			openSQuote = "&#8218;";
			closeSQuote = "&#8216;";

			break;

		default:
			// english
			openDQuote = "&#8220;";
			closeDQuote = "&#8221;";
			openSQuote = "&#8216;";
			closeSQuote = "&#8217;";
		}

		StringBuilder bufOut = new StringBuilder();
		boolean prevSpace = true;
		char[] bufIn = text.toCharArray();
		int hyphenCount = 0;
		boolean escaped = false;
		int dotCount = 0;

		for (int i = 0; i < bufIn.length; i++) {
			char current = bufIn[i];

			// A pending backslash is written back unless the current character is
			// markdown-special, except that a second backslash is written; e.g. "\a" stays "\a",
			// "\*" becomes "*", and two backslashes become one.
			if (escaped) {
				escaped = false;

				if (!isMarkdownSpecial(current) || current == '\\') {
					bufOut.append('\\');
				}
			} else {
				escaped = (current == '\\');
			}

			// A run is flushed when a different character arrives, before that character is
			// written. E.g. in "a----b" the third hyphen writes one entity and resets the count,
			// and the fourth waits until b arrives and then becomes "-".
			if (current == '-') {
				hyphenCount++;

				if (hyphenCount == 3) {
					bufOut.append("&#8212;");
					hyphenCount = 0;
				}
			} else {
				switch (hyphenCount) {
				case 2:
					bufOut.append("&#8211;");
					break;
				case 1:
					bufOut.append("-");
					break;
				}

				hyphenCount = 0;
			}

			if (current == '.') {
				dotCount++;

				if (dotCount == 3) {
					bufOut.append("&#8230;");
					dotCount = 0;
				}
			} else {
				switch (dotCount) {
				case 2:
					bufOut.append("..");
					break;
				case 1:
					bufOut.append(".");
					break;
				}

				dotCount = 0;
			}

			switch (current) {
			case '<':
				bufOut.append("&lt;");
				break;

			case '>':
				bufOut.append("&gt;");
				break;

			case '&':
				bufOut.append("&amp;");
				break;

			// A quote after whitespace, or at the start of the text, opens; otherwise it closes.
			case '"':
				if (prevSpace) {
					bufOut.append(openDQuote);
				} else {
					bufOut.append(closeDQuote);
				}
				break;

			case '\'':
				if (prevSpace) {
					bufOut.append(openSQuote);
				} else {
					// A single quote between two non-space characters, as in "don't", always uses
					// this entity whatever the language.
					if (i < bufIn.length - 1 && !Character.isWhitespace(bufIn[i + 1])) {
						bufOut.append("&#8217;");
					} else {
						bufOut.append(closeSQuote);
					}
				}
				break;

			case '\\':
				// written together with the next character
				break;

			case '-':
			case '.':
				// hyphens and dots are written by the counters above
				break;

			default:
				// Surrogate pairs are combined into one code point; e.g. 0xd801 and 0xdc05 give
				// 0x10000 + (1 << 10) + 5 = 0x10405. If that code point is neither a letter nor a
				// digit it becomes a decimal entity; otherwise the pair is copied. An unpaired
				// surrogate writes nothing.
				if (current > 0xd7ff && current < 0xe000) {
					if (current < 0xdc00) {
						// first part pair, read another one
						if ((i + 1) < bufIn.length) {
							char lower = bufIn[i + 1];

							if (lower >= 0xdc00 && lower <= 0xdfff) {
								int codepoint = 0x10000
										+ ((current - 0xd800) << 10)
										+ (lower - 0xdc00);

								if (!Character.isLetter(codepoint) && !Character.isDigit(codepoint)) {
									bufOut.append("&#");
									bufOut.append(codepoint);
									bufOut.append(";");
								} else {
									bufOut.append(current);
									bufOut.append(lower);
								}

								i++;
							}
						}
					}
				} else if (current > 0x7e && !Character.isLetter(current) && !Character.isDigit(current)) {
					// Any other character above 0x7e that is neither a letter nor a digit becomes
					// a decimal entity; e.g. 0xa0 gives "&#160;".
					bufOut.append("&#");
					bufOut.append((int) current);
					bufOut.append(";");
				} else {
					bufOut.append(current);
				}

				break;
			}

			// Set after every character, so the direction of a quote depends only on the character
			// just before it.
			prevSpace = Character.isWhitespace(current);
		}

		// last chars in buffer?

		switch (hyphenCount) {
		case 2:
			bufOut.append("&#8211;");
			break;
		case 1:
			bufOut.append("-");
			break;
		}
		switch (dotCount) {
		case 2:
			bufOut.append("..");
			break;
		case 1:
			bufOut.append(".");
			break;
		}

		// A lone backslash at the very end is still pending here, so it is written as-is.
		if (escaped) {
			bufOut.append('\\');
		}

		return bufOut.toString();
	}

	static private String markdownSpecial = "\\`*_{}[]()#+-.!|:=>";

	static boolean isMarkdownSpecial(char c) {
		return markdownSpecial.indexOf(c) != -1;
	}

	/**
	 * Removes all whitespace and lowercases the rest; e.g. "Base Header Level" becomes
	 * "baseheaderlevel".
	 */
	static String normalizeKey(String title) {
		StringBuilder result = new StringBuilder();

		for (char current : title.toCharArray()) {
			if (!Character.isWhitespace(current)) {
				result.append(Character.toLowerCase(current));
			}
		}

		return result.toString();
	}

	static private String keyChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_0123456789";

	/**
	 * Only ASCII letters, digits, '-' and '_' count as key characters.
	 */
	static boolean isKeyChar(char c) {
		return keyChars.indexOf(c) != -1;
	}

	/**
	 * Null or empty input is rejected before the pattern is tried, and the pattern must match the
	 * whole string.
	 */
	public static boolean isWebUrl(String url) {
		return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
	}
}
