package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.remoting.entry.ProductInfo;
import com.dratetro.workgroup.remoting.entry.ProductType;
import com.dratetro.workgroup.remoting.setting.GroupsSetting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.DiscoveryManagement;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.security.BasicProxyPreparer;
import net.jini.security.ProxyPreparer;

/**
 * An object of this class provides a means of perfoming setup operations used
 * to identify lookup services and codebases as described below.
 * <p>
 * Each call to an instance provides information needed to share codebase with
 * and to find one or more lookup services among those that have been set up.
 * These items include the <i>groups</i> that are of concern and an optional set
 * of <i>lookup services</i> that are known a-priori.
 * 
 * <H2>Groups</H2>
 * <p>
 * A <i>groups</i> configuration is choosen at this time by calling {@link
 * #setGroups(String[])}. If this is not done then a group with the value
 * internally represented by the empty array is chosen
 * <p>
 * For daemons, a property on the command line overrides the groups
 * configuration that is specified by calling <code>setGroups</code>. The
 * override property is named <code>PROPERTY_DAEMON_GROUPS</code>.
 * 
 * <H2>Lookup Services</H2>
 * <p>
 * Specify which LookupServices (in addition to those discoverable according to
 * the chosen group configuration) should be used.
 * 
 * <H2>Codebase</H2>
 * <p>
 * The codebase directory is taken from the property
 * <code>PROPERTY_CODEBASE_DIR</code>.
 * 
 * <H2>General</H2>
 * <p>
 * This class is a singleton via a call to {@link #getInstance()}. In addition
 * to the static type, this allows chaining of configuration operations as seen
 * with the call:
 * 
 * <pre>
 *   RemotingSetup.getInstance().setGroup(&quot;Local Machine&quot;).install();
 * </pre>
 * 
 * </p>
 */
public class RemotingSetup {

    /** Class logger. Uses class name as log key */
    private static final Logger s_logger = Logger.getLogger(RemotingSetup.class
            .getName());

    /** New line */
    private static final String NL = System.getProperty("line.separator");

    /** Property overriding the groups of a daemon. */
    public static final String PROPERTY_DAEMON_GROUPS = "com.dratetro.workgroup.remoting.daemon.groups";

    /** Path to configuration files for setting codebase. */
    public static final String PROPERTY_CODEBASE_DIR = "com.dratetro.workgroup.remoting.codebase.dir";

    /** Boolean Property indicating whether to use a Centralized Codebase server (Apache) or a Client codebase server (Jini)  */ 
    public static final String PROPERTY_USE_CENTRAL_CODEBASE = "com.dratetro.workgroup.remoting.codebase.usecentralcodebase";
    
    
    public static final String PROPERTY_PERMIT_CROSS_WORKGROUP_LOCATORS = 
            "com.dratetro.workgroup.remoting.allow_cross_workgroup_locators";
    

    /** Single instance of this class */
    private static final RemotingSetup s_instance = new RemotingSetup();

    /** Flag indicating whether we have been configured or not */
    private boolean m_isInstalled = false;

    /** Names of all groups that this class has configured */
    private String[] m_groups = DiscoveryGroupManagement.NO_GROUPS;

    /** List of {@link LookupLocator} objects */
    private ArrayList m_lookupLocators = new ArrayList();

    /** {@link Entry} objects that are stored as product information for this remoting instance. */
    private ArrayList m_productEntries = new ArrayList();
    
    /**
     * Last {@link #m_productEntries} item that is an instance of {@link
     * ProductInfo}.  Packaged separately for more convenient retrieval.
     */
    private ProductInfo m_productInfo = null;
    /**
     * Last {@link #m_productEntries} item that is an instance of {@link
     * ProductType}.  Packaged separately for more convenient retrieval.
     */
    private ProductType m_productType = null;

    /** Flag indicating whether this remoting instance is a daemon */
    private boolean m_isDaemon = false;

    /** Object responsible for configuring componets that serve code. */
    private ICodebaseSetup m_codebaseCfgFactory = null;

