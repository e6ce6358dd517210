/*
 * Stores and loads single basic values through a per-type table chosen from
 * TableValidator.typeToTableMap. Each operation looks up the table for a class. insert uses the
 * value's runtime class, while find and delete use the declared type. A type with no table raises
 * IllegalStateException.
 */
package prisato.store.sql.persist;

import prisato.store.sql.BasicTypeTable;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.Statement;
import prisato.store.sql.TableValidator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Defines how primitive fields are saved and retrieved from the database.
*/
public class BasicTypeSrategy implements PersistanceStrategy {
  private TableValidator tv;

  public void insert( Connection con, 
	                  DatabaseScript script, 
				      SqlStore store, 
				      long pk, 
				      Object variable, 
				      List ReferenceList ) throws SQLException {
    // variable.getClass() gives the boxed class, such as Integer for an int field, so the map must
    // hold a wrapper key. A null variable throws NullPointerException here.
    final BasicTypeTable t = getBasicTypeTable( variable.getClass() );
	final Statement statement = t.getInsertStatement( con, pk, variable );
	
	// The table may return no statement, and then nothing is added to the script.
	if ( statement != null ) {
	  script.add( statement );
	}
  }

  public Object find( Connection con, 
	                  SqlStore store, 
					  long pk, 
					  Class type, 
					  List referenceList ) throws SQLException {
    return getBasicTypeTable( type ).find( con, pk );
  }

  public void delete( Connection con, 
	                  DatabaseScript script, 
					  long pk, 
					  Class type, 
					  Set pkSet, 
					  SqlStore store ) throws SQLException {
    script.add( getBasicTypeTable( type ).getDeleteStatement( pk ) );
  }

  private final BasicTypeTable getBasicTypeTable( Class type ) {
    // Types absent from the map fail fast with IllegalStateException rather than returning null to
    // callers.
    final BasicTypeTable t = (BasicTypeTable) tv.typeToTableMap.get( type );

	if ( t == null ) {
	  throw new IllegalStateException();
	}
	else {
	  return t;
	}
  }

  public BasicTypeSrategy( TableValidator tv ) {
    this.tv = tv;
  }
}
