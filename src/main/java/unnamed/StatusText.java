/*
 * Plain holder for a title and a message, both null until set.
 */
package unnamed;

public final class StatusText {
    public String title;
    public String message;
}
