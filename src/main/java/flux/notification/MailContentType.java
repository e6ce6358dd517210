/*
 * Keeps a fixed set of mail content types as shared constants, each registering itself by name in
 * a static map as it is built. getInstance maps a name back to its constant, readResolve sends
 * deserialized copies through that lookup, and clone returns the same object, so a single object
 * stands for each type. Map access locks on the class's own Class object, which classForName
 * fetches lazily.
 */
package flux.notification;

import prisato.ErrorMessages;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MailContentType implements Cloneable, Serializable
{
	/**
	 * Must stay above the constants: static fields are initialised in text order, and each
	 * constructor puts into this map.
	 */
	private static final Map instances = new HashMap( );
	public static final MailContentType TEXT_HTML = new MailContentType( "text/html" );
	public static final MailContentType TEXT_PLAIN = new MailContentType( "text/plain" );

	public static MailContentType getInstance( String enumeration )
	{
		MailContentType result = null;
		synchronized( (mailContentTypeClass != null ? mailContentTypeClass : (mailContentTypeClass = classForName( "flux.notification.MailContentType" ))) )
		{
			// The lookup is case-sensitive: "text/html" yields TEXT_HTML, while "TEXT/HTML" finds
			// nothing and reaches the throw below.
			result = (MailContentType) instances.get( enumeration );
		}

		if( result == null )
		{
			throw new IllegalArgumentException( ErrorMessages.makeIllegalEnumerationError( enumeration, (mailContentTypeClass != null ? mailContentTypeClass : (mailContentTypeClass = classForName( "flux.notification.MailContentType" ))).getName( ) ) );
		}

		return( result );
	}

	public String toString( )
	{
		return( name );
	}


	public Object clone( ) throws CloneNotSupportedException
	{
		return( this );
	}


	static private Class mailContentTypeClass;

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

	private MailContentType( String name )
	{

		synchronized( (mailContentTypeClass != null ? mailContentTypeClass : (mailContentTypeClass = classForName( "flux.notification.MailContentType" ))) )
		{
			this.name = name;
			instances.put( name, this );
		}
	}


	private String name;

	/**
	 * Swaps a deserialized copy for the registered constant of the same name.
	 */
	private final Object readResolve( )
	{
		return( getInstance( name ) );
	}
}
