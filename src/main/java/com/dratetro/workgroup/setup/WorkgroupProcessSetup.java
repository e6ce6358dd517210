package com.dratetro.workgroup.setup;

import com.dratetro.workgroup.diagnostics.logging.AvidLogManager;
import com.dratetro.workgroup.diagnostics.logging.AvidLoggingSetup;
import com.dratetro.workgroup.diagnostics.remotelogging.RemoteLoggingSetup;
import com.dratetro.workgroup.framework.dns.NetworkUtil;
import com.dratetro.workgroup.health.producer.HealthProducerSetup;
import com.dratetro.workgroup.license.service.consumer.remoting.client.LicenseServiceClient;
import com.dratetro.workgroup.notification.NotificationSetup;
import com.dratetro.workgroup.prefs.PreferencesSetup;
import com.dratetro.workgroup.redundancy.election.RedundantServiceEntry;
import com.dratetro.workgroup.remoting.IServiceRegistrant;
import com.dratetro.workgroup.remoting.JiniConfigUtility;
import com.dratetro.workgroup.remoting.LookupLocatorAutomaticDiscovery;
import com.dratetro.workgroup.remoting.RemotingSetup;
import com.dratetro.workgroup.remoting.entry.ProductInfo;
import com.dratetro.workgroup.remoting.entry.RedundantProcessEntry;
import com.dratetro.workgroup.timesync.consumer.AvidTimeSynchronizationServiceConsumerSetup;
import com.dratetro.workgroup.util.HostUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.cert.Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.lookup.AvidJoinManagerFactory;
import net.jini.lookup.JoinManager;

/**
 * The workgroup process setup.
 * <p>Use this class to setup global workgroup services in your process. 
 */
public final class WorkgroupProcessSetup
{
	/**
	 * Setup errors.        
	 */
	public static class SetupException extends Exception
	{
		/**
		 * Creates an exception with the specified message.
		 * @param message The exception message.
		 */
		public SetupException( String message ) { super( message ); }
		/**
		 * Creates an exception with the specified message and cause.
		 * @param message The exception message.
		 * @param cause The cause.
		 */
		public SetupException( String message, Throwable cause ) { super( message, cause ); }
	}
	
	/** The workgroup log. */
	private static final Logger s_logger = Logger.getLogger( WorkgroupProcessSetup.class.getPackage().getName() );
	private static final WorkgroupCapability DEFAULT_CAPABILITIES = new WorkgroupCapability( 0 );

	private static WorkgroupProcessSetup s_instance = new WorkgroupProcessSetup();		
	/**
	 * Gets the single instance of <code>WorkgroupProcessSetup</code>.
	 * @return The <code>WorkgroupProcessSetup</code> instance.
	 */
	public static WorkgroupProcessSetup getInstance() { return s_instance; }
	
	/** 
	 * Private constructor because this is singleton. 
	 */
	private WorkgroupProcessSetup() {}

	private boolean m_isInstalled = false;
	
	private WorkgroupCapability m_capability = DEFAULT_CAPABILITIES;
	/**
	 * Gets the capabilities that have been set for this process.
	 * @return WorkgroupCapability, or the default capabilities if not set.
	 */
	public WorkgroupCapability getCapabilities() { return m_capability; }
	
	
	/** 
	 * The product information for this workgroup process.
	 * <p>The product info is intended to identify an Avid product.
	 * A product may have multiple workgroup processes at runtime. */	
	private ProductInfo m_productInfo = null;
	/**
	 * Gets the product info for this workgroup process.
	 * @return The <code>ProductInfo</code> or null, if not set.
	 */
	public ProductInfo getProductInfo() { return m_productInfo; }
	
	/**
	 * Gets whether we are currently running on Windows platforms.
	 * @return 'true' if running on Windows, 'false' otherwise.
	 */
	public static boolean isWindows() { return HostUtil.isWindows(); }

	/**
	 * Gets whether we are currently running on 32 bit Windows platforms.
	 * @return 'true' if running on 32 bit Windows, 'false' otherwise.
	 */
	public static boolean isWin32()
	{
		return HostUtil.isWin32();
	}

	/**
	 * Gets whether we are currently running on 64 bit Windows platforms.
	 * @return 'true' if running on 64 bit Windows, 'false' otherwise.
	 */
	public static boolean isWin64()
	{
		return HostUtil.isWin64();
	}

