package com.dratetro.workgroup.framework.ui.remoting;

import com.dratetro.workgroup.framework.ui.AlertFactory;
import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.remoting.DefaultDiscoveryManager;
import com.dratetro.workgroup.remoting.DiscoveryManagerFacade;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;

/**
 * This class implements the UI component that indicates that the status of the discovery manager.
 *  This component also allows the user to show the DiscoveryManagerFrame, which allow further 
 *  actions.
 */
public class DiscoveryManagerStatusIndicator extends JPanel {
  
  private static final long serialVersionUID = 256L;

  /**
   * Logger for this class
   */
  private static final Logger s_logger = Logger.getLogger(DiscoveryManagerStatusIndicator.class.getPackage().getName());
 
  /**
   * This struct holds the icon resources for this class.  These icons should not have to change, 
   *  so they are initialized once and stored in this internal struct.
   *   
   */
  private static final class InternalResources {
    
    /**
     * The icon displayed when the status indicator is in a 'good' state.
     */
    private Icon m_iconGood = null;
    
    /**
     * The icon displayed when the status indicator is in a 'bad' state.
     */
    private Icon m_iconBad = null;
 
    /**
     * Default constructor.  Loads all of the icons from resources.
     */
    private InternalResources() {
      m_iconGood = new ImageIcon(DiscoveryManagerStatusIndicator.class.getResource(
          "/com/dratetro/workgroup/framework/ui/remoting/resources/DiscoveryManagerStatusIndicatorGood.png")); //$NON-NLS-1$
      m_iconBad = new ImageIcon(DiscoveryManagerStatusIndicator.class.getResource(
          "/com/dratetro/workgroup/framework/ui/remoting/resources/DiscoveryManagerStatusIndicatorError.png")); //$NON-NLS-1$
    }
  }
  
  /**
   * This class encapsulates the current data being displayed by the status indicator.  It is sent 
   *  to another thread for consumption.
   */
  private static final class IndicatorStatus {
    
    /**
     * Whether the shown status is good or bad.
     */
    private boolean m_isGood = false;
    
    /**
     * The text for the tool tip that will be shown with the status update.
     */
    private String m_tooltip = ""; //$NON-NLS-1$
  }
  
  /**
   * A basic discovery listener that updates the state of the indicator whenever the list of 
   *  discovered registrars has changed.
   * 
   * This listener is very simplistic.  It just updates the state whenever either of the 'discovered'
   *  or 'discarded' events are thrown.  This could be optimized somewhat, if it is necessary.
   * 
   * Note that there is some threading going on here.  This isn't really necessary, but is in place 
   *  just in case there is some sort of issue with locking on the synchronized block.  If the lock
   *  takes too long and the discovery listener thread is the event dispatch thread, there will be
   *  very bad results.  So we don't chance it here.  If the updateStatus() method actually had to
   *  deal with the gui, this would have to be a invokeLater() call, rather than just a new thread.
   */
  private class InternalDiscoveryListener implements DiscoveryListener {

    // -----------------------------------------------------------------------------------------
    // DiscoveryListener Methods
    // -----------------------------------------------------------------------------------------