    /**
     * Verify that the given instance of a groups name will work.  Logs warnings
     * and returns false on failure.
     * @param group Name to check
     * @return true if group name is valid, false otherwise.
     * @see #setGroups(String[])
     * @see #setGroup(String)
     */
    public static boolean validateGroupName(final String group) {
        /*
         * The group can be a dns style group name, which means it can have
         * dots(.) in it. To safely support this, only a warning is logged
         * instead of failing the function.
         */
        boolean bValid = true;
        // A mismatch only logs a warning and returns false; callers such as setGroup ignore the
        // result, so names like DNS names with dots are still accepted.
        if (! group.matches(VALID_WORKGROUPNAME_REGEX)) {
            bValid = false;
            s_logger.warning("Workgroup Name [" + group + "] contains characters that are not fully supported.  Workgroup Names should follow DNS naming conventions.  Please use a Workgroup Name that is composed of only A-Z, a-z, 0-9, and dashes.");
        }
        return bValid;
    }
    
    /**
     * Instantiate all variables that do not need to be explicitly inited before
     * use.
     */
    RemotingSetup() {
    }

    /**
     * Return the instance of the class that should be used to perform all jini
     * daemon-related setup operations.
     * 
     * @return the single instance of this class
     */
    public static RemotingSetup getInstance() {
        return s_instance;
    }

    /**
     * Answer all the groups that have been added to this configuration by
     * calling {@link #setGroups(String[])}. This method provided so that later
     * configuration attempts that need to know what groups have already been
     * addressed by this instance can determine that.
     * 
     * @return all groups information that has been used to configure discovery
     *         of lookup services
     */
    public String[] getGroups() {
        return m_groups;
    }

    /**
     * Return the information used to serve remote code.
     * 
     * @return the codebase setup information supplied to this instance of the
     *         remoting configuration
     */
    public ICodebaseSetup getCodebaseSetup() {
        return m_codebaseCfgFactory;
    }

    public ICodebaseSetupUrl getCodebaseSetupUrl() {
        // The cast fails with ClassCastException when the codebase setup does not implement
        // ICodebaseSetupUrl; a null setup is returned as null.
        return (ICodebaseSetupUrl) m_codebaseCfgFactory;
    }
    
    
    /**
     * Indicate whether this remoting entity is operating as a daemon.
     * 
     * @return <code>true</code> if {@link #setDaemon()} has been called and
     *         <code>false</code> otherwise
     */
    public boolean isDaemon() {
        return m_isDaemon;
    }

    /**
     * @return array containing all the entries added via addProductEntry
     */
    public Entry[] getProductEntries() {
        // Returns a new array on each call, so changes to it do not affect the stored entries.
        return (Entry[]) m_productEntries.toArray(new Entry[0]);
    }

    /**
     * Return the (at most last) {@link ProductInfo}-derived class that has
     * been added to this setup.
     * 
     * @return {@link #m_productInfo}
     */
    public ProductInfo getProductInfo() {
        return m_productInfo;
    }

    /**
     * Return the (at most last) {@link ProductType}-derived class that has
     * been added to this setup.
     * 
     * @return {@link #m_productType}
     */
    public ProductType getProductType() {
        return m_productType;
    }

    /** Regular Expression describing what a valid Workgroup Name is. **/ 
    public static final String VALID_WORKGROUPNAME_REGEX = "^(Local Machine .*|[a-zA-Z0-9-]*)$";
    
    /**
     * Set the single group name that this entity will configure into its Jini 
     * configuration, and use to create {@link LookupDiscoveryManager} instances. 
     * 
     * @param group name of group to configure for discovery
     * @return this configuration instance
     * @exception ConfigurationException if group cannot be configured
     * @exception NullPointerException if <code>group</code> argument is 
     *            <code>null</code>
     *
     * @see #setGroups(String[])
     * @see LookupDiscoveryManager
     */
    public RemotingSetup setGroup(String group)
            throws ConfigurationException {

        // An explicit check so a null group fails with the parameter name before trim is reached.
        if (null == group) throw new NullPointerException("group");
        
        group = group.trim();
        
        validateGroupName(group);

        return setGroups(new String[] {group});
    }
    
    /**
     * Set the groups that this entity will configure into its Jini configuration, 
     * and use to create {@link LookupDiscoveryManager} instances. Each name is
     * trimmed in place.
     * 
     * @param groups names of groups to configure for discovery
     * @return this configuration instance
     * @exception NullPointerException if <code>groups</code> argument is 
     *            <code>null</code>
     *
     * @see LookupDiscoveryManager
     */
    public RemotingSetup setGroups(final String[] groups) 
    {

        if (null == groups) throw new NullPointerException("groups");
        
        for (int loop = 0; loop < groups.length; loop++) {
            // Trims the caller's array in place and keeps that same array, so later changes by the
            // caller show up here; a null element throws NullPointerException.
            groups[loop] = groups[loop].trim();
            validateGroupName(groups[loop]);
        } 
        // Replacing NO_GROUPS with any array, even an empty one, stops fillInWithDefaults from
        // applying the daemon default groups.
        this.m_groups = groups;

        return this;
    }

