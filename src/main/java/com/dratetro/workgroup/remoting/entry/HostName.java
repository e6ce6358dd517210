package com.dratetro.workgroup.remoting.entry;

import com.dratetro.workgroup.util.HostUtil;

import java.io.Serializable;
import java.net.UnknownHostException;

import net.jini.entry.AbstractEntry;

/**
 * An entry to contain a host name.
 */

public class HostName extends AbstractEntry implements Serializable {
        
    /**
     * Required by the Serializable interface.
     */
    private static final long serialVersionUID = 0L;

    /**
     * The Host Name
     */
    public String m_hostName;

    /**
     * The default constructor (needed by the Entry spec).
     */
    public HostName() {
        // A null field is a wildcard when this entry is used as a lookup template.
        m_hostName = null;
    }
    
    /**
     * Constructor that sets the name.
     * 
     * @param    hostName    the host name
     */
    public HostName(String hostName) {
        m_hostName = hostName;
    }   
    
    /**
     * Construct a HostName based on the unqualified name of the
     * local host. 
     * @return A HostName with the local name
     * @throws UnknownHostException if the local host can't be found.
     */
    public static HostName getLocalHostName() throws UnknownHostException {
        // A short, non-canonical host name is used, not the fully qualified one.
        String hostname = HostUtil.getNonCanonicalHostName();
        return new HostName(hostname);
    }
    
}
