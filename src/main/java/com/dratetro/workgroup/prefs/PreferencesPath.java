package com.dratetro.workgroup.prefs;

import com.dratetro.workgroup.remoting.entry.ProductInfo;

import java.util.Locale;

/**
 * Describes a location within the hierarchy of a user's preference storage.
 * <p>
 * To distinctly identify preference storage to a developer from an arbitrary
 * provider, this class creates a hierarchy of the following forms.
 * <br>
 * The hierarchy is similar to the hierarchy of a windows registry.
 * Starting at the root, the particular data for some <i>&lt;key_root&gt;</i> will begin at:
 * 
 * <pre>
 * /avid/workgroups/
 * &lt;manufacturer&gt;/&lt;key_root&gt;
 * </pre>
 * In this case, location within the hierarchy of a user's preference storage.
 * To distinctly identify the preference storage to a developer from an
 * arbitrary provider, this class will <br>
 * creates a hierarchy of the following form.
 * 
 * <pre>
 * /avid/workgroups/
 * &lt;manufacturer&gt;/&lt;application&gt;/data[/&lt;preference_root&gt;]
 * </pre>
 * 
 * </p>
 */
public class PreferencesPath
{
    /** The topmost {@link java.util.prefs.Preferences} path root path. */
    static final String AVID_WORKGROUPS_PATH = "avid/workgroups";

    /**
     * These fields are set only inside makePath, and no setter changes them afterwards.
     */
    private String m_pathTail = null;
    private PreferencesType m_type = null;
    private ProductInfo m_productInfo = null;
    private String m_profile = null;

    private PreferencesPath()
    {
    }

    public static PreferencesPath makePath(Class cls, String schema)
            throws PreferencesException
    {
        return makePath(cls, schema, PreferencesType.productProfile);
    }

    public static PreferencesPath makePath(Class cls, String schema,
            PreferencesType type) throws PreferencesException
    {
        ProductInfo productInfo = PreferencesSetup.getInstance()
                .getProductInfo();
        if (null == productInfo) {
            throw new PreferencesException(
                    "Product info not yet set in PreferencesSetup.");
        }

        // Class.getName gives the binary name, so a nested class keeps its '$'. For example,
        // com.x.Foo with schema "Area" becomes the tail "com.x.Foo.area", which later becomes
        // "com/x/foo/area".
        String pathTail = cls.getName();
        if (null != schema) {
            // Append the lowercased schema, e.g. "foo.BarArea" becomes "foo.bararea".
            pathTail = pathTail + '.' + schema.trim().toLowerCase();
        }

        return makePath(pathTail, type, productInfo, PreferencesSetup
                .getInstance().getProfile());
    }

    public static PreferencesPath makePath(String pathTail, PreferencesType type,
            ProductInfo productInfo)
    {
        return makePath(pathTail, type, productInfo, PreferencesSetup
                .getInstance().getProfile());
    }

    public static PreferencesPath makePath(String pathTail, PreferencesType type,
            ProductInfo productInfo, String profile)
    {
        // Every part of the root path is checked up front, so getPath can dereference them without
        // further checks.
        if (null == type) {
            throw new NullPointerException("type");
        }
        if (null == productInfo) {
            throw new NullPointerException("productInfo");
        }
        if (null == profile) {
            throw new NullPointerException("profile");
        }
        // The profile becomes a path segment, so a blank profile is rejected rather than producing
        // an empty segment.
        profile = profile.trim();
        if (0 == profile.length()) {
            throw new IllegalArgumentException("profile ");
        }

        PreferencesPath rv = new PreferencesPath();

        // A null tail makes the path name the type's root node itself.
        if (pathTail != null) {
            int beginIndex = 0;
            int endIndex = pathTail.length();
            // Only one leading slash and one trailing slash are stripped. For example, "/" becomes
            // "", because endIndex = max(1, 0) = 1.
            if (pathTail.startsWith("/")) {
                beginIndex = 1;
            }
            if (pathTail.endsWith("/")) {
                endIndex = Math.max(beginIndex, pathTail.length() - 1);
            }
            pathTail = pathTail.substring(beginIndex, endIndex);

            rv.m_pathTail = pathTail;
        }
        rv.m_type = type;
        rv.m_productInfo = productInfo;
        rv.m_profile = profile;
        return rv;
    }

