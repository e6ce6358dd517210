package com.dratetro.workgroup.health.common;

import com.dratetro.workgroup.configuration.ConfigurationPropertyNotFoundException;
import com.dratetro.workgroup.configuration.IConfigurationObject;
import com.dratetro.workgroup.configuration.IConfigurationProperty;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Utility class for reading configuration values out of config items
 */
public final class ConfigUtil
{
    private ConfigUtil() {}
    
    /**
     * Used to get a float out of the configuration item
     * @param co  Configuration Object
     * @param name the key name
     * @return  the value if available
     * @throws ConfigurationPropertyNotFoundException configuration property not found
     */
    public static float getConfigurationChangeFloat(IConfigurationObject co, String name)
    throws ConfigurationPropertyNotFoundException
    {
        // Every getter throws when the property is missing instead of returning a default.
        IConfigurationProperty cp = co.getProperty(name);
        if(cp == null) {
        	throw new ConfigurationPropertyNotFoundException(name);
        } else {
           return cp.floatValue();
        }
    }

	
    /**
     * Used to get an int out of the configuration item
     * @param co  Configuration Object
     * @param name the key name
     * @return  the value if available
     * @throws ConfigurationPropertyNotFoundException configuration property not found
     */
    public static int getConfigurationChangeInt(IConfigurationObject co, String name)
    throws ConfigurationPropertyNotFoundException
    {
        IConfigurationProperty cp = co.getProperty(name);
        if(cp == null) {
        	throw new ConfigurationPropertyNotFoundException(name);
        } else {
           return cp.intValue();
        }
    }

    
    /**
     * Used to get a String out of the configuration item
     * @param co  Configuration Object
     * @param name the key name
     * @return  the value if available
     * @throws ConfigurationPropertyNotFoundException configuration property not found
     */
    public static String getConfigurationChangeString(IConfigurationObject co, String name)
    throws ConfigurationPropertyNotFoundException
    {
        IConfigurationProperty cp = co.getProperty(name);
        if (cp == null) {
        	throw new ConfigurationPropertyNotFoundException(name);
        } else {
           return cp.stringValue();
        }
    }

    
    /**
     * Used to get the value of the configuration item as a String
     * @param co  Configuration Object
     * @param name the key name
     * @return  the value if available
     * @throws ConfigurationPropertyNotFoundException configuration property not found
     */
    public static String getConfigurationChangeToString(IConfigurationObject co, String name)
    throws ConfigurationPropertyNotFoundException
    {
        IConfigurationProperty cp = co.getProperty(name);
        if (cp == null) {
        	throw new ConfigurationPropertyNotFoundException(name);
        } else {
           // Uses the value's own toString, so any value type works, unlike the typed getters.
           return cp.getValue().toString();
        }
    }

    
    /**
     * Used to get a Bool out of the configuration item
     * @param co  Configuration Object
     * @param name the key name
     * @return  the value if available
     * @throws ConfigurationPropertyNotFoundException configuration property not found
     */
    public static boolean getConfigurationChangeBool(IConfigurationObject co, String name)
    throws ConfigurationPropertyNotFoundException
    {
        IConfigurationProperty cp = co.getProperty(name);
        if (cp == null) {
        	throw new ConfigurationPropertyNotFoundException(name);
        } else {
           return cp.boolValue();
        }
    }

    
    /**
     * Used to set a float into the given text field
     * @param textField  the text field to get the value
     * @param property the property name to read from
     * @param co Configuration Object 
     */
    public static void setTextFieldWithFloatProperty(JTextField textField, String property, IConfigurationObject co) {
        IConfigurationProperty cfgProperty = co.getProperty(property);
        if(cfgProperty != null) {
            // The cast fails with ClassCastException if the stored value is not a Float, and a
            // null value fails on toString.
            Float fo = (Float)cfgProperty.getValue();
            textField.setText(fo.toString());
        } else {
            // A missing property shows a zero default instead of leaving the old text in place.
            textField.setText("0.0");
        }
    }

    
    /**
     * Used to set an int into the given text field
     * @param textField  the text field to get the value
     * @param property the property name to read from
     * @param co Configuration Object 
     */
    public static void setTextFieldWithIntProperty(JTextField textField, String property, IConfigurationObject co) {
        IConfigurationProperty cfgProperty = co.getProperty(property);
        if(cfgProperty != null) {
            // Needs an Integer value; any other stored type fails the cast.
            Integer io = (Integer)cfgProperty.getValue();
            textField.setText(io.toString());
        } else {
            textField.setText("0");
        }
    }
    

    /**
     * Used to set a String into the given text field
     * @param textField  the text field to get the value
     * @param property the property name to read from
     * @param co Configuration Object 
     */
    public static void setTextFieldWithStrProperty(JTextField textField, String property, IConfigurationObject co) {
        IConfigurationProperty cfgProperty = co.getProperty(property);
        if(cfgProperty != null) {
            // A stored null value clears the field just as a missing property does.
            String text = (String)cfgProperty.getValue();
            textField.setText(text);  
        } else {
            textField.setText("");      
        }
    }


    /**
     * Used to set a String into the given text area
     * @param textArea  the text area to get the value
     * @param property the property name to read from
     * @param co Configuration Object 
     */
    public static void setTextAreaWithStrProperty(JTextArea textArea, String property, IConfigurationObject co) {
        IConfigurationProperty cfgProperty = co.getProperty(property);
        if(cfgProperty != null) {
            String text = (String)cfgProperty.getValue();
            textArea.setText(text);  
        } else {
            textArea.setText("");      
        }
    }
    
    
    /**
     * Used to set a boolean into the given checkbox
     * @param checkBox  the checkbox to get the value
     * @param property the property name to read from
     * @param co Configuration Object 
     * @return the value set into the checkbox
     */
    public static boolean setCheckBoxWithBoolProperty(JCheckBox checkBox, String property, IConfigurationObject co) {
        // A missing property unchecks the box and returns false.
        boolean bRet = false;
        IConfigurationProperty cfgProperty = co.getProperty(property);
        if(cfgProperty != null) {
           // A stored null Boolean fails on unboxing with NullPointerException.
           Boolean bo = (Boolean)cfgProperty.getValue();
           bRet = bo.booleanValue();
           checkBox.setSelected(bRet);
        } else {
           checkBox.setSelected(bRet);
        }
        return bRet;
    }
    
    
    /**
     * Used to save a float into a property
     * @param co Configuration Object 
     * @param property the property name to write to
     * @param value the value to save
     */
    public static void setFloatConfiguration(IConfigurationObject co, String property, float value) {
        // The float is passed to addProperty, so the stored value type follows that overload.
        co.addProperty(property,value);
    }


    /**
     * Used to save an int into a property
     * @param co Configuration Object 
     * @param property the property name to write to
     * @param value the value to save
     */
    public static void setIntConfiguration(IConfigurationObject co, String property, int value) {
        co.addProperty(property,value);
    }


    /**
     * Used to save a String into a property
     * @param co Configuration Object 
     * @param property the property name to write to
     * @param value the value to save
     */
    public static void setStrConfiguration(IConfigurationObject co, String property, String value) {
        co.addProperty(property,value);
    }


    /**
     * Used to save a boolean into a property
     * @param co Configuration Object 
     * @param property the property name to write to
     * @param value the value to save
     */
    public static void setBoolConfiguration(IConfigurationObject co, String property, boolean value) {
        co.addProperty(property,value);
    }


}
