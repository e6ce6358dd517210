package com.dratetro.workgroup.remoting;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.AbstractConfiguration;
import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.config.ConfigurationFile;
import net.jini.config.NoSuchEntryException;

/**
 * Implements the interface for {@link Configuration} to yield a set of
 * overridden individual entries of a {@link Configuration}. The overriding
 * {@link Configuration} may be null.  If the overriding {@link Configuration}
 * is null or it does not contain an entry, then the entry passed to
 * the {@link #put put} method will be returned instead.  If the overriding
 * configuration has an entry, then the entry from the overriding configuration
 * will be returned instead.
 * <p/>
 * Also supports an interface for installing an entry already encoded in
 * simple storage.
 */
public class JiniConfiguration extends AbstractConfiguration
{
  /**
   * Builds a configuration with no overriding configuration, so every entry comes only from values
   * registered through put.
   */
  public static JiniConfiguration makeInstance()
  {
    return new JiniConfiguration(null);
  }

  /**
   * Builds a configuration overridden by the standard Jini configuration file when one exists and
   * is readable. A file that fails to load is logged and treated as absent, so the caller always
   * gets an instance.
   */
  public static JiniConfiguration makeStandardInstance()
  {
    Configuration cfgFile;
    if (JiniConfigurationProvider.isStandardConfigurationSpecified())
    {
      try
      {
        cfgFile = JiniConfigurationProvider.getStandardConfiguration();
      }
      catch (Exception e)
      {
        final String msg = "Could not load the Jini configuration file.";
        s_logger.log(Level.WARNING, msg, e);
        cfgFile = null;
      }
    }
    else
    {
      cfgFile = null;
    }
    return new JiniConfiguration(cfgFile);
  }

  /**
   * Returns a description of this object.
   *
   * @return A description of this object.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(getClass().getName());
    sb.append("@" + Long.toHexString(hashCode()));
    if (null != m_config)
    {
      sb.append("[settings overridden by " + m_config.toString() + "]");
    }
    return sb.toString();
  }

  /**
   * {@inheritDoc}
   */
  protected Object getEntryInternal(final String component,
                                    final String name,
                                    final Class type,
                                    final Object data)
    throws ConfigurationException
  {
    if (null == component)
    {
      throw new NullPointerException("component");
    }
    if (null == name)
    {
      throw new NullPointerException("name");
    }
    if (null == type)
    {
      throw new NullPointerException("type");
    }
    // Precedence: an entry in the overriding configuration wins over both the daemon serviceID
    // rule and the values registered through put.
    Object rv = null;
    if (null != m_config)
    {
      rv = getEntryFromJiniConfig(component, name, type, data);
    }

    // A null from the overriding configuration means it lacked the entry or failed to give it, so
    // the lookup falls back to this object's own values.
    if (null == rv)
    {
      // See the docs for setDaemon for an explanation.
      if (m_isDaemon && name.equals("serviceID") && type.equals(File.class))
      {
        rv = getDaemonServiceIDEntry(component, name, type);
      }
      else
      {
        rv = getEntryFromMap(component, name, type);
      }
    }
    else
    {
      final String sEmbeddedConfig =
        m_config.getClass().equals(ConfigurationFile.class) ?
          "Jini configuration file " : "Embedded configuration ";
      s_logger.config(sEmbeddedConfig + " entry " + describeEntry(component, name, rv.getClass())
        + " will override settings in code.");
    }

    // AbstractConfiguration expects primitive results wrapped in Primitive; returning a bare
    // wrapper object for a primitive type would be rejected as the wrong type.
    if (null != rv)
    {
      if (type.isPrimitive())
      {
        rv = new Primitive(rv);
      }
    }
    return rv;
  }

  /**
   * Returns null instead of throwing when the overriding configuration lacks the entry or reports
   * an error, so the caller can fall back to the map.
   */
  private Object getEntryFromJiniConfig(final String component,
                                        final String name,
                                        final Class type,
                                        final Object data)
  {
    assert null != m_config;
    Object rv;
    try
    {
      // A primitive type cannot take null as a default, so NO_DEFAULT is passed and a missing
      // entry surfaces as NoSuchEntryException. Reference types get null back when missing.
      final Object defaultValue = type.isPrimitive() ? Configuration.NO_DEFAULT : null;
      rv = m_config.getEntry(component, name, type, defaultValue, data);
    }
    catch (NoSuchEntryException e)
    {
      s_logger.fine("Configuration file did not specify " + describeEntry(component, name, type));
      rv = null;
    }
    catch (ConfigurationException e)
    {
      s_logger.warning("A configuration error occurred for entry " + describeEntry(component, name, type)
        + ". [" + e + "]");
      rv = null;
    }
    return rv;
  }

