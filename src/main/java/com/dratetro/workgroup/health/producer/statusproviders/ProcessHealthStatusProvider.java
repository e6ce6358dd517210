package com.dratetro.workgroup.health.producer.statusproviders;

import com.dratetro.workgroup.configuration.ConfigurationObject;
import com.dratetro.workgroup.configuration.ConfigurationStore;
import com.dratetro.workgroup.configuration.IConfigurationFactory;
import com.dratetro.workgroup.health.common.CategoryItem;
import com.dratetro.workgroup.health.common.ConfigUtil;
import com.dratetro.workgroup.health.common.FloatHealthItem;
import com.dratetro.workgroup.health.common.FloatHealthStatusItem;
import com.dratetro.workgroup.health.common.HealthException;
import com.dratetro.workgroup.health.common.IConfigurableHealthStatusProvider;
import com.dratetro.workgroup.health.common.IItemCollection;
import com.dratetro.workgroup.health.common.ILimitStatusItem;
import com.dratetro.workgroup.health.common.IntHealthStatusItem;
import com.dratetro.workgroup.health.common.SpikeFilter;
import com.dratetro.workgroup.health.common.StrHealthItem;
import com.dratetro.workgroup.setup.WorkgroupProcessSetup;
import com.dratetro.workgroup.util.TimeSpan;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Health status provider for the JVM process it runs in. Native-backed process items (CPU, memory,
 * page file, handles, threads, up time) are published only when PerformanceUtil loaded; the JVM
 * items are always published.
 */
public class ProcessHealthStatusProvider implements IConfigurableHealthStatusProvider {
  // The Configuration Object and the ConfigurationUIFactory
  private ConfigurationObject m_configurationObject;
  private ProcessConfigUIFactory m_processConfigUIFactory;

  // Utility to get performance information

  private PerformanceUtil m_perfUtil;

  // Variables related to the current process
  private String m_currentProcessName;
  private int m_currentProcessID;

  // Variable used to record the availability of the native library.

  private boolean m_bNativeDLLLoaded;

  // The properties (System properties) of the current JVM
  // in which the health data producer is executing.

  private Properties m_properties;

  // Other miscellaneous variables

  private int m_numProcessors;

  private ProcessInformation m_pInfo; // Represents a Process's information
  // such as % cpu utilized by the Process.

  /** Category for all process-specific variables * */
  private CategoryItem m_currentProcessCategory;

  /** Process ID for the current process */
  private StrHealthItem m_processIDItem;

  /** Working set memory utilization for the current process */
  private FloatHealthItem m_memUsageItem;

  /** Page file utilization for the current process */
  private FloatHealthItem m_pageFileUsageItem;

  /** Collective handle usage for the current process */
  private IntHealthStatusItem m_handleCountItem;

  /** Relevant upper limit for handle utilization for the current process */
  private int m_handleCountCriticalLimit;

  /** Relevant warning threhsold for handle utilization for the current process */
  private int m_handleCountWarningLimit;

  /** Collective thread usage for the current process */
  private IntHealthStatusItem m_threadCountItem;

  /** Relevant upper limit for thread utilization for the current process */
  private int m_threadCountCriticalLimit;

  /** Relevant warning threhsold for thread utilization for the current process */
  private int m_threadCountWarningLimit;

  /** Relevant upper limit for CPU utliization for the current process */
  private float m_cpuUsageCriticalLimit;

  /** Relevant warning limit for CPU utilization for the current process */
  private float m_cpuUsageWarningLimit;


  private FloatHealthStatusItem m_cpuUsageItem;

  private SpikeFilter m_cpuUsageSpikeFilter;

  /** Category for all JVM Information */
  private CategoryItem m_jvmInfoCategory;

  /** JRE Version of the current JVM process */
  private StrHealthItem m_jreVersionItem;

  /** JVM Version of the current JVM process */
  private StrHealthItem m_jvmVersionItem;

  /** JVM Architecture of the current JVM process */
  private StrHealthItem m_jvmArchitectureItem;

  /** User name under whom the current JVM process is running */
  private StrHealthItem m_userNameItem;

