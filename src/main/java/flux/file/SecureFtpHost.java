package flux.file;

/**
 * Secure FTP host.
 *
 * @see FileFactory
 */
public interface SecureFtpHost extends FtpHost {
    /**
     * @return PassPhrase for private key authentication.
     */
    public String getPrivateKeyPassPhrase();

    /**
     * @param passPhrase PassPhrase for private key authentication.
     */
    public void setPrivateKeyPassPhrase( String passPhrase );


    /**
     * @return filename of private key used for authentication.
     */
    public String getPrivateKeyFilename();

    /**
     * @param privateKeyFilename filename of private key file used for
     * authentication.
     */
    public void setPrivateKeyFilename( String privateKeyFilename );

}
