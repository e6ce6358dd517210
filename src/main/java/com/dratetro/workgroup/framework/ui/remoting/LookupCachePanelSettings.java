package com.dratetro.workgroup.framework.ui.remoting;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.PreferencesNodeFactory;
import com.dratetro.workgroup.prefs.PreferencesType;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This class keeps track of the settings for a lookup cache panel.  These settings must be 
 *  written to and from the preferences.  All it does is house all of the settings in one place and 
 *  allow easy reading and writing.
 */
final class LookupCachePanelSettings {

  /**
   * The default divider position.  We just follow the default if we can't get from preferences or 
   *  if the preferences value is too small to make sense.  
   */
  private static final int DEFAULT_DIVIDER_POSITION = -1;
  
  /**
   * The base path in the user preferences that holds the data for this class.
   */
  private static final String BASE_PATH = LookupCachePanelSettings.class.getName();
  
  /**
   * The key for the lookup table location.
   */
  private static final String KEY_LOOKUP_TABLE_LOCATION = "lookup_table_location"; //$NON-NLS-1$
  
  /**
   * The key for the attributes list location.
   */
  private static final String KEY_ATTRIBUTES_LIST_LOCATION = "attributes_list_location"; //$NON-NLS-1$
  
  /**
   * The divider in the split pane between the lookup table and the attributes panel of the lookup
   *  cache panel.
   */
  private int m_lookupTableDividerPosition = DEFAULT_DIVIDER_POSITION;

  /**
   * The divider in the split  pane between the attributes and the interfaces panel of the lookup
   *  cache panel.
   */
  private int m_attributesListDividerPosition = DEFAULT_DIVIDER_POSITION;
  
  /**
   * Reads the settings for this object and sets them on it.  
   */
  void read() {

    // The node is looked up again on every read, with no caching, so a failure here only leaves
    // the defaults in place.
    try {
      // Get the user's settings
      Preferences node = 
          PreferencesNodeFactory.user().node(BASE_PATH, PreferencesType.product);

      // Get the saved position, or use a sane default
      m_lookupTableDividerPosition = node.getInt(
          KEY_LOOKUP_TABLE_LOCATION, DEFAULT_DIVIDER_POSITION);

      // Get the saved position, or use a sane default
      m_attributesListDividerPosition = node.getInt(
          KEY_ATTRIBUTES_LIST_LOCATION, DEFAULT_DIVIDER_POSITION);
      
    } catch(PreferencesException e) {
      
      // This just indicates that we couldn't get the preferences node.  No real big deal; just 
      //  use the defaults.  This is the only checked exception that can occur.
    }
  }
  
  /**
   * Write the settings for this object.  The settings are saved to and loaded from user 
   *  preferences
   */
  void write() {
    
    // Both values are written and then flushed together; a failure at any step leaves the stored
    // settings as they were before the write.
    try {
      
      // Get the user's settings
      Preferences node = 
          PreferencesNodeFactory.user().node(BASE_PATH, PreferencesType.product);

      // Set the values and flush.
      node.putInt(KEY_LOOKUP_TABLE_LOCATION, m_lookupTableDividerPosition);
      node.putInt(KEY_ATTRIBUTES_LIST_LOCATION, m_attributesListDividerPosition);
      // Pushes the values to the backing store now instead of waiting for the preferences system
      // to do it later.
      node.flush();
    } catch(PreferencesException e) {
      
      // This just indicates that we couldn't get the preferences node.  No real big deal; the 
      //  settings are just not saved.
      
    } catch (BackingStoreException e) {
      // This exception is thrown on a flush fail and the other possibility is if the node was 
      //   removed which cannot be our case.
    }
    
  }

  
  /**
   * @return the saved lookup table divider position if positive, otherwise the given default
   */
  public int getLookupTableDividerPosition(int defaultPosition)
  {
    // Zero and negative positions, including the -1 default, count as unset and yield the caller's
    // default.
    return (m_lookupTableDividerPosition > 0)?m_lookupTableDividerPosition:defaultPosition;
  }
  /**
   * @param lookupTableDividerPosition the lookupTableDividerPosition to set
   */
  public void setLookupTableDividerPosition(int lookupTableDividerPosition) {
    this.m_lookupTableDividerPosition = lookupTableDividerPosition;
  }


  /**
   * @return the saved attributes list divider position if positive, otherwise the given default
   */
  public int getAttributesListDividerPosition(int defaultPosition) {
    // Same rule as the lookup table position: only a positive saved value overrides the caller's
    // default.
    return (m_attributesListDividerPosition > 0)?m_attributesListDividerPosition:defaultPosition;
  }
  /**
   * @param attributesListDividerPosition the attributesListDividerPosition to set
   */
  public void setAttributesListDividerPosition(int attributesListDividerPosition) {
    this.m_attributesListDividerPosition = attributesListDividerPosition;
  }
  
}