    /*
     * (non-Javadoc)
     * 
     * @see net.jini.discovery.DiscoveryListener#discovered(net.jini.discovery.DiscoveryEvent)
     */
    @Override
    public void discovered(DiscoveryEvent discoveryEvent) {
      // A new thread per event keeps the discovery callback from blocking on m_mutex, which
      // updateStatus() holds while it makes remote calls to every registrar. Any failure to start
      // the thread is only logged, so the indicator keeps its last shown state.
      try {
        new Thread(new UpdateStatusTask(), "DiscoveryManagerStatusIndicator update thread 1").start(); //$NON-NLS-1$
      } catch(Throwable t){
        s_logger.log(Level.WARNING, "Problem while processing discovered event.", t); //$NON-NLS-1$
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.jini.discovery.DiscoveryListener#discarded(net.jini.discovery.DiscoveryEvent)
     */
    @Override
    public void discarded(DiscoveryEvent discoveryEvent) {
      try {
        // Same hand-off as discovered(): a discard changes the registrar list, so the status is
        // recomputed off the callback thread.
        new Thread(new UpdateStatusTask(), "DiscoveryManagerStatusIndicator update thread 2").start(); //$NON-NLS-1$
      } catch(Throwable t){
        s_logger.log(Level.WARNING, "Problem while processing discarded event.", t); //$NON-NLS-1$
      }
    }
    
  }
  
  /**
   * Runnable that simply calls the updateStatus() method.  This is added for thread safety.  
   */
  private class UpdateStatusTask implements Runnable {
    @Override
    public void run() {
      // Runs on whatever thread started it, never the event dispatch thread; updateStatus() itself
      // hands the UI work back through showStatus().
      updateStatus();
    }
  }
  
  /**
   * The resources for this status indicator.
   */
  private static InternalResources s_resources = null;
  
  /**
   * Mutex for this indicator.
   */
  private final Object m_mutex = new Object();
  
  /**
   * The discovery manager whose status is being shown 
   */
  private DiscoveryManagement m_discMgr = null;

  /**
   * A facade on the discover manager.  
   */
  private DiscoveryManagerFacade m_discMgrFacade = null;
  
  /**
   * The listener that will update the status of this indicator whenever the list of discovered 
   *  lookup services has changed in any way.
   */
  private InternalDiscoveryListener m_discListener = null;
  
  /**
   * The button that is the status indicator.  This button can have two icons, depending on whether 
   *  or not all of the expected lookup services have actually been discovered.
   * 
   * By using a button, we get a lot of functionality for free, like mouse input, focus, layout, 
   *  etc.
   */
  private JButton m_buttonStatusIndicator = null;
  
  /**
   * Default constructor.  Only used locally - the discovery manager is required!
   */
  DiscoveryManagerStatusIndicator() {
    
    // First, load the resources, then initialize the gui 
    if(null == s_resources) {
      // The check and assignment are not synchronized, so two panels built at once on different
      // threads can each load the icons; both results hold the same images, so either one is
      // usable.
      s_resources = new InternalResources();
    }
    
    // No discovery management at this point, so just initialize
    initialize();
  }
  
  /**
   * Constructor.
   * 
   * @param discMgr    the discovery manager to be used.
   */
  public DiscoveryManagerStatusIndicator(DiscoveryManagement discMgr) {
    
    // Initialize
    this();
    
    // Get a reference to the discovery manager to be used.  
    m_discMgr = discMgr;
    
    // The facade wraps the same discovery manager and supplies the managed groups and expected
    // locators used by updateStatus().
    m_discMgrFacade = new DiscoveryManagerFacade(m_discMgr);
    
    // Add the discover manager listener - this will result in the status of the indicator updating
    //  whenever the list of managed lookup services actually changes.
    m_discListener = new InternalDiscoveryListener();
    // The listener is registered only here, so the package-private constructor yields an indicator
    // that never updates itself and has a null m_discMgr.
    m_discMgr.addDiscoveryListener(m_discListener);
    
    // The rest of the gui
    initialize();
  }
  
  /**
   * Call this so that when you go out of whatever scope you are using-- this gets cleaned up properly.
   */
  public void dispose(){
    // Guards the package-private constructor path, where no manager or listener was set.
    if(null != m_discMgr) {
      m_discMgr.removeDiscoveryListener(m_discListener);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Private Methods - GUI
  // ---------------------------------------------------------------------------------------------
    
  /**
   * GUI initialization method.  Basically, do some resource loading and set layout.
   */
  private final void initialize() {
        
    // First, set the layout for this component
    this.setLayout(new BorderLayout());
    // getStatusIndicatorButton() is lazy, so a second initialize() call from the public
    // constructor reuses the same button instead of adding another one.
    setSize(20, 20);
    
    // Add the only child-- the status indicator button
    add(this.getStatusIndicatorButton(), BorderLayout.CENTER);
  }
  
  /**
   * This method initializes m_buttonStatusIndicator.   
   *  
   * @return JButton - a JButton that shows the status icon and has been set up with the correct 
   *          size and tool tip text, and event listeners registered.
   */  
  private JButton getStatusIndicatorButton() {
    if (m_buttonStatusIndicator == null) {
      m_buttonStatusIndicator = new JButton();
      // Starts in the 'bad' state with the no-services tool tip until the first updateStatus()
      // reports otherwise.
      m_buttonStatusIndicator.setIcon(s_resources.m_iconBad);
      m_buttonStatusIndicator.setPreferredSize(new Dimension(20, 20));
      m_buttonStatusIndicator.setToolTipText(Messages.getString(
          "DiscoveryManagerStatusIndicator.Tooltip.NoLookupServicesDiscovered")); //$NON-NLS-1$
      m_buttonStatusIndicator.addActionListener(new ActionListener() { 

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
          
          // Display the discover manager frame/window
          showDiscoveryManagerWindow();
          
          // Update the status in case stuff has changed
          // NOTE: this is on its own thread because if we did this on the event thread, then it 
          //  would end up waiting for any discovery stuff to get done that was started while the 
          //  actionPerformed() method was getting invoked.
          new Thread(new Runnable() {
            @Override
            public void run() {
              // Runs off the event thread because updateStatus() waits on m_mutex and makes remote
              // calls; blocking here would freeze the UI.
              updateStatus();
            }
          }).start();
        }
      });
    }
    return m_buttonStatusIndicator;
  }
  
  /**
   * Show the discovery manager window.  This is the same as hitting the button.
   */
  private void showDiscoveryManagerWindow() {

    // Create the widget
    DiscoveryManagerFrame frame = new DiscoveryManagerFrame(
        m_discMgr, 
        Messages.getString("DiscoveryManagerStatusIndicator.DiscoveryManagerFrame.Title")); //$NON-NLS-1$
    // A new frame is built for every click, so several frames can be open at once on the same
    // discovery manager.
    frame.setVisible(true);
  }
  
  // ---------------------------------------------------------------------------------------------
  // Private Methods - Business Logic
  // ---------------------------------------------------------------------------------------------
  
  /**
   * Update the status of this component.  This is the business logic of the component.  Updating 
   *  the state is a little more complex than one would expect, because lookup services have a 
   *  tendency to drop off the network from time to time (e.g., if we get a system hibernate event).
   *  Sometimes, if we wake up quickly enough, the registrars will still be in the list of managed
   *  registrars.  But, if you try to get ahold of them (getting groups is an easy operation, from
   *  the services' perspective), they will either fail with a ConnectException or a 
   *  NoSuchObjectException. If this happens, discard this registrar and keep trying the rest. 
   */
  private final void updateStatus() {
    
    // First, get exclusive access to this indicator
    synchronized(m_mutex) {
      
      // Create a status that we will update and show
      DiscoveryManagerStatusIndicator.IndicatorStatus status = 
          new DiscoveryManagerStatusIndicator.IndicatorStatus();
      
      // Probes every registrar with a cheap remote call; one that fails with a RemoteException is
      // discarded so stale entries left over after a network drop are not counted as discovered.
      ServiceRegistrar[] registrars = m_discMgr.getRegistrars();
      for(int i = 0; i < registrars.length; i++) {
        ServiceRegistrar registrar = registrars[i];
        try {
          registrar.getGroups();
        } catch(RemoteException e) {
          m_discMgr.discard(registrar);
        }
      }
      // Re-read after the discards so the checks below see only registrars that answered.
      registrars = m_discMgr.getRegistrars();
      
      // Start with the default state -- not discovered anything.  If the list of discovered 
      //  services isn't 0 length, we should have discovered something, even if we don't manage all
      //  groups.
      if(0 == registrars.length) {
        status.m_tooltip = Messages.getString(
            "DiscoveryManagerStatusIndicator.Tooltip.NoLookupServicesDiscovered"); //$NON-NLS-1$
      } else {
        
        // Next check if there is anything that we manage that we haven't discovered at all
        Set setUndiscoveredGroups = getUndiscoveredGroups();
        // Null means the managed groups are unknown; with at least one registrar present this is
        // shown as good rather than as an error.
        if(null == setUndiscoveredGroups) {

          // We couldn't determine the list of groups for which we check, for whatever reason.  
          //  But since we discovered something, we have to show that we are good.  In reality, this
          //  should never happen, and most likely indicates some sort of major catastrophe an a
          //  much lower level.  Thus, no explicit error handling here, but please don't expect 
          //  any backwards compatible behaviour from getUndiscoveredGroups() on failure, which
          //  really shouldn't ever happen anyway.
          status.m_isGood = true;
          status.m_tooltip = Messages.getString("DiscoveryManagerStatusIndicator.Tooltip.AllGroups"); //$NON-NLS-1$
          
        } else {
          // Group checks come before locator checks, so a missing group masks any missing expected
          // locator in the tool tip.
          if(0 < setUndiscoveredGroups.size()) {
            if(1 == setUndiscoveredGroups.size()) {
              // The one undiscovered group name becomes argument {0} of the message pattern.
              status.m_tooltip = new MessageFormat(Messages.getString(
                  "DiscoveryManagerStatusIndicator.Tooltip.NoLookupForOneGroup")).format( //$NON-NLS-1$
                  setUndiscoveredGroups.toArray());
            } else {
              status.m_tooltip = Messages.getString(
                  "DiscoveryManagerStatusIndicator.Tooltip.NoLookupForSomeGroups"); //$NON-NLS-1$
            }
            
          } else {
            
            // Next check to see if there are any undiscovered locators
            Set setUndiscoveredExpectedLocators = null;
            try {
              // Reached only when every managed group has at least one discovered registrar.
              setUndiscoveredExpectedLocators = m_discMgrFacade.getUndiscoveredExpectedLocators();
            } catch (PreferencesException e) {
              
              // Nothing to do in this case.  Just leave the list of undiscovered locators null, so 
              //  we note this as a failure case.
              s_logger.log(Level.FINE, "Unable to get undiscovered expected locators.", e); //$NON-NLS-1$
            }
            // A preferences failure leaves the set null and is shown as the 'bad' state.
            if(null == setUndiscoveredExpectedLocators) {
              status.m_tooltip = Messages.getString(
                  "DiscoveryManagerStatusIndicator.Tooltip.CouldNotDetermineExpectedLookupServices"); //$NON-NLS-1$
            } else if(0 < setUndiscoveredExpectedLocators.size()) {
              status.m_tooltip = Messages.getString(
                  "DiscoveryManagerStatusIndicator.Tooltip.SomeExpectedLookupServicesNotDiscovered"); //$NON-NLS-1$
            } else {
              // The only fully good outcome: registrars present, no undiscovered groups and no
              // undiscovered expected locators.
              status.m_isGood = true;
              status.m_tooltip = Messages.getString("DiscoveryManagerStatusIndicator.Tooltip.Success"); //$NON-NLS-1$
            }
          }
        }
      }
      
      // Show the status that we created
      showStatus(status);
    }
  }
  
  /**
   * Use the given status to update the UI.  
   * 
   * @param status a struct describing the status that we want to show.
   */
  private void showStatus(
      final DiscoveryManagerStatusIndicator.IndicatorStatus status) {
    
    // Run this on the event thread - show the correct icon, depending on the state, and 
    //  set the tool tip.
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        // Runs on the event dispatch thread; status is built on a worker thread and is not changed
        // after it is handed over here.
        Icon icon = status.m_isGood ? s_resources.m_iconGood : s_resources.m_iconBad;
        m_buttonStatusIndicator.setIcon(icon);
        m_buttonStatusIndicator.setToolTipText(status.m_tooltip);
      }
      
    });
  }
  
