/*
 * Declares one no-argument refresh() call for implementing classes.
 */
package unnamed;

public interface Refreshable
{
	void refresh();
}
