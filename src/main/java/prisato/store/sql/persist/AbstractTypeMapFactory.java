/*
 * Builds the lookup table that maps a Java type to the database handler object for values of that
 * type. makeMap fills standard entries for the wrapper, date, time, big number, byte array and
 * primitive types. Each handler comes from an abstract make method that a subclass supplies. It
 * then calls addCustom so the subclass can add further entries. Class objects for the
 * non-primitive keys are loaded by name on first use and cached in static fields shared by every
 * subclass.
 */
package prisato.store.sql.persist;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTypeMapFactory {
	/**
	 * Creates and returns the map needed to associate java types to their corresponding database type handlers. 
	*/
	public Map makeMap() {
		final Map map = new HashMap();
		  
		// Each key is taken from its static cache field, or loaded once with Class.forName and
		// stored, so later calls to makeMap skip the lookup.
		map.put( stringClass != null ? stringClass : ( stringClass = loadClass( "java.lang.String" ) ), makeStringHandler() );
		map.put( characterClass != null ? characterClass : ( characterClass = loadClass( "java.lang.Character" ) ), makeCharacterHandler() );
		map.put( booleanClass != null ? booleanClass : ( booleanClass = loadClass( "java.lang.Boolean" ) ), makeBooleanHandler() );
		map.put( doubleClass != null ? doubleClass : ( doubleClass = loadClass( "java.lang.Double" ) ), makeDoubleHandler() );
		map.put( floatClass != null ? floatClass : ( floatClass = loadClass( "java.lang.Float" ) ), makeFloatHandler() );
		map.put( integerClass != null ? integerClass : ( integerClass = loadClass( "java.lang.Integer" ) ), makeIntegerHandler() );
		map.put( longClass != null ? longClass : ( longClass = loadClass( "java.lang.Long" ) ), makeLongHandler() );
		map.put( shortClass != null ? shortClass : ( shortClass = loadClass( "java.lang.Short" ) ), makeShortHandler() );
		map.put( utilDateClass != null ? utilDateClass : ( utilDateClass = loadClass( "java.util.Date" ) ), makeUtilDateHandler() );
		map.put( sqlDateClass != null ? sqlDateClass : ( sqlDateClass = loadClass( "java.sql.Date" ) ), makeSqlDateHandler() );
		map.put( sqlTimeClass != null ? sqlTimeClass : ( sqlTimeClass = loadClass( "java.sql.Time" ) ), makeTimeHandler() );
		map.put( sqlTimestampClass != null ? sqlTimestampClass : ( sqlTimestampClass = loadClass( "java.sql.Timestamp" ) ), makeTimeStampHandler() );
		map.put( bigDecimalClass != null ? bigDecimalClass : ( bigDecimalClass = loadClass( "java.math.BigDecimal" ) ), makeBigDecimalHandler() );
		map.put( bigIntegerClass != null ? bigIntegerClass : ( bigIntegerClass = loadClass( "java.math.BigInteger" ) ), makeBigIntegerHandler() );
		// "[B" is the JVM binary name for byte[], which is why the array key is loaded by this
		// name rather than through a class literal.
		map.put( byteArrayClass != null ? byteArrayClass : ( byteArrayClass = loadClass( "[B" ) ), makeByteArrayHandler() );
		map.put( byteClass != null ? byteClass : ( byteClass = loadClass( "java.lang.Byte" ) ), makeByteHandler() );
	  
		// Primitive Class objects differ from their wrappers, so int.class and Integer do not
		// match as keys. Each primitive needs its own entry, built by calling the same make method
		// again.
		map.put( boolean.class, makeBooleanHandler() );
		map.put( char.class, makeCharacterHandler() );
		map.put( byte.class, makeByteHandler() );
		map.put( double.class, makeDoubleHandler() );
		map.put( float.class, makeFloatHandler() );
		map.put( int.class, makeIntegerHandler() );
		map.put( long.class, makeLongHandler() );
		map.put( short.class, makeShortHandler() );	  
	  
	    // addCustom runs last, so a custom entry with an existing key replaces the standard
	    // handler, because HashMap.put overwrites.
	    addCustom( map );
		
		return map;
	}
	
	
	/**
	 * Override this method and add custom handlers to the passed map as required for non-standard data types.  It is up
	 * to the programmer to write the additional handlers and add them to the passed in map.
	 */
	protected abstract void addCustom( Map map );
	  
	/**
	 * Null until makeMap first resolves each class.
	 */
	private static Class stringClass, characterClass, booleanClass, doubleClass, floatClass,
	                     integerClass, longClass, shortClass, utilDateClass, sqlDateClass, sqlTimeClass,
	                     sqlTimestampClass, bigDecimalClass, bigIntegerClass, byteArrayClass, byteClass;
	  
	protected abstract Object makeShortHandler();


	protected abstract Object makeUtilDateHandler();
	
	protected abstract Object makeSqlDateHandler();
	
	protected abstract Object makeTimeHandler();
	
	protected abstract Object makeTimeStampHandler();
	
	protected abstract Object makeBigDecimalHandler();
	
	protected abstract Object makeBigIntegerHandler();
	
	protected abstract Object makeByteArrayHandler();
	
	protected abstract Object makeByteHandler();
	
	protected abstract Object makeDoubleHandler();
	
	protected abstract Object makeFloatHandler();
	
	protected abstract Object makeIntegerHandler();
	
	protected abstract Object makeLongHandler();

	protected abstract Object makeBooleanHandler();

    protected abstract Object makeCharacterHandler();

    protected abstract Object makeStringHandler();

	/**
	 * Turns the checked ClassNotFoundException into an Error, so callers of makeMap need no throws
	 * clause.
	 */
	static Class loadClass( String className ) {
		try {
			return Class.forName( className );
		} 
		catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