  /**
   * See {@link #setDaemon}
   */
  private File getDaemonServiceIDEntry(final String component,
                                       final String name,
                                       final Class type)
    throws ConfigurationException
  {
    assert m_isDaemon;
    assert name.equals("serviceID");
    try
    {
      // Each component gets its own serviceID file, named for example "reggie.serviceID" for
      // component "reggie".
      return JiniConfigUtility.getInstanceJiniAppDataConfigFile(component + ".serviceID");
    }
    catch (Exception e)
    {
      final String msg = "Could not get state directory.";
      s_logger.severe(msg + System.getProperty("line.separator") + "[" + e.toString() + "]");
      // Unlike other lookups, a failure here is raised rather than passed over, because no map
      // entry would stand in for the daemon's state file.
      throw new ConfigurationException(msg, e);
    }
  }

  /**
   * Throws NoSuchEntryException when nothing was put under the key, which lets the caller's
   * default value apply.
   */
  private Object getEntryFromMap(final String component,
                                 final String name,
                                 final Class type)
    throws ConfigurationException
  {
    final Object o = this.get(component, name);
    if (null == o)
    {
      throw new NoSuchEntryException("Entry not found for " + describeEntry(component, name, type));
    }
    verifyType(component, name, type, o);
    return o;
  }

  /**
   * Verifies that the passed in object is of an appropriate type for the passed in descriptor values.
   *
   * @param component The entry's component.
   * @param name      The entry's name.
   * @param type      The identified class.
   * @param o         The object in question.
   * @throws ConfigurationException If the types aren't compatible.
   */
  private void verifyType(final String component,
                          final String name,
                          final Class type,
                          final Object o)
    throws ConfigurationException
  {
    boolean bCompatible;
    // A primitive type matches only its exact wrapper class, so an Integer is refused for long
    // even though the value would fit.
    if (type.isPrimitive())
    {
      final Class wrapperClass = getWrapperClassFromPrimitive(type);
      bCompatible = o.getClass().equals(wrapperClass);
    }
    else
    {
      bCompatible = type.isAssignableFrom(o.getClass());
    }
    if (!bCompatible)
    {
      throw new ConfigurationException("Wrong type " + o.getClass().getName() + " for entry "
        + describeEntry(component, name, type));
    }
  }

  /**
   * Maps each of the eight primitive classes to its wrapper class. Any other class, including
   * void, gets an IllegalArgumentException.
   */
  private Class getWrapperClassFromPrimitive(final Class primitiveClass)
  {
    Class rv;
    if (primitiveClass.equals(int.class))
    {
      rv = Integer.class;
    }
    else if (primitiveClass.equals(long.class))
    {
      rv = Long.class;
    }
    else if (primitiveClass.equals(float.class))
    {
      rv = Float.class;
    }
    else if (primitiveClass.equals(double.class))
    {
      rv = Double.class;
    }
    else if (primitiveClass.equals(boolean.class))
    {
      rv = Boolean.class;
    }
    else if (primitiveClass.equals(char.class))
    {
      rv = Character.class;
    }
    else if (primitiveClass.equals(byte.class))
    {
      rv = Byte.class;
    }
    else
    {
      if (!primitiveClass.equals(short.class))
      {
        throw new IllegalArgumentException("Expected primitive class.");
      }
      rv = Short.class;
    }
    return rv;
  }

  /**
   * Returns the value associated with the specified key (less component), or
   * <code>null</code> if no such value exists.
   *
   * @param component The component for the lookup.
   * @param name      The name for the lookup.
   * @return The object whose key is the component.name string.
   */
  private Object get(final String component, final String name)
  {
    return m_map.get(getKey(component, name));
  }

  /**
   * Associates the specified value with the specified componet.name. If the map
   * previously contained a mapping for this key, the old value is replaced.
   *
   * @param component The component.
   * @param name      The name.
   * @param o         The object to store.
   */
  public void put(final String component, final String name, final Object o)
  {
    // Null is refused because getEntryFromMap treats a null lookup result as a missing entry.
    if (null == o)
    {
      throw new NullPointerException("o");
    }
    m_map.put(getKey(component, name), o);
  }

  /**
   * The default use of AbstractConfiguration is not suited for a daemon
   * process.  As such special logic needs to be added to the getEntryInternal
   * method, which requires a flag meaning "we are daemon".  This is here
   * to set that logic.
   */
  /*package private*/ void setDaemon()
  {
    m_isDaemon = true;
  }

  private static String getKey(final String component, final String name)
  {
    if (null == component)
    {
      throw new NullPointerException("component");
    }
    if (null == name)
    {
      throw new NullPointerException("name");
    }
    // Keys join the two parts with a dot, so component "a.b" with name "c" and component "a" with
    // name "b.c" both give "a.b.c" and share one entry.
    return component + "." + name;
  }

  private static String describeEntry(final String component,
                                      final String name,
                                      final Class type)
  {
    return component + "{" + name + "=<" + type.getName() + ">}";
  }

  private JiniConfiguration(final Configuration overridingCfg)
  {
    m_config = overridingCfg;
  }

  private static final Logger s_logger = Logger.getLogger("com.dratetro.workgroup.remoting.JiniConfiguration");
  /**
   * Synchronized because put and lookups may come from different threads.
   */
  private Map m_map = Collections.synchronizedMap(new HashMap());
  private boolean m_isDaemon = false;
  private Configuration m_config = null;
}
