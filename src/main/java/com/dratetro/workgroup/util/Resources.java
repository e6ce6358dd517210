/*
 * Looks up localized strings in a resource bundle and falls back to a caller-given default when
 * the bundle is null or lacks the key. Every overload funnels into one of two methods. getString
 * does a plain lookup, and the four-argument getFormattedString fills MessageFormat placeholders
 * from the parameters. A missing key is logged instead of thrown.
 */
package com.dratetro.workgroup.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Resources {
    /**
     * Standard logging facility.
     */
    private static Logger s_log = 
        Logger.getLogger(Resources.class.getPackage().getName());

    /** 
     * Resource bundle.
     */ 
    private ResourceBundle m_bundle;
    
    /**
     * Constructor
     */
    protected Resources(ResourceBundle bundle) {
        // A null bundle is allowed; every lookup then returns its default.
        m_bundle = bundle;
    }
    
    /**
     * Convenience method for getString(strKey, strKey)
     */
    public String getString(String strKey) {
        // With the key as its own default, a missing entry yields the key: getString("title")
        // returns title.
        return getString(strKey, strKey);
    }
    
    /**
     * Retrieve the localized string from the resources.
     */
    public String getString(String strKey, String strDefault) {
        if (m_bundle != null) {
            try {
                return m_bundle.getString(strKey);
            } catch (MissingResourceException mre) {
                s_log.log(Level.FINEST, "Could not load string resource", mre);            
            }
        }
        return strDefault;
    }
    
    /**
     * Convenience method for getFormattedString(strKey, objParam, strKey)
     */
    public String getFormattedString(String strKey, Object objParam) {
        return getFormattedString(strKey, objParam, strKey);
    }
    
    /**
     * Convenience method for getFormattedString(strKey, new Object[]{objParam}, strDefault);
     */
    public String getFormattedString(String strKey, Object objParam, String strDefault) {
        // The single parameter is wrapped in a one-element array, so it fills {0}.
        return getFormattedString(strKey, new Object[]{objParam}, strDefault);
    }
    
    /**
     * Convenience method for getFormattedString(strKey, aobjParam, strKey)
     */
    public String getFormattedString(String strKey, Object[] aobjParam) {
        return getFormattedString(strKey, aobjParam, strKey);
    }
    
    /**
     * Retrieve the localized string from the resources and process any 
     * parameters.
     */
    public String getFormattedString(String strKey, 
                                     Object[] aobjParams, 
                                     String strDefault){
        if (m_bundle != null) {
            try {
                String strPattern = m_bundle.getString(strKey);
                // For the pattern File {0} missing and the parameter a.jar, this gives File a.jar
                // missing. The default on the fallback path is returned as is, without formatting,
                // so its placeholders stay unfilled.
                return MessageFormat.format(strPattern, 
                                            aobjParams);
            } catch (MissingResourceException mre) {
                // Logged at FINE, one level above the FINEST used by getString.
                s_log.log(Level.FINE, "Could not load string resource", mre);            
            }
        }
        return strDefault;
    }
}
