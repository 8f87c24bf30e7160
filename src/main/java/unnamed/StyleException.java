/*
 * Checked exception that carries an ErrorInfo built from a numeric code and a message; the message
 * also becomes the exception message, and a cause can be attached.
 */
package unnamed;

public final class StyleException extends Exception {
    ErrorInfo error;

    public StyleException(int code, String message) {
        this(new ErrorInfo(code, message));
    }

    public StyleException(int code, String message, Exception e) {
        this(new ErrorInfo(code, message), e);
    }

    private StyleException(ErrorInfo error) {
        this(error, null);
    }

    private StyleException(ErrorInfo error, Exception e) {
        super(error.message, e);
        this.error = error;
    }
}
