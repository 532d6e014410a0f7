/*
 * Holds one block of text edits together with a priority and a source range, ordered so
 * HtmlDocument can merge blocks that overlap.
 */
package unnamed;

import java.util.ArrayList;

class ArrayPriority implements Comparable<ArrayPriority> {
	private int priority;
	int start;
	int end;
	/**
	 * When true, merging drops every later span, in sort order, whose start lies before this
	 * span's end.
	 */
	boolean consumesRange;
	ArrayList<Replacement> pieces = new ArrayList<Replacement>();

	ArrayPriority(int priority, int start, int end, boolean consumesRange) {
		this.priority = priority;
		this.start = start;
		this.end = end;
		this.consumesRange = consumesRange;
	}

	/**
	 * Orders by start ascending, and breaks ties with the lower priority value first; e.g. two
	 * spans at start 5 with priorities 3 and 10 put the 3 first.
	 */
	public int compareSpans(ArrayPriority other) {
		if (other.start == start) {
			return this.priority - other.priority;
		}

		return this.start - other.start;
	}

	void addPiece(int start, int end, String text) {
		pieces.add(new Replacement(start, end, text));
	}

	@Override
	public int compareTo(ArrayPriority other) {
		return compareSpans(other);
	}
}
