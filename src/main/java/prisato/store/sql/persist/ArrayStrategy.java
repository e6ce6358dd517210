/*
 * Saves and loads Java arrays by converting them to and from a list and delegating all storage to
 * a ListPersistor. insert copies the elements into a LinkedList in index order. find reads a
 * LinkedList back and copies it into a new array of the requested component type. delete removes
 * the stored list. Every operation treats the data as a LinkedList, whatever array type was
 * declared.
 */
package prisato.store.sql.persist;

import prisato.ListPersistor;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Defines how arrays are saved and retrieved from the database.
*/
public class ArrayStrategy implements PersistanceStrategy {
	  private ListPersistor listPersistor;

	  public void insert( Connection con, 
		                  DatabaseScript script, 
					      SqlStore store, 
					      long pk, 
					      Object variable, 
					      List referenceList ) throws SQLException {
	    // Array.getLength throws IllegalArgumentException unless variable is an array. Array.get
	    // boxes elements of primitive arrays, so an int[] becomes a list of Integer.
	    final int listSize = Array.getLength( variable );
	    final List list = new LinkedList();
		for ( int i = 0; i < listSize; i++ ) {
		  list.add( Array.get( variable, i ) );
		}
		listPersistor.insert( con, script, store, pk, list, referenceList );	  
	  }

	  public Object find( Connection con, 
		                  SqlStore store, 
						  long pk, 
						  Class type, 
						  List referenceList ) throws SQLException {
	    // type must be an array class. For a non-array type, getComponentType returns null, and
	    // Array.newInstance then throws.
	    final List list = (List) listPersistor.find( con, store, pk, ( linkedListClass != null ? linkedListClass : ( linkedListClass = loadClass( "java.util.LinkedList" ) ) ), referenceList );
		final Object array = Array.newInstance( type.getComponentType(), list.size() );

		int listSizeCnt = list.size();

		for ( int i = 0; i < listSizeCnt; i++ ) {
		  final Object obj = list.get( i );
		  // For primitive arrays, Array.set unboxes each stored wrapper. A wrapper of the wrong
		  // kind raises IllegalArgumentException.
		  Array.set( array, i, obj );
		}
		
		return array;
	  }

	  public void delete( Connection con, 
		                  DatabaseScript script, 
						  long pk, 
						  Class type, 
						  Set pkSet, 
						  SqlStore store ) throws SQLException {
    // Passes LinkedList as the type, the same one insert and find use, so the list rows are found
    // whatever array type was declared.
    listPersistor.delete( con, script, pk, ( linkedListClass != null ? linkedListClass : ( linkedListClass = loadClass( "java.util.LinkedList" ) ) ), pkSet, store );
	  }

	  /**
	   * Loaded on the first find or delete, then reused.
	   */
	  private static Class linkedListClass;

	static Class loadClass( String className ) {
		try {
			return Class.forName( className );
		} 
		catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

	public ArrayStrategy( TableValidator tv ) {
		listPersistor = new ListPersistor( tv );
	}
}
