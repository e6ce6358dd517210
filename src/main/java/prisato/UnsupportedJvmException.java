/*
 * An unchecked exception that carries only a caller-supplied message.
 */
package prisato;

public class UnsupportedJvmException extends RuntimeException {
    public UnsupportedJvmException(String message) {
        super(message);
    }
}
