/*
 * Builds an SQL IN list with one placeholder per set element and binds the elements to a
 * PreparedStatement in set iteration order, so both methods must see the same, unchanged set.
 */
package prisato.store.sql;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

public class InClause {

	private Set inObjects;

	public String createInClause() {
		StringBuffer sb = new StringBuffer( " IN (" );
		// A set of three gives " IN (?, ?, ?)"; an empty set gives " IN ()".
		for( int i = 0; i < inObjects.size(); i++ ) {
			sb.append( "?" );
			if( i != inObjects.size() - 1 )  sb.append( ", " );
		}
		sb.append( ")" );
		return sb.toString();
	}


	/**
	 * Binds from startIndex on and returns the next free index, so start 2 with three values uses
	 * 2 to 4 and returns 5.
	 */
	public int setInParameters( PreparedStatement statement, int startIndex ) throws SQLException {
		int index = startIndex;
		Iterator objects = inObjects.iterator();
		while( objects.hasNext() ) {
			Object object = objects.next();
			Class[] argsClasses = new Class[] { int.class, object.getClass() };
			try {
				// looks up the setter named after the value's simple class name, e.g. setString
				String className = object.getClass().getName();
				// The reflective lookup needs exact parameter types; when no such public setter
				// exists or the call fails, setObject binds the value instead.
				Method setter = statement.getClass().getMethod(
					new StringBuffer( "set" ).append( className.substring(
						className.lastIndexOf( "." ) + 1, className.length() ) ).toString(), argsClasses );
				setter.invoke( statement, new Object[] { new Integer( index ), object } );
			}
			catch( Exception e ) {
				e.printStackTrace();
				statement.setObject( index, object );
			}
			index++;
		}
		return index;
	}


	/**
	  * Constructor
	  * @param inObjects values that form the set to check membership of
	  */
	public InClause( Set inObjects ) {
		this.inObjects = inObjects;
	}

}
