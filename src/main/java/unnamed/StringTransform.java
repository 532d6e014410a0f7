/*
 * Declares a single string-to-string conversion step.
 */
package unnamed;

public interface StringTransform {
	public String transform(String source);
}
