/*
 * A plain holder of a range [start, end) and its new text, ordered only by start.
 */
package unnamed;

/**
 * One piece of a source text, [start, end), to be replaced by text. Sorted by ascending start.
 */
class Replacement implements Comparable<Replacement> {
	int start;
	int end;
	String text;

	Replacement(int start, int end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}

	@Override
	public int compareTo(Replacement other) {
		// Equal starts compare as equal; end and text are ignored.
		return this.start - other.start;
	}
}
