package com.dratetro.workgroup.remoting.entry;

import net.jini.core.lookup.ServiceID;
import net.jini.entry.AbstractEntry;

/**
 * An entry to contain an object's service ID.
 * 
 * 
 */

public class ServiceIDEntry extends AbstractEntry {
    
    /**
     * Required by the Serializable interface.
     */
    private static final long serialVersionUID = 256L;

    /**
     * The service ID of this object.
     */
    public ServiceID m_serviceID;

    /**
     * The default constructor (needed by the Entry spec).
     */
    public ServiceIDEntry() {
        // A null ID is a wildcard when this entry is used as a lookup template.
        m_serviceID = null;
    }
    
    /**
     * Constructor that sets the service ID.
     * 
     * @param    serviceID    the service ID.
     */
    public ServiceIDEntry(ServiceID serviceID) {
        m_serviceID = serviceID;
    }

    public ServiceID getServiceID() {
        // This may return null when the entry is a template.
        return m_serviceID;
    }
}
