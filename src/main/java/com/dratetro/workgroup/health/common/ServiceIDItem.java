package com.dratetro.workgroup.health.common;

import java.io.Serializable;

/**
 * 
 * This item holds a string ID that will distinguish this service
 * from other services.
 * 
 */
public class ServiceIDItem implements Serializable
{
    // constructor

    public ServiceIDItem(String serviceID) 
    {
        // A null or empty ID is rejected, so every instance holds a non-empty ID.
        if((serviceID == null) || (serviceID.equals("")))
            throw new IllegalArgumentException("Invalid value for the service ID!");
        m_serviceID = serviceID;
    }

    // public functions
    
    public String getServiceID()
    {
        return m_serviceID;
    }

    // private data

    private String m_serviceID;    
    
    //
    // Static Members
    //
    
    private static final long serialVersionUID = 0x100L;    
}
