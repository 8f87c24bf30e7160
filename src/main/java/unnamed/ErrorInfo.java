package unnamed;

/**
 * Code and message of a StyleException.
 */
final class ErrorInfo {
    final int code;
    final String message;

    ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
