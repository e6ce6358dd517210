package com.dratetro.workgroup.notification;

import java.io.Serializable;
import java.net.SocketAddress;

/**
 * Object describing the UDP capabilities of a notification consumer.
 * Applications needn't use this class explicitly.
 * 
 */
class UDPNotificationConsumerInfo implements Serializable
{
    /**
     * A fixed value keeps serialized forms compatible as long as the field layout stays the same.
     */
    private static final long serialVersionUID = 0L;
    
    private SocketAddress m_address;
    
    /**
     * Constructs an instance to represent and describe a UDP consumer.
     * 
     * @param address The address to which the consumer is listening. May not be {@code null}.
     * @throws NullPointerException If {@code address} is {@code null}.
     */
    UDPNotificationConsumerInfo(final SocketAddress address)
    {
        // Checking here makes a null address fail at construction, which lets getSocketAddress
        // promise a non-null result.
        if (null == address)
        {
            throw new NullPointerException(
                    "address");
        }
        
        m_address = address;
    }
    
    /**
     * Returns the address to which the consumer is listening.
     * 
     * @return The address; never {@code null}.
     */
    SocketAddress getSocketAddress()
    {
        return m_address;
    }
}