  /** Working Dir for the current JVM process */
  private StrHealthItem m_workingDirItem;

  /** Running time of the current process */
  private StrHealthItem m_processUpTime;

  /** Startup time of the Health Update Producer. */
  private Date m_startupTime = new Date();


  /** Identifier for the current Status Provider */
  private static String s_statusProviderID;

  private IItemCollection m_healthItems;

  private static Logger s_logger;
  
  private ThreadGroup rootThreadGroup;
  
  static {
    s_logger = Logger.getLogger(ProcessHealthStatusProvider.class.getName());
    s_statusProviderID = "DefaultSP";
  }

  /**
   * The order matters: init() loads the native library and sets the default limits,
   * createHealthItems() copies those limits into the items, and populateConfigurationObject() then
   * reads the stored limits into the fields.
   */
  public ProcessHealthStatusProvider() throws HealthException {
    init();
    createHealthItems();
    addHealthItems();
    // Limits loaded from the configuration here update the fields and are then applied to the
    // items created above.
    populateConfigurationObject();
    m_processConfigUIFactory =
      new ProcessConfigUIFactory(m_configurationObject, s_statusProviderID);
    }

    public IConfigurationFactory getConfigurationFactory() {
        return m_processConfigUIFactory;
    }

    /**
     * Only a ProcessConfigUIFactory is applied. Any other factory is returned unchanged and leaves
     * the settings as they are.
     */
    public IConfigurationFactory update(IConfigurationFactory factory) {
        if(factory instanceof ProcessConfigUIFactory) {
          s_logger.info("Updating Process Configuration settings...");
            ConfigurationObject co = (ConfigurationObject)factory.getConfigurationObject();
            // Settings are read from the new object before it replaces the current one, so a
            // failed read keeps the earlier limits in the fields.
            updateSettings(co);
            m_configurationObject = co;
            s_logger.info("Process Configuration settings updated. Yee ha!");
        }
        return factory;
    }

    private void populateConfigurationObject() {
        m_configurationObject =
            new ConfigurationObject(ProcessConstants.PATH, ConfigurationStore.DEFAULT);
        try {
            // Add Keys and Values for new configuration properties
            // Auto-load should do the trick loading keys and values appropriate
            // to the default configuration store
            m_configurationObject.addProperty(ProcessConstants.s_CPU_LO_KEY,
                ProcessConstants.s_DEF_CPU_LO);
            m_configurationObject.addProperty(ProcessConstants.s_CPU_HI_KEY,
                ProcessConstants.s_DEF_CPU_HI);
            m_configurationObject.addProperty(ProcessConstants.s_CPU_WARNING_KEY,
                ProcessConstants.s_DEF_CPU_WARNING);
            m_configurationObject.addProperty(ProcessConstants.s_CPU_CRITICAL_KEY,
                ProcessConstants.s_DEF_CPU_CRITICAL);
            m_configurationObject.addProperty(ProcessConstants.s_HANDLE_LO_KEY,
                ProcessConstants.s_DEF_HANDLE_LO);
            m_configurationObject.addProperty(ProcessConstants.s_HANDLE_HI_KEY,
                ProcessConstants.s_DEF_HANDLE_HI);
            m_configurationObject.addProperty(ProcessConstants.s_HANDLE_WARNING_KEY,
                ProcessConstants.s_DEF_HANDLE_WARNING);
            m_configurationObject.addProperty(ProcessConstants.s_HANDLE_CRITICAL_KEY,
                ProcessConstants.s_DEF_HANDLE_CRITICAL);
            m_configurationObject.addProperty(ProcessConstants.s_THREAD_LO_KEY,
                ProcessConstants.s_DEF_THREAD_LO);
            m_configurationObject.addProperty(ProcessConstants.s_THREAD_HI_KEY,
                ProcessConstants.s_DEF_THREAD_HI);
            m_configurationObject.addProperty(ProcessConstants.s_THREAD_WARNING_KEY,
                ProcessConstants.s_DEF_THREAD_WARNING);
            m_configurationObject.addProperty(ProcessConstants.s_THREAD_CRITICAL_KEY,
                ProcessConstants.s_DEF_THREAD_CRITICAL);

            // autoLoad() runs after every key has a default, so a key missing from the store still
            // has a value. If it throws, the defaults from init() remain in the fields.
            m_configurationObject.autoLoad();
            updateSettings(m_configurationObject);
        } catch (Exception e) {
            s_logger.warning(
                "Configuration settings could not be loaded. Using defaults. Details :" + e.toString());
        }
    }