	/**
	 * Gets whether we are currently running on Windows 2000 platforms.
	 * @return 'true' if running on Windows 2000, 'false' otherwise.
	 */
	public static boolean isWin2000() { return HostUtil.isWin2000(); }
	/**
	 * Gets whether we are currently running on Windows XP platforms.
	 * @return 'true' if running on XP, 'false' otherwise.
	 */
	public static boolean isWinXP() { return HostUtil.isWinXP(); }
	
	/**
	 * @return True if the current platform is Vista and False otherwise
	 */
	public static boolean isVista() { return HostUtil.isVista(); }
  
	/**
	 * Gets whether we are currently running on Linux platforms.
	 * @return 'true' if running on Linux, 'false' otherwise.
	 */
	public static boolean isLinux() { return HostUtil.isLinux(); }
	/**
	 * Gets whether we are currently running on Mac platforms.
	 * @return 'true' if running on Mac, 'false' otherwise.
	 */
	public static boolean isMac() { return HostUtil.isMac(); }
	
    /**
     * Adds a product entry for this workgroup process.
     * @param entry Workgroup process entry.
     * @return This <code>WorkgroupProcessSetup</code>
     * @throws SetupException if the entry cannot be added.
     */
	public WorkgroupProcessSetup addProductEntry( Entry entry ) throws SetupException
	{
		// Only a ProductInfo entry is verified against preferences and stored; other entry types
		// go straight to remoting.
		if( entry instanceof ProductInfo )
		{
			ProductInfo productInfo = (ProductInfo)entry;
			verify( productInfo );
			m_productInfo = productInfo;
			PreferencesSetup.getInstance().setProductInfo( productInfo );
		}
		
		try
		{
			getRemotingSetup().addProductEntry( entry );
		}
		catch( ConfigurationException e )
		{
			throw new SetupException( "Could not add product entry.", e );
		}
	    
	    return this;
	}

    /**
     * Sets the capabilities for this process.
     * 
     * <p>The workgroup setup will use this to automaticly init various workgroup services like health producer or remote logging. 
     * By calling this here you avoid calling those steps manually after workgroup setup is done. 
     * If no capabilities are set, default=0 is used. 
     * 
     * @param capability A set of workgroup capabilities for this process.
     * @return This <code>WorkgroupProcessSetup</code>.
     * @throws SetupException if the setup fails.
     */
    public WorkgroupProcessSetup setCapabilities( WorkgroupCapability capability ) throws SetupException
    {
    	if( null == capability )
    	{
    		throw new NullPointerException( "capability" );
    	}
    	
    	m_capability = capability;
        return this;
    }
	
    /**
     * Set daemon status on this process.
     * <p>Any remoting threads in the process will not block the running of the process.
     * This method should be called before <code>install()</code>.
     * @return This <code>WorkgroupProcessSetup</code>
     * @throws SetupException if the setup fails.
     */
    public WorkgroupProcessSetup setDaemon() throws SetupException
    {
    	s_logger.config( "setDaemon()" );

    	// Implicitly set the DAEMON capability.
    	setCapabilities( WorkgroupCapability.DAEMON );
    	
    	try
    	{
    		m_prefsSetup.setDaemon();
    		m_remotingSetup.setDaemon();
	    }
	    catch( ConfigurationException e )
	    {
	    	String msg = "Could not set daemon status on remoting layer.";
	    	s_logger.log( Level.SEVERE, msg, e );
	    	throw new SetupException( msg, e );
	    }
	    
	    return this;
    }
	
	// workgroup services

