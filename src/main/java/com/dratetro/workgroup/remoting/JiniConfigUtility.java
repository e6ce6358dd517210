package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.setup.WorkgroupProperties;
import com.dratetro.workgroup.util.HostFeatures;
import com.dratetro.workgroup.util.HostUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Static helpers that locate and create the state, appdata and Jini config directories from JVM
 * properties and macros.
 */
public class JiniConfigUtility {
    /** This String value is the JVM property to use for getting the defined
     *  state directory.  See {@link #resolveStateDir(File)} for more info on
     *  the null default.
     */
    public static final String STATE_DIR_PROPERTY = "com.dratetro.workgroup.statedir";
    
    /** 
     *  This String value is the JVM property to use for getting the defined
     *  appData directory.
     *  See {@link #resolveAppDataDir(File)} for more info on  the null default.
     */
    public static final String APPDATA_DIR_PROPERTY = "com.dratetro.workgroup.appdatadir";

    /**
     * List of macros that may be prefixed in the statedir value.
     * 
     * <p>
     * The values of this macro will be substituted for.
     * 
     */
    final static List STATE_DIR_PREFIX_MACROS = Collections.unmodifiableList(Arrays.asList(new String[] { "user.home",
            "user.dir", "java.io.tmpdir", }));

    /**
     * List of macros that may be prefixed in the appDir value. 
     * 
     * <p>
     * The values of this macro will be substituted for.
     * 
     */
    final static List APPDATA_DIR_PREFIX_MACROS = STATE_DIR_PREFIX_MACROS;

    /**
     * Not to be instantiated; the assert only fires when assertions are enabled.
     */
    private JiniConfigUtility() {
        assert false;
    }

    /**
     * Relative path placed under the state or appdata directory.
     */
    private static final String JINI_CFG_DIR_PATH = "config/jini";    
    private final static Logger s_logger = Logger.getLogger(JiniConfigUtility.class.getPackage().getName());

    private static final String NL = System.getProperty("line.separator");
    // Ensures the missing appdata directory notice is logged only once.
    private static final AtomicBoolean s_hasLoggedAppdataDir = new AtomicBoolean(false);
    
    /**
     * Concatenate a list of strings.
     * 
     * @param objects Objects to concatenate together
     * @return All parameters <code>toString()</code>'d and appended.
     */
    public static String concat(Object[] objects) {
        // Null elements appear as "null". A null array throws.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < objects.length; i++) {
            result.append(String.valueOf(objects[i]));
        }