    public String getPathTail()
    {
        return m_pathTail;
    }

    public PreferencesType getPreferencesType()
    {
        return m_type;
    }

    public ProductInfo getProductInfo()
    {
        return m_productInfo;
    }

    public String getProfile()
    {
        return m_profile;
    }

    /**
     * Return path to node using '/' as a delimiter.
     * 
     * @return path as a String
     */
    public String getPathFromRoot()
    {
        return getPath(m_pathTail, m_type, m_productInfo, m_profile);
    }

    /**
     * Make a new PreferencesPath with this path as the base path and the (tail)
     * string concatenated as additional path
     * 
     * @param tail
     *            - will get appended to this path
     * @return a new PreferencesPath
     */
    public PreferencesPath concat(String tail){
        StringBuffer newTail = new StringBuffer();
        
        // concat goes through the three-argument makePath, so the new path takes its profile from
        // PreferencesSetup, not from m_profile.
        if (null == m_pathTail) {
            newTail.append(tail);
        }else {
            newTail.append(m_pathTail);
            
            if(null != tail){
                newTail.append("/" + tail);
            }
                
        }
                
        return makePath(newTail.toString(), m_type, m_productInfo);
    }    

    private String getPath(String pathTail, PreferencesType type, ProductInfo productInfo, String profile)
    {
        String path = getPath(type, productInfo, profile);
        if (null != pathTail) {
            // Dots become slashes, so each package level of a class name becomes a nested node.
            String tail = pathify(pathTail);
            // An empty tail adds no separator, so no trailing slash is produced.
            if (0 != tail.length()) {
                path += '/' + tail;
            }
        }
        return path;
    }

    private String getPath(PreferencesType type, ProductInfo productInfo, String profile)
    {
        // For example, manufacturer "Acme", product "Tool" and profile "default" give
        // "avid/workgroups/acme/tool/default". The manufacturer and product types end in "/data"
        // instead.
        String path = AVID_WORKGROUPS_PATH;

        switch (type.getValue()) {
        case PreferencesType.MANUFACTURER:
            path += "/" + makePathElement(productInfo.m_manufacturer) + "/data";
            break;

        case PreferencesType.PRODUCT:
            path += "/" + makePathElement(productInfo.m_manufacturer)
                    + "/" + makePathElement(productInfo.m_name) + "/data";
            break;

        case PreferencesType.PRODUCT_PROFILE:
            path += "/" + makePathElement(productInfo.m_manufacturer)
                    + "/" + makePathElement(productInfo.m_name)
                    + "/" + makePathElement(profile);
            break;

        default: // can't ever happen since PreferencesType enforces enumerated values
            assert false;
            break;
        }

        return path;
    }

    static String makePathElement(String s)
    {
        // A null value becomes the literal segment "null" rather than failing.
        if (null == s) {
            return "null";
        }
        // A '/' inside a name would otherwise split it into several nodes.
        s = s.replace('/', '_');
        s = s.replace('\u00ae', ' '); // registered symbol
        s = s.replace('\u2122', ' '); // trademark
        return lowercase(s);
    }

    static String pathify(String s)
    {
        String rv = s.replace('.', '/');
        // String.replace returns the same object when no '.' is found, so "::" is converted only
        // for names without dots. For example, "a.b::c" becomes "a/b::c".
        if (isSameObject(rv, s)) {
            rv = s.replaceAll("::", "/");
        }
        return lowercase(rv);
    }

    private static String lowercase(String s)
    {
        // A fixed locale keeps the lowercasing identical on every machine, whatever its default
        // locale.
        return s.toLowerCase(Locale.ENGLISH);
    }

    private static boolean isSameObject(Object x, Object y)
    {
        // Compare references directly.
        return x == y;
    }
}
