package com.dratetro.workgroup.framework.ui.remoting;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.jini.core.lookup.ServiceItem;
import net.jini.lookup.LookupCache;

/**
 * This panel listens to a LookupCache and displays its items in a table, with the attributes and
 *  interfaces of the selected service shown below.
 */
public class LookupCachePanel extends JPanel {

  static final Dimension PREFERRED_SIZE = new Dimension(800, 650);
  /**
   * LookupCache to use
   */
  private LookupCache m_lookupCache = null;
  /**
   * Table that holds the info
   */
  private JTable m_tableServices = null;
  /**
   * Holds the table
   */
  private JScrollPane m_scrollPaneServices = null;
  /**
   * Panel to display additional service info
   */
  private JPanel m_panelDetail = null;
  /**
   * Split pane that separates the list table with the details panel
   */
  private JSplitPane jSplitPane = null;
  /**
   * Split pane that separates the lists of 'details'
   */
  private JSplitPane jSplitPane1 = null;
  private JPanel jPanel = null;
  private JPanel jPanel1 = null;
  private JLabel jLabel = null;
  private JLabel jLabel1 = null;
  private JList m_listInterfaces = null;
  private JList m_listEntries = null;
  private JScrollPane jScrollPane = null;
  private JScrollPane jScrollPane1 = null;
  private final LookupCachePanelSettings m_settings = new LookupCachePanelSettings();
  
  /**
   * Package-private constructor for creating a GUI painted panel
   */
  LookupCachePanel() {
    super();
    initialize();
  }

  /**
   * Constructor taking the lookup cache
   * 
   * @param lookupCache
   */
  public LookupCachePanel(LookupCache lookupCache) {
    m_lookupCache = lookupCache;
    initialize();
  }
  
