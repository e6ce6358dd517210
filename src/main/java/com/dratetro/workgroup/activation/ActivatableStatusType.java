package com.dratetro.workgroup.activation;

import com.dratetro.workgroup.activation.resources.ActivationResources;

/**
 * This class gives the status of an IActivatable
 * 
 */
public final class ActivatableStatusType
{

    /**
     * getActivatablesToStop switches on these numbers, so changing them changes which activatables
     * are stopped.
     */
    public static final int OTHER = -1;
    public static final int STARTING = 0;
    public static final int ACTIVE = 1;
    public static final int STOPPING = 2;
    public static final int INACTIVE = 3;

    public static final ActivatableStatusType other = new ActivatableStatusType(
            OTHER);
    public static final ActivatableStatusType starting = new ActivatableStatusType(
            STARTING);
    public static final ActivatableStatusType active = new ActivatableStatusType(
            ACTIVE);
    public static final ActivatableStatusType stopping = new ActivatableStatusType(
            STOPPING);
    public static final ActivatableStatusType inactive = new ActivatableStatusType(
            INACTIVE);

    private int m_value;

    private ActivatableStatusType(int value)
    {
        m_value = value;
    }


    public int getValue()
    {
        return (m_value);
    }
    /**
     * Unknown values fall back to the StatusType.Other resource.
     */
    public String toLocalizedString()
    {
        String ret;
		ActivationResources res = (ActivationResources) ActivationResources.getInstance();

        switch(m_value)
        {
            case STARTING:
                ret = res.getString("StatusType.Starting");
                break;

            case ACTIVE:
                ret = res.getString("StatusType.Active");
                break;

            case STOPPING:
                ret = res.getString("StatusType.Stopping");
                break;

            case INACTIVE:
                ret = res.getString("StatusType.Inactive");
                break;

            case OTHER:
            default:
			ret = res.getString("StatusType.Other");
        }
        return (ret);
	}


    /**
     * Value equality; callers may compare against the shared constants with equals.
     */
    public boolean equals(Object o)
    {
        return (o instanceof ActivatableStatusType) ? equals((ActivatableStatusType)o)
                : false;
    }


    public boolean equals(ActivatableStatusType that)
    {
        return (null != that && m_value == that.m_value);
    }
    
    public int hashCode()
    {
        return m_value;
    }
}