	/** The preferences setup. */
	private final PreferencesSetup m_prefsSetup = PreferencesSetup.getInstance();
    /**
     * Gets the preferences setup for this process.
     * @return The PreferencesSetup.
     */
    public PreferencesSetup getPreferencesSetup() { return m_prefsSetup; }
    /** The remoting setup. */
    private final RemotingSetup m_remotingSetup = RemotingSetup.getInstance();
    /**
     * Gets the remoting setup for this process.
     * @return The RemotingSetup.
     */
    public RemotingSetup getRemotingSetup() { return m_remotingSetup; }
    /** The notification setup. */
    private final NotificationSetup m_notificationSetup = NotificationSetup.getInstance();
    /**
     * Gets the notification setup for this process.
     * @return The NotificationSetup.
     */
    public NotificationSetup getNotificationSetup() { return m_notificationSetup; }
    /** The logging setup. */
    private final AvidLoggingSetup m_avidLoggingSetup = AvidLoggingSetup.getInstance();
    /**
     * Gets the logging setup for this process.
     * @return the LoggingSetup.
     */
    public AvidLoggingSetup getLoggingSetup() { return m_avidLoggingSetup; }
    /** The remote logging setup. */
    private final RemoteLoggingSetup m_remoteLoggingSetup = RemoteLoggingSetup.getInstance();
    /**
     * Gets the remote logging setup for this process.
     * @return the RemoteLoggingSetup.
     */
    public RemoteLoggingSetup getRemoteLoggingSetup() { return m_remoteLoggingSetup; }
    /** The health producer setup. */
    private final HealthProducerSetup m_healthProducerSetup = HealthProducerSetup.getInstance();
    /**
     * Gets the health producer setup for this process.
     * @return the HealthProducerSetup.
     */
    public HealthProducerSetup getHealthProducerSetup() { return m_healthProducerSetup; }
    /** Objects that sets us up for Time Sync */
    private final AvidTimeSynchronizationServiceConsumerSetup m_timeSyncConsumerSetup = AvidTimeSynchronizationServiceConsumerSetup.getInstance();
    
    /**
     * Installs everything workgroup. 
     * @throws SetupException if the setup fails.
     */
    public void install() throws SetupException
    {
    	s_logger.info( "Installing workgroup process setup." );

    	// Some minor heuristics to evaluate whether everything is OK.
    	verify();
    	    	
    	try
    	{
    		doInstall();
    		s_logger.config( "Installation of workgroup process setup completed." );
    	}
    	catch( SetupException e )
    	{
    		s_logger.log( Level.SEVERE, "Workgroup process setup failed.", e );
    		throw e;
    	}
    	catch( UnsatisfiedLinkError e )
    	{
    		s_logger.log( Level.SEVERE, "Workgroup process setup failed: Could not locate native library or method.", e );
    		throw e;
    	}
    	catch( Exception e )
    	{
    		String msg = "Workgroup process setup failed due to unexpected exception.";
    		s_logger.log( Level.SEVERE, msg, e );
    		throw new SetupException( msg, e );
    	}
		catch( Throwable e )
		{
    		String msg = "Workgroup process setup failed due to error.";
			s_logger.log( Level.SEVERE, msg, e );
			throw new SetupException( msg, e );
		}
    }
    
    /**
     * Test if the install method has been called.
     * 
     * @return true if install has been called, otherwise false.
     */
    public boolean isInstalled() { return m_isInstalled; }
    
    /**
     * Special system exit for workgroup.
     * <p>This starts a thread that sleeps briefly, then calls System.exit().
     * This gives all daemon threads enough time to exit.
     * This should be called instead of System.exit() to insure that all daemon threads have a chance to exit.
     */
    public void callSystemExit()
    {
    	Thread deferredExit = new Thread()
    	{
    		@Override
    		public void run()
    		{
    			// The short delay lets daemon threads finish before exit. The thread itself is not
    			// a daemon, so it keeps the JVM alive until System.exit runs, and the exit code is
    			// always 0.
    			try { Thread.sleep( 100 ); } catch( InterruptedException e ) { /*'ignored intentionally*/ }
    			System.exit( 0 );
    		}
    	};
    	
    	deferredExit.start();
    }
    
    
    private void verify()
    {
    	URL codeSource =
        	getClass().
        	getProtectionDomain().
        	getCodeSource().
        	getLocation();

    	// Only warns; loading from the deprecated jar does not stop installation.
    	if( codeSource.getPath().endsWith( "workgroups.jar" ) )
    	{
    		s_logger.warning( "Workgroups.jar is deprecated. Use wgframework.jar instead." );
    	}
    }
        	
