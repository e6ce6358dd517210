package com.dratetro.workgroup.remoting;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClassLoaderSpi;

/**
 * An RMI class loader provider that delegates all loading to the
 * default provider and annotates classes with the codebase taken
 * from the "java.rmi.server.codebase" property. Arrays of primitives
 * get no annotation, and a special sentinel class gets a magic
 * annotation so that installation can be detected.
 */
public class NonPreferredRemoteClassLoaderSpi extends RMIClassLoaderSpi
{
  /**
   * Returns the class loader for the given codebase URL path.  Calls are
   * delegated to RMIClassLoader's default provider instance.
   *
   * @param codebase The class loader's codebase URL path.
   * @return The class loader.
   * @throws MalformedURLException if path does not contain a URL
   *   with a valid protocol and host portions.
   */
  public ClassLoader getClassLoader( String codebase )
    throws MalformedURLException
  {
    return RMIClassLoader.getDefaultProviderInstance().getClassLoader( codebase );
  }

  /**
   * Reads the codebase used for annotations from the
   * "java.rmi.server.codebase" system property, trimmed of leading and
   * trailing spaces, or null if the value of the property is null or
   * zero length.
   */
  public static void loadCodebaseFromProperty()
  {
    String codebase = System.getProperty( "java.rmi.server.codebase" );
    if ( null != codebase )
    {
      codebase = codebase.trim();
      // An empty or all-blank property is stored as null, meaning no annotation.
      codebase = ( 0 < codebase.length() ) ? codebase : null;
    }
    s_codebase = codebase;
  }
    
  /**
   * Returns whether the installed class loader spi is this one.
   *
   * @return <code>true</code> if this provider is installed as
   * <code>RMIClassLoaderSpi</code>, else <code>false</code>
   */
  public static boolean isInstalled()
  {
    // Only this provider hands back the magic annotation for the sentinel class.
    final String magicAnnotation = RMIClassLoader.getClassAnnotation( MagicClass.class );
    // Only this provider returns the sentinel annotation for MagicClass, so getting it back proves
    // this provider is the one RMIClassLoader uses.
    return null != magicAnnotation && magicAnnotation.equals( MagicClass.ANNOTATION );
  }

  /**
   * Returns the codebase loaded from the "java.rmi.server.codebase"
   * system property as the annotation of the class. Arrays of
   * primitives, of any depth, get no annotation, and the sentinel
   * class gets the magic annotation.
   */
  public String getClassAnnotation( final Class cl )
  {
    if ( cl == MagicClass.class )
    {
      return MagicClass.ANNOTATION;
    }

    final String name = cl.getName();
    final int nameLength = name.length();
    // Array class names begin with '[' for each dimension, then 'L' for an object element type or
    // a single letter for a primitive one.
    if ( nameLength > 0 && name.charAt( 0 ) == '[' )
    {
      int i;
      for ( i = 1; nameLength > i && name.charAt( i ) == '['; ++i )
      {
      }
      // For example "[[I" stops at 'I' and gets null, while "[Ljava.lang.String;" stops at 'L' and
      // gets the codebase.
      if ( nameLength > i && name.charAt( i ) != 'L' )
      {
        // An array of primitives, such as [[I, gets no codebase annotation.
        return null;
      }
    }
    return s_codebase;
  }

  /**
   * Loads a class that may be at a given location
   *
   * @param codebase The codebase URL path where the class is located
   * @param name     The name of the class to load
   * @return The loaded class
   * @throws MalformedURLException  if the path contains an
   *                                invalid URL
   * @throws ClassNotFoundException if the class is not
   *                                found.
   */
  public Class loadClass( final String codebase, final String name, final ClassLoader defaultLoader )
    throws MalformedURLException, ClassNotFoundException
  {
    return RMIClassLoader.getDefaultProviderInstance().loadClass(codebase, name, defaultLoader);
  }

  /**
   * Loads a dynamic proxy class that may be available at a given location
   *
   * @param codebase   The codebase URL path where the class is located
   * @param interfaces Names of the interfaces as would be returned
   *                   from Class.getInterfaces().
   * @return The loaded class
   * @throws MalformedURLException  if the path contains an
   *                                invalid URL
   * @throws ClassNotFoundException if the class is not
   *                                found.
   */
  public Class loadProxyClass( final String codebase, final String[] interfaces, final ClassLoader defaultLoader )
    throws MalformedURLException, ClassNotFoundException
  {
    return RMIClassLoader.getDefaultProviderInstance().loadProxyClass(codebase, interfaces, defaultLoader);
  }

  
  /**
   * Returns the codebase loaded from the "java.rmi.server.codebase"
   * system property, whatever the given class loader is.
   */
  protected String getClassAnnotation( final ClassLoader loader )
  {
    return s_codebase;
  }

  
  final private static class MagicClass
  {
    /**
     * A sentinel value only compared with itself; it is never used as a location.
     */
    final static String ANNOTATION = "http://abracadabra/";

    private MagicClass()
    {
      // Never constructed; only the class object is used as the sentinel.
      assert false;
    }
  }

  private static String s_codebase;

  /**
   * The codebase is read once when the class loads; later changes to the property need an explicit
   * loadCodebaseFromProperty call.
   */
  static
  {
    loadCodebaseFromProperty();
  }
}
