package prisato.oss.ant;

/**
 * Signals an error while scanning directories or setting a regexp pattern.
 */
public class BuildException extends RuntimeException {

    public BuildException(String message) {
        super(message);
    }

    public BuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
