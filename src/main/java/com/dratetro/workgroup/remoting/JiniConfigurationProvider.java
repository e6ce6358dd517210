package com.dratetro.workgroup.remoting;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.config.ConfigurationProvider;

/**
 * This class is used internally by the remoting framework to manage the
 * global Jini configuration.  It encapsulates the standard Jini configuration
 * loading mechanisms and the Workgroup Remoting-specific mechanisms.
 */
public final class JiniConfigurationProvider
{
  static final Logger s_logger = Logger.getLogger("com.dratetro.workgroup.remoting.JiniConfigurationProvider");
  static final String JINI_CONFIG_FILE_NAME = "jini.config";

  /**
   * Returns the current Jini configuration.
   *
   * @return The configuration if it exists or was loadable.
   * @throws ConfigurationException If the configuration file exists but was not loadable.
   */
  public static Configuration getConfiguration()
    throws ConfigurationException
  {
    // Loads the standard file lazily on first use and caches it; a failure leaves the cache empty
    // so the next call tries again.
    synchronized (m_mutex)
    {
      if (null == m_configuration)
      {
        setConfiguration(getStandardConfiguration());
      }
      return m_configuration;
    }
  }

  /**
   * Test if a global configuration exists at the standard file location.
   *
   * @return <code>true</code> if a global Jini configuration file exists, <code>false</code>
   * otherwise.
   */
  /*package private*/ static boolean isStandardConfigurationSpecified()
  {
    // Any failure to resolve the path counts as not specified, so this method never throws.
    boolean rv;
    try
    {
      File jiniCfgFile = JiniConfigUtility.getJiniProgramConfigFile(JINI_CONFIG_FILE_NAME);
      rv = jiniCfgFile.exists() && jiniCfgFile.canRead();
    }
    catch (Exception e)
    {
      rv = false; // by definition
    }
    return rv;
  }

  /**
   * Loads the global configuration file.
   *
   * @return A <tt>Configuration</tt> object retrieved from the global configuration
   * file.
   * @throws ConfigurationException If no global configuration file exists or could not be
   *  parsed.
   */
  /*package private*/ static Configuration getStandardConfiguration()
    throws ConfigurationException
  {
    // Checked first so that a missing or unreadable file gives a clear ConfigurationException
    // instead of a parse error.
    if (!isStandardConfigurationSpecified())
    {
      throw new ConfigurationException("Standard configuration is not specified.");
    }

    try
    {
      File jiniCfgFile = JiniConfigUtility.getJiniProgramConfigFile(JINI_CONFIG_FILE_NAME);
      return ConfigurationProvider.getInstance(new String[]{jiniCfgFile.getAbsolutePath()});
    }
    catch (IOException e)
    {
      throw new ConfigurationException("Unexpected IOException prevented computing Jini config path.", e);
    }
  }

  /**
   * Clears the static {@see m_configuration} variable. Does nothing if no configuration has
   * been cached.
   */
  /*package private*/ static void clearConfiguration()
  {
    // After this, the next getConfiguration call reloads the standard file.
    synchronized (m_mutex)
    {
      m_configuration = null;
    }
  }

  /**
   * Sets the Jini configuration for the remoting framework.
   *
   * @param configuration The configuration to set. Required to be non-<tt>null</tt>.
   */
  static public void setConfiguration(Configuration configuration)
  {
    // Null is refused because getConfiguration uses null to mean nothing is cached yet.
    if (null == configuration)
    {
      throw new NullPointerException("Configuration cannot be null.");
    }
    synchronized (m_mutex)
    {
      m_configuration = configuration;
      s_logger.fine("Set Jini configuration to " + configuration + ".");
    }
  }

  /**
   * Preventing construction.
   */
  private JiniConfigurationProvider()
  {
    assert false;
  }

  /**
   * Synchronization mutex.
   */
  private static final Object m_mutex = new Object();

  /**
   * The already loaded-global configuration.
   */
  private static Configuration m_configuration = null;
}
