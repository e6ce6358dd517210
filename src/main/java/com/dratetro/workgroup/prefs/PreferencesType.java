package com.dratetro.workgroup.prefs;

/**
 * 
 * This class is used to coordinate between
 * classes that need to know up to which level of the
 * preferences tree are related to the manufacturer
 * of a product, or related to the individual products
 * of that manufacturer, or to the individual profiles
 * of a particular product. 
 *
 */
public class PreferencesType 
{

  //============================================================
  //                        DATA MEMBERS
  //
  private final int m_value;
  
  //============================================================
  //                       CONSTANT VALUES
  //
  public final static int MANUFACTURER = 1;
  /**
   * Only getPath's switch compares these values, and no shown code combines them.
   */
  public final static int PRODUCT = 2;
  public final static int PRODUCT_PROFILE = 4;

  //============================================================
  //                       CONSTRUCTORS
  //

  // use prepared static versions.
  private PreferencesType( int value )
  {
    // The constructor is private, so the three constants below are the only instances.
    m_value = value;
  }
  
  //============================================================
  //                         METHODS
  //
  
  public int getValue()
  {
    return m_value;
  }
  
  public static final PreferencesType manufacturer = new PreferencesType( MANUFACTURER );
  public static final PreferencesType product = new PreferencesType( PRODUCT );
  public static final PreferencesType productProfile = new PreferencesType( PRODUCT_PROFILE );
}
