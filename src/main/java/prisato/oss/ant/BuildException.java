package prisato.oss.ant;

/**
 * Thrown when a scan or a pattern fails; unchecked, so scanners can throw it from any depth.
 */
public class BuildException extends RuntimeException {

    public BuildException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace shows in the chain.
     */
    public BuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
