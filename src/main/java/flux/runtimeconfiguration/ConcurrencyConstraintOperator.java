/*
 * Defines the two comparison operators a concurrency constraint can use, as shared constants
 * registered in a static map by their symbol. getInstance maps a symbol string back to its
 * constant under a lock on the class's Class object, and readResolve sends deserialized copies
 * through the same lookup. As a result, callers can compare operators by reference. The class is
 * Serializable but not Cloneable.
 */
package flux.runtimeconfiguration;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Represents the supported operators on concurrency. */
public class ConcurrencyConstraintOperator implements Serializable
{
	/**
	 * Declared ahead of the constants because their constructors put into it during static
	 * initialisation.
	 */
	private static final Map instances = new HashMap( );
	public static final ConcurrencyConstraintOperator LESS_THAN = new ConcurrencyConstraintOperator( "<" );
	public static final ConcurrencyConstraintOperator LESS_THAN_OR_EQUAL = new ConcurrencyConstraintOperator( "<=" );

	public static ConcurrencyConstraintOperator getInstance( String enumeration )
	{
		ConcurrencyConstraintOperator result = null;
		StringUtil.verifyString( enumeration, "enumeration" );
		synchronized( (concurrencyConstraintOperatorClass != null ? concurrencyConstraintOperatorClass : (concurrencyConstraintOperatorClass = classForName( "flux.runtimeconfiguration.ConcurrencyConstraintOperator" ))) )
		{
			// Upper-casing leaves the symbols unchanged, so "<=" maps straight to
			// LESS_THAN_OR_EQUAL. A string with extra spaces, such as " <=", is not a key and
			// throws.
			result = (ConcurrencyConstraintOperator) instances.get( enumeration.toUpperCase() );
		}

		if( result == null )
		{
			throw new IllegalArgumentException( ErrorMessages.makeIllegalEnumerationError( enumeration, (concurrencyConstraintOperatorClass != null ? concurrencyConstraintOperatorClass : (concurrencyConstraintOperatorClass = classForName( "flux.runtimeconfiguration.ConcurrencyConstraintOperator" ))).getName( ) ) );
		}

		return( result );
	}

	public String toString( )
	{
		return( name );
	}

	/** Provides the replacement object during deserialization. */
	private final Object readResolve( )
	{
		// Without this, deserialization would make a second object whose reference differs from
		// LESS_THAN or LESS_THAN_OR_EQUAL.
		return( getInstance( name ) );
	}

	static private Class concurrencyConstraintOperatorClass;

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

	private ConcurrencyConstraintOperator( String name )
	{

		// The lock is the same Class object that getInstance uses, so registration and lookup do
		// not touch the HashMap at the same time.
		synchronized( (concurrencyConstraintOperatorClass != null ? concurrencyConstraintOperatorClass : (concurrencyConstraintOperatorClass = classForName( "flux.runtimeconfiguration.ConcurrencyConstraintOperator" ))) )
		{
			this.name = name;
			instances.put( name, this );
		}
	}


	private String name;
}