    /**
     * Add a Lookup Service host (address without a trailing port designation).
     * 
     * @param host the host name or address of the lookup service
     * @return this configuration instance
     * 
     * @exception ConfigurationException if the invalid value is recognized
     *                during processing performed as a result of this call
     */
    public RemotingSetup addLookupServiceHost(String host)
            throws ConfigurationException {

        if (null == host) throw new NullPointerException("host");
        
        // Port 4160 is the standard Jini discovery port; the host must be given without a port.
        m_lookupLocators.add(new LookupLocator(host, 4160));

        return this;
    }

    /**
     * Add an entry describing this remoting instance.
     * 
     * @param productEntry description of the remote entity
     * @return this configuration instance
     * @exception ConfigurationException if the entry is not a suitable type
     * @exception NullPointerException if <code>productEntry</code> is <code>
     *            null</code>.
     */
    public RemotingSetup addProductEntry(Entry productEntry)
            throws ConfigurationException {

        if (null == productEntry) throw new NullPointerException("productEntry");
        
        m_productEntries.add(productEntry);
        // An entry can be both types and then sets both fields; a later entry of the same type
        // replaces the earlier one, while all entries stay in the list.
        if (productEntry instanceof ProductInfo)
            m_productInfo = (ProductInfo) productEntry;
        if (productEntry instanceof ProductType)
            m_productType = (ProductType) productEntry;

        return this;
    }

    /**
     * Indicate that this service needs to be deployed as a daemon.
     * 
     * @return this configuration instance
     * @exception ConfigurationException if the invalid value is recognized
     *                during processing performed as a result of this call
     */
    public RemotingSetup setDaemon()
            throws ConfigurationException {
        m_isDaemon = true;
        return this;
    }

    /**
     * Formerly served the codebases located in the given directory.
     * @deprecated This does nothing but log a warning.  Use PROPERTY_CODEBASE_DIR instead.
     * @return this configuration instance
     * @throws ConfigurationException
     */
    public RemotingSetup serveCodebase(
            File codebaseDir) throws ConfigurationException {

        s_logger.warning("The process tried to serve a codebase programmatically.  The behavior has been deprecated.  Please use the property "+PROPERTY_CODEBASE_DIR);
        
        return this;
    }

    /**
     * Construct a Jini Configuration that will serve as the return value of
     * {@link JiniConfigurationProvider#getConfiguration()} and thereby be used
     * to configure how Jini service proxies will be used by user code as well
     * as used to configure back-end support of the service (if the application
     * has provided such). This method is available so that a caller can easily
     * create a Jini Configuration without also installing it. A
     * caller may need to ask for such a configuration if they are going to
     * somehow wrap it prior to handing it off for official first (and probably
     * only) Configuration instance.
     *
     * @return the newly created configuration
     * @throws ConfigurationException
     * @throws IOException
     */
    Configuration createJiniConfiguration()
            throws ConfigurationException, IOException {
        // Properties and defaults are applied first, so the configuration reflects overrides just
        // as install() would.
        preInstall();
        return createJiniConfigurationImpl();
    }

