/*
 * Finds plugin jar modules in a list of directories and keeps one process-wide registry of them.
 * Callers go through the lazily created singleton, and every public query first runs loadPlugins.
 * That call works out the directory list, builds a shared class loader over those directories on
 * the first call only, and scans each existing directory for .jar files that PluginModule can
 * parse. Modules are appended to a shared list in directory order, and one whose name matches an
 * already loaded module, ignoring case, is skipped, so earlier directories win. Plugin queries
 * then flatten the plugins of all kept modules.
 */
package com.dratetro.workgroup.plugin;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginLoader
{
    private static final Logger s_logger = Logger.getLogger(PluginLoader.class.getPackage().getName());

    private static final String CLASS_SUFFIX = ".class";
    private static final String JAR_SUFFIX = ".jar";

    public static final String PLUGIN_DIRS = "com.dratetro.workgroup.plugin.PluginLoader.pluginDirs";
    public static final String JARS_DIRECTORY_NAME = "jar";
    public static final String HELP_DIRECTORY_NAME = "help";

    private static PluginLoader instance;

    /**
     * @return the PluginLoader singleton.
     */
    public synchronized static PluginLoader getInstance()
    {
        // The check and the creation both run under the class-level lock of this static
        // synchronized method, so concurrent first callers get the same instance.
        if( instance == null )
            instance = new PluginLoader();
        return instance;
    }

    /**
     * Built once by initClassLoader and reused afterwards; null until the first load.
     */
    private ClassLoader classLoader = null;
    /**
     * Modules from all loads in the order found; a later load appends only modules whose names are
     * new, so the list only grows.
     */
    private ArrayList pluginModules = null;
    private static final String PLUGINS_DIR_NAME = "plugins";
    /**
     * False until loadPluginModules has finished processing a directory; if no plugin directory
     * exists, it stays false.
     */
    private boolean moduleInitialized;

    private PluginLoader()
    {}

    public Plugin[] getPlugins()
    {
        return getPlugins(null);
    }

    /**
     * PluginModule.getPlugins has already kept only plugins whose type equals type exactly, so the
     * case-insensitive check here passes the same ones through; a null type returns every plugin
     * of each module, in module order.
     */
    public Plugin[] getPlugins(String type)
    {
        loadPlugins();

        ArrayList plugins = new ArrayList(pluginModules.size());

        for (int i = 0; i < pluginModules.size(); i++)
        {
            final PluginModule mod = (PluginModule) pluginModules.get(i);
            final Plugin[] pluginList = mod.getPlugins(type);
            for(Plugin p : pluginList)
            {
                if((type == null) || (p.getPluginType().equalsIgnoreCase(type)))
                {
                    plugins.add(p);
                }
            }
        }

        return ArrayUtilities.createArray( plugins, Plugin.class );
    }

    public synchronized PluginModule[] getPluginModules()
    {
        loadPlugins();
        return ArrayUtilities.createArray( pluginModules, PluginModule.class );
    }

    public synchronized ClassLoader getClassLoader()
    {
        loadPlugins();
        return classLoader;
    }

    /**
     * Runs on every query, not only the first: directories are rescanned and new jars picked up
     * each time, while modules whose names are already registered are skipped in
     * loadPluginModules.
     */
    private synchronized void loadPlugins()
    {
        if( pluginModules == null )
            pluginModules = new ArrayList();

        final List dirs = getPluginDirectories();

        // The class loader is built once, on the first call, so the one returned by getClassLoader
        // reflects the directories as they were at the first load.
        if( classLoader == null )
            initClassLoader( dirs );

        Iterator iterator = dirs.iterator();
        while( iterator.hasNext() )
        {
            File dir = (File)iterator.next();

            s_logger.fine( "Loading plugins from directory " + dir );

            // The list can name directories that do not exist yet, such as the user's plugins
            // folder; those are skipped without logging a warning.
            if( dir.exists() )
            {
                s_logger.fine( "Loading modules from directory " + dir );
                loadPluginModules( dir );
            }
        }
    }

    /**
     * Only directories that exist at this moment become URLs. File.toURI adds a trailing slash for
     * directories, so this loader searches loose classes and resources inside them, while jars in
     * those directories get their own loaders in PluginModule. The parent is the loader of
     * PluginLoader, so URLClassLoader asks it first.
     */
    private void initClassLoader( List dirs )
    {
        // create array of urls representing each plugin directory
        final ArrayList urls = new ArrayList( dirs.size() );

        try
        {
            Iterator iterator = dirs.iterator();
            while( iterator.hasNext() )
            {
                final File dir = (File)iterator.next();

                if( dir.exists() )
                {
                    // add the directory to the classpath
                    urls.add( dir.toURI().toURL() );
                }
            }
        }
        catch( MalformedURLException ex )
        {
            // A URI built from a File always has the file scheme, which URL supports, so this
            // branch is treated as unreachable.
            throw new AssertionError( ex );
        }

        // the classloader is needed to load plugins located in files
        classLoader = new URLClassLoader( ArrayUtilities.createArray( urls, URL.class ),
                                          getClass().getClassLoader() );
    }

    private void loadPluginModules( File dir )
    {
        List<PluginModule> modules = getModules( dir );
        // The flag is flipped inside loadPlugins' lock, the same monitor moduleInitialized()
        // takes, so outside callers see it only before any directory was processed or after one
        // finished.
        moduleInitialized = false;
        for( PluginModule module : modules )
        {
            try
            {
                // omit modules with duplicate names!
                final PluginModule duplicate = findModule( module.getName() );
                if( duplicate == null )
                {
                    pluginModules.add( module );
                }
                else
                {
                    s_logger.fine( "  Omitted module file " + module.getFile() + ". " +
                                   "Module '" + module.getName() + "' already loaded from " + duplicate.getFile() );
                    pluginModules.remove( module );
                }
            }
            catch( Throwable ex )
            {
                // A failure for one module is logged and the loop continues with the rest.
                s_logger.log( Level.WARNING, "Exception in Thread: " + Thread.currentThread(), ex );
            }
        }
        moduleInitialized = true;
    }

    private PluginModule findModule( String name )
    {
        for( int i = 0; i < pluginModules.size(); i++ )
        {
            PluginModule m = (PluginModule)pluginModules.get( i );
            if( m.getName().equalsIgnoreCase( name ) )
                return m;
        }

        return null;
    }

    /**
     * Order decides which duplicate wins: the install plugins directory first, then the user-home
     * plugins directory (only if different), then the directory from setAppPluginDir (if set and
     * different from both), then each path-separated entry of pluginDirs, trimmed. For example,
     * with the client in /opt/app and home /home/user this starts /opt/app/plugins,
     * /home/user/plugins.
     */
    public List getPluginDirectories()
    {
        final String pluginDirs = "";
        final File defaultPluginDir = getDefaultPluginDir();
        final File defaultUserPluginDir = getDefaultUserPluginDir();
        final StringTokenizer tokenizer = new StringTokenizer( pluginDirs, File.pathSeparator );
        final List dirs = new ArrayList( tokenizer.countTokens() + 3 );

        if( defaultUserPluginDir.equals( defaultPluginDir) )
        {
            dirs.add( defaultPluginDir);
        }
        else
        {
            dirs.add( defaultPluginDir);
            dirs.add( defaultUserPluginDir );
        }

        // Add appPluginDir to dir List unless it is the same as
        // defaultPluginDir or defaultUserPluginDir
        if( (appPluginDir != null) &&
            !appPluginDir.equals(defaultPluginDir) &&
            !appPluginDir.equals(defaultUserPluginDir) )
        {
            dirs.add(appPluginDir);
        }

        while( tokenizer.hasMoreTokens() )
            dirs.add(new File( tokenizer.nextToken().trim()));

        return dirs;
    }

    private File appPluginDir = null;

    /**
     * Affects which directories are scanned on the next load, but not the shared class loader if
     * initClassLoader has already run.
     */
    public void setAppPluginDir(String path)
    {
        appPluginDir = new File(path);
    }

    /**
     * Requires setAppPluginDir to have been called first, because appPluginDir starts as null.
     */
    public String getAppPluginDir()
    {
        return appPluginDir.getAbsolutePath();
    }

    /**
     * Resolves to a plugins folder directly under the user.home system property.
     */
    private File getDefaultUserPluginDir()
    {
        final File appData = new File( System.getProperty( "user.home" ) );
        return new File( appData, PLUGINS_DIR_NAME );
    }

    private File getDefaultPluginDir()
    {
        final File appData = getClientDir();
        return new File( appData, PLUGINS_DIR_NAME );
    }

    /**
     * Locates the application's install root from the URL of PluginLoader.class itself, handling
     * both a jar on the class path and a classes directory.
     */
    public static final File getClientDir()
    {
        Class currentClass = PluginLoader.class;
        final String className =
            "/" + currentClass.getName().replace('.', '/') + CLASS_SUFFIX;
        final URL classFile = currentClass.getResource( className );
        File dir;
        if( classFile.getProtocol().equalsIgnoreCase( "jar" ) )
        {
            // running in a jar
            String classFilePath = classFile.getFile();
            // getFile of a jar URL looks like
            // file:/opt/app/jar/app.jar!/com/dratetro/workgroup/plugin/PluginLoader.class. Cutting
            // at the last '!' leaves file:/opt/app/jar/app.jar, which becomes
            // /opt/app/jar/app.jar. Its parent is named jar, so the result is /opt/app; a jar
            // sitting directly in /opt/app/lib would give /opt/app/lib.
            final int resourceSeparatorIndex = classFilePath.lastIndexOf( '!' );
            if( resourceSeparatorIndex != -1 )
                classFilePath = classFilePath.substring( 0, resourceSeparatorIndex );

            // look folder above directory jar resides in
            dir = getFileFromClassPathURL( classFilePath );

            // this is the jar parent directory
            final File parent = dir.getParentFile();

            // jar files reside in a 'jar' subdirectory, so the parent directory of the jar dir
            //   is the one we're aiming for
            if( parent.getName().equalsIgnoreCase( JARS_DIRECTORY_NAME ) )
                dir = parent.getParentFile();
            else
                dir = parent;
        }
        else
        {
            // For a directory class path such as
            // file:/opt/app/classes/com/dratetro/workgroup/plugin/PluginLoader.class, dropping the
            // length of className (which includes its leading slash) leaves file:/opt/app/classes,
            // the returned directory.
            String classFilePath = classFile.toString();

            classFilePath =
                classFilePath.substring( 0, classFilePath.length() -
                                         className.length() );

            dir = getFileFromClassPathURL( classFilePath );
        }

        return dir;
    }

    static File getFileFromClassPathURL( String url )
    {
        try
        {
            URI fileURI = new URI( url );

            if( fileURI.getScheme().equalsIgnoreCase( "file" ) &&
                fileURI.getHost() != null && !fileURI.getHost().equals( "" ) )
            {
                // if it is a NT network path, then we need to construct a new URI and reparse
                fileURI =
                        new URI( fileURI.getScheme() + ":////" + fileURI.getRawAuthority() +
                                 fileURI.getRawPath() );
            }

            return new File( fileURI );
        }
        catch( URISyntaxException ex )
        {
            // The string comes from a URL that the class loader produced, so a syntax error is
            // treated as impossible.
            throw new AssertionError( ex );
        }
    }

    /**
     * dir.list() returns null when dir is not a directory or cannot be read, which yields no
     * modules. Only regular files whose names end in .jar, matched case-sensitively, are tried. A
     * jar that fails to read or validate is logged and skipped, so one bad file does not stop the
     * scan.
     */
    private List<PluginModule> getModules( File dir )
    {
        final String[] files = dir.list();
        if( files == null )
            return Collections.emptyList();

        final List<PluginModule> modules = new ArrayList<PluginModule>( files.length );

        for( int i = 0; i < files.length; i++ )
        {
            String fileName = files[i];
            File file = new File( dir, fileName );
            if( file.isFile() && fileName.endsWith( JAR_SUFFIX ) )
            {
                try
                {
                    final PluginModule module = new PluginModule( file );
                    if( module.getName() != null )
                        modules.add( module );
                }
                catch( IOException ex )
                {
                    s_logger.log( Level.WARNING, "Exception in Thread: " + Thread.currentThread(), ex );
                }
                catch( InvalidModuleException ex )
                {
                    // verbose message in fine flag in log file, short message in console
                    s_logger.fine( "Module " + file + " is invalid: " + ex.getMessage() );
                    s_logger.log( Level.WARNING, "Invalid plugin module found [" + file.getAbsolutePath() + "]." );
                }
            }
        }
        return modules;
    }

    /**
     * Synchronized on the same monitor as loadPlugins, so a call made during a load waits until
     * that load ends.
     */
    public synchronized boolean moduleInitialized()
    {
        return moduleInitialized;
    }

    /**
     * Runs one full scan, exercising directory discovery and manifest parsing from the command
     * line.
     */
    public static void main( String[] args )
    {
        PluginLoader.getInstance().loadPlugins();
    }
}
