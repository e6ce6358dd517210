package flux.notification;

import flux.Action;
import flux.EngineException;

import java.util.List;
import java.util.Properties;

/** Represents an e-mail. */
public interface MailAction extends Action
{
	/** @return the SMTP server host */
	public String getMailServer( );

	/** @return the mail addresses of the TO recipients */
	public List getToAddresses( );

	/** @return the mail addresses for the optional CC recipients */
	public List getCcAddresses( );

	/** @return the mail addresses for the optional BCC recipients */
	public List getBccAddresses( );

	/** @return the mail address of the sender */
	public String getFromAddress( );

	/** @return the subject line of the e-mail */
	public String getSubject( );

	/** @return the content type Enumeration of the e-mail */
	public MailContentType getContentType( );

	/** @return the content body header */
	public String getBodyHeader( );

	/** @return the content body */
	public String getBody( );

	/** @return the content body footer */
	public String getBodyFooter( );

	/** @return optional properties for the content body */
	public Properties getBodyProperties( );

	/** @return the user email username  */
	public String getUsername( );

	/** @return the user email password  */
	public String getPassword( );

	/** @return the SMTP server port number */
	public int getPort( );

	/** @return the optional extra header Properties */
	public Properties getExtraHeaders( );

	/** @return the List of attachments */
	public List getAttachments( ) throws EngineException;

	/** @param mailServer the SMTP server host */
	public void setMailServer( String mailServer );

	/** @param to the mail addresses of the TO recipients */
	public void setToAddresses( List to );

	/** @param cc the mail addresses the optional CC recipients */
	public void setCcAddresses( List cc );

	/** @param bcc the mail address for the optional BCC recipients */
	public void setBccAddresses( List bcc );

	/** @param from the mail address of the sender */
	public void setFromAddress( String from );

	/** @param subject the subject line of the e-mail */
	public void setSubject( String subject );

	/** @param contentType the content type Enumeration of the e-mail */
	public void setContentType( MailContentType contentType );

	/** @param headerContent the content body header */
	public void setBodyHeader( String headerContent );

	/** @param bodyContent the content body */
	public void setBody( String bodyContent );

	/** @param footer the content body footer */
	public void setBodyFooter( String footer );

	/** @param properties the optional properties */
	public void setBodyProperties( Properties properties );

	/** @param username the user email username */
	public void setUsername( String username );

	/** @param password the user email password */
	public void setPassword( String password );

	/** @param port the SMTP server port number */
	public void setPort( int port );

	/** @param properties the optional extra header Properties */
	public void setExtraHeaders( Properties properties );

	/** @param attachments the List of attachments */
	public void setAttachments( List attachments );
}
