/*
 * Unchecked exception the generator throws to halt a run, carrying a message, a cause, or both.
 */
package hope.proto.wire.exceptions;

public class WireException extends RuntimeException {

    public WireException(String message) {
        super(message);
    }

    public WireException(String message, Throwable cause) {
        super(message, cause);
    }

    public WireException(Throwable cause) {
        super(cause);
    }
}