    private void doInstall() throws SetupException
    {
    	// A second install is rejected rather than ignored; the flag is only set at the very end,
    	// so a call that failed partway can be retried.
    	if( m_isInstalled )
    	{
    		throw new SetupException( "WorkgroupProcessSetup.install() called more than once. Currently, only a single install() is supported." );
    	}
		
		loadWorkgroupProperties();

    	// Reference comparison is deliberate: only the untouched default triggers the warning,
    	// even if setCapabilities() was given an equal object with flags 0.
    	if( m_capability == DEFAULT_CAPABILITIES )
    	{
    		s_logger.warning( "Call setCapabilities() to support optional capabilities like health and remote logging." );
    	}
    	
        try 
        {
            // Grants accept, connect and resolve on non-privileged ports 1024 to 65535 to code
            // from any http location, so remotely loaded classes can open sockets. A malformed URL
            // only logs a warning and setup continues.
            PermissionCollection coll =
                Policy.getPolicy().getPermissions( new CodeSource(
                    new URL(
                        "http://*/-" ),
                    (Certificate[])null ) );
            
            coll.add( new SocketPermission(
                "*:1024-65535",
                "accept,connect,resolve" ) );
        }
        catch( MalformedURLException e )
        {
            s_logger.log( Level.WARNING, "Could not add SocketPermission to Security Policy.  Details: " + e, e );
        }

		// Order matters: name resolution must set java.rmi.server.hostname and the DNS cache TTLs
		// before remoting exports anything, and preferences come before remoting, which later
		// steps such as notifications, health and time sync rely on.
		setupNameResolution();
    	setupPreferences();
    	setupRemoting();
    	setupNotifications();
    	setupLogging();
    	setupRemoteLogging();
    	setupHealth();
        setupTimeSync();
        setupDelayedRegistration();
        setupLicensing();
        setupLocatorDiscovery();

        // If this is configured to defer, start deferring.
        AvidLogManager.setDeferredProcessing(AvidLogManager.isDeferredProcessingConfigured());

        try
        {
        	// The hook is only registered once per process, which the single-install check above
        	// ensures. If shutdown has already begun, the hook is skipped and install still
        	// completes.
        	assert null == m_shutdownHook : "Shutdown hook not null"; // just to make sure
        	ShutdownHook shutdownHook = new ShutdownHook();
			Runtime.getRuntime().addShutdownHook( shutdownHook );
			m_shutdownHook = shutdownHook;
        }
		catch( IllegalStateException e )
		{
			// this is ok - shutdown has already been initiated!
		}
		catch( SecurityException e )
		{
			s_logger.log( Level.WARNING, "Shutdown hook could not be added for WorkgroupProcessSetup; need RuntimePermission(\"shutdownHooks\")", e );
		}
    	
    	// Set last, so any exception from the steps above leaves the process marked as not
    	// installed.
    	m_isInstalled = true;
    }

	
	// Loads <stateDir>/config/workgroup.properties into the system properties, if present.
	private void loadWorkgroupProperties()
	{
		s_logger.finest( "Trying to load workgroup properties ..." );
		
		File stateDir;
		try
		{
			stateDir = JiniConfigUtility.getStateDir();
		}
		catch( Exception e )
		{
			return;
		}
	
		File file = new File( new File( stateDir, "config" ), "workgroup.properties" );
		if( file.exists() )
		{
			try
			{
				FileInputStream fis = new FileInputStream( file );
				try
				{
					System.getProperties().load( fis );
					s_logger.info( "Loaded workgroup properties from " + file.getAbsolutePath() + "." );
				}
				finally
				{
					try { fis.close(); } catch( IOException e ) { /*ignore intentionally*/ }				
				}
			}
			catch( Exception e )
			{
				s_logger.log( Level.SEVERE, "Workgroup.properties file exists, but could not be loaded, at: " + file.getAbsolutePath(), e );
			}
		}
		else
		{
			s_logger.finer( "No workgroup.properties file found at " + file.getAbsolutePath() );
		}
	}

    
    private void verify( ProductInfo productInfo ) throws SetupException
    {
    	m_prefsSetup.verify( productInfo );
    }
	
	/**
	 * Sets up the preferences package.
	 * @throws SetupException 
	 */    
    private void setupPreferences() throws SetupException
    {
    	s_logger.fine( "Setting up preferences package." );
    	m_prefsSetup.install();
    }
	
	/**
	 * Sets up workgroup remoting.
	 * @throws SetupException 
	 */    
    private void setupRemoting() throws SetupException
    {
    	s_logger.fine( "Setting up remoting." );
    	try
    	{
    		m_remotingSetup.install();
	    }
	    catch( ConfigurationException e )
	    {
	    	String msg = "Could not configure workgroup remoting.";
	    	s_logger.log( Level.SEVERE, msg, e );
	    	throw new SetupException( msg, e );
	    }
        catch (IOException e)
        {
        	String msg = "Could not install workgroup remoting.";
        	s_logger.log( Level.SEVERE, msg, e );
        	throw new SetupException( msg, e );
        }
    }
	