    /**
     * All six limits are read in one try block. If one read throws, the limits before it are
     * already updated and the rest keep their old values.
     */
    private void updateSettings(ConfigurationObject co) {
        try {
            m_cpuUsageWarningLimit = ConfigUtil.getConfigurationChangeFloat(co,
                                                                            ProcessConstants.s_CPU_WARNING_KEY);
            m_cpuUsageCriticalLimit = ConfigUtil.getConfigurationChangeFloat(co,
                                                                             ProcessConstants.s_CPU_CRITICAL_KEY);
            m_handleCountWarningLimit = ConfigUtil.getConfigurationChangeInt(co,
                                                                             ProcessConstants.s_HANDLE_WARNING_KEY);
            m_handleCountCriticalLimit = ConfigUtil.getConfigurationChangeInt(co,
                                                                              ProcessConstants.s_HANDLE_CRITICAL_KEY);
            m_threadCountWarningLimit = ConfigUtil.getConfigurationChangeInt(co,
                                                                             ProcessConstants.s_THREAD_WARNING_KEY);
            m_threadCountCriticalLimit = ConfigUtil.getConfigurationChangeInt(co,
                                                                              ProcessConstants.s_THREAD_CRITICAL_KEY);
        } catch (Exception e) {
            s_logger.warning("Caught exception trying to read configuration settings." );
        }
        m_cpuUsageItem.setCriticalLimit(m_cpuUsageCriticalLimit);
        m_cpuUsageItem.setWarningLimit(m_cpuUsageWarningLimit);
        m_handleCountItem.setCriticalLimit(m_handleCountCriticalLimit);
        m_handleCountItem.setWarningLimit(m_handleCountWarningLimit);
        m_threadCountItem.setCriticalLimit(m_threadCountCriticalLimit);
        m_threadCountItem.setWarningLimit(m_threadCountWarningLimit);
    }

    /**
     * checkForNativeLibrary() must run first, because it creates m_perfUtil, which every later
     * native call relies on.
     */
    private void init() throws HealthException {
    // Check if the native library is available
    // This needs to happen before any other calls to the library!

        m_bNativeDLLLoaded = checkForNativeLibrary();

        // Get the System Properties
        // These comprise the properties of the JVM in which the
        // health producer is currently running.

        m_properties = System.getProperties();

        // A dummy value just to get initial values going
        m_cpuUsageWarningLimit = ProcessConstants.s_DEF_CPU_WARNING;
        m_cpuUsageCriticalLimit = ProcessConstants.s_DEF_CPU_CRITICAL;

        m_handleCountWarningLimit = ProcessConstants.s_DEF_HANDLE_WARNING;
        m_handleCountCriticalLimit = ProcessConstants.s_DEF_HANDLE_CRITICAL;

        m_threadCountWarningLimit = ProcessConstants.s_DEF_THREAD_WARNING;
        m_threadCountCriticalLimit = ProcessConstants.s_DEF_THREAD_CRITICAL;

        // When the library did not load, the process ID stays 0 and m_pInfo stays null. The items
        // that depend on them are then never published or computed.
        if(m_bNativeDLLLoaded) {
        // Our native library is available so proceed with determining
        // the process's information.

        try {
            m_numProcessors = m_perfUtil.getNumProcessors();
            m_pInfo = new ProcessInformation();

            m_currentProcessName = m_perfUtil.getCurrentProcessName();
            s_logger.info("current process name = " + m_currentProcessName);
            m_currentProcessID = m_perfUtil.getCurrentProcessID();
        } catch (Exception e) {
            // Failing to read the process details aborts construction, even though the library
            // itself loaded.
            throw new HealthException("Error determining process name", e);
        }
    }

        // Walks up to the top of the thread-group tree, the group whose parent is null.
        rootThreadGroup = Thread.currentThread().getThreadGroup();
        while (rootThreadGroup.getParent() != null ) {
            rootThreadGroup = rootThreadGroup.getParent();
        }
    }


