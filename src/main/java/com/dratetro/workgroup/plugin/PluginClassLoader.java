/*
 * A singleton class loader whose parent is the loader of its own class; classes and resources the
 * parent cannot supply are looked up through the PluginLoader instance, first in its own class
 * loader and then in each plugin module's loader in array order. findClass and findResource return
 * the first hit, while findResources gathers the matches from all of them.
 */
package com.dratetro.workgroup.plugin;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class PluginClassLoader extends ClassLoader {
  private static PluginClassLoader instance;

  /**
   * Creates a new <code>PluginClassLoader</code> instance.
   */
  private PluginClassLoader(final ClassLoader parent) {
    super(parent);
  }

  /**
   * Lazily creates the single instance; being synchronized, concurrent first calls cannot create
   * two.
   */
  public static synchronized PluginClassLoader getInstance() {
    if (instance == null)
      instance = new PluginClassLoader(PluginClassLoader.class.getClassLoader());
    return instance;
  }

  @Override
  protected Class findClass(final String name) throws ClassNotFoundException {
    final PluginLoader pluginLoader = PluginLoader.getInstance();
    // A ClassNotFoundException from the plugin loader is swallowed so the search moves on to the
    // modules.
    try {
      return pluginLoader.getClassLoader().loadClass(name);
    } catch (final ClassNotFoundException notFoundInLoader) {
    }
    final PluginModule[] modules = pluginLoader.getPluginModules();
    for (int i = 0; i < modules.length; i++) {
      try {
        final ClassLoader loader = modules[i].getClassLoader();
        return loader.loadClass(name);
      } catch (final ClassNotFoundException notFoundInModule) {
      }
    }
    // Reached only when neither the plugin loader nor any module loader has the class.
    throw new ClassNotFoundException(name);
  }

  @Override
  protected Enumeration findResources(final String name) throws IOException {
    final PluginLoader pluginLoader = PluginLoader.getInstance();
    final List resources = new ArrayList();
    // The plugin loader's matches come first, then each module's, and duplicates across loaders
    // are all kept.
    resources.addAll(Collections.list(pluginLoader.getClassLoader().getResources(name)));
    final PluginModule[] modules = pluginLoader.getPluginModules();
    for (int i = 0; i < modules.length; i++) {
      resources.addAll(Collections.list(modules[i].getClassLoader().getResources(name)));
    }
    return Collections.enumeration(resources);
  }

  @Override
  protected URL findResource(final String name) {
    final PluginLoader pluginLoader = PluginLoader.getInstance();
    URL resource = pluginLoader.getClassLoader().getResource(name);
    // A null from the plugin loader starts the module search; null is returned if no module has it
    // either.
    if (resource == null) {
      PluginModule[] modules = pluginLoader.getPluginModules();
      for (int i = 0; i < modules.length; i++) {
        resource = modules[i].getClassLoader().getResource(name);
        if (resource != null)
          return resource;
      }
    }
    return resource;
  }

}