	/**
	 * Sets up notification producers.
	 * @throws SetupException 
	 */
    private void setupNotifications() throws SetupException
    {
    	s_logger.fine( "Setting up notifications." );
    	try
    	{
    		m_notificationSetup.install();
	    }
	    catch( ConfigurationException e )
	    {
	    	String msg = "Could not set set up notification producers.";
	    	s_logger.log( Level.SEVERE, msg, e );
	    	throw new SetupException( msg, e );
	    }
    }
	
	/** Sets up workgroup time synchronization */
    private void setupTimeSync() throws WorkgroupProcessSetup.SetupException
    {
    	s_logger.fine( "Setting up workgroup time synchronization." );

        String setupTimesync = System.getProperty( PROPERTY_TIMESYNC_ENABLE );
        // Only an explicit "false" (case-insensitive) disables a step; a missing property or any
        // other value leaves it enabled. The same rule applies to logging, remote logging, health
        // and delayed registration.
        if( setupTimesync != null && setupTimesync.equalsIgnoreCase( "false" ) == true )
        {
            s_logger.warning( "Timesync capability is off because " +
                    "it is disabled via system property [" + PROPERTY_TIMESYNC_ENABLE + "]." );
            return; // short circuit here...
        }
        
    	try
    	{
	    	m_timeSyncConsumerSetup.install();
	    }
	    catch (IServiceRegistrant.RegistrationException e)
	    {
	    	String msg = "Could not register for workgroup time synchronization.";
	    	s_logger.log( Level.SEVERE, msg, e );
	    	throw new WorkgroupProcessSetup.SetupException( msg, e );
	    }
	    catch( ConfigurationException e )
	    {
	    	String msg = "Could not set up workgroup time synchronization due to configuration error.";
	    	s_logger.log( Level.SEVERE, msg, e );
	    	throw new WorkgroupProcessSetup.SetupException( msg, e );
	    }
    }
    
    static public final String PROPERTY_TIMESYNC_ENABLE = "com.dratetro.workgroup.timesync.enable";

	/** Sets up workgroup delayed registration */
    private void setupDelayedRegistration() throws WorkgroupProcessSetup.SetupException
    {
    	s_logger.fine( "Setting up delayed registration in the JoinManager." );

        String setupDelayedRegistration = System.getProperty( PROPERTY_DELAYEDREGISTRATION_ENABLE );
        if( setupDelayedRegistration != null && setupDelayedRegistration.equalsIgnoreCase( "false" ) == true )
        {
            s_logger.warning( "Delayed Registration capability is off because " +
                    "it is disabled via system property [" + PROPERTY_DELAYEDREGISTRATION_ENABLE + "]." );
            return; // short circuit here...
        }
    }
    
    static public final String PROPERTY_DELAYEDREGISTRATION_ENABLE = "com.dratetro.workgroup.delayedregistration.enable";

    
    static public final String PROPERTY_LICENSING_ENABLE = "com.dratetro.workgroup.licensing.enable";
    
	/** Sets up the license service client */
    private void setupLicensing() throws WorkgroupProcessSetup.SetupException
    {
    	s_logger.fine( "Setting up Licnese Service client." );

        // Unlike the other switches, licensing and locator discovery default to "false", so they
        // only run when the property is explicitly set to something other than "false".
        String setupLicensing = System.getProperty( PROPERTY_LICENSING_ENABLE, "false" );
        if( setupLicensing != null && setupLicensing.equalsIgnoreCase( "false" ) == true )
        {
        	s_logger.finer( "License Client capability is off because " +
                    "it is disabled via system property [" + PROPERTY_LICENSING_ENABLE + "]." );
            return; // short circuit here...
        }

        try 
        {
			// Creating the client instance is the whole setup step. Any failure aborts install,
			// unlike logging and health, which only log their errors.
			LicenseServiceClient.getInstance();
		} 
        catch (Exception e)
		{
        	String msg = "Could not set up workgroup licensing client.";
	    	s_logger.log( Level.SEVERE, msg, e );
	    	throw new WorkgroupProcessSetup.SetupException( msg, e );
		}
    }
    
    static public final String PROPERTY_LOCATOR_AUTODISCOVER_ENABLE = "com.dratetro.workgroup.locatorautodiscover.enable";
    
