/*
 * Picks the Translator that writes a value or type to XML and reads it back. Both public entry
 * points turn a value into its class and pass it to one of two private chains: one for
 * public-field members, which also recognises byte arrays, and a general one. Each chain tries
 * findCommonTranslator first. It then tests for AlwaysSerialized, for public-field types and for
 * Serializable, and throws IllegalArgumentException when nothing matches. The Class objects used
 * in these tests are loaded by name on first use and cached in static fields.
 */
package prisato.xml.five_zero_converter.translator;

import prisato.store.sql.persist.PersistanceStrategyFactory;

import java.util.Collections;
import java.util.Map;

/**
 * <p>Not instantiable.</p>
 * <p>Finds the translator used to write a type to xml and read it back.
 * </p>
 *
 */
public class TranslatorUtil
{

  /**
   * Maps known types to their translators.
   */
  private static final Map typeToXmlPersistor=
      Collections.
      unmodifiableMap( new XmlTypeMapFactory().makeMap() );

  /**
   * Class references, loaded by name on first use.
   */
  private static Class
                  alwaysSerializedType,
                  serializableType,
                  byteArrayType,
                  timeZoneType,
                  listType,
                  sortedSetType,
                  setType,
                  sortedMapType,
                  mapType,
                  sortOrderType;



  //Returns a non-null Translator
  public static Translator findPersistor(
      Object value, boolean forPublicField, boolean forVariable)
  {
    // forVariable is passed on unchanged; it only decides whether an array gets an ArrayTranslator
    // as a whole or is looked up by its component type.
    if ( forPublicField )
    {
      return findPersistorForPublicField( value, forVariable );
    }
    else
      return findPersistor( value, forVariable );
  }


  //Returns a non-null Translator
  private static final Translator findPersistor(
      Object value, boolean forVariable)
  {
    // A null value has no class to inspect, so it gets a NullTranslator instead of the class
    // lookup.
    if ( value == null )
      return new NullTranslator();
    else
      return findPersistorPossiblyForVariable(
              value.getClass(), forVariable );
  }

  //Returns a non-null Translator
  private static final Translator findPersistorForPublicField(
      Object value, boolean forVariable)
  {
    if ( value == null )
      return new NullTranslator();
    else
      return findPersistorForPublicField(
              value.getClass(), forVariable );
  }

  //Returns a non-null Translator
  public static Translator findPersistor(
        Class type, boolean forPublicField )
  {
    // In the public-field branch the flag passed on as forVariable is true, so an int[] reaches
    // ArrayTranslator, while a byte[] is caught earlier by the byte-array check.
    if ( forPublicField )
      return findPersistorForPublicField( type, forPublicField );
    else return findPersistorPossiblyForVariable( type, false );
  }


  //Returns a non-null Translator
  private static final Translator findPersistorPossiblyForVariable(
      Class type, boolean forVariable )
  {
    Translator p = findCommonTranslator( type, forVariable );
    if ( p != null )
      return p;
    // Each cached Class field is loaded by the ternary on first use and reused afterwards.
    // AlwaysSerialized is tested before public fields, so a type that has public fields and is
    // also AlwaysSerialized is still serialized.
    if((alwaysSerializedType!=null?alwaysSerializedType:(alwaysSerializedType=loadClass("flux.AlwaysSerialized"))).isAssignableFrom(type))
      return new SerializeTranslator();
    else if ( PersistanceStrategyFactory.hasPublicFields( type ) )
      return new PublicFieldTranslator();
    else if((serializableType!=null?serializableType:(serializableType=loadClass("java.io.Serializable"))).isAssignableFrom(type))
      return new SerializeTranslator();
    // Reached when the type is not a common type, not AlwaysSerialized, has no public fields and
    // is not Serializable.
    throw new IllegalArgumentException( type +
                                        " is not supported." );
  }

