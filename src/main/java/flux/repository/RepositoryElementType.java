/*
 * Holds the repository element types as shared constants registered by name in a static map.
 * getInstance upper-cases its argument before the lookup, so names match without regard to case,
 * and readResolve and clone both yield the registered constant. That keeps one object per type
 * even after deserialization. Map access locks on the class's Class object.
 */
package flux.repository;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RepositoryElementType implements Cloneable, Serializable
{
	private static final Map instances = new HashMap( );
	public static final RepositoryElementType BUSINESS_PROCESS = new RepositoryElementType( "BUSINESS_PROCESS" );
	public static final RepositoryElementType FLOW_CHART = new RepositoryElementType( "FLOW_CHART" );

	public static RepositoryElementType getInstance( String enumeration )
	{
		RepositoryElementType result = null;
		// The argument is checked before toUpperCase is called on it.
		StringUtil.verifyString( enumeration, "enumeration" );
		synchronized( (repositoryElementTypeClass != null ? repositoryElementTypeClass : (repositoryElementTypeClass = classForName( "flux.repository.RepositoryElementType" ))) )
		{
			// Keys are stored upper-case, so "flow_chart" becomes "FLOW_CHART" and returns
			// FLOW_CHART. An unknown name leaves result null.
			result = (RepositoryElementType) instances.get( enumeration.toUpperCase() );
		}

		if( result == null )
		{
			// Reports the caller's original text together with this class's name.
			throw new IllegalArgumentException( ErrorMessages.makeIllegalEnumerationError( enumeration, (repositoryElementTypeClass != null ? repositoryElementTypeClass : (repositoryElementTypeClass = classForName( "flux.repository.RepositoryElementType" ))).getName( ) ) );
		}

		return( result );
	}

	public String toString( )
	{
		return( name );
	}

	/**
	 * Replaces a deserialized instance with the registered constant of the same name.
	 */
	private Object readResolve( )
	{
		return( getInstance( name ) );
	}


	/**
	 * Returns itself instead of a copy so a clone still compares equal by reference to its
	 * constant.
	 */
	public Object clone( ) throws CloneNotSupportedException
	{
		return( this );
	}


	static private Class repositoryElementTypeClass;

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

	/**
	 * Runs only for the two constants, during class initialisation, after the map field has been
	 * created.
	 */
	private RepositoryElementType( String name )
	{

		synchronized( (repositoryElementTypeClass != null ? repositoryElementTypeClass : (repositoryElementTypeClass = classForName( "flux.repository.RepositoryElementType" ))) )
		{
			this.name = name;
			instances.put( name, this );
		}
	}


	private String name;
}
