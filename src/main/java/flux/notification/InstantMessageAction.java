package flux.notification;

import flux.Action;

/**
 * Settings for sending one instant message. The server, port and credentials locate and sign in to
 * the service; the message goes to the single recipient address. Each setter replaces the value
 * its matching getter returns.
 */
public interface InstantMessageAction extends Action
{
	/** @return the server host */
	public String getServer( );

	/** @return the server port */
	public int getPort( );

	/** @return the username */
	public String getUsername( );

	/** @return the password */
	public String getPassword( );

	/** @return the content body */
	public String getMessage( );

	/** @return the recipient's address */
	public String getRecipient( );

	/** @param server the server host */
	public void setServer( String server );

	/** @param port the server port */
	public void setPort( int port );

	/** @param username the username */
	public void setUsername( String username );

	/** @param password the password */
	public void setPassword( String password );

	/** @param message the content body */
	public void setMessage( String message );

	/** @param recipient the recipient's address */
	public void setRecipient( String recipient );
}