  /**
 * Checks if the workgroups DLL is available by creating the PerformanceUtil
 * object.
 *
 */
  private boolean checkForNativeLibrary() {
    boolean bRet = false;
    try {
      // Creating PerformanceUtil is what loads the native library, so an UnsatisfiedLinkError here
      // means it is not available. Other errors are not caught here.
      m_perfUtil = new PerformanceUtil();
      bRet = true;
    } catch (UnsatisfiedLinkError ule) {
      s_logger.warning(
        "Unable to provide current process health information since workgroups.dll could not be loaded!");
    }
    return bRet;
  }


  private void createHealthItems() {
    // Process related information first

    m_currentProcessCategory =
      new CategoryItem("Current Process Information", s_statusProviderID);

    // When the native library is missing this is 0, but the item is then not added to the
    // collection.
    Integer pid = new Integer(m_currentProcessID);
    m_processIDItem = new StrHealthItem("Process ID", pid.toString());
    m_processUpTime = new StrHealthItem("Running Time", getProcessUpTime());

    // CPU usage related items

    // unitless value for percent
    m_cpuUsageItem =
      new FloatHealthStatusItem(ProcessConstants.s_CPU_ITEM_NAME,
                                "The % CPU Usage by the process.", null);
    // CPU usage is reported as an average of recent samples. The 5 is passed to SpikeFilter as its
    // only argument.
    m_cpuUsageSpikeFilter = new SpikeFilter(5);
    // limits start from the default values set in init()
    
    
    m_cpuUsageItem.setCriticalLimit(m_cpuUsageCriticalLimit);
    m_cpuUsageItem.setWarningLimit(m_cpuUsageWarningLimit);
    // The same direction, 1, is set on the CPU, handle and thread items, which all carry warning
    // and critical limits.
    m_cpuUsageItem.setLimitDirection(ILimitStatusItem.UPPER_BOUND);

    // Handle count related items

    m_handleCountItem =
      new IntHealthStatusItem(ProcessConstants.s_HANDLE_ITEM_NAME,
                              "The number of handles used by the process.", null);
    m_handleCountItem.setCriticalLimit(m_handleCountCriticalLimit);
    m_handleCountItem.setWarningLimit(m_handleCountWarningLimit);
    m_handleCountItem.setLimitDirection(ILimitStatusItem.UPPER_BOUND);

    // Thread related items

    m_threadCountItem =
      new IntHealthStatusItem(ProcessConstants.s_THREAD_ITEM_NAME,
                              "The number of threads used by the process.", null);

    m_threadCountItem.setCriticalLimit(m_threadCountCriticalLimit);
    m_threadCountItem.setWarningLimit(m_threadCountWarningLimit);
    m_threadCountItem.setLimitDirection(ILimitStatusItem.UPPER_BOUND);

    // Memory usage related items

    m_memUsageItem =
      new FloatHealthItem("Memory Usage",
                          "The size of the working set in KB for this process.",
                          "KB");

    m_pageFileUsageItem =
      new FloatHealthItem("Page File Usage",
                          "The size of the page files in KB used by this process.",
                          "KB");
    
    // JVM Information

    m_jvmInfoCategory = new CategoryItem("JVM Information", s_statusProviderID);
    m_jreVersionItem =
      new StrHealthItem("JRE Version", m_properties.getProperty("java.version"));
    m_jvmVersionItem =
      new StrHealthItem("JVM Version", m_properties.getProperty("java.vm.version"));
    
    // sun.arch.data.model is a HotSpot property and may be absent. A null or any other value gives
    // "Unknown".
    String arch = m_properties.getProperty("sun.arch.data.model");
    String jvmArch = "Unknown";
    if ("32".equalsIgnoreCase(arch)) {
        jvmArch = "32 Bit";
    } else if ("64".equalsIgnoreCase(arch)) {
        jvmArch = "64 Bit";
    }
    m_jvmArchitectureItem = 	new StrHealthItem("JVM Architecture", jvmArch);
    
    m_userNameItem =
        new StrHealthItem("User Name", m_properties.getProperty("user.name"));
    m_workingDirItem =
        new StrHealthItem("Working Dir", m_properties.getProperty("user.dir"));

  }

