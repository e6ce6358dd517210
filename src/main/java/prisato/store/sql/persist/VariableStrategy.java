/*
 * Stores an object by its public variable fields. insert copies each field returned by
 * PublicFieldFinder into a HashMap keyed by field name and hands the map to MapPersistor. find
 * creates an empty instance of the requested type, reads the map back as a HashMap and sets each
 * named public field from it. delete lets MapPersistor remove the stored map. Nested values go
 * through the map persistor, with referenceList carrying objects already handled.
 */
package prisato.store.sql.persist;

import prisato.ErrorMessages;
import prisato.MapPersistor;
import prisato.NestedSQLException;
import prisato.StringUtil;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariableStrategy implements PersistanceStrategy {

	protected TableValidator tv;
	/**
	 * Cached HashMap class, resolved on first use by find or delete.
	 */
	private static Class hashMapClass;
	
	public void insert(Connection con, DatabaseScript script,
			SqlStore store, long pk, Object variable, List referenceList) throws SQLException {
		Map m = convertToMap(variable);
		makeMapPersistor().insert(con, script, store, pk, m, referenceList);
	}
	
	public Object find(Connection con, SqlStore store, long pk, Class type,List referenceList) throws SQLException {
		// type needs an accessible no-argument constructor; otherwise the failure surfaces as
		// NestedSQLException.
		Object actual = createInstance(type);
		// Registered before the fields are read, so a field referring back to this object receives
		// this same instance from VariableFinder's lookup while it is still being filled.
		referenceList.add(new Reference(actual, pk));
		Map map = (Map)makeMapPersistorForFind().find(con, store, pk, hashMapClass != null ? hashMapClass : (hashMapClass = classForName("java.util.HashMap")), referenceList);
		convertToInstance(type, actual, map);
		return actual;
	}


	private final Object createInstance(Class type) throws NestedSQLException {
		Object actual;
		try {
			actual = type.newInstance();
		} catch (InstantiationException e) {
			throw new NestedSQLException(ErrorMessages.makeInstantiationError(type.getName()), e);
		} catch (IllegalAccessException e) {
			throw new NestedSQLException(ErrorMessages.makeIllegalAccessError(type.getName()), e);
		}
		return actual;
	}	

	private final void convertToInstance(Class actualType, Object variable, Map map) throws NestedSQLException {
		try {	
			Iterator it = map.entrySet().iterator();	
			while (it.hasNext()) {		
				Map.Entry entry = (Map.Entry)it.next();	
				String name = (String)entry.getKey();	
				// Entries with a null or empty name are skipped rather than looked up as fields.
				if (StringUtil.isNullOrEmpty(name))	
					continue;		
				// getField finds only public fields, inherited ones included; a name with no such
				// field stops the loop with NestedSQLException, leaving earlier fields already
				// set.
				Field f  = actualType.getField(name);		
				// A stored value whose type does not fit the field throws
				// IllegalArgumentException, wrapped below.
				f.set(variable, entry.getValue());	
			}	
		} catch (NoSuchFieldException e) {	
			throw new NestedSQLException(e);	
		} catch (SecurityException e) {	
			throw new NestedSQLException(e);	
		} catch (IllegalArgumentException e) {	
			throw new NestedSQLException(e);	
		} catch (IllegalAccessException e) {
			throw new NestedSQLException(ErrorMessages.makeIllegalAccessError(actualType.getName()), e);
		}
	}
	
	//--------------------------------------------------------------------------		
	//  delete
	//--------------------------------------------------------------------------
	
	public void delete(Connection con, DatabaseScript script, long pk, Class type, Set pkSet, SqlStore store) throws SQLException {
		// The map stored under pk is removed as a HashMap, whatever type was passed.
		makeMapPersistor().delete(con, script, pk, hashMapClass != null ? hashMapClass : (hashMapClass = classForName("java.util.HashMap")), pkSet, store);
	}
	
	//--------------------------------------------------------------------------	
	//  private methods
	//--------------------------------------------------------------------------
	
	private final Map convertToMap(Object variable) throws NestedSQLException {
		// Only the fields PublicFieldFinder returns are saved; after a round trip other fields
		// hold whatever the no-argument constructor gave them.
		Set fields = PublicFieldFinder.getVariableFields(variable.getClass());
		Map fieldMap = new HashMap();		
		try {
			Iterator it = fields.iterator();
			while (it.hasNext()) {
				Field field = (Field)it.next();
				// Field.get boxes primitive values, so the map holds only objects.
				fieldMap.put(field.getName(), field.get(variable));
			}
		} catch (Exception e) {
			throw new NestedSQLException(e);
		}		
		return fieldMap;		
	}
	
	
	//--------------------------------------------------------------------------
	//  persistance object creation
	//--------------------------------------------------------------------------
			
	private final PersistanceStrategy makeMapPersistor() {
		return new MapPersistor(tv);
	}
	
	/**
	 * Subclasses can override this to read with a different persistor; by default reading uses the
	 * same MapPersistor as writing.
	 */
	protected PersistanceStrategy makeMapPersistorForFind() {
		return makeMapPersistor();
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an Error, so the cached-field expressions need
	 * no try block.
	 */
	static Class classForName(String disp) {
		try {
			return Class.forName(disp);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	public VariableStrategy(TableValidator tv) {
		this.tv = tv;
	}
}
