package com.dratetro.workgroup.prefs;

import com.dratetro.workgroup.remoting.entry.ProductInfo;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Provides public access to class and node queries, creation, and configuration.
 *
 * <p>This class provides convenient access to the preferences hierarachy.  Callers specify
 * preference nodes by way of their Java package name.
 *
 * <p>Note that this class will make use PreferencesSetup to determine the profile ID and
 * to select either user or system
 * {@link java.util.prefs.Preferences Preferences} as appropriate.
 *
 */
public class PreferencesNodeFactory
{
  /**
   * The logger is named after the package, so its level is set together with the rest of the
   * preferences package.
   */
  private static final Logger s_logger
  = Logger.getLogger(PreferencesNodeFactory.class.getPackage().getName());

  /**
   * A null schema means the class name alone forms the path tail, with no '.schema' suffix.
   */
  static final String DEFAULT_SCHEMA = null;

  /**
   * These type codes are read only by getRoot to choose between the user and system roots.
   */
  private static final int TYPE_USER = 0;
  private static final int TYPE_SYSTEM = 1;
  /**
   * Both factories are created when the class loads, so user() and system() always return these
   * same two objects.
   */
  private static final PreferencesNodeFactory USER = new PreferencesNodeFactory(TYPE_USER); // singleton
  private static final PreferencesNodeFactory SYSTEM = new PreferencesNodeFactory(TYPE_SYSTEM); // singleton

  private final int m_type;

  private
  PreferencesNodeFactory(
      int type)
  {
    m_type = type;
  }

  /**
   * Gets a default PreferencesNodeFactory.
   *
   * <p>Note that this convenience method is good for client code that does not
   * require a specific PreferencesNodeFactory type.  In performance-critical
   * situations, it's preferable to use <code>user()</code> and/or
   * <code>system()</code> to avoid the overhead of the isDaemon() test.
   *
   * @return  the PreferencesNodeFactory appropriate for the running process.
   * @throws PreferencesException if PreferenceSetup not yet completed.
   *
   */
  static public PreferencesNodeFactory getDefault()
  throws PreferencesException
  {
    // isDaemon is only settled once install() has run, so a factory is never chosen before setup
    // is complete.
    if (!PreferencesSetup.getInstance().isInstalled()) {
      throw new PreferencesException("Must first call PreferencesSetup.install().");
    }

    // assign system-only for daemon mode
    return PreferencesSetup.getInstance().isDaemon() ? system() : user();
  }

  /**
   * Gets a factory for accessing User preferences.
   *
   * @return  user preferences node factory.
   *
   */
  static public PreferencesNodeFactory user()
  {
    return USER;
  }

  /**
   * Gets a factory for accessing System preferences.
   *
   * @return  system preferences node factory.
   *
   */
  static public PreferencesNodeFactory system()
  {
    return SYSTEM;
  }

  //======================================================================================
  // classNodeExists

  /**
   * Tells whether or not a node exists for a given class.
   *
   * <p>This is equivalent to <code>classNodeExists(cls, null)</code>.
   *
   * @param cls the class.
   *
   * @return <code>true</code> if a node exists; <code>false</code> otherwise.
   *
   * @throws PreferencesException if an error occurs while getting the node.
   *
   */
  public boolean classNodeExists(
      Class cls)
  throws PreferencesException
  {
    return classNodeExists(cls, DEFAULT_SCHEMA);
  }

  /**
   * Tells whether or not a node exists for a given class with schema appended to it.
   *
   * <p>This is equivalent to <code>nodeExists(cls.getName() + '.' + schema)</code>.
   *
   * @param cls the class.
   * @param schema name identifying some sub-section of a class (nullable).
   *
   * @return <code>true</code> if a node exists; <code>false</code> otherwise.
   *
   * @throws PreferencesException if an error occurs while getting the node.
   *
   */
  public boolean classNodeExists(
      Class cls,
      String schema)
  throws PreferencesException
  {
    return classNodeExists(cls, schema, PreferencesType.productProfile);
  }


  public boolean classNodeExists(
      Class cls,
      String schema,
      PreferencesType type)
  throws PreferencesException
  {
    // makePath reads the product info and profile from PreferencesSetup at call time and throws
    // PreferencesException if no product info is set.
    return nodeExists(PreferencesPath.makePath(cls, schema, type));
  }

