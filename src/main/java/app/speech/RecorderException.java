/*
 * Checked exception that also keeps its message in a public field.
 */
package app.speech;

public final class RecorderException extends Exception {
    public final String message;

    public RecorderException(final String message) {
        super(message);
        this.message = message;
    }
}
