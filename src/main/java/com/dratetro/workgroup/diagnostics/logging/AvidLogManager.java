package com.dratetro.workgroup.diagnostics.logging;

import com.dratetro.workgroup.remoting.JiniConfigUtility;
import com.dratetro.workgroup.setup.WorkgroupProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The AvidLogManager is an extension to the Java Log Manager.  It is used by setting
 * <tt>-Djava.util.logging.manager=com.dratetro.workgroup.diagnostics.logging.AvidLogManager</tt>.
 * <p/>
 * Additions to the Java Log Manager:
 * <ul>
 * <li> The AvidFileHandler is always added to the <tt>handlers</tt> property (see {@link #getProperty(String)}).</li>
 * <li> Once the configuration has been read, new loggers are created as AvidLoggers (see {@link #getLogger(String)}).</li>
 * <li> Without <tt>java.util.logging.config.class</tt> or <tt>java.util.logging.config.file</tt>, the configuration
 * is read from <tt>config/logging.properties</tt> in the state directory (see {@link #readConfiguration()}).</li>
 * <li> An override level can be applied to all loggers (see {@link #setOverrideLevel(Level)}).</li>
 * </ul>
 */
public class AvidLogManager extends LogManager
{
    /**
     * Alternate Locale to check for overridden log messages.
     */
    private Locale m_locAlternate;
    /* Only allows one instance of AvidLogManager per VM. */
    private static boolean s_fInstanceCreated = false;
    /* Flag used to prevent multiple resetting of the configuration data. */
    private boolean m_fConfigurationRead;
    /* These variables are used to store and save the old overall root logger level, and the new override level. */
    private Level m_levelSave;
    private Level m_levelOverride;
    private static boolean s_fDeferredProcessing = false;
    private static boolean s_fDeferredProcessingConfigured = true;
    private static final String PROPERTY_DEFER_PROCESSING = "com.dratetro.workgroup.diagnostics.logging.deferProcessing";
    private static boolean s_fLogDuringShutdown = false;
    private static final String PROPERTY_LOG_DURING_SHUTDOWN = "com.dratetro.workgroup.diagnostics.logging.logDuringShutdown";
    /**
     * Set only once, by getLogger, and only when logging during shutdown is enabled.
     */
    private static Handler s_shutdownHandler; // First AvidFileHandler found on the root logger.
    private static boolean s_fShuttingDown;
    private Object m_objMutex = new Object();


    /**
     * Create one Log Manager instance per JVM.
     * @exception IllegalStateException If an instance of the Log Manager has already been instantiated.
     */
    public AvidLogManager()
    {
        super();
        m_fConfigurationRead = false;
        if ( !initSingleInstance() )
        {
            throw new IllegalStateException(
                    // @NON-NLS@
                    "Only one instance of AvidLogManager is allowed per VM.");
        }

        m_locAlternate = Locale.getDefault();
        // English default locales use German as the alternate, so the alternate always differs
        // from English.
        if ( Locale.ENGLISH.getLanguage().equals( m_locAlternate.getLanguage() ) )
        {
            m_locAlternate = Locale.GERMAN;
        }
    }


    /**
     * Ensures that only a single AvidLogManager is created, using a synchronized boolean flag.
     * @return <tt>true</tt> if the Singleton instance has been created, <tt>false</tt> if it attempted to be
     *         created already.
     */
    private static synchronized boolean initSingleInstance()
    {
        if ( s_fInstanceCreated )
        {
            return false;
        }
        else
        {
            s_fInstanceCreated = true;
            return true;
        }
    }


    /**
     * Forces the AvidFileHandler to be added to the handlers property if not already specified.
     * <p>
     * The handler class names are checked as text; the AvidFileHandler name is appended unless it, or a class
     * assignable to it, is already in the list.
     * </p>
     * @param strName The name of the property being accessed.
     * @return The property value, with the AvidFileHandler name appended to it if it didn't already exist in it.
     */
    public String getProperty( String strName )
    {
        String strValue = super.getProperty( strName );
        // Whenever the handler list is read, AvidFileHandler is added to it. Even an empty or
        // missing "handlers" setting yields that handler.
        if ( "handlers".equals( strName ) ) // @NON-NLS@
        {
            return maybeAppendAvidFileHandler( strValue );
        }
        return strValue;
    }


    private String maybeAppendAvidFileHandler( String handlers )
    {
        String idealHandler = AvidFileHandler.class.getName();
        if ( handlers == null )
        {
            return idealHandler;
        }
        // The string is non-null, so some work is needed
        String trimmedHandlers = handlers.trim();
        if ( trimmedHandlers.length() == 0 )
        {
            return idealHandler;
        }
        String classes[] = trimmedHandlers.split( "\\s*,\\s*" ); // break and cleanup into separate class names @NON-NLS@
        // Let's see if it's already in the list:
        for ( String cls : classes )
        {
            if ( cls.equals( idealHandler ) )
            {
                return handlers;
            }
        }
        // It isn't in the list, so is any listed class assignable to AvidFileHandler?
        for ( String cls : classes )
        {
            try
            {
                // Handler names are resolved through the system class loader. A class it cannot
                // load is treated as not assignable, so AvidFileHandler is appended.
                Class clz = ClassLoader.getSystemClassLoader().loadClass( cls );
                if ( !AvidFileHandler.class.isAssignableFrom( clz ) )
                {
                    continue;
                }
                // It *is* assignable, so just return what we have even though it's not the ideal handler.
                return handlers;
            }
            catch ( Throwable t )
            {
                // Ignore the throwable... it's probably a ClassNotFoundException
            }
        }
        // No AvidFileHandler in the list, so append the ideal handler to the end.
        return handlers + "," + idealHandler;
    }


    /**
     * This method is used to initialize properties used by this Log Manager, either from a file specified using
     * <tt>java.util.logging.config.file</tt> or from classes specified using
     * <tt>java.util.logging.config.class</tt>.  If neither is specified, <tt>config/logging.properties</tt> in the
     * state directory is read if it exists.
     */
    public synchronized void readConfiguration()
            throws IOException, SecurityException
    {

        // Read system properties.
        String strConfigClassName = // @NON-NLS@
                System.getProperty( "java.util.logging.config.class" );
        String strConfigFileName = // @NON-NLS@
                System.getProperty( "java.util.logging.config.file" );

        // When either standard property is set, the parent's behaviour is kept so that explicit
        // JVM configuration wins over the state-directory file.
        if ( ( strConfigClassName != null ) ||
             ( strConfigFileName != null ) )
        {
            super.readConfiguration(); // Parent LogManager handles the logic for these non-Avid properties.
        }
        else
        {
            // There are no system properties specified, so we read our own properties from config/logging.properties.

            File fileLoggingProperties = null;
            try
            {
                fileLoggingProperties = JiniConfigUtility.getStateFile( "config/logging.properties" );
            }
            catch ( IOException e )
            {
                // @NON-NLS@
                System.err.println( "Could not determine state directory.  [" + e + "]" );
            }
            if ( ( fileLoggingProperties != null ) &&
                 fileLoggingProperties.exists() )
            {
                InputStream isLoggingProperties = new FileInputStream( fileLoggingProperties );
                BufferedInputStream bisLoggingProperties = new BufferedInputStream( isLoggingProperties );
                try
                {
                    // Only the FileInputStream is closed. Closing it is enough to release the
                    // file, since the buffered wrapper holds no other resource.
                    readConfiguration( bisLoggingProperties ); // Read the logging.properties file.
                }
                finally
                {
                    if ( isLoggingProperties != null )
                    {
                        isLoggingProperties.close();
                    }
                }
            }
            else
            {
                super.readConfiguration(); // Resort to the defaults if the logging properties file does NOT exist.
            }

        }

        // Must be set only after a successful read. From then on getLogger creates AvidLoggers and
        // reset logs its notice.
        m_fConfigurationRead = true;

        /*
         * Read the Avid Log manager defer processing flag after the configuration has been read.
         */
        s_fDeferredProcessingConfigured = getBooleanProperty( PROPERTY_DEFER_PROCESSING, s_fDeferredProcessingConfigured );
        //Set whether to log during shutdown.
        s_fLogDuringShutdown = getBooleanProperty( PROPERTY_LOG_DURING_SHUTDOWN, s_fLogDuringShutdown );
    }


    /**
     * Override to implement shutdown detection.
     * <p> A reset performed by a thread whose classname ends with "Cleaner" is taken to mean that the JVM is
     * shutting down.
     */
    public void reset()
            throws SecurityException
    {
        if ( m_fConfigurationRead )
        { // Avoid extraneous log output.
            Logger log = Logger.getLogger( AvidLogManager.class.getPackage().getName() );
            // @NON-NLS@
            log.info( "The Avid log manager is being reset.  All logging handlers will be removed." );
            // This name test is the only shutdown detection; s_fShuttingDown is never cleared once
            // set.
            if ( Thread.currentThread().getClass().getName().endsWith( "Cleaner" ) )
            { // @NON-NLS@
                s_fShuttingDown = true;
            }
            // @NON-NLS@
            log.log( AvidLevel.LOG_CFG, "Logging only in shutdown handler" );
        }
        // This closes all handlers, except an AvidFileHandler told to ignoreClose in getLogger,
        // which keeps logging during shutdown.
        super.reset(); // Closes all handlers.
    }

    /**
     * Replaces the LogManager's getLogger calls to return AvidLoggers.
     * <p>
     * Once the configuration has been read, a logger that does not exist yet is created as an
     * {@link AvidLogger AvidLogger} and added to the manager; anonymous loggers are never added to the manager.
     * </p><p>
     * When logging during shutdown is enabled, the first AvidFileHandler found on the root logger is told to
     * ignore close and kept as the shutdown handler.
     * </p>
     */
    public Logger getLogger( String strName )
    {
        Logger lgrResult;
        if ( !m_fConfigurationRead )
        {
            // Before the configuration has been read, use the standard implementation.
            lgrResult = super.getLogger( strName );

        }
        else
        {
            if ( strName == null )
            {
                // A new anonymous logger per call, never registered, so it never appears in
                // getLoggerNames or setOverrideLevel.
                lgrResult = new AvidLogger( null, null, m_locAlternate ); // Anonymous loggers never go into the manager.
            }
            else
            {
                lgrResult = super.getLogger( strName );
            }
            if ( lgrResult == null )
            {
                // The logger for this name has not been created yet.  Create it.
                lgrResult = new AvidLogger( strName, null, m_locAlternate );
                // The new logger is registered so later lookups by the same name find this
                // instance. If another thread registered one first, this instance is returned
                // without being registered.
                addLogger( lgrResult );
            }
        }
        // Root-logger lookups are skipped because getLogger("") below would otherwise recurse into
        // this search.
        if ( !s_fLogDuringShutdown ||
             ( s_shutdownHandler != null ) ||
             "".equals( strName ) ) // First return in case it's false; easiest and most common case.
        {
            // Not logging at shutdown, or the handler is already known, so just return what we have.
        }
        else
        {
            // **** We are logging during shutdown and we need to find our Handler the first time.
            // First, get any handler:
            Handler[] handlers = getLogger( "" ).
            getHandlers();
            // See if there's an AvidFileHandler:
            for ( Handler handler : handlers )
            {
                if ( handler instanceof AvidFileHandler )
                {
                    ( (AvidFileHandler) handler ).ignoreClose();
                    s_shutdownHandler = handler;
                    break; // get out of loop
                }
            }
            // If we didn't break out before, there isn't an AvidFileHandler.  Do nothing.
        }
        return lgrResult;
    }


    /**
     * Gets a String representation of the configuration property specified.
     * @param strName The property name.
     * @param strDefault The value to return if the configuration property is not available.
     * @return   The configuration property (may be <tt>null</tt>).
     */
    public static String getStringProperty( String strName, String strDefault )
    {
        // getProperty adds AvidFileHandler to "handlers", so the string helpers see that adjusted
        // value too.
        String strValue = getLogManager().getProperty( strName );
        if ( strValue == null )
        {
            return strDefault;
        }
        else
        {
            return strValue.trim();
        }
    }


    /**
     * Gets an <tt>int</tt> representation of the configuration property specified.
     * @param strName The property name.
     * @param nDefault The value to return if the configuration property is not available.
     * @return   The configuration property.
     */
    public static int getIntProperty( String strName, int nDefault )
    {
        String strValue = getLogManager().getProperty( strName );
        if ( strValue == null )
        {
            return nDefault;
        }
        else
        {
            try
            {
                return Integer.parseInt( strValue.trim() );
            }
            catch ( Exception ex )
            {
                // TODO: Should we log this?   If not, I should add the name of the problematic property into the code doc as a possible assertion.
                return nDefault;
            }
        }
    }


    /**
     * Gets a <tt>long</tt> representation of the configuration property specified.
     * @param strName The property name.
     * @param nDefault The value to return if the configuration property is not available.
     * @return   The configuration property.
     */
    public static long getLongProperty( String strName, long nDefault )
    {
        String strValue = getLogManager().getProperty( strName );
        if ( strValue == null )
        {
            return nDefault;
        }
        else
        {
            try
            {
                return Long.parseLong( strValue.trim() );
            }
            catch ( Exception ex )
            {
                // TODO: Should we log this?   If not, I should add the name of the problematic property into the code doc as a possible assertion.
                return nDefault;
            }
        }
    }


    /**
     * Gets a <tt>boolean</tt> representation of the configuration property specified.
     * <p>
     * Any value may be evaluated, but the only valid values to change anything other than <tt>fDefault</tt> are
     * <tt>true</tt>, <tt>false</tt> (in any case), <tt>1</tt> and <tt>0</tt>.
     * </p>
     * @param strName The property name.
     * @param fDefault The value to return if the configuration property is not available.
     * @return   The configuration property.
     */
    public static boolean getBooleanProperty( String strName, boolean fDefault )
    {
        String strValue = getLogManager().getProperty( strName );
        if ( strValue == null )
        {
            return fDefault;
        }
        else
        {
            // The value is not trimmed, so " true" falls back to fDefault, unlike the other typed
            // getters.
            strValue = strValue.toLowerCase();
            if ( strValue.equals( "true" ) ||
                 strValue.equals( "1" ) )
            {
                return true;
            }
            else if ( strValue.equals( "false" ) ||
                      strValue.equals( "0" ) )
            {
                return false;
            }
            else
            {
                // TODO: Should we log this?   If not, I should add the name of the problematic property into the code doc as a possible assertion.
                return fDefault;
            }
        }
    }


    /**
     * Gets a "Level" representation of the configuration property specified.  The <tt>Level</tt> values
     * supported by this method match the <tt>{@link java.util.logging.Level Level}.{@link
     * java.util.logging.Level#parse( String ) parse( String )}</tt> values.
     * @param strName The property name.
     * @param levelDefault The value to return if the configuration property is not available or the Level could not be parsed.
     * @return   The configuration property (may be <tt>null</tt>).
     */
    public static Level getLevelProperty( String strName, Level levelDefault )
    {
        String strValue = getLogManager().getProperty( strName );
        if ( strValue == null )
        {
            return levelDefault;
        }
        else
        {
            try
            {
                return Level.parse( strValue.trim() );
            }
            catch ( Exception ex )
            {
                // TODO: Should we log this?   If not, I should add the name of the problematic property into the code doc as a possible assertion.
                return levelDefault;
            }
        }
    }


    /**
     * Gets a {@link java.util.logging.Filter Filter} representation of the configuration property specified.
     * Analogous to the {@link #getLevelProperty(String, Level) getLevelProperty} method, this method is meant to create
     * instances of Filter classes by their names.
     * @param strName The property name.
     * @param filterDefault The value to return if the configuration property is not available or the Filter could not be created.
     * @return   The configuration property (may be <tt>null</tt>).
     */
    public static Filter getFilterProperty( String strName, Filter filterDefault )
    {
        String strValue = getLogManager().getProperty( strName );

        try
        {
            if ( strValue == null )
            {
                return filterDefault;
            }
            else
            {
                // A filter class that cannot be loaded or created, or is not a Filter, yields
                // filterDefault silently.
                Class clz = ClassLoader.getSystemClassLoader().loadClass( strValue );
                return (Filter) clz.newInstance();
            }
        }
        catch ( Exception ex )
        {
            // TODO: Should we log this?   If not, I should add the name of the problematic property into the code doc as a possible assertion.
        }
        return filterDefault;
    }


    /**
     * Gets a {@link Formatter Formatter} representation of the configuration property specified.
     * Analogous to the {@link #getLevelProperty(String, Level) getLevelProperty} method,
     * this method is meant to create instances of Formatter classes by their names.
     * @param strName The property name.
     * @param formatterDefault The value to return if the configuration property is not available or the Formatter could not be created.
     * @return   The configuration property (may be <tt>null</tt>).
     */
    public static Formatter getFormatterProperty( String strName, Formatter formatterDefault )
    {
        String strValue = getLogManager().getProperty( strName );

        try
        {
            if ( strValue == null )
            {
                return formatterDefault;
            }
            else
            {
                Class clz = ClassLoader.getSystemClassLoader().loadClass( strValue );
                return (Formatter) clz.newInstance();
            }
        }
        catch ( Exception ex )
        {
            // TODO: Should we log this?   If not, I should add the name of the problematic property into the code doc as a possible assertion.
        }
        return formatterDefault;
    }


    /**
     * Gets the directory to store the logs in.
     * <ul>
     *  <li>If the <tt>.dir</tt> property of the AvidFileHandler is present, it will be used.</li>
     *  <li>If the instance application data directory can be determined, its <tt>log</tt> subdirectory
     *      will be used.</li>
     *  <li>Otherwise, <tt>{user.home}/Avid/Workgroups/{Process Name}/{Instance ID}/log</tt> will be
     *      substituted after reporting the defaulting condition on the console.</li>
     * </ul>
     * The directory is created if it does not exist.
     * @return The directory to store the logs in, ending with a file separator.
     * @exception IOException
     *              If the directory could not be created or its canonical path could not be determined.
     */
    public static String getLogDir()
            throws IOException
    {
        File fileLogDir = null;
        // A configured ".dir" is used as given, relative to the working directory if not absolute.
        String logPropertiesDir = getStringProperty( AvidFileHandler.class.getName() + ".dir",
                                                     null );
        if ( logPropertiesDir != null )
        {
            fileLogDir = new File( logPropertiesDir );
        }
        else
        {
            String strStateDir = null;
            try
            {
                File fileStateDir = JiniConfigUtility.getInstanceAppDataDir();
                strStateDir = fileStateDir.getPath();
            }
            catch ( IOException e )
            {
                // @NON-NLS@
                System.err.println( "Could not determine state directory.  [" + e + "]" );
            }
            finally
            {
                // This runs in finally, so a null state path from any cause falls back to the
                // home-directory path.
                if ( strStateDir == null )
                {
                    String strInstanceID = WorkgroupProperties.getProperty(
                            // @NON-NLS@
                            "com.dratetro.workgroup.setup.instanceid" );
                    // @NON-NLS@
                    strStateDir = ( System.getProperty( "user.home" ) + "/Avid/Workgroups/" +
                                    // @NON-NLS@
                                    ProcessUtil.getProcessName() + "/" + // @NON-NLS@
                                    ( strInstanceID == null ? "" : strInstanceID + "/" ) ); //@NON-NLS@
                    // @NON-NLS@
                    System.err.println( "Defaulting state directory to " + strStateDir + "." );
                }
            }
            // @NON-NLS@
            fileLogDir = new File( strStateDir, "log" );
        }

        if ( !fileLogDir.exists() )
        {
            if ( !fileLogDir.mkdirs() )
            {
                // @NON-NLS@
                throw new IOException( "Could not create directory: " + fileLogDir.getCanonicalPath() );
            }
        }

        String strLogDir = fileLogDir.getCanonicalPath();
        // A trailing separator lets callers append a filename directly.
        if ( !strLogDir.endsWith( File.separator ) )
        { // Ensure the file separator character at the end of the path.
            strLogDir += File.separatorChar;
        }
        return strLogDir;
    }

    /**
     * Used to force the root logger and all AvidLoggers to the specified level, overriding whatever
     * level may have been set previously.  Set this method to <tt>null</tt> to end the override and
     * return to the previously established root logger level.
     */
    public void setOverrideLevel( Level levelOverride )
    {
        synchronized ( m_objMutex )
        {
            // Clearing when no override is active does nothing and leaves m_levelSave untouched.
            if ( m_levelOverride == null &&
                 levelOverride == null )
            {
                // Do nothing if neither level has been set.
                return;
            }
            Logger loggerRoot = Logger.getLogger( "" );
            if ( levelOverride == null )
            {
                // The saved level is restored only if the root level is still the override, so a
                // root level changed by someone else in the meantime is kept.
                if ( m_levelOverride.equals( loggerRoot.getLevel() ) )
                { // Restore old level.
                    loggerRoot.setLevel( m_levelSave );
                } // Otherwise, leave whatever someone else has done with the root logger.
                m_levelSave = null;
            }
            else
            {
                // Only the first override saves the root level. Stacked overrides then restore the
                // original level, not an earlier override.
                if ( m_levelSave == null )
                {
                    m_levelSave = loggerRoot.getLevel();
                }

                loggerRoot.setLevel( levelOverride );
            }
            m_levelOverride = levelOverride;

            Enumeration enumLoggerNames = getLoggerNames();
            while ( enumLoggerNames.hasMoreElements() )
            {
                // getLogger here can still create and register AvidLoggers while the enumeration
                // is being read.
                Logger logger = getLogger( (String) enumLoggerNames.nextElement() );
                if ( logger instanceof AvidLogger )
                {
                    if ( levelOverride == null )
                    {
                        ( (AvidLogger) logger ).clearOverrideLevel();
                    }
                    else
                    {
                        ( (AvidLogger) logger ).setOverrideLevel( levelOverride );
                    }
                }
            }
        }
    }


    public Level getOverrideLevel()
    {
        synchronized ( m_objMutex )
        {
            return m_levelOverride;
        }
    }

    /**
     * Sets whether log handlers should defer processing of log publications.
     * @param fDefer <tt>true</tt> if the underlying AvidFileHandlers should avoid blocking their call points during
     *               logging.
     */
    public static void setDeferredProcessing( boolean fDefer )
    {
        s_fDeferredProcessing = fDefer;
    }

    /**
     * Use this method to get the current setting of the log handlers.
     * @return <tt>true</tt> if the log handlers defer their publish() methods.
     */
    public static boolean isDeferredProcessing()
    {
        return s_fDeferredProcessing;
    }


    /**
     * Indicates whether or not deferred processing was set as part of the logging configuration.
     * @return <tt>true</tt> if deferred processing is configured; <tt>false</tt> otherwise.
     */
    public static boolean isDeferredProcessingConfigured()
    {
        return s_fDeferredProcessingConfigured;
    }


    /**
     * Return the AvidFileHandler flagged as being used to log during shutdown,
     * if it's been established.
     * @return The AvidFileHandler to use in shutdown or <tt>null</tt> if it hasn't been assigned yet.
     */
    static Handler getShutdownHandler()
    {
        return s_shutdownHandler;
    }


    /**
     * Determine if the VM is configured to allow logging during shutdown.
     * @return <tt>true</tt> if this VM configured to log during shutdown; <tt>false</tt> otherwise.
     */
    public static boolean isLogDuringShutdown()
    {
        return s_fLogDuringShutdown;
    }


    static boolean isShuttingDown()
    {
        return s_fShuttingDown;
    }

    /**
     * Force all AvidFileHandlers on the root logger to write out their buffered text to disk.
     */
    public static void flushLogs()
    {
        Handler[] handlers = Logger.getLogger( "" ).getHandlers();
        for ( Handler handler : handlers )
        {
            if ( handler instanceof AvidFileHandler )
            {
                ( (AvidFileHandler) handler ).flushLogs();
            }
        }
    }
}
