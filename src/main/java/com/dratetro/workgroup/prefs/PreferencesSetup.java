package com.dratetro.workgroup.prefs;

import com.dratetro.workgroup.remoting.entry.ProductInfo;
import com.dratetro.workgroup.setup.WorkgroupProcessSetup;
import com.dratetro.workgroup.setup.WorkgroupProperties;

import java.util.logging.Logger;

/**
 * Reuseable setup over multiple preferences manager objects.
 *
 * <p>Because it's common to have several preferences managers targeting a single
 * profile, this class provides a central place to set that profile for
 * (subsequently created) managers.
 *
 * <p>Use this class prior to calling any methods requiring information on the
 * {@link com.dratetro.workgroup.remoting.entry.ProductInfo ProductInfo} and/or the
 * profile.
 *
 * <p>Typical usage on the client-side of a service client application is
 * unnecessary because the {@link WorkgroupProcessSetup WorkgroupProcessSetup}
 * offers all the necessary setup options.
 *
 * <p>When using this class, call <code>install()</code> once per process.
 *
 *
 * @see #setProductInfo
 * @see #setProfile
 *
 */
public class PreferencesSetup
{
  private static final Logger s_logger
  = Logger.getLogger(PreferencesSetup.class.getPackage().getName());

  /**
   * This single instance holds the settings shared by every caller in the process.
   */
  private static final PreferencesSetup s_instance = new PreferencesSetup();

  private ProductInfo m_productInfo = null;
  private String m_profile;

  private boolean m_isInstalled = false;
  private boolean m_isDaemon = false;


  static
  public class SetupException
  extends WorkgroupProcessSetup.SetupException
  {
    public
    SetupException(
        String message)
    {
      super(message);
    }

    public
    SetupException(
        String message,
        Throwable cause)
    {
      super(message, cause);
    }
  }

  PreferencesSetup()
  {
    // Choose default profile from system property.
    m_profile = WorkgroupProperties.getProperty(
        "com.dratetro.workgroup.setup.instanceid",
        "default");
  }

  public static PreferencesSetup
  getInstance()
  {
    return s_instance;
  }

  public boolean
  isInstalled()
  {
    return m_isInstalled;
  }

  boolean
  isDaemon()
  {
    return m_isDaemon;
  }

  /**
   * Gets the last product information value set at setup time.
   *
   * @return the ProductInfo.
   */
  public ProductInfo
  getProductInfo()
  {
    return m_productInfo;
  }

  /**
   * Gets the current profile setting.
   *
   * @return the profile.
   */
  public String
  getProfile()
  {
    return m_profile;
  }

  /**
   * Sets the product information.
   * <p>
   * PRECONDITION: ProductInfo not null and contains manufacturer, name, and version.
   *
   * @param productInfo the {@link ProductInfo ProductInfo}
   * containing the <tt>name</tt>,
   * <tt>version</tt>, and <tt>manufacturer</tt> of this process.
   *
   * @return <code>this</code>, with product information set.
   * @throws SetupException if there is a problem with setting the product information.
   *
   */
  public PreferencesSetup
  setProductInfo(
      ProductInfo productInfo)
  throws SetupException
  {
    // Verification runs before the assignment, so a rejected value leaves the previous product
    // info in place.
    verify(productInfo);
    m_productInfo = productInfo;
    return this;
  }

  /**
   * Sets the profile used by the created user and/or system <code>Preferences</code>.
   *
   * <p>This value is initialised to the <code>com.dratetro.workgroup.setup.instanceid</code>
   * property in case the process is purposefully instantiated multiple times but must
   * differ in some preferences fields.  If unused, the factory will list the default profile 'default'.
   *
   * @param profile a non-null, non-empty String
   *
   * @return <code>this</code>, with profile set.
   *
   * @throws NullPointerException if profile is <code>null</code>.
   *
   */
  public PreferencesSetup
  setProfile(
      String profile)
  {
    if (null == profile) {
      throw new NullPointerException("profile");
    }
    // The stored profile is the trimmed value, the same form makePath produces.
    profile = profile.trim();
    if (0 == profile.length()) {
      throw new IllegalArgumentException("profile");
    }
    m_profile = profile;
    return this;
  }

  //======================================================================================

  /**
   * Set whether or not the preferences will reside at the system-level.
   *
   * @return <code>this</code>, with System preferences ready for use.
   *
   * @throws SetupException if there is a problem with this PreferencesSetup instance.
   *
   */
  public PreferencesSetup
  setDaemon()
  throws SetupException
  {
    // No method clears this flag. getDefault reads it to choose the system factory.
    m_isDaemon = true;
    return this;
  }

  //======================================================================================

  /**
   * Installs configuration set by the latter functions.
   *
   * @throws SetupException if there were problems accessing the configuration.
   *
   */
  public void
  install()
  throws SetupException
  {
    // A second install is rejected even when the settings are unchanged.
    if (m_isInstalled) {
      throw new SetupException(
          "PreferencesSetup.install() called more than once."
          + "Currently, only a single install() is supported.");
    }

    s_logger.config("Installing preferences setup: profile=" + m_profile);
    // Verification runs before the flag is set, so a failed install can be retried after calling
    // setProductInfo.
    verify();

    m_isInstalled = true;

    s_logger.config("Installation of preferences setup completed.");
  }


  //======================================================================================

  private void verify()
  throws SetupException
  {
    verify(m_productInfo);
  }

  public void
  verify(
      ProductInfo productInfo)
  throws SetupException
  {
    // ProductInfo
    if (null == productInfo) {
      String msg = "Must set product info";
      msg += " (via WorkgroupProcessSetup.addProductEntry()"
        + " or PreferencesSetup.setProductInfo().)";
      s_logger.fine(msg);
      throw new SetupException(msg);
    }
    else if ((null == productInfo.m_manufacturer)
        || (null == productInfo.m_name)
        || (null == productInfo.m_version)) {
      String msg
      = "ProductInfo must have non-null manufacturer, name, version.";
      s_logger.fine(msg);
      throw new SetupException(msg);
    }

  }
}