  /**
   * Also saves the divider positions to preferences, so it must run before the panel is thrown
   * away or the layout is lost.
   */
  public void dispose(){
    
    // The lookup cache table must be disposed since it starts listening to the lookup cache
    if(null != m_tableServices && m_tableServices instanceof LookupCacheTable){
      ((LookupCacheTable)m_tableServices).dispose();
    }
    
    // Save the divider positions for the split panes
    if(null != jSplitPane && null != jSplitPane1){
      // Both split panes exist once initialize() has run, so positions are saved whenever
      // dispose() follows construction.
      m_settings.setLookupTableDividerPosition(jSplitPane.getDividerLocation());
      m_settings.setAttributesListDividerPosition(jSplitPane1.getDividerLocation());
      
      // Write out the settings
      m_settings.write();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Private methods
  // ---------------------------------------------------------------------------------------------

  /**
   * This method initializes this
   * 
   */
  private final void initialize() {

    // Read in the settings 
    m_settings.read();
    
    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    this.setLayout(new GridBagLayout());

    // The split pane in this panel should fill all available real estate
    gridBagConstraints2.weightx = 1;
    gridBagConstraints2.weighty = 1;
    gridBagConstraints2.fill = GridBagConstraints.BOTH;

    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 0;
    this.setLocation(0, 0);
    this.setSize(PREFERRED_SIZE);
    this.setPreferredSize(PREFERRED_SIZE);
    // Building the split pane reads m_settings, so read() above must come first or the saved
    // divider positions are ignored.
    this.add(getJSplitPane(), gridBagConstraints2);
  }

  /**
   * This method initializes JTable
   * 
   * @return JTable
   */
  private JTable getJTable() {
    if (m_tableServices == null) {
      // Without a cache a plain empty JTable is used; updateDetailPane() then always shows empty
      // detail lists.
      m_tableServices = (null == m_lookupCache) ? 
          new JTable() : new LookupCacheTable(m_lookupCache);

      // Try and track selection for the details panel
      ListSelectionModel selModel = m_tableServices.getSelectionModel();
      // Guarded in case a table hands back no selection model.
      if(null != selModel) {
        selModel.addListSelectionListener(new ListSelectionListener() {
          @Override
          public void valueChanged(ListSelectionEvent e) {
            updateDetailPane();
          }
        });
      }
    }
    return m_tableServices;
  }

  /**
   * This method initializes jScrollPane
   * 
   * @return javax.swing.JScrollPane
   */
  private JScrollPane getJScrollPane() {
    if (m_scrollPaneServices == null) {
      m_scrollPaneServices = new JScrollPane();
      m_scrollPaneServices.setViewportView(getJTable());
    }
    return m_scrollPaneServices;
  }

  /**
   * This method initializes m_panelDetail
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getM_panelDetail() {
    if (m_panelDetail == null) {
      GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
      m_panelDetail = new JPanel();
      m_panelDetail.setLayout(new GridBagLayout());
      
      gridBagConstraints5.weightx = 1.0;
      gridBagConstraints5.weighty = 1.0;
      gridBagConstraints5.fill = GridBagConstraints.BOTH;
      m_panelDetail.add(getJSplitPane1(), gridBagConstraints5);
    }
    return m_panelDetail;
  }

  /**
   * This method initializes jSplitPane	
   * 	
   * @return javax.swing.JSplitPane	
   */
  private JSplitPane getJSplitPane() {
    if (jSplitPane == null) {
      jSplitPane = new JSplitPane();
      jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      jSplitPane.setTopComponent(getJScrollPane());
      jSplitPane.setBottomComponent(getM_panelDetail());
      
      // Get the saved divider location, if possible, and set it on the split pane
      jSplitPane.setDividerLocation(m_settings.getLookupTableDividerPosition(150));
    }
    return jSplitPane;
  }

  /**
   * Called by the selection listener when the table selection changes
   */
  private void updateDetailPane(){
    
    // Get the service item if possible
    ServiceItem svcItem = null;
    // Selection changes in a plain JTable give no service item, so the details are cleared.
    if(m_tableServices instanceof LookupCacheTable){
      LookupCacheTable cacheTable = (LookupCacheTable)m_tableServices;
      svcItem = cacheTable.getSelectedServiceItem();
    }
    
    // Update the detail panel
    updateDetailEntries(svcItem);
    updateDetailInterfaces(svcItem);
  }

  /**
   * Update the interfaces list
   */
  private void updateDetailInterfaces(ServiceItem svcItem){
    
    // Get the interface list that is to be displayed by the detail pane.  If there is no 
    //  selected service item, just use an empty list.
    Object[] listData = new Object[0];
    if(null != svcItem) {
      Object svc = svcItem.service;
      if(null != svc){
        // getInterfaces() lists only interfaces the concrete class declares itself, not those
        // inherited from superclasses.
        Class[] ifaces = svcItem.service.getClass().getInterfaces();
        
        // This list will contain the list of interfaces, but with the Remote interface taken out.
        List listIFaces = new ArrayList();
        for(int i = 0; i < ifaces.length; i++) {
          Class iface = ifaces[i];
  
          // Remote is left out as it only marks the service as remote-callable and would appear
          // for nearly every service.
          if(!iface.equals(Remote.class)) {
            listIFaces.add(iface.getName());
          }
        }
        listData = listIFaces.toArray();
      }
    }
    // The list fields are created by the split pane getters during initialize(), so they are set
    // before any selection event can arrive here.
    m_listInterfaces.setListData(listData);
  }
  
  /**
   * Update the attribute entries list
   */
  private void updateDetailEntries(ServiceItem svcItem){
    
    Object[] listData = new Object[0];
    if(null != svcItem) {
      // Attribute entries are shown as given by the service item, each shown by its toString().
      listData = svcItem.attributeSets;
    }
    
    // Set them on the JList
    m_listEntries.setListData(listData);
  }
  
  private JSplitPane getJSplitPane1() {
    if (jSplitPane1 == null) {
      jSplitPane1 = new JSplitPane();
      jSplitPane1.setLeftComponent(getJPanel());
      jSplitPane1.setRightComponent(getJPanel1());
      
      // Note that the default location is the middle.  
      int dividerPosition = m_settings.getAttributesListDividerPosition(-1);
      // Only a saved positive position is applied; otherwise the split pane's default location is
      // used.
      if(0 < dividerPosition) {
        jSplitPane1.setDividerLocation(dividerPosition);
      }
    }
    return jSplitPane1;
  }
  /**
   * This method initializes jPanel	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel() {
    if (jPanel == null) {
      jLabel = new JLabel();
      GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
      GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
      jPanel = new JPanel();
      jPanel.setLayout(new GridBagLayout());
      jLabel.setText(Messages.getString("LookupCachePanel.Attributes.Label")); //$NON-NLS-1$
      jLabel.setHorizontalAlignment(SwingConstants.LEFT);
      gridBagConstraints6.gridx = 0;
      gridBagConstraints6.gridy = 0;
      gridBagConstraints6.anchor = GridBagConstraints.WEST;
      gridBagConstraints10.weightx = 1.0;
      gridBagConstraints10.weighty = 1.0;
      gridBagConstraints10.fill = GridBagConstraints.BOTH;
      gridBagConstraints10.gridx = 0;
      gridBagConstraints10.gridy = 1;
      jPanel.add(jLabel, gridBagConstraints6);
      jPanel.add(getJScrollPane2(), gridBagConstraints10);
    }
    return jPanel;
  }

  /**
   * This method initializes jPanel1	
   * 	
   * @return javax.swing.JPanel	
   */
  private JPanel getJPanel1() {
    if (jPanel1 == null) {
      jLabel1 = new JLabel();
      GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
      GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
      jPanel1 = new JPanel();
      jPanel1.setLayout(new GridBagLayout());
      jLabel1.setText(Messages.getString("LookupCachePanel.Interfaces.Label")); //$NON-NLS-1$
      jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
      gridBagConstraints7.gridx = 0;
      gridBagConstraints7.gridy = 0;
      gridBagConstraints7.anchor = GridBagConstraints.WEST;
      gridBagConstraints11.weightx = 1.0;
      gridBagConstraints11.weighty = 1.0;
      gridBagConstraints11.fill = GridBagConstraints.BOTH;
      gridBagConstraints11.gridx = 0;
      gridBagConstraints11.gridy = 1;
      jPanel1.add(jLabel1, gridBagConstraints7);
      jPanel1.add(getJScrollPane1(), gridBagConstraints11);
    }
    return jPanel1;
  }

  private JList getM_listInterfaces() {
    if (m_listInterfaces == null) {
      m_listInterfaces = new JList();
    }
    return m_listInterfaces;
  }

  private JList getM_listEntries() {
    if (m_listEntries == null) {
      m_listEntries = new JList();
    }
    return m_listEntries;
  }

  /**
   * This method initializes jScrollPane2	
   * 	
   * @return javax.swing.JScrollPane	
   */
  private JScrollPane getJScrollPane2() {
    if (jScrollPane == null) {
      jScrollPane = new JScrollPane();
      jScrollPane.setViewportView(getM_listEntries());
    }
    return jScrollPane;
  }

  /**
   * This method initializes jScrollPane1	
   * 	
   * @return javax.swing.JScrollPane	
   */
  private JScrollPane getJScrollPane1() {
    if (jScrollPane1 == null) {
      jScrollPane1 = new JScrollPane();
      jScrollPane1.setViewportView(getM_listInterfaces());
    }
    return jScrollPane1;
  }

}