    private Configuration createJiniConfigurationImpl() throws IOException {

        JiniConfiguration cfg = JiniConfiguration.makeStandardInstance();

        if (m_isDaemon) {
            cfg.setDaemon();
        }

        // Collect the locators used for lookup service discovery.

        Set setLocatorsAll = new HashSet();
        
        // Include any explicit locators that have been identified.
        LookupLocator[] locators =
            (LookupLocator[]) m_lookupLocators.
                toArray(new LookupLocator[m_lookupLocators.size()]);
        // Locators are lowercased and placed in a set, so the same host in different letter case
        // or from the cache is used only once.
        for (int i = 0; i < locators.length; i++) setLocatorsAll.add(
                
                /*
                 * A custom discovery manager may have a locator that can only
                 * resolve to a lower case host name, while the mainline
                 * discovery manager is able to handle mixed case.
                 */
                makeLowerCaseLocator(locators[i]));

        // Include any locators that exist in the configuration file.
        final Set cachedLocators = getCachedLocatorsForGroups(m_groups); 
        setLocatorsAll.addAll(cachedLocators);
        
        // Forge on with making an official DiscoveryManager.
        DiscoveryManagement dm = null;
        try {
            final LookupLocator[] locatorsArray = (LookupLocator[]) setLocatorsAll.toArray(
                    new LookupLocator[setLocatorsAll.size()]);
            /*
             * Cross workgroup locators are allowed.
             */
            if (Boolean.getBoolean(PROPERTY_PERMIT_CROSS_WORKGROUP_LOCATORS)) {
                dm = new LookupDiscoveryManager(
                        m_groups, locatorsArray, null, cfg);
            }
            /*
             * Default: locators from other workgroups are not wanted, so
             * discoveries are filtered based on group.
             */
            else {
            	dm = new GroupFilteredLookupDiscoveryManager(
            	    m_groups, locatorsArray, null, cfg);
            }
            
            // The same discovery manager instance is shared by the services, JoinManager and
            // ServiceDiscoveryManager, so discovery happens once per configuration.
            cfg.put("com.dratetro.workgroup.remoting.services", 
                    "discoveryManager", dm);
            cfg.put("net.jini.lookup.JoinManager", 
                    "discoveryManager", dm);
            cfg.put("net.jini.lookup.ServiceDiscoveryManager", 
                    "discoveryManager", dm);            
        } catch (ConfigurationException e) {
            // A configuration error leaves no discoveryManager entries in the configuration but
            // does not stop the rest of the setup.
            s_logger.log(Level.WARNING,
                    "Invalid configuration specified - LookupDiscoveryManager uninitialized", 
                    e);
        }

        // productEntries is put only when entries exist, so the configuration has no such entry
        // otherwise.
        if (0 < m_productEntries.size()) {
            Entry[] productEntries = (Entry[]) m_productEntries
                    .toArray(new Entry[0]);
            cfg.put(
                    // component
                    "com.dratetro.workgroup.remoting.services",
                    //entry name
                    "productEntries",
                    productEntries);
        }

        //
        //  Set a ProxyPreparer on the objects tht this 
        //  system creates.  
        //
        
        final ProxyPreparer registrarPrep =
        new LoggingProxyFactory(
                new BasicProxyPreparer(), 
                "com.sun.jini.reggie.registrarproxy", 
                "RegistrarProxy",
                Level.FINE);
        
        // registrarPreparer
        cfg.put("net.jini.lookup.JoinManager",
                "registrarPreparer", registrarPrep);
        
        // The same preparer is registered for all four discovery and lookup components, so every
        // registrar proxy is prepared and logged the same way.
        cfg.put("net.jini.lookup.ServiceDiscoveryManager",
                "registrarPreparer", registrarPrep);
        
        cfg.put("net.jini.discovery.LookupDiscovery",
                "registrarPreparer", registrarPrep);
        
        cfg.put("net.jini.discovery.LookupLocatorDiscovery",
                "registrarPreparer", registrarPrep);
        
        // Registration proxies are logged at FINER, one level below registrar proxies, because
        // only JoinManager uses this preparer.
        final ProxyPreparer registrationPrep = 
            new LoggingProxyFactory(
                    new BasicProxyPreparer(), 
                    "com.sun.jini.reggie.registrarproxy", 
                    "Registration",
                    Level.FINER);
        
        // registrationPreparer
        cfg.put("net.jini.lookup.JoinManager",
                "registrationPreparer", registrationPrep);
        
        
        return cfg;
    }
    
    private LookupLocator makeLowerCaseLocator(final LookupLocator locator) {
        return DefaultDiscoveryManager.makeLowerCaseLocator(locator);
    }
    
    private Set getCachedLocatorsForGroups(final String[] groups) {
        return DefaultDiscoveryManager.
            getCachedLocatorsForGroups(groups);        
    }
    

    /**
     * Query to see if this instance of a <code>RemotingSetup</code> has been
     * installed.
     * 
     * @return <code>true</code> if <code>install()</code> has been called on
     *         this instance successfully, <code>false</code> otherwise
     */
    public boolean isInstalled() {
        return m_isInstalled;
    }

