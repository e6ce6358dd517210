package flux.file;

/**
 * Represents a remote host.
 *
 * @see FtpHost
 */
public interface NetworkHost extends Host {
    /**
     * @return DNS name of host
     */
    public String getName();

    /**
     * @param name DNS name of host
     */
    public void setName( String name );

    /**
     * @return Port to connect to on host
     */
    public int getPort();

    /** @param port Port to connect to on host
     */
    public void setPort( int port );

    /**
     * @return Username on remote host
     */
    public String getUsername();

    /**
     * @param username Username on remote host
     */
    public void setUsername( String username );

    /**
     * @return Password on remote host
     */
    public String getPassword();

    /**
     * @param password Password on remote host
     */
    public void setPassword( String password );
}
