package com.dratetro.workgroup.plugin;

/**
 * One plugin of a {@link PluginModule}: a named section of the module's manifest with its
 * Plugin-Class, Plugin-Type and Plugin-Description attributes.
 */
public class Plugin
{
    private String pluginName;
    /**
     * This is a raw Class, so no generic type limits what may be set here.
     */
    private Class pluginClass;
    private String pluginType;
    private String pluginDescription;

    public void setPluginName( String name )
    {
        pluginName = name;
    }

    public Class getPluginClass()
    {
        return pluginClass;
    }

    public void setPluginClass( Class cls )
    {
        pluginClass = cls;
    }

    public String getPluginType()
    {
        return pluginType;
    }

    /**
     * The type is stored as given, with no check against known types.
     */
    public void setPluginType( String type )
    {
        pluginType = type;
    }

    public void setPluginDescription( String description )
    {
        pluginDescription = description;
    }
}