  //======================================================================================
  // nodeExists

  /**
   * Tells whether or not a node exists at a subnode of the class node.
   *
   * @param pathTail tail to the class path.
   *
   * @return <code>true</code> if a node exists; <code>false</code> otherwise.
   *
   * @throws PreferencesException if an error occurs while getting the node.
   *
   */
  public boolean nodeExists(
      String pathTail)
  throws PreferencesException
  {
    return nodeExists(pathTail, PreferencesType.productProfile);
  }

  /**
   * Tells whether or not a node exists at a subnode of the nodes specified by the {@code type}.
   *
   * @param pathTail tail to the type-specific path.
   * @param type of type-specific tree to search.
   *
   * @return <code>true</code> if a node exists; <code>false</code> otherwise.
   *
   * @throws PreferencesException if an error occurs while getting the node.
   *
   */
  public boolean nodeExists(
      String pathTail,
      PreferencesType type)
  throws PreferencesException
  {
    // getProductInfo throws rather than returning null, so makePath never sees a null productInfo
    // from this overload.
    return nodeExists(pathTail, type, getProductInfo());
  }

  /**
   * Tells whether or not a node exists at a subnode of the nodes specified by the {@code type}.
   *
   * @param pathTail tail to the type-specific path.
   * @param type of type-specific tree to search.
   * @param productInfo the product information to use to determine the path.
   *
   * @return <code>true</code> if a node exists; <code>false</code> otherwise.
   *
   * @throws PreferencesException if an error occurs while getting the node.
   *
   */
  public boolean nodeExists(
      String pathTail,
      PreferencesType type,
      ProductInfo productInfo)
  throws PreferencesException
  {
    return nodeExists(PreferencesPath.makePath(pathTail, type, productInfo));
  }


  /**
   * Tells whether or not a node exists at the specified node path
   *
   * @param path a PreferencesPath.
   *
   * @return <code>true</code> if a node exists; <code>false</code> otherwise.
   *
   * @throws PreferencesException if an error occurs while getting the node.
   */
  public boolean
  nodeExists(
      PreferencesPath path)
  throws PreferencesException
  {
    Preferences root = getRoot();
    try {
      // getPathFromRoot has no leading slash, so the path is resolved relative to the chosen root.
      // Unlike node(), nodeExists does not create the node.
      return root.nodeExists(path.getPathFromRoot());
    }
    catch (BackingStoreException e) {
      // The checked BackingStoreException is wrapped so callers handle a single exception type.
      throw new PreferencesException("Could not access backing store.", e);
    }
  }


  /**
   * Gets the node for a given class.
   *
   * <p>This is equivalent to <code>classNode(cls, null)</code>.
   *
   * @param cls the class.
   *
   * @return  a non-null Preferences node.
   *
   * @throws PreferencesException if an error occurs while getting the node.
   *
   */
  public Preferences classNode(
      Class cls)
  throws PreferencesException
  {
    return classNode(cls, DEFAULT_SCHEMA);
  }

  /**
   * Gets the node for a given class.
   *
   * <p>This is equivalent to <code>node(cls.getName() + '.' + schema)</code>.
   *
   * @param cls the class.
   * @param schema name identifying some sub-section of a class (nullable).
   *
   * @return  a non-null Preferences node.
   *
   */
  public Preferences classNode(
      Class cls,
      String schema)
  throws PreferencesException
  {
    return classNode(cls, schema, PreferencesType.productProfile);
  }

  /**
   * Gets the node for a given class and type.
   *
   * @param cls the class.
   * @param schema name identifying some sub-section of a class (nullable).
   * @param type a located relative to a manufacturer, product, or product-profile .
   *
   * @return  a non-null Preferences node.
   *
   */
  public Preferences classNode(
      Class cls,
      String schema,
      PreferencesType type)
  throws PreferencesException
  {
    return node(PreferencesPath.makePath(cls, schema, type));
  }
  //======================================================================================
  // node