  private static final Translator findPersistorForPublicField(
          Class propertyType, boolean forVariable )
  {
    if ( propertyType == null )
      return new NullTranslator();
    // This test runs before findCommonTranslator, so a byte[] gets ByteArrayTranslator even when
    // forVariable would otherwise give it an ArrayTranslator.
    if((byteArrayType!=null?byteArrayType:(byteArrayType=loadClass("[B"))).isAssignableFrom(propertyType))
      return new ByteArrayTranslator();
    Translator p = findCommonTranslator( propertyType, forVariable );
    if ( p != null )
      return p;
    if((alwaysSerializedType!=null?alwaysSerializedType:(alwaysSerializedType=loadClass("flux.AlwaysSerialized"))).isAssignableFrom(propertyType))
      return new SerializeTranslator();
    else if ( PersistanceStrategyFactory.hasPublicFields( propertyType ) )
      return new PublicFieldTranslator();
    else if((serializableType!=null?serializableType:(serializableType=loadClass("java.io.Serializable"))).isAssignableFrom(propertyType))
      return new SerializeTranslator();
    throw new IllegalArgumentException( propertyType +
                                        " is not supported." );
  }

  /**
   * Returns null or a non-null Object.
   */
  private static final Translator findCommonTranslator(
      Class type, boolean forVariable )
  {
    // Reached only when a null Class is passed in, for example through the public
    // findPersistor(Class, boolean) with false.
    if ( type == null )
      return new NullTranslator();

    if ( forVariable && type.isArray() )
    {
      return new ArrayTranslator();
    }

    // For a non-variable array the element type decides, so String[] is looked up as String.
    if ( type.isArray() )
      type = type.getComponentType();

    // The map matches exact classes only; assignable types such as TimeZone and the collections
    // are tested below.
    if ( typeToXmlPersistor.containsKey( type ) )
    {
      // Translators from the map are shared instances returned to every caller, while the branches
      // below build a new one on each call.
      return (Translator)typeToXmlPersistor.get( type );
    }
    if((timeZoneType!=null?timeZoneType:(timeZoneType=loadClass("java.util.TimeZone"))).isAssignableFrom(type))
    {
      return new TimeZoneTranslator();
    }
    if((listType!=null?listType:(listType=loadClass("java.util.List"))).isAssignableFrom(type))
    {
      return new CollectionTranslator(
          CollectionTranslator.LIST);
    }

    // SortedSet must be tested before Set, and SortedMap before Map, because a TreeSet is also a
    // Set and would otherwise get the plain SET translator.
    if((sortedSetType!=null?sortedSetType:(sortedSetType=loadClass("java.util.SortedSet"))).isAssignableFrom(type))
    {
      return new CollectionTranslator(
          CollectionTranslator.SORTED_SET);
    }

    if((setType!=null?setType:(setType=loadClass("java.util.Set"))).isAssignableFrom(type))
    {
      return new CollectionTranslator(
          CollectionTranslator.SET);
    }

    if ( (sortedMapType!=null?sortedMapType:(sortedMapType=loadClass("java.util.SortedMap"))).isAssignableFrom( type ) )
      return new MapTranslator( "sorted-map" );

    if ( (mapType!=null?mapType:(mapType=loadClass("java.util.Map"))).isAssignableFrom( type ) )
      return new MapTranslator( "map" );

    if ( (sortOrderType!=null?sortOrderType:(sortOrderType=loadClass("flux.file.SortOrder"))).isAssignableFrom( type ) )
      return new SortOrderTranslator();

    // Null tells the callers to go on to the AlwaysSerialized, public-field and Serializable
    // tests.
    return null;
  }

  /**
   * @param propertyType Class
   * @return boolean
   */
  public static boolean knownType(Class propertyType)
  {
    // Only exact map keys and TimeZone subtypes count as known here; the collections, maps and
    // arrays handled by findCommonTranslator do not.
    if (!typeToXmlPersistor.containsKey(propertyType))
      return (timeZoneType!=null?timeZoneType:(timeZoneType=loadClass("java.util.TimeZone"))).isAssignableFrom(propertyType);
    else
      return true;
  }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException ex)
    {
      // A missing class is rethrown as an unchecked Error, so the lazy lookups above can call this
      // inline without declaring an exception.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  private TranslatorUtil()  // not instantiable
  {
  }

}
