/*
 * Contract for publishing a titled text and reading the last failure.
 */
package unnamed;

public interface Publisher {
    public boolean publish(String title, String content);
    public String getError();
}