	/** Sets up automatic lookup locator discovery */
    private void setupLocatorDiscovery() throws WorkgroupProcessSetup.SetupException
    {
    	s_logger.fine( "Setting up automatic lookup locator discovery." );

        String setupAutoDiscovery = System.getProperty( PROPERTY_LOCATOR_AUTODISCOVER_ENABLE, "false" );
        if( setupAutoDiscovery != null && setupAutoDiscovery.equalsIgnoreCase( "false" ) == true )
        {
        	s_logger.finer( "Lookup locator auto-discovery capability is off because " +
                    "it is disabled via system property [" + PROPERTY_LOCATOR_AUTODISCOVER_ENABLE + "]." );
            return; // short circuit here...
        }

        try
        {
			LookupLocatorAutomaticDiscovery.getInstance().install();
		} 
        catch( Exception e )
		{
        	String msg = "Could not set up lookup locator auto-discovery.";
	    	s_logger.log( Level.SEVERE, msg, e );
	    	throw new WorkgroupProcessSetup.SetupException( msg, e );
		}
    }
    
    
    /**
     * Returns the singly assigned IP address for this host.
     * 
     * @return  IP address as a String, or null if not determinable
     * 			(also null if the host name resolves to more than one address)
     */
    private static final String getSinglyAssignedIPAddress()
    {
		// Determine the IP address of this host
		if( isMac() )
		{
			// Mac OS X: use the simple method.
			try
			{
				InetAddress host = InetAddress.getLocalHost();
				String addr = host.getHostAddress();
				s_logger.log(Level.WARNING, "Simplified Mac IP address assumed to be " + addr);
				return addr;
			}
			catch( UnknownHostException e )
			{
				s_logger.log( Level.WARNING, "Could not get host IP address. Details: " + e, e );
				return null;
			}		
		}
		
		// Other platforms: resolve all addresses of the local host name
		try
		{
			InetAddress[] hosts = InetAddress.getAllByName( InetAddress.getLocalHost().getHostName() );

			// If more than one IP is found...don't return any
			if( hosts.length == 1 )
			{
				return hosts[0].getHostAddress();
			}
			
			for( int loop=0; loop < hosts.length; loop++ )
			{
				s_logger.info( "Assigned IP addresses: " + hosts[loop].getCanonicalHostName() + " -- " + hosts[loop].getHostAddress() );
			}
		}
		catch( UnknownHostException e )
		{
			s_logger.log( Level.WARNING, "Could not get host IP addresses.  Details: " + e, e);
		}
		
		return null;
	}
    
	private void setupNameResolution() throws SetupException
	{		
		try
		{
			// Set DNS lookup cache TTL (security property), used in this process
			Integer dnsttlOverride = Integer.getInteger("com.dratetro.workgroup.nameresolution.dnscache.ttl");
			Integer dnsttl = 60; // Default is 60 seconds
			Integer negdnsttlOverride = Integer.getInteger("com.dratetro.workgroup.nameresolution.dnscache.negativettl");
			Integer negdnsttl = 10; // Default is 10 seconds

			if( dnsttlOverride != null  &&  dnsttlOverride.intValue() != 0 )
				dnsttl = dnsttlOverride;
			
			// With the defaults fixed at 60 and 10, these guards always pass, so both security
			// properties are always written.
			if( dnsttl.intValue() != 0 )
				java.security.Security.setProperty("networkaddress.cache.ttl", dnsttl.toString());

			if( negdnsttlOverride != null  &&  negdnsttlOverride.intValue() != 0 )
				negdnsttl = negdnsttlOverride;

			if( negdnsttl.intValue() != 0 )
				java.security.Security.setProperty("networkaddress.cache.negative.ttl", negdnsttl.toString());

			// Check if a configured FQDN was specified...use it
			String configuredFQDN = System.getProperty( PROPERTY_FQDN );
			// Precedence for java.rmi.server.hostname: a configured FQDN first, then a single
			// local IP unless alwaysusehostname is true, then the native FQDN lookup. If every
			// step fails, the property is left unchanged.
			if( configuredFQDN != null  &&  configuredFQDN.length() > 0 )
			{
				s_logger.info( "Setting java.rmi.server.hostname to configured FQDN: " + configuredFQDN );
				System.setProperty("java.rmi.server.hostname", configuredFQDN);
				return;
			}

			// Determine the IP address of this host
			{
				String alwaysUseHostname = System.getProperty( PROPERTY_ALWAYSUSEHOSTNAME );
				// Any value other than "true" (case-insensitive), including a missing property,
				// allows the IP address to be used.
				if( alwaysUseHostname == null  ||  alwaysUseHostname.equalsIgnoreCase("true") == false )
				{
					String ipAddress = getSinglyAssignedIPAddress();
					if( ipAddress != null )
					{
						s_logger.info( "Setting java.rmi.server.hostname to IP: " + ipAddress );
						System.setProperty("java.rmi.server.hostname", ipAddress);
						return;
					}
				}
			}

			// Fall back to the native FQDN lookup
			{
		        NetworkUtil networkUtil = new NetworkUtil();
		        String fqdn = networkUtil.getFullyQualifiedDomainName();						
		        // An empty or null FQDN leaves the hostname property untouched, but still ends
		        // resolution without an error.
		        if( fqdn != null  &&  fqdn.length() > 0 )
		        {
		            s_logger.info( "Setting java.rmi.server.hostname to FQDN: " + fqdn );
		            System.setProperty("java.rmi.server.hostname", fqdn );		        			
		        }
		        return;
			}
		}
		catch( Exception e )
		{
			s_logger.warning( "Could not determine this machine's FQDN.  Details: " + e.toString() );
		}
		catch (UnsatisfiedLinkError ule)
		{
			if( isWindows() )
			{
				s_logger.warning( "Could not load WGFramework DLL in order to get machine's FQDN." );
			}
		}
		catch( Throwable th )
		{
			s_logger.warning( "Could not determine this machine's FQDN.  Details: " + th.toString() );
		}        
	}
    
