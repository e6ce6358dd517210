package com.dratetro.workgroup.remoting.entry;

import com.dratetro.workgroup.prefs.PreferencesException;

import java.io.Serializable;
import java.util.prefs.Preferences;

import net.jini.entry.AbstractEntry;

/**
 * An entry to contain product information attributes.
 * 
 * An Entry used to attach product information attributes to a service. Think
 * of this entry as the equivalent of an Icon entry; it is an optional
 * attribute, but it is recommended that one provide it.
 */

public class ProductInfo extends AbstractEntry implements Serializable {

    /**
     * Required by the Serializable interface.
     */
    private static final long serialVersionUID = 0L;
    
    /** Name of the product. */
    public String m_name;
    
    /** Manufacturer of the product. Make sure this is consistent! */
    public String m_manufacturer; 

    /** Version number, stored in a String to account for build versions, etc. */
    public String m_version;
    
    /** Build Number, stored in a String. */
    public String m_build;

    // Preferences keys and node names.
    private static final String PREF_CHILD_NODE_NAME = "product_info";
    /**
     * These keys and the child node name make up the stored format that read() and write() share;
     * renaming one leaves data written before it unreadable.
     */
    private static final String PREF_KEY_MFG = "manufacturer";
    private static final String PREF_KEY_PRODUCT = "product";
    private static final String PREF_KEY_VERSION = "version";
    
    /**
     * The default constructor (needed by the Entry spec).
     */
    public ProductInfo() {
        m_manufacturer = null;
        m_name = null;
        m_version = null;
    }
    
    /**
     * The preferred constructor; sets all variables.
     * @param	name			the product's name
     * @param	manufacturer	the manufacturer's name
     * @param	version			the version of the product
     */
    public ProductInfo(String name, String manufacturer, String version) {
        m_name = name;
        m_manufacturer = manufacturer;
        m_version = version;
    }

    /**
     * This method reads the product info from preferences.
     * @param 	parentNode	the parent node to read from
     * @return 	the ProductInfo that was read from the nodes
     * @throws PreferencesException if there is a problem reading  
     * 	from the preferences
     */
    public static ProductInfo read(Preferences parentNode) throws PreferencesException {
        try {
            ProductInfo rv = null;
            
            // Get the child node where our data is stored. Make sure we match the
            // convention used by write().
            Preferences node = parentNode.node(PREF_CHILD_NODE_NAME);

            // Extract the information
            String mfg = node.get(PREF_KEY_MFG, null);
            String product = node.get(PREF_KEY_PRODUCT, null);
            // A missing key reads as null.
            String version = node.get(PREF_KEY_VERSION, null);
            
            // Create a ProductInfo. If the manufacturer is us, than use our
            // class which bakes in the matching of this clients manufacturer.
            // If the manufacturer is someone else, create a ProductInfo object
            // that does not bake in any policy.
            
            if (mfg.equals(AvidProductInfo.MANUFACTURER)) {
                // The stored manufacturer is not passed on here; the subclass supplies it again.
                rv = new AvidProductInfo(product, version);
            } else {
                rv = new ProductInfo(product, mfg, version);
            }
            
            return rv;
        } catch (Exception e) {
            // A missing manufacturer key makes mfg.equals throw, and that surfaces here as a
            // PreferencesException.
            throw new PreferencesException("Could not read product info.", e);
        }
    }
    
    /**
     * This method writes the product info to the preferences.
     * @param 	parentNode	the parent node to write into
     * @throws PreferencesException if there is a problem  
     * 	writing to the preferences
     */
    public void write(Preferences parentNode) throws PreferencesException {
        // m_build is never saved, so after a round trip through read() it is null.
        try {
            // Create a preferences object under our parent for our data.
            // Make up a unique name that we'll always use, so we can find
            // the nodes later.
            Preferences node = parentNode.node(PREF_CHILD_NODE_NAME);
            
            // Write the data into the preferences structure.
            if (null != m_manufacturer) {
                // Null fields are skipped and old values under their keys are left in place.
                node.put(PREF_KEY_MFG, m_manufacturer);
            }
            if (null != m_name) {
                node.put(PREF_KEY_PRODUCT, m_name);
            }
            if (null != m_version) {
                node.put(PREF_KEY_VERSION, m_version);
            }
        } catch (Exception e) {
            throw new PreferencesException("Could not write product info.", e);
        }
    }
    
    /**
     * Returns the full version number -- "Version.Build Number".
     * Ex: m_version = "9.0.9006" and m_build = "0" are returned as "9.0.9006.0"
     * @return a String with the full version number
     */
    public String getFullVersion() {
    	return getFullVersion(m_version, m_build);
    }
    
    /**
     * Returns the full version number -- "Version.Build Number".
     * This overloaded static version exists to make this algorithm testable.
     * Ex: version = "9.0.9006" and build = "0" are returned as "9.0.9006.0"
     * @return a String with the full version number
     */
    static String getFullVersion(String version, String build) {
    	String rv;
    	// Both values null give null, not an empty string.
    	if ((null == version) && (null == build)) {
    		// Return something more sane, like "Unknown", 
    		// or rethink this strategy and make this return type an array.
    		rv = null;
    	} else {
    		rv = "";
    		if (null != version) {
    			// A null version with a build gives ".0" for build "0", with the leading dot kept.
    			rv += version;
    		}
    		if  (null != build) {
    			rv += "." + build;
    		}
    	}
    	return rv;
    }
}
