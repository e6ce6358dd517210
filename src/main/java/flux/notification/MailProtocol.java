/*
 * Holds the mail protocol constants as shared objects registered by name in a static map, which
 * getInstance searches under a lock on the class's Class object. Unlike the content-type
 * constants, this class is not Serializable and has no clone or readResolve.
 */
package flux.notification;

import prisato.ErrorMessages;

import java.util.HashMap;
import java.util.Map;

public class MailProtocol
{
	/**
	 * Declared before IMAP and POP3 so it exists when their constructors register them.
	 */
	private static final Map instances = new HashMap( );
	public static final MailProtocol IMAP = new MailProtocol( "IMAP" );
	public static final MailProtocol POP3 = new MailProtocol( "POP3" );

	public static MailProtocol getInstance( String enumeration )
	{
		MailProtocol result = null;
		synchronized( (mailProtocolClass != null ? mailProtocolClass : (mailProtocolClass = classForName( "flux.notification.MailProtocol" ))) )
		{
			// The key must match exactly: "POP3" resolves, but "pop3" is not found and throws.
			result = (MailProtocol) instances.get( enumeration );
		}

		if( result == null )
		{
			throw new IllegalArgumentException( ErrorMessages.makeIllegalEnumerationError( enumeration, (mailProtocolClass != null ? mailProtocolClass : (mailProtocolClass = classForName( "flux.notification.MailProtocol" ))).getName( ) ) );
		}

		return( result );
	}

	public String toString( )
	{
		return( name );
	}


	static private Class mailProtocolClass;

	/**
	 * Turns a failed class lookup into NoClassDefFoundError, an unchecked error, so the lock
	 * expressions need no try block.
	 */
	static Class classForName( String name )
	{
		try
		{
			return( Class.forName( name ) );
		}
		catch( ClassNotFoundException ex )
		{
			throw( new NoClassDefFoundError( ex.getMessage( ) ) );
		}
	}

	private MailProtocol( String name )
	{

		synchronized( (mailProtocolClass != null ? mailProtocolClass : (mailProtocolClass = classForName( "flux.notification.MailProtocol" ))) )
		{
			this.name = name;
			instances.put( name, this );
		}
	}


	private final String name;
}
