package com.dratetro.workgroup.remoting.entry;

import net.jini.entry.AbstractEntry;

/**
 * An entry to contain a name of a redundancy set.
 * 
 */

public class RedundancySetNameEntry extends AbstractEntry {
    
    /**
     * Required by the Serializable interface.
     */
    private static final long serialVersionUID = 256L;

    /**
     * The name of the redundancy set.
     */
    public String m_name;

    /**
     * The default constructor (needed by the Entry spec).
     */
    public RedundancySetNameEntry() {
        // A null field is a wildcard when this entry is used as a lookup template.
        m_name = null;
    }
    
    /**
     * Constructor that sets the name.
     * 
     * @param    name    the name of the redundancy set.
     */
    public RedundancySetNameEntry(String name) {
        m_name = name;
    }

    public String getRedundancySetName() {
        return m_name;
    }
    
    @Override
    public String toString() {
        // This may return null when the name is unset.
        return m_name;
    }
}