        return result.toString();
    }

    /**
     * Retrieve the local host's canonical (DNS) name.
     * 
     * @return The hosts name.
     * @throws UnknownHostException If a lookup cannot be made.
     */
    public static String getHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }
    
    /**
     * Retrieve the non-canonical name as returned by the operating system. 
     * @throws UnknownHostException 
     */
    public static String getNonCanonicalHostName() throws UnknownHostException {
        return HostUtil.getNonCanonicalHostName();
    }

    /**
     * Retrieve the local host's IP address.
     * 
     * @return The hosts address.
     * @throws UnknownHostException If a lookup cannot be made.
     */
    public static String getLocalHostIP() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Retrieve a Preference from the system tree
     * @param pathName The node which we want to get the preference from
     * @param key We want the value for this key
     * @param def This is the default tht we will use
     * @return  The value for this key or the default (def)
     * @throws BackingStoreException
     */
    public static String getSystemPreferenceString(String pathName, String key, String def) throws BackingStoreException {
        return getPreferenceString(pathName, key, def, Preferences.systemRoot());
    }

    /**
     * Retrieve a Preference from the user tree
     * @param pathName The node which we want to get the preference from
     * @param key We want the value for this key
     * @param def This is the default tht we will use
     * @return  The value for this key or the default (def)
     * @throws BackingStoreException
     */
    public static String getUserPreferenceString(String pathName, String key, String def) throws BackingStoreException {
        return getPreferenceString(pathName, key, def, Preferences.userRoot());
    }
   
    /**
     * Retrieve a Preference either from the user tree or the system tree
     * @param pathName The node which we want to get the preference from
     * @param key We want the value for this key
     * @param def This is the default tht we will use
     * @param rootNode Either Preferences.userRoot() or Preferences.systemRoot()
     * @return  The value for this key or the default (def)
     * @throws BackingStoreException
     */
    private static String getPreferenceString(String pathName, String key, String def, Preferences rootNode) throws BackingStoreException {
        
        String rv = def;
        // Checks that the node exists first, because node() would create a missing node; the
        // default is returned without touching the tree.
        if (rootNode.nodeExists(pathName)) {
            Preferences p = rootNode.node(pathName);
            rv = p.get(key, def);
        }

        return rv;
    }
    
    /**
     * Get the directory where the application may store persistent state files.
     * <p>
     * Uses the JVM property {@link #STATE_DIR_PROPERTY}. See
     * {@link #resolveStateDir(File)} for more info on the null default.
     * 
     * @return The directory denoted by <code>com.dratetro.workgroup.statedir</code>,
     *         relative paths resolved against user.dir. FileNotFoundException
     *         if directory does not exist and cannot be created. This File is
     *         guaranteed to exist.
     */
    public static File getStateDir() throws IOException {

        String sStateDir;
        try {
            sStateDir = System.getProperty(STATE_DIR_PROPERTY);
        } catch (SecurityException e) {
            s_logger.log(Level.WARNING, "Security manager prevented access of value of property "
                    + STATE_DIR_PROPERTY + ".", e);
            // A state directory is required, so a denied property read is fatal here, unlike in
            // getAppDataDir.
            throw e; // rethrow
        }

        // Macros are expanded before resolving, so a macro result is already absolute and is not
        // joined to user.dir.
        sStateDir = evaluateStateDirMacros(sStateDir);
        File stateDir = resolveStateDir(null == sStateDir ? null : new File(sStateDir));
        
        // The directory is created with its parents; existence is checked again because mkdirs may
        // fail, and it also returns false if another thread made the directory first.
        if (!stateDir.exists()) {
            stateDir.mkdirs();
            if (!stateDir.exists()) {
                String msg = "Could not create state directory '" + stateDir.getAbsolutePath() + "'.";
                s_logger.warning(msg);
                throw new FileNotFoundException(msg);
            }
        }

        return stateDir;
    }
    
    
    /**
     * Get the instance specific directory where the application may store persistent state files.
     * <p>
     * Uses the JVM property {@link #STATE_DIR_PROPERTY}. See
     * {@link #resolveStateDir(File)} for more info on the null default.
     * 
     * @return The state directory, or its subdirectory named by the instance id
     *         if one is set. FileNotFoundException
     *         if directory does not exist and cannot be created. This File is
     *         guaranteed to exist.
     */
    public static File getInstanceStateDir() throws IOException {

        // Without an instance id every instance shares the plain state directory.
        String strInstanceID = WorkgroupProperties.getProperty("com.dratetro.workgroup.setup.instanceid");
        if(strInstanceID == null) {
            return getStateDir();
        }
        File instanceStateDir = new File(getStateDir(),strInstanceID);
        if (!instanceStateDir.exists()) {
            instanceStateDir.mkdirs();
            if (!instanceStateDir.exists()) {
                String msg = "Could not create instance state directory '"
                    + instanceStateDir.getAbsolutePath() + "'.";
                s_logger.warning(msg);
                throw new FileNotFoundException(msg);
            }
        }

        return instanceStateDir;
    }
    
    /**
     * Evaluate one of the {@link #STATE_DIR_PREFIX_MACROS} if the statedir property starts 
     * with one of these macros.
     * 
     * @return The evaluated new value of sStateDir.
     */
    static String evaluateStateDirMacros(String sStateDir) {
        if (null == sStateDir)
            return null;

        String rv = sStateDir;
        boolean bMayContainMacro = sStateDir.startsWith("${");
        if (bMayContainMacro) {
            for (int i = 0; i < STATE_DIR_PREFIX_MACROS.size(); i++) {
                String macroName = (String) STATE_DIR_PREFIX_MACROS.get(i);
                String macro = "${" + macroName + "}";
                if (sStateDir.startsWith(macro)) {
                    // An unset macro property gives a null parent, so the remaining text is
                    // resolved against the current directory.
                    rv = new File(System.getProperty(macroName), sStateDir.substring(macro.length())).getAbsolutePath();
                    break;
                }
            }
        }
        return rv;
    }

    /**
     * Resolve the value of the statedir property. Relative paths are
     * resolved against user.dir.
     * 
     * @return The value of the statedir property if set. Default is .state
     *         directory in user.dir if property not set.
     */
    static File resolveStateDir(File stateDir) {
        File rv;

        if (null == stateDir) {
            s_logger
                    .severe("The state directory has not been set via command line property -D" + STATE_DIR_PROPERTY + "."
                            + NL
                            + "Default will be '.state' subdirectory of current working directory." + NL
                            + "The property must be set in actual deployment. If multiple applications use the "
                            + "same state directory, unexpected behavior may result.");
            // Without the property the fallback is user.dir/.state, which is shared by every
            // application started in the same directory.
            rv = new File(System.getProperty("user.dir"), ".state");
        } else if (stateDir.isAbsolute())
            rv = stateDir;
        else
            rv = new File(System.getProperty("user.dir"), stateDir.getPath());

        return rv;
    }

    /**
     * Get a File pathname relative to the state directory.
     * 
     * @param childPathname filepath relative to state directory.
     * @return state directory File joined with the parameter. Throws
     *         FileNotFoundException if state directory cannot be created.
     */
    public static File getStateFile(String childPathname) throws IOException {
        return new File(getStateDir(), childPathname);
    }

    /**
     * Get the Avid Jini configuration directory below the state directory.
     * <p>
     * The property located below the state directory is the path denoted by
     * {@link #JINI_CFG_DIR_PATH}.
     * 
     * @return "Avid Jini config directory".
     */
    public static File getJiniConfigDir() throws IOException {
        // Same as getJiniProgramConfigDir; unlike the instance variant, this directory is not
        // created.
        return getJiniProgramConfigDir();
    }
        
    public static File getJiniProgramConfigDir() throws IOException {
        return new File(getStateDir(), JINI_CFG_DIR_PATH);
    }
    

    /**
     * Get the instance specific Avid Jini configuration directory below the instance state directory.
     * Create the dir if it doesn't exist.
     * <p>
     * The property located below the state directory is the path denoted by
     * {@link #JINI_CFG_DIR_PATH}.
     * @return "Avid Jini config directory".
     */
    public static File getInstanceJiniConfigDir() throws IOException {
        // Jini config directory under the instance state directory, created if missing.
        File instanceJiniCfgDir = new File(getInstanceStateDir(),JINI_CFG_DIR_PATH);

        if (!instanceJiniCfgDir.exists()) {
            instanceJiniCfgDir.mkdirs();
            if (!instanceJiniCfgDir.exists()) {
                String msg = "Could not create Jini config directory '"
                    + instanceJiniCfgDir.getAbsolutePath() + "'.";
                s_logger.warning(msg);
                throw new FileNotFoundException(msg);
            }
        }

        return instanceJiniCfgDir;
    }

    /**
     * Get a File pathname relative to the Avid Jini configuration directory
     * below the state directory.
     * <p>
     * The usual method of getting a Jini config File.
     * 
     * @param childPathname
     */
    public static File getJiniConfigFile(String childPathname) throws IOException {
        return new File(getJiniConfigDir(), childPathname);
    }
    
    public static File getJiniProgramConfigFile(String childPathname) throws IOException {
        return new File(getJiniProgramConfigDir(), childPathname);
    }   

    /**
     * Get a unique File pathname relative to the instance specific Avid Jini configuration directory
     * below the state directory.
     * <p>
     * The usual method of getting a unique Jini config File. Unique per instance id.
     *                          
     * @param childPathname
     */
    public static File getInstanceJiniConfigFile(String childPathname) throws IOException {
        File instanceJiniCfgDir = getInstanceJiniConfigDir();
        return new File(instanceJiniCfgDir,childPathname);
    }

    /**
     * Logs the pair and returns the value, so it can wrap an expression inline.
     */
    public static String log(String description, String value) {
        s_logger.info(description + "=\"" + value + "\"");
        return value;
    }

    public static Object log(String description, Object value) {

        s_logger.info(description + "=\"" + value + "\"");

        return value;
    }


    // ==================================================================================================
    // appdata dir methods
    // ==================================================================================================
    
    
    
    /**
     * Returns a directory where persistent application data can be stored - as opposed to a 'state'
     * directory that is generally read from.
     * 
     * This method is intended, for new applications, for storing persistent data that can be written
     * by the service, log files for example.
     * 
     * If the property is not set and the host does not use an appdata directory, the state
     * directory is returned.
     * 
     * Uses the JVM property {@link #APPDATA_DIR_PROPERTY}. See
     * {@link #resolveAppDataDir(File)} for more info on the null default.
     * 
     * @return The directory denoted by <code>com.dratetro.workgroup.appdatadir</code>,
     *         relative paths resolved against user.home.
     *         FileNotFoundException
     *         if directory does not exist and cannot be created. This File is
     *         guaranteed to exist.
     */
    public static File getAppDataDir() throws IOException {

        String sStateDir = null;
        try {
            sStateDir = System.getProperty(APPDATA_DIR_PROPERTY);
        } catch (SecurityException e) {
            s_logger.log(Level.WARNING, "Security manager prevented access of value of property "
                    + APPDATA_DIR_PROPERTY + ".", e);
            // do not rethrow; fall back to the default directory.
        }
        // If property is not defined or empty, we go with the default value
        if (sStateDir == null || sStateDir.length() == 0) {
            // Hosts that do not use an appdata directory get the state directory, and the notice
            // is never logged.
            if(!HostFeatures.useAppDataDir()) {
                return getStateDir();
            }
            
            // compareAndSet lets exactly one thread log the notice, even under concurrent calls.
            if(s_hasLoggedAppdataDir.compareAndSet(false, true)) {
                s_logger.log(Level.INFO, 
                        "Application Data directory not specified during startup." + '\n' + 
                        "To explicitly specify where your where your process's application data is stored, specify" + '\n' +
                        "\"-D" + APPDATA_DIR_PROPERTY + "\" in your jvm options. For example, -D" + APPDATA_DIR_PROPERTY + "=${user.home}/AppData/local/Avid/<your service name>");
            }
            
            // Always ends in a separator, so the process name appended below is a child path.
            String appDataDir=System.getProperty("user.home") + "/AppData/local/Avid/";
            
            if(appDataDir != null && appDataDir.length() != 0) {
                // The process name is taken from the current working directory.
                String processName = null;
                if(processName == null) {
                    // The name comes from the canonical working directory, skipping a trailing
                    // "bin"; for example a working directory of /opt/svc/bin gives the name "svc".
                    File currentDir = new File("").getCanonicalFile();
                    // if directory name is 'bin', go back up one dir
                    if(currentDir.getName().equals("bin")) {
                        currentDir = currentDir.getParentFile();
                    }
                    processName = currentDir.getName();
                }
                if(processName != null) {
                    sStateDir = appDataDir + processName;                
                }
            }
        }
        // The built default is already absolute, so the macro and relative-path steps leave it
        // unchanged; they only act on a configured value.
        sStateDir = evaluateAppDataDirMacros(sStateDir);
        File stateDir = resolveAppDataDir(null == sStateDir ? null : new File(sStateDir));

        if (!stateDir.exists()) {
            stateDir.mkdirs();
            if (!stateDir.exists()) {
                String msg = "Could not create appdata directory '" + stateDir.getAbsolutePath() + "'.";
                s_logger.warning(msg);
                throw new FileNotFoundException(msg);
            }
        }

        return stateDir;
    }
    


    
    /**
     * Get the instance specific directory where the application may store persistent data files.
     * 
     * See information on getInstanceStateDir/AppDataDir
     * 
     * <p>
     * Uses the JVM property {@link #APPDATA_DIR_PROPERTY}. See
     * {@link #resolveAppDataDir(File)} for more info on the null default.
     * 
     * @return The instance state directory if the host does not use an appdata directory,
     *         otherwise the appdata directory, or its subdirectory named by the instance id
     *         if one is set.
     *         FileNotFoundException
     *         if directory does not exist and cannot be created. This File is
     *         guaranteed to exist.
     */
    public static File getInstanceAppDataDir() throws IOException {
                    
        // Falls back to the instance state directory when the host does not use an appdata
        // directory; that directory has already been created.
        File instanceAppDataDir;
        
        if(!HostFeatures.useAppDataDir()) {
            instanceAppDataDir = getInstanceStateDir();
        } else {
            instanceAppDataDir = getAppDataDir();
            String strInstanceID = WorkgroupProperties.getProperty("com.dratetro.workgroup.setup.instanceid");
            if(strInstanceID != null) {
                // The instance id is a subdirectory of the appdata directory, so instances with
                // different ids do not share files.
                instanceAppDataDir = new File(instanceAppDataDir,strInstanceID);
                if (!instanceAppDataDir.exists()) {
                    instanceAppDataDir.mkdirs();
                    if (!instanceAppDataDir.exists()) {
                        String msg = "Could not create instance state directory '"
                        + instanceAppDataDir.getAbsolutePath() + "'.";
                        s_logger.warning(msg);
                        throw new FileNotFoundException(msg);
                    }
                }
            }
        }

        return instanceAppDataDir;
    }

    /**
     * Evaluate one of the {@link #APPDATA_DIR_PREFIX_MACROS} if the appDataDir property starts 
     * with one of these macros.
     * 
     * @return The evaluated new value of sAppDataDir.
     */
    static String evaluateAppDataDirMacros(String sAppDataDir) {
        if (null == sAppDataDir)
            return null;

        String rv = sAppDataDir;
        boolean bMayContainMacro = sAppDataDir.startsWith("${");
        if (bMayContainMacro) {
            for (int i = 0; i < APPDATA_DIR_PREFIX_MACROS.size(); i++) {
                String macroName = (String) APPDATA_DIR_PREFIX_MACROS.get(i);
                String macro = "${" + macroName + "}";
                if (sAppDataDir.startsWith(macro)) {
                    rv = new File(System.getProperty(macroName), sAppDataDir.substring(macro.length())).getAbsolutePath();
                    break;
                }
            }
        }
        return rv;
    }

    /**
     * Resolve the value of the appDataDir property. Relative paths are
     * resolved against user.home.
     * 
     * @return The value of the appDataDir property if set. Default is the
     *         state directory if property not set.
     * @throws IOException 
     */
    static File resolveAppDataDir(File appDataDir) throws IOException {

        File rv;

        if (null == appDataDir) {
            s_logger.warning("The appdata directory has not been set via command line property -D" + APPDATA_DIR_PROPERTY + "."
                            + NL
                            + "Default will be the configured state directory." + NL
                            + "The property must be set in actual deployment, particularly on MS Vista." + NL
                            + "If not configured, the application may not be able to persist application data" + NL
                            + "(log files, etc) depending on the user's permissions and/or Vista UAC.");
            // Unreachable from getAppDataDir, which always passes a non-null path, but direct
            // callers that pass null get the state directory here.
            rv = getStateDir();
        } else if (appDataDir.isAbsolute())
            rv = appDataDir;
        else // relative paths are resolved against the user's home directory
            rv = new File(System.getProperty("user.home"), appDataDir.getPath());
        return rv;
    }

    /**
     * Get a File pathname relative to the appdata directory.
     * 
     * @param childPathname filepath relative to appdata directory.
     * @return appdata directory File joined with the parameter. Throws
     *         FileNotFoundException if the directory cannot be created.
     *         Parent directories of the file will not be created.
     */
    public static File getAppDataFile(String childPathname) throws IOException {
        // Only the appdata directory is created; parents of the child path are not.
        return new File(getAppDataDir(), childPathname);
    }

    
    /**
     * Get the Avid Jini appdata configuration directory below the appdata directory.
     * Create the dir if it doesn't exist.
     * <p>
     * The property located below the appdata directory is the path denoted by
     * {@link #JINI_CFG_DIR_PATH}.
     * @return "Avid Jini config directory".
     */
    public static File getJiniAppDataConfigDir() throws IOException {
    	File jiniCfgDir = new File(getAppDataDir(), JINI_CFG_DIR_PATH);

        if (!jiniCfgDir.exists()) {
            jiniCfgDir.mkdirs();
            if (!jiniCfgDir.exists()) {
                String msg = "Could not create Jini appdata config directory '"
                    + jiniCfgDir.getAbsolutePath() + "'.";
                s_logger.warning(msg);
                throw new FileNotFoundException(msg);
            }
        }

        return jiniCfgDir;
    }
    
    /**
     * Get the instance specific Avid Jini appdata configuration directory below the instance appdata directory.
	 * Create the dir if it doesn't exist.
     * <p>
     * The property located below the appdata directory is the path denoted by
     * {@link #JINI_CFG_DIR_PATH}.
     * @return "Avid Jini config directory".
     */
    public static File getInstanceJiniAppDataConfigDir() throws IOException {
        // Built on the instance appdata directory, which is the instance state directory when the
        // host does not use appdata.
        File jiniCfgDir = new File(getInstanceAppDataDir(), JINI_CFG_DIR_PATH);

        if (!jiniCfgDir.exists()) {
            jiniCfgDir.mkdirs();
            if (!jiniCfgDir.exists()) {
                String msg = "Could not create Jini appdata config directory '"
                    + jiniCfgDir.getAbsolutePath() + "'.";
                s_logger.warning(msg);
                throw new FileNotFoundException(msg);
            }
        }

        return jiniCfgDir;
    }

    /**
     * Get a unique File pathname relative to the instance specific Avid Jini appdata configuration directory below the appdata directory.
     * Create the dir if it doesn't exist.
     * <p>
     * The usual method of getting a unique Jini appdata config File. Unique per instance id.
     * @param childPathname
     */
    public static File getInstanceJiniAppDataConfigFile(String childPathname) throws IOException {
        // Parents of the child path below the config directory are not created.
        File jiniCfgDir = getInstanceJiniAppDataConfigDir();
        return new File(jiniCfgDir, childPathname);
    }
}