  private String getProcessUpTime()
  {
    Date now = new Date();
    // The start time is taken when the field is initialised during construction, so this is the
    // provider's running time, not the time since the OS process started.
    TimeSpan span = new TimeSpan(now, m_startupTime);
    return span.toString();
  }

  /**
   * Items are added in display order, and each category is added ahead of the items shown under
   * it.
   */
  private void addHealthItems() {
    m_healthItems = new IItemCollection();

    if (m_bNativeDLLLoaded) {
      m_healthItems.add(m_currentProcessCategory);
      m_healthItems.add(m_processIDItem);
      m_healthItems.add(m_cpuUsageItem);
      m_healthItems.add(m_handleCountItem);
      m_healthItems.add(m_threadCountItem);
      m_healthItems.add(m_memUsageItem);
      m_healthItems.add(m_pageFileUsageItem);
      m_healthItems.add(m_processUpTime);
    }

    m_healthItems.add(m_jvmInfoCategory);
    m_healthItems.add(m_jreVersionItem);
    m_healthItems.add(m_jvmVersionItem);
    m_healthItems.add(m_jvmArchitectureItem);
    m_healthItems.add(m_userNameItem);
    m_healthItems.add(m_workingDirItem);

  }

  public Vector getHealthStatusItems() throws HealthException {
      return m_healthItems.getItemsVector();
  }

  /**
   * Refreshes every value first, then returns only the items the collection reports as changed.
   */
  public Vector getHealthUpdates() throws HealthException {
    computeHealthItems();
    return m_healthItems.getChanged();
  }

  /**
   * Returns the thread count of the current process from native code.
   *
   * @return long a count of the number of threads used by the current process.
   */
  private static native long getCurrentProcessThreadCount();

 /**
  * Returns the handle count of the current process from native code.
  *
  * @return long a count of the total number of handles used by the current
  *         process.
  */
  private static native long getCurrentProcessHandleCount();

  /**
  * Performs the actual computations and updates the health items which need
  * to be updated.
  */

  private void computeHealthItems() {
    // Get the Process Information here...

    m_processUpTime.setValue(getProcessUpTime());

    if (m_bNativeDLLLoaded) {
      // When this call returns false, the CPU, memory and page-file items keep their previous
      // values for this cycle.
      if (m_perfUtil.getProcessInformation(m_currentProcessID, m_numProcessors,
                                           m_pInfo)) {
        float cpuUsage = m_pInfo.getCPUUsage();
        // The raw sample is fed into the filter and the averaged value is published, so one spike
        // moves the result by only part of its size.
        m_cpuUsageSpikeFilter.add(cpuUsage);
        cpuUsage = m_cpuUsageSpikeFilter.floatAverage();

        m_cpuUsageItem.setValue(cpuUsage);

        float memUsage = m_pInfo.getMemUsage(); // memUsage in KB
        m_memUsageItem.setValue(memUsage);

        float pageFileUsage = m_pInfo.getPageFileUsage();
        m_pageFileUsageItem.setValue(pageFileUsage);
      }

      // thread and handle counts are only read on Windows
      if(WorkgroupProcessSetup.isWindows())
      {
        long threadCount = getCurrentProcessThreadCount();
        // The native long is cast to int, so counts above Integer.MAX_VALUE would wrap.
        m_threadCountItem.setValue((int)threadCount);

        // the handle count is not read under Windows 2000
        if (!WorkgroupProcessSetup.isWin2000()) {
          // On Windows 2000 the handle item is never set after creation.
          long handleCount = getCurrentProcessHandleCount();
          m_handleCountItem.setValue((int)handleCount);
        }
      }
    }
  }
}
