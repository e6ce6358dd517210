package prisato.util;

/**
 * Signals that a license violation has occurred.
 */
public class LicenseException extends Exception {

    /**
     * Constructs a new exception with the specified error code.
     * 
     * @param secretErrorCode
     *                   The error code.
     */
    public LicenseException(String secretErrorCode) {
        // The message holds only the numeric code, optionally followed by detail text.
        super(secretErrorCode);
    }
}