  /**
   * Gets the sub-node at the {@code pathTail} from the product-profile root node.
   *
   * @param pathTail path relative to the product root
   *
   * @return  a non-null Preferences node.
   *
   * @throws PreferencesException if things can't be found.
   *
   */
  public Preferences node(String pathTail)
  throws PreferencesException
  {
    return node(pathTail, PreferencesType.productProfile);
  }

  /**
   * Gets the sub-node at the {@code pathTail} from the
   * {@link PreferencesType}-relative node from the static {@code productInfo}.
   *
   * @param pathTail path relative to the specified root
   * @param type a PreferencesType indicating a starting tree.
   *
   * @return  a non-null Preferences node.
   *
   * @throws PreferencesException if things can't be found.
   *
   */
  public Preferences node(String pathTail, PreferencesType type)
  throws PreferencesException
  {
    return node(pathTail, type, getProductInfo());
  }

  /**
   * Gets the sub-node at the {@code pathTail} from the
   * {@link PreferencesType}-relative node from the provided {@code productInfo}.
   *
   * @param pathTail path relative to the specified root
   * @param type a PreferencesType indicating a starting tree.
   * @param productInfo the product information to use to determine the path.
   *
   * @return  a non-null Preferences node.
   *
   * @throws PreferencesException if things can't be found.
   *
   */
  public Preferences node(String pathTail, PreferencesType type, ProductInfo productInfo)
  throws PreferencesException
  {
    return node(PreferencesPath.makePath(pathTail, type, productInfo));
  }

  /**
   * Gets the node at the location in the path.
   *
   * @param path a PreferencesPath.
   *
   * @return  a non-null Preferences node.
   *
   * @throws PreferencesException if things can't be found.
   */
  public Preferences node(PreferencesPath path)
  throws PreferencesException
  {
    // Preferences.node creates the node and any missing ancestors, so this call never returns null
    // for a valid path. The new nodes are not persisted until a flush.
    String sPath = path.getPathFromRoot();
    Preferences root = getRoot();
    Preferences rv;
    try {
      rv = root.node(sPath);
    }
    catch (IllegalArgumentException e) {
      String msg = "Invalid path name '" + sPath + "'.";
      s_logger.log(Level.FINE, msg, e);
      throw new PreferencesException(msg, e);
    }
    catch (IllegalStateException e) {
      String msg = "Unespected IllegalStateException on node at path '"
        + sPath + "'.";
      s_logger.log(Level.FINE, msg, e);
      throw new PreferencesException(msg, e);
    }

    return rv;
  }


  /**
   * A null return needs an unknown m_type, which cannot happen because the private constructor is
   * only called with the two type codes.
   */
  public Preferences
  getRoot()
  {
    Preferences root = null;
    switch(m_type) {
    case TYPE_USER  :
      root = Preferences.userRoot();
      break;

    case TYPE_SYSTEM:
      root = Preferences.systemRoot();
      break;

    default:
      assert false;
      break;
    }
    return root;
  }



  void
  removeManufacturer(
      String manufacturer)
  throws PreferencesException
  {
    // The path is built without makePath, so it covers the whole manufacturer subtree: every
    // product and every profile beneath it. makePathElement sanitises the name exactly as getPath
    // does, so both resolve to the same node.
    String path = PreferencesPath.AVID_WORKGROUPS_PATH
    + "/" + PreferencesPath.makePathElement(manufacturer);
    Preferences root = getRoot();
    // node() creates the node if it is absent, so removing an unknown manufacturer does not fail.
    Preferences node = root.node(path);

    try {
      // flush writes the removal to the backing store. Without it, the removal may not persist.
      node.removeNode();
      node.flush();
    }
    catch (BackingStoreException e) {
      throw new PreferencesException("Error removing node.", e);
    }
  }


  private ProductInfo
  getProductInfo()
  throws PreferencesException
  {
    // This stays null until setProductInfo has been called on the setup.
    ProductInfo rv = PreferencesSetup.getInstance().getProductInfo();
    if (null == rv) {
      String msg = "Must provide a ProductInfo to WorkgroupProcessSetup (usual case) or at least to PreferencesSetup.";
      s_logger.severe(msg);
      throw new PreferencesException(msg);
    }
    return rv;
  }
}