    /**
     * Create an appropriate Jini Configuration and hand it off to
     * {@link JiniConfigurationProvider#setConfiguration(Configuration)}.
     * <p>
     * All configuration methods on this class should be called prior to
     * calling this.
     * 
     * @throws ConfigurationException
     * @throws IOException
     */
    public void install() throws ConfigurationException, IOException {

        //
        // Don't overwrite an existing configuration.
        //
        if (m_isInstalled) throw new ConfigurationException(
                    "RemotingSetup.install() called more than once. "
                            + "Currently, only a single install() is supported.");

        // Must run before the configuration is built so property overrides and default groups are
        // included.
        preInstall();

        s_logger.config("Installing remoting setup. "
                + "Options (may be overridden by Jini config file):" + NL
                + this.describe());

        Configuration cfg = createJiniConfigurationImpl();

        // The codebase setup is installed before the configuration is published, and only when a
        // codebase directory property was found.
        if (null != m_codebaseCfgFactory) {
            m_codebaseCfgFactory.install();
        } 

        JiniConfigurationProvider.setConfiguration(cfg);

        // Set only after everything above succeeds, so a failed install can be tried again.
        this.m_isInstalled = true;

        s_logger.config("Installation of remoting setup completed.");
    }

    /**
     * Perform the parts of the Remoting setup prior to creating the
     * configuration. preInstall() must always be called prior to creating a
     * configuration.
     *  
     */
    private void preInstall() {
        // Order matters: properties are applied first so fillInWithDefaults only fills groups that
        // are still unset, and verify checks the final values.
        overrideWithProperties();
        fillInWithDefaults();
        verify(); // Logs any missing configuration.
    }

    /**
     * If any remoting-related configuration values are available in the system
     * properties, use them in order to override any existing configuration. The
     * source of each setting is logged because a caller might find it confusing
     * if they are told that they are not getting what they expect when they
     * really are, but when there's an overriding source of the configuration
     * data beyond the prototype configuration.
     */
    void overrideWithProperties() {

        // The groups override applies only to daemons, so setDaemon() must be called before
        // install() for it to take effect.
        if (m_isDaemon) {

            String descr;

            // Group names.
            final String myOldPropVal =
                System.getProperty(PROPERTY_DAEMON_GROUPS);
            if (null != myOldPropVal) {
                descr =
                    "groups from " + PROPERTY_DAEMON_GROUPS + "="
                            + myOldPropVal;
                try {
                    // The property is passed as one group name through setGroup, so a comma in the
                    // value is not split into several groups.
                    setGroup(myOldPropVal);
                    s_logger.config("Set " + descr + ".");
                } catch (Exception e) {
                    s_logger.log(Level.SEVERE, "Cannot set " + descr + ".", e);
                } 
            } 
        } 

        //
        //  Configure the codebase.
        //
        String descr;
        final String propCodebaseDir =
            System.getProperty(PROPERTY_CODEBASE_DIR);
        descr = "codebase from " + PROPERTY_CODEBASE_DIR + '=' + propCodebaseDir;
        s_logger.fine("Found " + descr);
        
        //
        //  We have two options here.  We can use Apache or Jini.  The default is
        //  Jini.
        //
        final boolean useCentralCodebase = Boolean.getBoolean(PROPERTY_USE_CENTRAL_CODEBASE);

        // 
        //  With the lookup service setup, the codebase may be served centrally or by the client codebase server
        //
        if (m_lusSetup) {
        	// Without PROPERTY_CODEBASE_DIR no codebase setup is created and m_codebaseCfgFactory
        	// keeps its earlier value.
        	if (null != propCodebaseDir) {
        		final File codebaseDir = new File(propCodebaseDir);
        		
        		try {
        			if(useCentralCodebase)
        			{
        				this.m_codebaseCfgFactory = CentralCodebaseSetup.serveCodebase(codebaseDir);
        				s_logger.config("Using Centralized Codebase server (Apache)");
        			}
        			else
        			{
        				this.m_codebaseCfgFactory = ClientCodebaseSetup.useLocalAndRemoteCodebases(codebaseDir);
        				s_logger.config("Using client Codebase server (Jini)");
        			}
        			   			
        			s_logger.config("Set " + descr + ".");
        		}  catch (Exception e) {
        			
        			s_logger.log(Level.SEVERE, "Cannot set " + descr
        					+ ".", e);
        		} 
        	}
        } 
        else {
        	//
        	//  We aren't the LUS and only listen for codebases from other processes
        	//
        	if (null != propCodebaseDir) {
        		final File codebaseDir = new File(propCodebaseDir);
        		
        		try {
        			this.m_codebaseCfgFactory = ClientCodebaseSetup.useLocalAndRemoteCodebases(codebaseDir);
        			
        			s_logger.config("Using client Codebase server (Jini)");
        			
        		} catch (ConfigurationException e) {
        			
        			s_logger.log(Level.SEVERE, "Cannot set " + descr + ".", e);
        		}
        		
        		// Logged even when the setup above failed.
        		s_logger.config("Using a remote codebase.");
        	}
        }
    }