    static public final String PROPERTY_ALWAYSUSEHOSTNAME = "com.dratetro.workgroup.hostname.alwaysusehostname";
    static public final String PROPERTY_DNSCACHE_TTL = "com.dratetro.workgroup.nameresolution.dnscache.ttl"; // Defaults to 60 seconds
    static public final String PROPERTY_DNSCACHE_NEGTTL = "com.dratetro.workgroup.nameresolution.dnscache.negativettl"; // Defaults to 10 seconds
    static public final String PROPERTY_FQDN = "com.dratetro.workgroup.hostname";
    /**
	 * Sets up logging.
	 */
	private void setupLogging()
	{
    	s_logger.fine( "Setting up remote." );

        String setupLogging = System.getProperty( PROPERTY_LOGGING_ENABLE );
        if( setupLogging != null && setupLogging.equalsIgnoreCase( "false" ) == true )
        {
            s_logger.warning( "Logging capability is off because " +
                    "it is disabled via system property [" + PROPERTY_LOGGING_ENABLE + "]." );
            return; // short circuit here...
        }
        
        try 
        {
			// A logging install failure is logged only and does not stop the remaining setup
			// steps.
			m_avidLoggingSetup.install();
		}
        catch (AvidLoggingSetup.InstallException e)
		{
			s_logger.log( Level.SEVERE, "Could not setup logging.", e );
		}
    }
    
    static public final String PROPERTY_LOGGING_ENABLE = "com.dratetro.workgroup.logging.enable";

	/** Sets up remote logging. */
	private void setupRemoteLogging()
	{
        // Capability flags are a bit mask: bit 0 (value 1) enables remote logging and bit 1 (value
        // 2) enables health. For example, flags 3 enable both, and the default 0 enables neither.
        long capabilityFlags = m_capability.getCapabilityFlags();

        String setupLogging = System.getProperty( PROPERTY_REMOTELOGGING_ENABLE );
        if( setupLogging != null && setupLogging.equalsIgnoreCase( "false" ) == true )
        {
            s_logger.warning( "Remote Logging capability is off because " +
                    "it is disabled via system property [" + PROPERTY_REMOTELOGGING_ENABLE + "]." );
            return; // short circuit here...
        }
        
        // bit 0: remote logging capability
        if( 0 == (capabilityFlags & 1L) )
        {
        	s_logger.info( "Remote logging capability is off." );
        }
        else
        {
	    	s_logger.fine( "Setting up remote logging." );
	        try 
	        {
				// Install errors here are logged but not rethrown, so the process continues
				// without remote logging.
				m_remoteLoggingSetup.install();
			}
	        catch (RemoteLoggingSetup.InstallException e)
			{
				s_logger.log( Level.SEVERE, "Could not setup remote logging.", e );
			}
        }
	}
    
    static public final String PROPERTY_REMOTELOGGING_ENABLE = "com.dratetro.workgroup.logging.remote.enable";

