/*
 * Holds per-database overrides read from a Properties object: keys ending ".TYPE" remap JDBC type
 * codes, keys starting with CONNECTION_INIT supply SQL to run on each new connection, and all
 * other keys give table names, column names and column types. Static tables map JDBC type codes to
 * SQL type names and to default size suffixes. Column calls into this class for its names and DDL
 * types, and initializeConnection runs the init SQL in numeric order.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.logging.messages.SystemMessages;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class DatabaseInfo {
		
	/**
	 * Maps JDBC type codes to SQL type names; remapTypes also searches it by name to go from a
	 * name back to a code.
	 */
	private static final Map sqlToSql;
	/**
	 * Static, so a type remap recorded by any DatabaseInfo instance affects every instance.
	 */
	private static final Map typeToType = new HashMap();
	
	private static final Map suffix;
	private Map sqlToDriver = new HashMap();
	
	/**
	 * Keys and values are stored upper-cased, so lookups must upper-case their keys as well.
	 */
	private Properties databaseMapping;
	/**
	 * Init SQL statements in the order they run, filled in by overrideDatabaseMappings.
	 */
	private List connectionInitializationSql= new LinkedList();
	
	/**
	 * Tries three sources in order: the "TABLE.COLUMN" key, then the bare type-name key such as
	 * VARCHAR, then the default type name plus its default suffix. For example, with no properties
	 * a VARCHAR column gives VARCHAR(128); with VARCHAR=TEXT it gives TEXT and no suffix is added.
	 */
	public synchronized String getMappedColumnType(String column, int type) {
		String result=this.databaseMapping.getProperty(column.toUpperCase());
		if (result!=null) {
			// Configured types may carry surrounding whitespace
			result=result.trim();
			return result;
		}
		
		String columnType=mapSqlIntegerToString(type);
		result=databaseMapping.getProperty(columnType);
		
		if (result!=null) {
			result=result.trim();
			return result;
		}
		
		Integer integerType=new Integer(type);
		columnType=(String) this.sqlToDriver.get(integerType);
		if (columnType==null) {
			columnType=mapSqlIntegerToString(type);
		} 
		String defaultSuffix=(String) this.suffix.get(integerType);
		if (defaultSuffix!=null) {
			return columnType+defaultSuffix;
		} else {
			return columnType;
		}
	}
	
	/**
	 * Returns the remapped code when a ".TYPE" property was given for this type, and the original
	 * code otherwise.
	 */
	public synchronized int getMappedSqlType(int originalType) {				
		Integer integer=new Integer(originalType);
		if (typeToType.containsKey(integer)) {
			return ((Integer) typeToType.get(integer)).intValue();
		}
        return originalType;
	}

	/**
	 * Looks up "TABLE.NAME", for example CLUSTER.NAME; the result is upper-cased whether or not an
	 * override exists.
	 */
	public synchronized String getMappedTableName(String name)
	{	

		String newName = databaseMapping.getProperty(name.toUpperCase() + ".NAME");

		if (newName == null)
		{
			return name.toUpperCase();
		}
		else
		{
			return newName.toUpperCase();
		}
	}

	/**
	 * Looks up a key such as CLUSTER.HEARTBEAT.NAME and upper-cases the result in both cases.
	 */
	public synchronized String getMappedColumnName(String tableName, String columnName) {
		String propName = (tableName + "." + columnName + ".NAME").toUpperCase();
		String remap = databaseMapping.getProperty(propName);

		if (remap == null) {
			return columnName.toUpperCase();
		} else {
			return remap.toUpperCase();
		}
	}


	/**
	 * Runs each init statement in stored order and closes it afterwards; the first failure stops
	 * the loop.
	 */
	public void initializeConnection(Connection con) throws SQLException
	{
		PreparedStatement ps = null;
		Iterator it = connectionInitializationSql.iterator();

		while (it.hasNext()) {
			String sql = (String)it.next();
			
			try
			{
				ps = con.prepareStatement(sql);
				ps.execute();
			}
			catch (SQLException e)
			{
				// The rethrown exception carries the original message with the failing SQL
				// appended.
				throw new SQLException(e.getMessage() + ". SQL = " + sql);
			}
			finally
			{
				if (ps != null) {
					ps.close();
					ps = null;
				}
			}
		}
	}

    static {
        HashMap temp = new HashMap();
        
        temp.put(new Integer(3), "NUMERIC");
        temp.put(new Integer(Types.BIT), "BIT");
        temp.put(new Integer(Types.VARBINARY), "VARBINARY");
        temp.put(new Integer(91), "DATE");

        temp.put(new Integer(8), "DOUBLE");
        temp.put(new Integer(Types.FLOAT), "FLOAT");
        temp.put(new Integer(Types.INTEGER), "INTEGER");
        temp.put(new Integer(Types.BIGINT), "BIGINT");
        temp.put(new Integer(Types.SMALLINT), "SMALLINT");
        temp.put(new Integer(Types.VARCHAR), "VARCHAR");
        temp.put(new Integer(Types.TIME), "TIME");

        temp.put(new Integer(93), "TIMESTAMP");		

        temp.put(new Integer(Types.BLOB), "BLOB");
        temp.put(new Integer(Types.CLOB), "CLOB");

        // Wrapped as unmodifiable so the shared static tables cannot change after class
        // initialization.
        sqlToSql = Collections.unmodifiableMap(temp);
        
        /*
         * Binary, varchar, and numeric types need a size attribute.
         */

        temp = new HashMap();
        // Size suffixes used by getMappedColumnType only when no override applies; for example,
        // VARCHAR becomes VARCHAR(128).
        temp.put(new Integer(3), "(9, 2)");
        temp.put(new Integer(Types.VARBINARY), "(1024)");
        temp.put(new Integer(Types.VARCHAR), "(128)");
        suffix = Collections.unmodifiableMap(temp);
    }

	/**
	 * Returns null for any type code that is not in the table.
	 */
	public static String mapSqlIntegerToString(int type) {
		return (String) sqlToSql.get(new Integer(type));
	}
	
	/**
	 * Sends each property to one of three places. For example, "blob.type=longvarbinary" goes to
	 * remapTypes, "connection_init.2" goes to the ordered init-SQL map, and "cluster.name=engines"
	 * is stored as CLUSTER.NAME=ENGINES.
	 */
	private final void overrideDatabaseMappings(Properties override, Logger log) 
		throws SQLException {

		Map initSqlTemp = new TreeMap(new InitialSqlComparator());
		Iterator it = override.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();

			String key = ((String)entry.getKey()).toUpperCase();
			// Values are upper-cased too, except init SQL text, which is kept as given.
			String value  = ((String)entry.getValue()).toUpperCase();
			
			if (key.endsWith(".TYPE")) {
				if (key!=value) log.finest(
						SystemMessages.remappingJavaSqlTypes(key, value));
				
				remapTypes(key, value);
			} else if(key.startsWith(CONNECTION_INIT)) {				
				// Init SQL keeps its original case; only the key is upper-cased.
				initSqlTemp.put(key, (String)entry.getValue());
			} else {
				if (key!=value) log.finest(
					SystemMessages.remappingDatabaseTypesFromPropsFile(
							key, value));
				
				databaseMapping.put(key, value);
			}
		}

		// Added only after all properties are read, so the run order follows InitialSqlComparator
		// and not the iteration order of the Properties object.
		this.connectionInitializationSql.addAll(initSqlTemp.values());
	}
	
	private static Map masterTypeMap;
	/**
	 * On first use, builds a cached map from the name of every public static final field of
	 * java.sql.Types to its Integer value, found by reflection.
	 */
	private final static Map getMasterTypeMap() throws SQLException {
		if (masterTypeMap==null) {
			masterTypeMap=new HashMap();
			Class c=sqlTypesClass!=null?sqlTypesClass:(sqlTypesClass=classForName("java.sql.Types"));
             Field[] f = c.getFields();
             for (int i = 0; i < f.length; i++) {
                 int mod = f[i].getModifiers();
                 if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && Modifier.isFinal(mod)) {
                     try {
                   		masterTypeMap.put(f[i].getName(), f[i].get(sqlTypesClass!=null?sqlTypesClass:(sqlTypesClass=classForName("java.sql.Types"))));
                     } catch (Exception e) {
                         throw new SQLException(e.getMessage());
                     }
                 }
             }       		
		}
		
		return masterTypeMap;
	}
	
	/**
	 * For example, the key "BLOB.TYPE" takes its first token, BLOB, and finds the matching code in
	 * sqlToSql; the value must name a java.sql.Types constant. If either lookup fails, an
	 * SQLException is thrown.
	 */
	private final void remapTypes(String key, String value) throws SQLException {
		StringTokenizer	st = new StringTokenizer(key,".");
		String type = st.nextToken();

		Integer	originalType = null;

		Iterator it = sqlToSql.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry=(Map.Entry) it.next();
			if (((String) entry.getValue()).equals(type)) {
				originalType=(Integer) entry.getKey(); 
				break;
			}
		}

		if (originalType==null) {
			throw new SQLException(ErrorMessages.makeIllegalTypeRemap(key));
		}

		Integer	remapType = (Integer)getMasterTypeMap().get(value.toUpperCase());

		if (remapType != null) {			
			this.typeToType.put(originalType, remapType);
		} else {
			throw new SQLException(ErrorMessages.makeIllegalTypeRemap(key, value));
		}
	}
	
	public static final String CONNECTION_INIT="CONNECTION_INIT";
	
	/**
	 * Puts the bare CONNECTION_INIT key first and then orders the other keys by the integer after
	 * the first dot, so CONNECTION_INIT.2 comes before CONNECTION_INIT.10. Keys that compare as 0,
	 * such as .1 and .01, count as one TreeMap key. If the text after the dot is not an integer,
	 * Integer.valueOf throws NumberFormatException.
	 */
	public static class InitialSqlComparator implements Comparator {
		
		public int compare(Object o1, Object o2) {		
			String name1=(String) o1;
			String name2=(String) o2;
			
			if (name1.equalsIgnoreCase(name2)) {
				return 0;
			}
			
			if (name1.equalsIgnoreCase(CONNECTION_INIT)) {
				return -1;
			}

			if (name2.equalsIgnoreCase(CONNECTION_INIT)) {
				return 1;
			}
			
			Integer number1=Integer.valueOf(name1.substring(name1.indexOf(".")+1));
			Integer number2=Integer.valueOf(name2.substring(name2.indexOf(".")+1));
			
			return number1.compareTo(number2);
		}
	}
	
	private static Class	sqlTypesClass;	
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Null properties leave every mapping at its default; an invalid type remap is wrapped in an
	 * EngineException.
	 */
	public DatabaseInfo(Properties databaseProperties, Logger log) throws EngineException { 
		this.sqlToDriver=new HashMap();
		this.databaseMapping = new Properties();
		try {
			if (databaseProperties!=null) {
				overrideDatabaseMappings(databaseProperties, log);
			}
		} catch (SQLException e) {
			throw new EngineException(e);
		}
	}
}
