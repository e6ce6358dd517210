/*
 * Builds a health report of lookup discovery: the workgroups this machine belongs to, the lookup
 * services joined, every known lookup locator with its state, and the codebase URL. start() loads
 * all four locator sets (discovered, configured, expected, missing) and builds the item list. Each
 * later poll calls update(), which re-reads only the discovered set through a facade that caches
 * it for five minutes, and then rebuilds the list. getMutableHealthUpdates() returns null when a
 * set changed, and the next getHealthStatusItems() then hands out that rebuilt list without
 * querying again. Each read and rebuild of the shared sets and list runs under
 * m_objStatusItemsSync.
 */
package com.dratetro.workgroup.health.producer.statusproviders;

import com.dratetro.workgroup.health.common.CategoryItem;
import com.dratetro.workgroup.health.common.HTMLHealthItem;
import com.dratetro.workgroup.health.common.HealthException;
import com.dratetro.workgroup.health.common.IMutableHealthStatusProvider;
import com.dratetro.workgroup.health.common.IntHealthItem;
import com.dratetro.workgroup.health.common.StrHealthItem;
import com.dratetro.workgroup.health.common.StrHealthStatusItem;
import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;
import com.dratetro.workgroup.remoting.DiscoveryManagerFacade;
import com.dratetro.workgroup.remoting.RemotingSetup;
import com.dratetro.workgroup.remoting.setting.GroupsSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.discovery.LookupLocator;
import net.jini.discovery.DiscoveryManagement;

