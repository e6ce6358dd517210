/*
 * Reads a plugin jar's manifest into module metadata and a list of Plugin descriptors whose
 * classes are already loaded. The File constructor gives each jar its own class loader and then
 * parses the manifest. Parsing has to come after the loader exists, because each Plugin-Class is
 * loaded through it. The main attributes must carry a module name and a specification version no
 * newer than 1.0. Each named manifest section becomes one plugin, and only sections whose class
 * loads are kept.
 */
package com.dratetro.workgroup.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used internally in the PluginLoader.
 * Validates the module as it is being created
 */
public class PluginModule
{
    private static final Logger s_logger = Logger.getLogger(PluginModule.class.getPackage().getName());

    private static final String MODULE_NAME = "Module-Name";
    private static final String MODULE_DESCRIPTION = "Module-Description";
    private static final String MODULE_IMPLEMENTATION_VERSION = "Module-Implementation-Version";
    private static final String MODULE_SPECIFICATION_VERSION = "Module-Specification-Version";
    private static final String MODULE_LANGUAGE_RESOURCE_PATH = "Module-Language-Resource-Path";
    private static final String PLUGIN_CLASS = "Plugin-Class";
    private static final String PLUGIN_TYPE = "Plugin-Type";
    private static final String PLUGIN_DESCRIPTION = "Plugin-Description";

    /**
     * Highest manifest specification version that parseManifest accepts.
     */
    private static final Version CURRENT_SPECIFICATION_VERSION = new Version( "1.0");

    private String moduleName;
    private String description;
    private String version;
    private String languagePath;
    /**
     * Set by parseManifest; holds only Plugin objects whose class loaded.
     */
    private List plugins;
    private ClassLoader loader;
    private File file;

    /**
     * The loader must be assigned before readJar, since parseManifest loads plugin classes through
     * it. Its parent is the loader of PluginModule, so classes shared with the application resolve
     * from there.
     */
    public PluginModule( File file ) throws IOException, InvalidModuleException
    {
        if( file == null ) throw new NullPointerException( "file" );

        this.file = file;

        loader = new URLClassLoader( new URL[] { file.toURI().toURL() },
                                     getClass().getClassLoader() );

        readJar();
    }

    /**
     * Used without a jar, so file and loader stay null: error messages show null, and
     * Class.forName with a null loader resolves Plugin-Class names through the bootstrap loader.
     */
    PluginModule( Manifest manifest ) throws InvalidModuleException
    {
        parseManifest( manifest );
    }

    public String getName()
    {
        return moduleName;
    }

    public String getDescription()
    {
        return description;
    }

    public String getVersion()
    {
        return version;
    }

    public File getFile()
    {
        return file;
    }

    public ClassLoader getClassLoader()
    {
        return loader;
    }

    public Plugin[] getPlugins()
    {
        return getPlugins(null);
    }

    /**
     * Type matching is exact and case-sensitive; a null type returns every kept plugin, in list
     * order.
     */
    public Plugin[] getPlugins(String type)
    {
        final ArrayList loaded =  new ArrayList( plugins.size() );
        for( int i = 0; i < plugins.size(); i++ )
        {
            final Plugin plugin = (Plugin)plugins.get( i );
            if( (type == null) ||
                type.equals(plugin.getPluginType()) )
            {
                try
                {
                    loaded.add( plugin );
                }
                catch( Throwable ex )
                {}
            }
        }

        Plugin[] pluginArray = new Plugin[loaded.size()];

        return (Plugin[])loaded.toArray( pluginArray );
    }

    /**
     * Only plugins with a non-null class are ever kept, so the result normally has one class per
     * plugin.
     */
    public Class[] getPluginClasses()
    {
        final ArrayList classList = new ArrayList( plugins.size() );
        for( int i = 0; i < plugins.size(); i++ )
        {
            final Plugin plugin = (Plugin)plugins.get( i );
            try
            {
                classList.add( plugin.getPluginClass() );
            }
            catch( Throwable ex )
            {}
        }

        Class[] classes = new Class[classList.size()];

        return (Class[])classList.toArray( classes );
    }

    public String getLanguageResourcePath()
    {
        return languagePath;
    }

    /**
     * The jar is closed in the finally block whether parsing succeeds or throws, including when
     * there is no manifest.
     */
    private void readJar() throws IOException, InvalidModuleException
    {
        final JarFile jarFile = new JarFile( file );
        try
        {
            Manifest manifest = jarFile.getManifest();
            if( manifest == null )
                throw new InvalidModuleException( file + " contains no manifest" );

            parseManifest( manifest );
        }
        finally
        {
            jarFile.close();
        }
    }

    private void parseManifest( Manifest manifest ) throws InvalidModuleException
    {
        final Attributes mainAttributes = manifest.getMainAttributes();

        moduleName = mainAttributes.getValue( MODULE_NAME );
        description = mainAttributes.getValue( MODULE_DESCRIPTION );
        version = mainAttributes.getValue( MODULE_IMPLEMENTATION_VERSION );
        languagePath = mainAttributes.getValue( MODULE_LANGUAGE_RESOURCE_PATH );

        // Rejected before anything else is checked, so a constructed module always has a non-null
        // name.
        if( moduleName == null ) throw new InvalidModuleException( file + " (No module name specified)" );

        final String specVersionString = mainAttributes.getValue( MODULE_SPECIFICATION_VERSION );
        if( specVersionString == null )
            throw new InvalidModuleException( file + "(Missing Plugin-Specification-Version attribute)" );

        final Version specVersion;
        try
        {
            specVersion = new Version( specVersionString );
        }
        catch( NumberFormatException ex )
        {
            InvalidModuleException ime = new InvalidModuleException( file + "(Invalid version number: " + specVersionString + ")" );
            ime.initCause( ex );
            throw ime;
        }
        // Missing components count as zero, so declared versions 1.0.0 and 0.9 are accepted, while
        // 1.1 or 2 are rejected as incompatible.
        if( CURRENT_SPECIFICATION_VERSION.compareTo( specVersion ) < 0 )
            throw new InvalidModuleException( file + "(Incompatible version: " + specVersion + ")" );

        // Named manifest sections, keyed by section name; each becomes one candidate plugin named
        // after its key.
        final Map entries = manifest.getEntries();
        plugins = new ArrayList( entries.size() );

        for( Iterator iterator = entries.keySet().iterator(); iterator.hasNext(); )
        {
            final String name = (String)iterator.next();

            final Plugin plugin = new Plugin();

            final Attributes attributes = (Attributes)entries.get( name );

            plugin.setPluginName( name );

            final String classStr = attributes.getValue( PLUGIN_CLASS );
            if( classStr == null )
            {
                plugin.setPluginClass( null );
            }
            else
            {
                try
                {
                    // Passing true runs the class's static initializers now, inside the module's
                    // loader; a class that cannot be found is logged and leaves the plugin class
                    // null.
                    plugin.setPluginClass( Class.forName( classStr, true, loader ) );
                }
                catch( ClassNotFoundException ex )
                {
                    s_logger.log( Level.WARNING,
                                "Could not create plugin class for plugin [" + name + "].  Details: " + ex, ex );
                }
            }
            plugin.setPluginType( attributes.getValue( PLUGIN_TYPE ) );
            plugin.setPluginDescription( attributes.getValue( PLUGIN_DESCRIPTION ) );

            // Sections with no Plugin-Class, or whose class failed to load, are dropped here.
            if( plugin.getPluginClass() != null )
                plugins.add( plugin );
        }

    }

    public String toString()
    {
        return super.toString();
    }
}