	/** Sets up health producer. */
    private void setupHealth()
	{
        long capabilityFlags = m_capability.getCapabilityFlags();

        String setupHealth = System.getProperty( PROPERTY_HEALTH_ENABLE );
        if( setupHealth != null && setupHealth.equalsIgnoreCase( "false" ) == true )
        {
            s_logger.warning( "Health Producer capability is off because " +
                    "it is disabled via system property [" + PROPERTY_HEALTH_ENABLE + "]." );
            return; // short circuit here...
        }
        
        // bit 1: health producer capability
        if( 0 == (capabilityFlags & 2L) )
        {
        	s_logger.info( "Health producer capability is off." );
        }
        else
        {
	        s_logger.fine( "Setting up health producer." );
	    	try
	        {
				HealthProducerSetup.getInstance().install();
			}
			catch( IServiceRegistrant.RegistrationException e )
			{
				s_logger.log( Level.SEVERE, "Could not register health producer", e );
			}
			catch (ConfigurationException e)
			{
				s_logger.log( Level.SEVERE, "Could not setup health producer due to configuration error.", e );
			}
        }
	}
    
    static public final String PROPERTY_HEALTH_ENABLE = "com.dratetro.workgroup.health.enable";

	private class ShutdownHook extends Thread
    {
		ShutdownHook() {}

		/**
		 * Removes the time sync consumer and health producer and uninstalls locator discovery.
		 */
		@Override
    	public void run() 
		{
			m_timeSyncConsumerSetup.remove();
			m_healthProducerSetup.remove();
			
			LookupLocatorAutomaticDiscovery.getInstance().uninstall();
		}
    }
    private ShutdownHook m_shutdownHook = null;
          
    
    
    // ===========================================================================================
    // RedundantProcessEntry
    
    private final Object m_redundantProcessEntryLock = new Object();    
    private RedundantProcessEntry m_redundantProcessEntry = null;

    public RedundantProcessEntry getRedundantProcessEntry()
	{
    	synchronized( m_redundantProcessEntryLock )
    	{
    		return m_redundantProcessEntry;
    	}	
	}
    
    /**
     * This method should always cause the RedundantProcessEntry to be updated, if set and update it at the appropriate time.
     * Be aware, this can be slow for periodic polling use...as it will try and resolve with more than one Lookup Service
     */
    public void updateRedundantProcessEntry()
	{
    	// This method checks the entries of the current Join Managers to determine whether the service
    	// is deemed to be Primary or not...
		try 
		{
			List<JoinManager> joinManagerList = AvidJoinManagerFactory.getJoinManagers();
		    
		    // The process counts as primary if any entry from any join manager is primary. A
		    // manager whose attributes cannot be read is skipped.
		    boolean overallPrimary = false;
		    for( JoinManager joinManager : joinManagerList )
		    {
		    	try {
			    	Entry[] entries = joinManager.getAttributes();
			    	for( Entry entry : entries )
			    	{
			    		if( entry instanceof RedundantServiceEntry )
			    		{
			    			overallPrimary |= ((RedundantServiceEntry) entry).isPrimary();
			    		}
			    	}
		    	}
		    	catch( Throwable th )
		    	{
		    		s_logger.log( Level.INFO, "Possible issue trying to determine Primary status.  Details: " + th, th );
		    	}
		    }		

			RedundantProcessEntry newEntry = new RedundantProcessEntry( overallPrimary );
			RedundantProcessEntry oldEntry = null;
		    		    
			// grab the current entry for use and replace it if needed...
			synchronized( m_redundantProcessEntryLock )
			{
				oldEntry = m_redundantProcessEntry;
				m_redundantProcessEntry = newEntry;
			}
			    
		    // Join managers are only changed when the primary status flips or when no entry has
		    // been published yet. The first time, the entry is added; after that, the old one is
		    // replaced with modifyAttributes.
		    if( oldEntry == null  ||  oldEntry.isPrimary() != newEntry.isPrimary() )
			{
			    for( JoinManager joinManager : joinManagerList )
			    {
			    	try {
				    	s_logger.info( "Update RedundantProcessEntry: " + newEntry );
				    	if( oldEntry == null )
				    	{
				    		joinManager.addAttributes( new Entry[] { newEntry } );
				    	}
				    	else
				    	{
				    		joinManager.modifyAttributes( new Entry[] { oldEntry }, new Entry[] { newEntry } );
				    	}
			    	}
			    	catch( Throwable th )
			    	{
			    		s_logger.log( Level.INFO, "Possible issue trying to update RedundantProcessEntry.  Details: " + th, th );
			    	}
			    }		    		    		    	
			}
		} 
		catch( Throwable th )
		{
			s_logger.log( Level.WARNING, "Failed to update RedundantProcessEntry.  Details: " + th, th );
		}
	}
}