  /**
   * Get the set of groups that we manage which have not been discovered.  Please note that in 
   *  order for a found lookup service to be discovered, it also needs to be in a group which we 
   *  manage. 
   *  
   * @return the set of the undiscovered groups, or null if the managed groups are unknown.
   */
  private Set getUndiscoveredGroups() {
    
    // Just return null if the list of groups we manage is null
    Set rv = null;

    String[] managedGroups = m_discMgrFacade.getGroups();
    // A null group array from the facade maps to a null result, which updateStatus() treats as
    // managed groups unknown.
    Set setManaged = (managedGroups == null) ? null : new HashSet(Arrays.asList(managedGroups));
    if(null != setManaged) {
      
      // Get the set of groups that is actually discovered
      Set setDiscovered = getDiscoveredGroups();
      
      // Remove the discovered set from the set of all groups
      rv = new HashSet(setManaged);
      // Set difference: managed {a, b, c} minus discovered {b} leaves {a, c}. Discovered groups
      // that are not managed are ignored.
      rv.removeAll(setDiscovered);
    }

    // Return the resulting set of undiscovered groups
    return rv;
  }
  
  /**
   * Get the set of groups which are actually discovered.
   * 
   * @return the set of discovered groups.
   */
  private Set getDiscoveredGroups() {
    // Makes its own remote call per registrar, separate from the probe in updateStatus(), so a
    // registrar can drop out between the two.
    Set rv = new HashSet();
    
    // For each of the registrars that we have discovered, get its groups	
    ServiceRegistrar[] registrars = m_discMgr.getRegistrars();
    for(int i = 0; i < registrars.length; i++) {
      
      try {
        // A registrar that fails here stays counted as discovered but contributes no groups, so
        // its groups may be reported as undiscovered.
        String[] groups = registrars[i].getGroups();
        
        // Add this list to the total set
        rv.addAll(Arrays.asList(groups));
      } catch(RemoteException e) {
        
        // Just log this.  We will count this as a discovered registrar, but not as a group
        //  so this is basically addressed by the registrars() check we do in updateStatus().
        s_logger.log(Level.FINE, "Unable to get groups from registrar.", e); //$NON-NLS-1$
      }
    }
    return rv;
  }
  
