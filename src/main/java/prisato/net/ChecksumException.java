package prisato.net;

/**
 * Exception thrown when a packet is received with a bad
 * checksum.
 */
public class ChecksumException extends Exception
{
    // Constructor
    
    /**
     * Construct exception.
     */
    public ChecksumException()
    {
        // This is a checked exception, so receivers must skip the packet or answer it with a NAK.
        super();
    }
    
    /**
     * Construct exception with message.
     * @param message the exception message.
     */
    public ChecksumException(String message)
    {
        super(message);
    }
}