    /**
     * Fill in any information that has not been specified using documented
     * defaults. Note that no constant values are used; these are specified in
     * places that determine the real default.
     * <p>
     * Note that it may not be apparent that defaults are in use without
     * explicitly examining the results of calling {@link #describe()}.
     */
    void fillInWithDefaults() {
        // The only defaults are for daemons that need to have a groups
        // specification but for which a value is not specified.
        if (m_isDaemon) {
            // Only do something if no groups have yet been specified.
            if (m_groups == DiscoveryGroupManagement.NO_GROUPS) {
                String[] groups;
                String descr;
                try {
                    groups = GroupsSetting.getDefaultDaemonGroupsForMachine();
                    // A null or empty default leaves the groups unset, and verify then reports a
                    // daemon with no groups.
                    if (null != groups && groups.length > 0) {
                        descr = "default daemon groups = " + groups[0];
                        try {
                            setGroups(groups);
                            s_logger.config("Set " + descr + ".");
                        } catch (Exception e) {
                            s_logger.log(Level.SEVERE, "Cannot set " + descr
                                    + ".", e);
                        } 
                    } 
                } catch (PreferencesException e1) {
                    s_logger
                            .severe("Could not get default daemon groups from preferences.");
                }

            } 
        } 
    }

    /**
     * Check for any values that may be missing. A descriptive message will be
     * logged for all these instances.
     */
    private void verify() {
        verifyJiniConfiguration();
    }

    /**
     * Check all values related to the Jini configuration. Log when
     * <code>all groups</code> was not specified and no groups and no locators
     * were added.
     */
    private void verifyJiniConfiguration() {
        // Null groups mean all groups in Jini discovery; setGroups rejects null, so this stays
        // false unless the field is set elsewhere.
        final boolean bAllGroups = (null == m_groups);
        final boolean bHasGroups = (null != m_groups && 0 < m_groups.length);
        final boolean bHasLocators = (0 < m_lookupLocators.size());

        if (! bAllGroups) {
            // A daemon with nothing to discover logs at SEVERE, while an application logs only at
            // FINE because it may add discovery later.
            if (! bHasGroups && ! bHasLocators) {
                String msgBase = "has no groups or locators specified for lookup service discovery.";
                if (m_isDaemon) {
                    String msg =
                        "Daemon " + msgBase + " See RemotingSetup.setGroup().";
                    s_logger.severe(msg);
                } 
                else {
                    String msg =
                        "App " + msgBase
                                + " These may be specified later via "
                                + "DiscoveryConfiguration.getDiscoveryManager().";
                    s_logger.fine(msg);
                } 

            } 
        } 
    }

    /**
     * Provide a multi-line string representation of this instance.
     * 
     * @return description of this class instance
     */
    private String describe() {
        StringBuffer rv = new StringBuffer();
        rv.append("Daemon: " + (m_isDaemon ? "yes" : "no"));
        rv.append(NL + "Groups: " + stringValueOf(Arrays.asList(m_groups)));
        rv.append(NL + "Lookup locators: " + stringValueOf(m_lookupLocators));
        rv.append(NL + "Product entries: " + stringValueOf(m_productEntries));
        rv.append(NL + "Embedded class server: "
                + (null == m_codebaseCfgFactory ? "None" : ""));

        return rv.toString();
    }

    /**
     * Get the standard string description of the given list.
     * 
     * @param list items to describe
     * @return the items' strings, comma separated, in braces
     */
    private static String stringValueOf(List list) {
        StringBuffer rv = new StringBuffer();
        rv.append("{");
        boolean bFirst = true;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            // Commas go only between items, so an empty list gives "{}" and two items give
            // "{a,b}".
            if (bFirst) bFirst = false;
            else rv.append(",");
            rv.append(it.next().toString());
        } 
        rv.append("}");
        return rv.toString();
    }
    
    
    /** Whether this process is set up as the lookup service for codebase serving. */
    private boolean m_lusSetup = false;
    	
        
    public RemotingSetup useLusSetup() {
		
		s_logger.finer("Setting up to serve remote codebases.");
		
		// Must be called before install() because overrideWithProperties reads this flag to choose
		// the codebase setup.
		this.m_lusSetup = true;
		
		return this;
                
	}

	
}
