package com.dratetro.workgroup.activation;

import com.dratetro.workgroup.activation.resources.ActivationResources;

/**
 * This class defines the startup type of an IActivatable
 * 
 */
public final class ActivatableStartType
{

    /**
     * Values are OTHER through CONTROLLED; only the static instances exist, since the constructor
     * is private.
     */
    private int m_value;

    /**
     * When specifying the start type of an IActivatable, we might need to 
     * specify a start type.  In these cases, this key should be used.
     */
    public static final String SERVICE_START_TYPE = "service_start_type";
    
    /**
     * When specifying the start type of an IActivatable, we might need to 
     * specify a name.  In these cases, this key should be used.
     */
    public static final String SERVICE_NAME = "service_name";

    /**
     * When specifying the start type of an IActivatable, we might need to 
     * specify a description.  In these cases, this key should be used.
     */
    public static final String SERVICE_DESCRIPTION = "service_description";

	/**
     * When specifying the start type of an IActivatable, we might need to 
     * specify a file path.  In these cases, this key should be used.
     */
    public static final String SERVICE_PATH = "service_path";

    public static final int OTHER = -1;
    public static final int DISABLED = 0;
    public static final int AUTOMATIC = 1;
    public static final int MANUAL = 2;
	public static final int CONTROLLED = 3;

    /**
     * The *Str strings double as toString output, fromString input and resource keys for
     * toLocalizedString, so changing one affects all three.
     */
    public static final ActivatableStartType other = new ActivatableStartType(
            OTHER);
    public static final String otherStr = "other";

    public static final ActivatableStartType disabled = new ActivatableStartType(
            DISABLED);
    public static final String disabledStr = "disabled";

    public static final ActivatableStartType automatic = new ActivatableStartType(
            AUTOMATIC);
    public static final String automaticStr = "automatic";

    public static final ActivatableStartType manual = new ActivatableStartType(
            MANUAL);
    public static final String manualStr = "manual";

	public static final ActivatableStartType controlled = new ActivatableStartType(
			CONTROLLED);
	public static final String controlledStr = "controlled";

    /**
     * @return the value of this start type as defined in this class,
     * e.g. DISABLED, AUTOMATIC, MANUAL, etc.
     */
    public int getValue()
    {
        return m_value;
    }

    private ActivatableStartType(int value)
    {
        m_value = value;
    }


	/**
     * @return a string appropriate for display describing the state of this status.
     */
	public String toLocalizedString()
    {
        String ret;
		ActivationResources res = (ActivationResources) ActivationResources.getInstance();

        // Any unknown value shows as the localized "other" text.
        switch(m_value)
        {
            case AUTOMATIC:
                ret = res.getString(automaticStr);
                break;

            case CONTROLLED:
                ret = res.getString(controlledStr);
                break;

            case MANUAL:
                ret = res.getString(manualStr);
                break;

            case DISABLED:
                ret = res.getString(disabledStr);
                break;

            case OTHER:
            default:
				ret = res.getString(otherStr);
                break;
        }
        return ret;
	}


    /**
     * @return the name of the start type
     */
    public String toString()
    {
        String ret;
        switch(m_value)
        {
            case AUTOMATIC:
                ret = automaticStr;
                break;

            case CONTROLLED:
                ret = controlledStr;
                break;

            case MANUAL:
                ret = manualStr;
                break;

            case DISABLED:
                ret = disabledStr;
                break;

            case OTHER:
            default:
                ret = otherStr;
        }
        return ret;
    }


    /**
     * @param strType
     *            a String representing a valid activatable start type.
     * @return the start type that corresponds to the id represented by the strType parameter.
     */
    public static ActivatableStartType fromString(String strType)
    {
        // Case-insensitive; any unmatched text maps to other, and a null argument throws
        // NullPointerException.
        if(strType.equalsIgnoreCase(disabledStr))
        {
            return disabled;
        }
        else if(strType.equalsIgnoreCase(automaticStr))
        {
            return automatic;
        }
        else if(strType.equalsIgnoreCase(manualStr))
        {
            return manual;
        }
        else if(strType.equalsIgnoreCase(controlledStr))
        {
			return controlled;
		}
		             
        // assume it is "other"
        return other;
    }


    public boolean equals(Object o)
    {
        // Value equality, so instances compare equal by number, not identity.
        return (o instanceof ActivatableStartType) ? equals((ActivatableStartType)o)
                : false;
    }


    public boolean equals(ActivatableStartType that)
    {
        return (null != that && m_value == that.m_value);
    }
    
    /**
     * Consistent with equals, since both use m_value only.
     */
    public int hashCode()
    {
        return m_value;
    }

    /**
     * @return true if the start type is AUTOMATIC, MANUAL or CONTROLLED
     */
    public boolean isEnabled()
    {
        // OTHER and DISABLED are not enabled; start-order planning skips activatables that are not
        // enabled.
        return m_value == AUTOMATIC || m_value == MANUAL || m_value == CONTROLLED;
    }

	/**
     * @return true if the start type is CONTROLLED
     */
    public boolean isControlled()
    {
        return m_value == CONTROLLED;
    }
    
	/**
     * @return true if the start type is DISABLED
     */
    public boolean isDisabled()
    {
        return m_value == DISABLED;
    }
	
}
