/*
 * Names one of three preference stores, USER, SYSTEM or DEFAULT, as a serializable value and maps
 * it to the matching PreferencesNodeFactory. Equality and hashing use the store name rather than
 * identity, so a deserialized copy still equals the constant it came from.
 */
package com.dratetro.workgroup.configuration;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.PreferencesNodeFactory;

import java.io.Serializable;

public class ConfigurationStore implements Serializable {

    private static final long serialVersionUID = 256L;

    /**
     * The store name, also returned by toString.
     */
    private final String m_store;

    private ConfigurationStore(String store) {
        m_store = store;
    }

    public String toString() {
        return m_store;
    }

    /**
     * Compares this store with each constant in turn and returns that store's factory; a store
     * equal to none of them yields null, and a PreferencesException is rethrown wrapped.
     */
    PreferencesNodeFactory getPreferencesNodeFactory() 
        throws ConfigurationServiceException {
        
        try {
            if ( this.equals( ConfigurationStore.DEFAULT ) ) {
                
                return PreferencesNodeFactory.getDefault();
                
            } else if ( this.equals( ConfigurationStore.SYSTEM ) ) {
                
                return PreferencesNodeFactory.system();
                
            } else if ( this.equals( ConfigurationStore.USER ) ) {
                
                return PreferencesNodeFactory.user();
                
            } 
            
        } catch (PreferencesException e) {
            throw new ConfigurationServiceException(
                    "Unable to get prefereces node factory.",
                    e);
        }
        
        return null;
    }

    public static final ConfigurationStore USER = new ConfigurationStore("USER");
    public static final ConfigurationStore SYSTEM = new ConfigurationStore("SYSTEM");
    public static final ConfigurationStore DEFAULT = new ConfigurationStore("DEFAULT");

    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof ConfigurationStore)) return false;

        final ConfigurationStore configurationStore = (ConfigurationStore) o;

        // Null-safe name comparison: two null names count as equal, a null and a non-null name do
        // not.
        if(m_store != null ? !m_store.equals(configurationStore.m_store) : configurationStore.m_store != null)
            return false;

        return true;
    }

    public int hashCode() {
        return (m_store != null ? m_store.hashCode() : 0);
    }
}
