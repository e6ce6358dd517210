package com.dratetro.workgroup.activation;

/**
 * A simple activatable status holding a fixed status type.
 * 
 */
public class AbstractActivatableStatus implements IActivatableStatus
{

    ActivatableStatusType m_statusType;

    /**
     * Create a status that is comparable to another status.
     * 
     * @param statusType
     *            The type of status that this abstract status represents.
     */
    public AbstractActivatableStatus(ActivatableStatusType statusType)
    {
        // Rejects null up front so getStatusType never returns null.
        if(null == statusType)
        {
            throw new NullPointerException("statusType");
        }
        m_statusType = statusType;
    }


    /**
     * @see com.dratetro.workgroup.activation.IActivatableStatus#getStatusType()
     */
    public ActivatableStatusType getStatusType()
    {
        return m_statusType;
    }

}