  // ---------------------------------------------------------------------------------------------
  // Test
  // ---------------------------------------------------------------------------------------------

  /**
   * Test application.
   */
  public static void main(String[] args) {
    
    // Get the test group
    String group = System.getProperty("com.dratetro.workgroup.group"); //$NON-NLS-1$

    // Only the IOException from creating the discovery manager is caught and shown in a dialog;
    // the group comes from the system property and may be null.
    try {
      
      // Create the discovery manager
      DiscoveryManagement discMgr = new DefaultDiscoveryManager(new String[] { group }, null, null);

      // Create the status indicator
      DiscoveryManagerStatusIndicator indicator = new DiscoveryManagerStatusIndicator(discMgr);

      // Show it
      JFrame frame = new JFrame();
      frame.setBounds(0, 0, 100, 70);
      frame.getContentPane().setLayout(new FlowLayout());
      frame.getContentPane().add(indicator);
      frame.setVisible(true);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    } catch(IOException e) {
      AlertFactory.showMessageDialog(null, 
          Messages.getString("DiscoveryManagerStatusIndicator.Main.ErrorCreatingDiscoveryManager.Message"),  //$NON-NLS-1$
          e, 
          Messages.getString("DiscoveryManagerStatusIndicator.Main.ErrorCreatingDiscoveryManager.Title"),  //$NON-NLS-1$
          0);
    }
  }
}
