/*
 * Shows the contents of a LookupCache in its own window. The constructors call initialize, which
 * sets the close behaviour, size and default title and builds the content pane on first use. That
 * pane is a GridBag layout with a single cell holding either a LookupCachePanel for the given
 * cache or an empty JPanel when no cache was supplied.
 */
package com.dratetro.workgroup.framework.ui.remoting;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;

import net.jini.lookup.LookupCache;

/**
 * 
 * Similar to the DiscoveryFrame but using a preconstructed LookupCache
 *  
 */
public class LookupCacheFrame extends JFrame {

  private JPanel jContentPane = null;
  private JTable m_tableServices = null;
  /**
   * Null when the frame is built through the no-argument constructor, in which case
   * getLookupCachePanel substitutes a plain JPanel.
   */
  private LookupCache m_lookupCache = null;
  private JPanel m_panelLookupCache = null;

  /**
   * This is the default constructor
   */
  LookupCacheFrame() throws HeadlessException {
    super();
    initialize();
  }
  
  public LookupCacheFrame(LookupCache lookupCache, String title) {
    // Must be assigned before initialize, because the panel built during initialize reads this
    // field to choose what it shows.
    m_lookupCache = lookupCache;
    initialize();
    // Runs after initialize so the given title replaces the default title that initialize applies.
    setTitle(title);
  }
  
  @Override
  public void dispose(){
    if(null != m_tableServices && m_tableServices instanceof LookupCacheTable){
      ((LookupCacheTable)m_tableServices).dispose();
    }
    super.dispose();
  }

  // ---------------------------------------------------------------------------------------------
  // Private methods
  // ---------------------------------------------------------------------------------------------

  /**
   * This method initializes this
   * 
   */
  private final void initialize() {
    this
        .setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // The frame starts at the panel's preferred size, 800 by 650.
    this.setSize(LookupCachePanel.PREFERRED_SIZE);
    this.setContentPane(getJContentPane());
    this.setTitle(Messages.getString("LookupCacheFrame.Default.Title")); //$NON-NLS-1$
  }

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    if (jContentPane == null) {
      GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
      jContentPane = new JPanel();
      jContentPane.setLayout(new GridBagLayout());
      
      gridBagConstraints2.gridx = 0;
      gridBagConstraints2.gridy = 0;
      
      // The lookup cache panel should fill all available real estate
      gridBagConstraints2.weightx = 1;
      gridBagConstraints2.weighty = 1;
      gridBagConstraints2.fill = GridBagConstraints.BOTH;
      
      // Add the lookup list pane
      jContentPane.add(getLookupCachePanel(), gridBagConstraints2);
    }
    return jContentPane;
  }

  
  private JPanel getLookupCachePanel() {
    // Lazy creation returns the same panel on repeated calls, so it is built only once.
    if(null == m_panelLookupCache){
      m_panelLookupCache = (null == m_lookupCache) ? 
          new JPanel() : new LookupCachePanel(m_lookupCache);
    }
    return m_panelLookupCache;
  }
  
}
