package flux.notification;

import flux.Action;
import flux.EngineException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.mail.Flags;

/** Represents a trigger for receiving mail messages. */
public interface MailTrigger extends Action
{
	/** @return the mail server host */
	public String getServer( );

	/** @return the polling delay */
	public String getPollingDelay( );

	/** @return the protocol */
	public MailProtocol getProtocol( ) throws EngineException;

	/** @return the user email username  */
	public String getUsername( );

	/** @return the user email password  */
	public String getPassword( );

	/** @return the mail server port number */
	public int getPort( );

	/** @return the optional IMAP folder */
	public String getImapFolder( );

	/** @return the optional IMAP folder copy destination */
	public String getImapFolderCopyDestination( );

	/** @return the delete mail message option */
	public boolean getDeleteProcessedMessage( );

	/** @param server the mail server host */
	public void setServer( String server );

	/** @param pollingDelay the polling delay */
	public void setPollingDelay( String pollingDelay );

	/** @param protocol the protocol */
	public void setProtocol( MailProtocol protocol );

	/** @param username the user email username */
	public void setUsername( String username );

	/** @param password the user email password */
	public void setPassword( String password );

	/** @param port the mail server port number */
	public void setPort( int port );

	/** @param imapFolder the optional IMAP folder */
	public void setImapFolder( String imapFolder );

	/** @param imapFolderCopyDestination the optional IMAP folder copy destination */
	public void setImapFolderCopyDestination( String imapFolderCopyDestination );

	/** @param deleteProcessedMessage the delete mail message option */
	public void setDeleteProcessedMessage( boolean deleteProcessedMessage );

	/** Represents the result from a trigger. */
	public static class MailTriggerResult implements Serializable, Cloneable
	{
	}

	/** Represents a result Mail message from a trigger. */
	public static class Mail_Trigger_Result extends MailTriggerResult implements Serializable, Cloneable
	{
		/**
		 * Object.clone makes a shallow copy, so the copy shares the same address lists,
		 * attachments and flags objects.
		 */
		public Object clone( ) throws CloneNotSupportedException
		{
			return( super.clone( ) );
		}

		/**
		 * -1 is the value left when no size has been assigned, so 0 still means an empty message.
		 */
		public int size = -1;
		public List from_addresses;
		public List to_addresses;
		public List cc_addresses;
		public List reply_to_addresses;
		public Date sent_date;
		public String subject;
		public MailContentType content_type;
		public String body;
		public List attachments;
		public Flags status_flags;
	}

	/** Represents a result Mail attachment from a trigger. */
	public static class Mail_Attachment extends MailAttachment implements Cloneable, Serializable
	{
		/**
		 * Shallow copy: the clone refers to the same body byte array, so changing its bytes
		 * affects both.
		 */
		public Object clone( ) throws CloneNotSupportedException
		{
			return( super.clone( ) );
		}

		public String filename;
		public byte[] body;

		public Mail_Attachment( )
		{
		}

		/**
		 * Keeps the given array reference without copying it.
		 */
		public Mail_Attachment( String filename, byte[] body )
		{
			this.filename = filename;
			this.body = body;
		}
	}

	/** Represents a Mail attachment. */
	public static class MailAttachment implements Cloneable, Serializable
	{
	}
}