public class DiscoveryStatusProvider
  implements IMutableHealthStatusProvider
{
  private static final long MIN_LOCATOR_QUERY_INTERVAL = 300000L;
  private static final Logger s_logger = Logger.getLogger(DiscoveryStatusProvider.class.getPackage().getName());
  /**
   * Same string as the category item's id passed in the constructor.
   */
  private final String m_strProviderID = "DefaultDiscoveryStatusProvider";
  /**
   * Current locator sets; the get*Locators methods clear and refill them in place, so they are
   * never reassigned.
   */
  private final Set<LookupLocator> m_setDiscoveredLocators = new HashSet();
  private final Set<LookupLocator> m_setConfiguredLocators = new HashSet();
  private final Set<LookupLocator> m_setExpectedLocators = new HashSet();
  private final Set<LookupLocator> m_setMissingLocators = new HashSet();

  /**
   * Snapshots of the four sets taken by beginUpdate(); endUpdate() empties them with removeAll
   * while comparing.
   */
  private Set<LookupLocator> m_tempSetDiscoveredLocators;

  private Set<LookupLocator> m_tempSetConfiguredLocators;
  private Set<LookupLocator> m_tempSetExpectedLocators;
  private Set<LookupLocator> m_tempSetMissingLocators;
  /**
   * m_vecStatusItems is rebuilt in place by buildFullStatusItemsSet(); callers get copies made
   * under this lock.
   */
  private final Object m_objStatusItemsSync = new Object(); private Vector m_vecStatusItems = new Vector();
  private final CategoryItem m_category;
  /**
   * Result of the last beginUpdate()/endUpdate() comparison.
   */
  private boolean m_fSetChanged;
  /**
   * Set when getMutableHealthUpdates() returned null, so that the next getHealthStatusItems()
   * returns the list already built instead of updating again.
   */
  private boolean m_structureChangeReported = false;
  /**
   * Guards only the lazy creation of m_discoveryManagerFacade, so concurrent first calls share one
   * throttled facade.
   */
  private final Object m_discoLock = new Object();
  private DiscoveryManagerFacade m_discoveryManagerFacade;

  public DiscoveryStatusProvider() throws HealthException {
    this.m_category = new CategoryItem("Discovery Status", "DefaultDiscoveryStatusProvider");
  }

  /**
   * Wraps the configured discovery manager once; every later call returns the same wrapper and
   * therefore the same five-minute cache.
   */
  private DiscoveryManagerFacade getDiscoManager() throws ConfigurationException {
    synchronized (this.m_discoLock) {
      if (this.m_discoveryManagerFacade == null) {
        this.m_discoveryManagerFacade = new ThrottledDiscoveryManager(DiscoveryConfiguration.getDiscoveryManager());
      }

      return this.m_discoveryManagerFacade;
    }
  }

  /**
   * start() is the only path that loads the configured, expected and missing sets; update() leaves
   * them as loaded here.
   */
  public void start()
    throws HealthException
  {
    s_logger.info("DiscoveryStatusProvider starting");
    try
    {
      DiscoveryManagerFacade discoMgr = getDiscoManager();
      synchronized (this.m_objStatusItemsSync) {
        // The snapshot must come before the refresh so that endUpdate() compares old contents
        // against new ones.
        beginUpdate();
        getDiscoveredLocators(discoMgr);
        getConfiguredLocators(discoMgr);
        getExpectedLocators(discoMgr);
        getMissingLocators(discoMgr);
        endUpdate();
        buildFullStatusItemsSet();
      }
    } catch (Exception ex) {
      throw new HealthException("Error starting DiscoveryStatusProvider", ex);
    }
    s_logger.info("DiscoveryStatusProvider started successfully");
  }

  /**
   * Only the discovered set is re-read here; the other three sets keep their values from start().
   */
  private void update()
    throws ConfigurationException
  {
    s_logger.finest("Beginning update");

    DiscoveryManagerFacade discoMgr = getDiscoManager();
    synchronized (this.m_objStatusItemsSync) {
      beginUpdate();

      getDiscoveredLocators(discoMgr);

      endUpdate();

      s_logger.fine("LookupLocator set changed = " + hasSetChanged());

      buildFullStatusItemsSet();
    }
    s_logger.finest("finished with update ");
  }

  private void beginUpdate() {
    s_logger.finest("start beginUpdate ");
    this.m_fSetChanged = false;

    this.m_tempSetDiscoveredLocators = new HashSet(this.m_setDiscoveredLocators);
    this.m_tempSetConfiguredLocators = new HashSet(this.m_setConfiguredLocators);
    this.m_tempSetExpectedLocators = new HashSet(this.m_setExpectedLocators);
    this.m_tempSetMissingLocators = new HashSet(this.m_setMissingLocators);
    s_logger.finest("finished beginUpdate ");
  }

  /**
   * The snapshots hold the old contents and the fields hold the new ones. A size difference marks
   * a change at once. With equal sizes, any old element missing from the new set marks it.
   * Example: old {A,B}, new {A,C} have equal sizes, but old minus new leaves {B}, so the set
   * changed.
   */
  private void endUpdate() {
    if ((this.m_tempSetDiscoveredLocators.size() != this.m_setDiscoveredLocators.size()) || (this.m_tempSetConfiguredLocators.size() != this.m_setConfiguredLocators.size()) || (this.m_tempSetExpectedLocators.size() != this.m_setExpectedLocators.size()) || (this.m_tempSetMissingLocators.size() != this.m_setMissingLocators.size()))
    {
      this.m_fSetChanged = true;
    }
    else {
      this.m_tempSetDiscoveredLocators.removeAll(this.m_setDiscoveredLocators);
      if (this.m_tempSetDiscoveredLocators.size() > 0) {
        this.m_fSetChanged = true;
        return;
      }
      this.m_tempSetConfiguredLocators.removeAll(this.m_setConfiguredLocators);
      if (this.m_tempSetConfiguredLocators.size() > 0) {
        this.m_fSetChanged = true;
        return;
      }
      this.m_tempSetExpectedLocators.removeAll(this.m_setExpectedLocators);
      if (this.m_tempSetExpectedLocators.size() > 0) {
        this.m_fSetChanged = true;
        return;
      }
      this.m_tempSetMissingLocators.removeAll(this.m_setMissingLocators);
      if (this.m_tempSetMissingLocators.size() > 0)
        this.m_fSetChanged = true;
    }
  }

  private boolean hasSetChanged()
  {
    return this.m_fSetChanged;
  }

  /**
   * Item order: category, workgroup count, local workgroups, other workgroups, lookup service
   * count, locator name/status pairs, codebase URL. If any step throws, the list keeps only the
   * items added before it.
   */
  private void buildFullStatusItemsSet() {
    this.m_vecStatusItems.clear();

    this.m_vecStatusItems.add(this.m_category);
    try
    {
      String[] workgroups = GroupsSetting.getDefaultDaemonGroupsForMachine();

      // A mutable copy is needed because local groups are removed from it below; Arrays.asList
      // alone would reject remove.
      List<String> workgroupsList = new ArrayList<>(Arrays.asList(workgroups));

      IntHealthItem workgroupCountItem = new IntHealthItem("Workgroup Count", "The number of workgroups that this process is a member of", "");
      // The count includes local groups, since it is taken before they are removed. Example:
      // defaults {a,b,c} and locals {b} give count 3, "Local Workgroup" b at index 0, then
      // "Workgroup" a at 0 and c at 1.
      workgroupCountItem.setValue(workgroupsList.size());
      this.m_vecStatusItems.add(workgroupCountItem);

      int index = 0;
      for (String localGroup : GroupsSetting.getLocalDaemonGroupsForMachine()) {
        StrHealthItem localWorkgroupNameItem = new StrHealthItem("Local Workgroup", localGroup, index++);

        this.m_vecStatusItems.add(localWorkgroupNameItem);

        workgroupsList.remove(localGroup);
      }

      index = 0;
      // Shared by both locator loops, so missing locators continue numbering after discovered
      // ones: two discovered get 0 and 1, and the first missing gets 2.
      int locatorIndex = 0;
      for (String group : workgroupsList)
      {
        StrHealthItem workgroupNameItem = new StrHealthItem("Workgroup", group, index++);

        this.m_vecStatusItems.add(workgroupNameItem);
      }

      IntHealthItem lusItem = new IntHealthItem("Lookup Services Joined", "The number of unique lookup services that this process is registered with", "");
      // This reads the registrars from DiscoveryConfiguration's manager directly, not through the
      // throttled facade, so this count is not cached.
      lusItem.setValue(DiscoveryConfiguration.getDiscoveryManager().getRegistrars().length);

      this.m_vecStatusItems.add(lusItem);
      for (LookupLocator locator : this.m_setDiscoveredLocators) {
        String strDescription = "Automatically discovered";
        if (this.m_setConfiguredLocators.contains(locator)) {
          strDescription = "Configured";
        }
        // Checked after "Configured", so a locator in both sets is labelled "Expected".
        if (this.m_setExpectedLocators.contains(locator)) {
          strDescription = "Expected";
        }

        StrHealthItem locatorName = new StrHealthItem("Lookup Locator", locator.getHost() + ":" + locator.getPort(), locatorIndex);

        locatorName.setDescription("A lookup locator URL for a Lookup Service that is either configured locally or was dynamically discovered.");

        this.m_vecStatusItems.add(locatorName);

        StrHealthStatusItem locatorStatus = new StrHealthStatusItem("Lookup Locator Status", locatorIndex++);

        locatorStatus.setValue(strDescription);
        this.m_vecStatusItems.add(locatorStatus);
      }

      for (LookupLocator locator : this.m_setMissingLocators) {
        // A locator already listed as discovered is not listed again as missing.
        if (this.m_setDiscoveredLocators.contains(locator))
          continue;
        StrHealthItem locatorName = new StrHealthItem("Lookup Locator", locator.getHost() + ":" + locator.getPort(), locatorIndex);

        locatorName.setDescription("A lookup locator URL for a Lookup Service that is either configured locally or was dynamically discovered.");

        this.m_vecStatusItems.add(locatorName);

        // A missing locator that is neither configured nor expected gets an empty description.
        String strDescription = "";
        StrHealthStatusItem locatorStatus = new StrHealthStatusItem("Lookup Locator Status", locatorIndex++);
        int status = 0;
        if (this.m_setConfiguredLocators.contains(locator)) {
          strDescription = "Configured but not found";
          status = 0;
        }

        if (this.m_setExpectedLocators.contains(locator)) {
          strDescription = "Expected but not found";
          status = 0;
        }

        locatorStatus.setValue(strDescription);
        locatorStatus.setStatus(status);
        this.m_vecStatusItems.add(locatorStatus);
      }

      String codebaseURL = RemotingSetup.getInstance().getCodebaseSetupUrl().getServedCodebaseUrl();

      HTMLHealthItem codebaseItem = new HTMLHealthItem("Codebase URL", codebaseURL);
      codebaseItem.setDescription("The URL path where downloadable code can retrieved");
      this.m_vecStatusItems.add(codebaseItem);
    } catch (Exception e) {
    }
  }

  /**
   * The set is cleared first, so if the query throws it stays empty rather than keeping old
   * entries.
   */
  private void getMissingLocators(DiscoveryManagerFacade dmf) {
    synchronized (this.m_objStatusItemsSync) {
      s_logger.finest("start getMissingLocators ");
      this.m_setMissingLocators.clear();
      try {
        Set set = dmf.getUndiscoveredConfiguredLocators();
        this.m_setMissingLocators.addAll(set);
      }
      catch (PreferencesException e) {
        s_logger.log(Level.WARNING, "Unable to get list of undiscovered expected locators for this service. ", e);
      }

      s_logger.finest("finish getMissingLocators ");
    }
  }

  private void getConfiguredLocators(DiscoveryManagerFacade dmf) {
    synchronized (this.m_objStatusItemsSync) {
      s_logger.finest("start getConfiguredLocators ");
      this.m_setConfiguredLocators.clear();

      try
      {
        Set setLocators = dmf.getConfiguredLocators();
        if (setLocators != null) {
          this.m_setConfiguredLocators.addAll(setLocators);
        }
      } catch (PreferencesException e) {
        s_logger.log(Level.SEVERE, "Unable to get set of configured locators for this service.", e);
      }

      s_logger.finest("finish getConfiguredLocators ");
    }
  }

  private void getExpectedLocators(DiscoveryManagerFacade dmf) {
    synchronized (this.m_objStatusItemsSync) {
      s_logger.finest("start getExpectedLocators ");
      this.m_setExpectedLocators.clear();
      try
      {
        Set setLocators = dmf.getExpectedLocators();
        if (setLocators != null) {
          this.m_setExpectedLocators.addAll(setLocators);
        }
      } catch (PreferencesException e) {
        s_logger.log(Level.SEVERE, "Unable to get set of expected locators for this service.", e);
      }

      s_logger.finest("finish getExpectedLocators ");
    }
  }

  /**
   * Through the throttled facade this returns a copy of the cached set, refreshed at most every
   * five minutes.
   */
  private void getDiscoveredLocators(DiscoveryManagerFacade dmf) {
    synchronized (this.m_objStatusItemsSync) {
      s_logger.finest("start getDiscoveredLocators ");
      this.m_setDiscoveredLocators.clear();
      this.m_setDiscoveredLocators.addAll(dmf.getDiscoveredLocators());

      s_logger.finest("finished getDiscoveredLocators ");
    }
  }

  public Vector getHealthStatusItems()
    throws HealthException
  {
    Vector statusItems = new Vector();
    synchronized (this.m_objStatusItemsSync) {
      // After getMutableHealthUpdates() returned null, the list it built is returned as is and the
      // flag is cleared, so exactly one call skips the update.
      if (this.m_structureChangeReported) {
        this.m_structureChangeReported = false;
        statusItems.addAll(this.m_vecStatusItems);
      }
      else {
        try {
          update();
        } catch (ConfigurationException e) {
          throw new HealthException("Error getting status items", e);
        }
        statusItems.addAll(this.m_vecStatusItems);
      }
    }
    return statusItems;
  }

  /**
   * Always returns null.
   */
  public Vector getHealthUpdates()
    throws HealthException
  {
    return null;
  }

  /**
   * Returns null when any locator set changed in this update and arms m_structureChangeReported;
   * otherwise it returns a copy of the current items.
   */
  public Vector getMutableHealthUpdates()
    throws HealthException
  {
    Vector statusItems = new Vector();
    synchronized (this.m_objStatusItemsSync) {
      this.m_structureChangeReported = false;
      try {
        update();
      } catch (ConfigurationException e) {
        throw new HealthException("Error getting status updates", e);
      }
      if (hasSetChanged()) {
        this.m_structureChangeReported = true;
        statusItems = null;
      } else {
        statusItems.addAll(this.m_vecStatusItems);
        this.m_structureChangeReported = false;
      }
    }
    return statusItems;
  }

  /** Caches the discovered locators and refreshes them at most once every five minutes. */
  private final class ThrottledDiscoveryManager extends DiscoveryManagerFacade
  {
    /**
     * Starts at 0, so the first call always queries, because the current time is far more than
     * 300000 ms past 0.
     */
    private long m_lastLocatorQuery = 0L;
    private final Set<LookupLocator> m_locators = new HashSet();

    private ThrottledDiscoveryManager(DiscoveryManagement discMgr)
    {
      super(discMgr);
    }

    @Override
    public Set getDiscoveredLocators()
    {
      long now = System.currentTimeMillis();
      // 300000 ms is five minutes. Within that window the cached set is reused even if discovery
      // has changed.
      if (now - this.m_lastLocatorQuery >= 300000L) {
        this.m_lastLocatorQuery = now;
        this.m_locators.clear();
        this.m_locators.addAll(super.getDiscoveredLocators());
      }
      // Returns a copy, so callers that clear or fill their own set leave the cache untouched.
      return new HashSet(this.m_locators);
    }
  }
}
