package com.dratetro.workgroup.notification;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.jini.core.lookup.ServiceID;
import net.jini.entry.AbstractEntry;

/**
 * This is a unified class for all the different types of notifications possible 
 * with enough detail inside to make it useful.
 * 
 * Its public members are Jini entry fields and can be used for template matching.
 */
public abstract class AbstractNotification extends AbstractEntry {
    /**
     * Fixed serial version; changing the public fields would break compatibility with entries
     * already serialized under this value.
     */
    static final long serialVersionUID = -3721336674548546740L;

    /**
     * Sequence number of the notification, specific to the source.
     */
    public Long m_seqNo;

    /**
     * The ID of the service instance that was the origin of the notification.
     */
    public ServiceID m_serviceID;
    
    /**
     * The topic used to match the notification.
     */
    public Class m_matchTopic;
    
    /**
     * A filter attached to the notification
     */
    public NotificationFilter m_filter;

    /**
     * The payload carried by the notification
     */
    public Serializable m_payload;

    /**
     * Set the object containing the notification
     */
    public void setPayload(Serializable payload) {
        m_payload = payload;
    }

    /**
     * @return the object containing the notification.
     */
    public Serializable getPayload() {
        return m_payload;
    }

    /**
     * @return Unique sequence number for notification that is specific to the source.
     */
    public long getSeqNo() {
        // Auto-unboxing throws NullPointerException while m_seqNo is still null.
        return m_seqNo;
    }
    
    public ServiceID getServiceID() {
        return m_serviceID;
    }

    public Class getMatchTopic() {
        return m_matchTopic;
    }
    
    /**
     * Sets the notification filter.
     *
     * @param filter The Notification filter
     */
    public void setFilter(NotificationFilter filter) {
        m_filter = filter;
    }


    /**
     * Get the notification filter.
     *
     * @return NotificationFilter null if there is no notification filter.
     */
    public NotificationFilter getFilter(){
        return (m_filter);
    }

    
    void setSeqNo(long value) {
        // setSeqNo is package-private, so only this package assigns sequence numbers; getSeqNo
        // unboxes m_seqNo and throws NullPointerException until this has been called.
        this.m_seqNo = new Long(value);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    //////// PROPERTIES
    ///////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Properties are a java.util.Map of String keys and primitive wrapper or String values
     * that further describe the notification outside of its entry data.
     */
    
    private boolean m_fCanWriteProperties = true;
    /**
     * Created lazily on the first write; null means no properties, and every reader treats null
     * like an empty map.
     */
    private Map<String,Object> m_properties;

    /**
     * Clears out the properties of the notification and makes them writable again.
     * The other fields are not cleared.
     */
    public void clearProperties() {
        // Makes properties writable again even after setCanWriteProperties(false), so a
        // notification can be reused; the entry fields and payload are kept.
        m_fCanWriteProperties = true;
        m_properties = null;
    }

    /**
     * @param name The property name
     *
     * @return True if the notification has the value specified by the name
     */
    public boolean propertyExists(String name) {
        return m_properties != null && m_properties.containsKey(name);
    }

    /**
     * Return the boolean property with the given name.
     *
     * @param name The property name
     *
     * @return The Boolean value, if the property exists, false otherwise.
     *
     * @throws NotificationFormatException
     */
    public boolean getBooleanProperty(String name) throws NotificationFormatException {
        Object objValue = getObjectProperty(name);
        if (objValue == null) {
            // A missing or null-valued property reads as false instead of failing, unlike the
            // numeric getters.
            return false;
        }
        Boolean value = (Boolean)TypeConversionSupport.convert(objValue, Boolean.class);
        if (value == null) {
            throw new NotificationFormatException("Property " + name + " was a " + objValue.getClass().getName()
                    + " and cannot be read as a boolean");
        }
        return value.booleanValue();
    }

    /**
     * Return the Byte property with the given name.
     *
     * @param name The property name
     *
     * @return The byte value
     *
     * @throws NotificationFormatException
     * @throws NumberFormatException if the property does not exist
     */
    public byte getByteProperty(String name) throws NotificationFormatException {
        Object objValue = getObjectProperty(name);
        // A missing property throws NumberFormatException here, as in the short, int and long
        // getters; the float and double getters throw NullPointerException instead.
        if (objValue == null) {
            throw new NumberFormatException("property " + name + " was null");
        }
        Byte value = (Byte)TypeConversionSupport.convert(objValue, Byte.class);
        // A null from the conversion means the stored type cannot be read as a byte, which is
        // reported as a format error, not a missing value.
        if (value == null) {
            throw new NotificationFormatException("Property " + name + " was a " + objValue.getClass().getName()
                    + " and cannot be read as a byte");
        }
        return value.byteValue();
    }

    /**
     * Return the Short property with the given name.
     *
     * @param name The property name
     *
     * @return The Short value
     *
     * @throws NotificationFormatException
     * @throws NumberFormatException if the property does not exist
     */
    public short getShortProperty(String name) throws NotificationFormatException {
        Object objValue = getObjectProperty(name);
        if (objValue == null) {
            throw new NumberFormatException("property " + name + " was null");
        }
        Short value = (Short)TypeConversionSupport.convert(objValue, Short.class);
        if (value == null) {
            throw new NotificationFormatException("Property " + name + " was a " + objValue.getClass().getName()
                    + " and cannot be read as a short");
        }
        return value.shortValue();
    }

    /**
     * Return the Integer property with the given name.
     *
     * @param name The property name
     *
     * @return The Integer value
     *
     * @throws NotificationFormatException
     * @throws NumberFormatException if the property does not exist
     */
    public int getIntProperty(String name) throws NotificationFormatException {
        Object objValue = getObjectProperty(name);
        if (objValue == null) {
            throw new NumberFormatException("property " + name + " was null");
        }
        Integer value = (Integer)TypeConversionSupport.convert(objValue, Integer.class);
        if (value == null) {
            throw new NotificationFormatException("Property " + name + " was a " + objValue.getClass().getName()
                    + " and cannot be read as an integer");
        }
        return value.intValue();
    }

    /**
     * Return the Long property with the given name.
     *
     * @param name The property name
     *
     * @return The Long value
     *
     * @throws NotificationFormatException
     * @throws NumberFormatException if the property does not exist
     */
    public long getLongProperty(String name) throws NotificationFormatException {
        Object objValue = getObjectProperty(name);
        if (objValue == null) {
            throw new NumberFormatException("property " + name + " was null");
        }
        Long value = (Long)TypeConversionSupport.convert(objValue, Long.class);
        if (value == null) {
            throw new NotificationFormatException("Property " + name + " was a " + objValue.getClass().getName()
                    + " and cannot be read as a long");
        }
        return value.longValue();
    }

    /**
     * Return the Float property with the given name.
     *
     * @param name The property name
     *
     * @return The Float value
     *
     * @throws NotificationFormatException
     * @throws NullPointerException if the property does not exist
     */
    public float getFloatProperty(String name) throws NotificationFormatException {
        Object objValue = getObjectProperty(name);
        // NullPointerException, not NumberFormatException, is thrown for a missing float or double
        // property, so callers that catch one will miss the other.
        if (objValue == null) {
            throw new NullPointerException("property " + name + " was null");
        }
        Float value = (Float)TypeConversionSupport.convert(objValue, Float.class);
        if (value == null) {
            throw new NotificationFormatException("Property " + name + " was a " + objValue.getClass().getName()
                    + " and cannot be read as a float");
        }
        return value.floatValue();
    }

    /**
     * Return the Double property with the given name.
     *
     * @param name The property name
     *
     * @return The Double value
     *
     * @throws NotificationFormatException
     * @throws NullPointerException if the property does not exist
     */
    public double getDoubleProperty(String name) throws NotificationFormatException {
        Object value = getObjectProperty(name);
        if (value == null) {
            throw new NullPointerException("property " + name + " was null");
        }
        Double rc = (Double)TypeConversionSupport.convert(value, Double.class);
        if (rc == null) {
            throw new NotificationFormatException("Property " + name + " was a " + value.getClass().getName()
                    + " and cannot be read as a double");
        }
        return rc.doubleValue();
    }

    /**
     * Return the String property with the given name.
     *
     * @param name The property name
     *
     * @return The String value, if the property exists, null otherwise.
     *
     * @throws NotificationFormatException
     */
    public String getStringProperty(String name) throws NotificationFormatException {
        Object objValue = getObjectProperty(name);
        if (objValue == null) {
            // A missing property returns null here, the same as a stored null, so the two cannot
            // be told apart without propertyExists.
            return null;
        }
        String value = (String)TypeConversionSupport.convert(objValue, String.class);
        if (value == null) {
            throw new NotificationFormatException("Property " + name + " was a " + objValue.getClass().getName()
                    + " and cannot be read as a String");
        }
        return value;
    }

    /**
     * Return the Java object property with the given name.
     *
     * @param name The Property name
     *
     * @return The Java object value with the given name, if the property exists, otherwise null
     */
    public Object getObjectProperty(String name) {
        // A null name is rejected here while every other missing name yields null, so all typed
        // getters also throw on a null name.
        if (name == null) {
            throw new IllegalArgumentException("Property name cannot be null");
        }
        if (m_properties == null) {
            return null;
        }
        return m_properties.get(name);
    }

    /**
     * @return A java.util.Enumeration of all the property names
     */
    @SuppressWarnings("unchecked")
    public Enumeration<String> getPropertyNames() {
        // Always returns a fresh snapshot, so changing properties while enumerating cannot disturb
        // the caller.
        if (m_properties == null) {
            return new Vector().elements();
        }
        return new Vector<String>(m_properties.keySet()).elements();
    }

    /**
     * Sets a boolean property value with the given name into the notification.
     *
     * @param name The name of the boolean property
     * @param value The boolean property value to set in the notification
     *
     * @throws NotificationException
     */
    public void setBooleanProperty(String name, boolean value) throws NotificationException {
        setObjectProperty(name, value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Set a byte property value with the given name into the notification.
     *
     * @param name The name of the byte property
     * @param value The byte property value to set in the notification
     *
     * @throws NotificationException
     */
    public void setByteProperty(String name, byte value) throws NotificationException {
        setObjectProperty(name, new Byte(value));
    }

    /**
     * Set a short property value with the given name into the notification.
     *
     * @param name The name of the short property
     * @param value The short property value to set in the notification
     *
     * @throws NotificationException
     */
    public void setShortProperty(String name, short value) throws NotificationException {
        setObjectProperty(name, new Short(value));
    }

    /**
     * Set a int property value with the given name into the notification.
     *
     * @param name The name of the int property
     * @param value The int property value to set in the notification
     *
     * @throws NotificationException
     */
    public void setIntProperty(String name, int value) throws NotificationException {
        setObjectProperty(name, new Integer(value));
    }

    /**
     * Set a long property value with the given name into the notification.
     *
     * @param name The name of the long property
     * @param value The long property value to set in the notification
     *
     * @throws NotificationException
     */
    public void setLongProperty(String name, long value) throws NotificationException {
        setObjectProperty(name, new Long(value));
    }

    /**
     * Set a float property value with the given name into the notification.
     *
     * @param name The name of the float property
     * @param value The float property value to set in the notification
     *
     * @throws NotificationException
     */
    public void setFloatProperty(String name, float value) throws NotificationException {
        setObjectProperty(name, new Float(value));
    }

    /**
     * Set a double property value with the given name into the notification.
     *
     * @param name The name of the double property
     * @param value The double property value to set in the notification
     *
     * @throws NotificationException
     */
    public void setDoubleProperty(String name, double value) throws NotificationException {
        setObjectProperty(name, new Double(value));
    }

    /**
     * Set a String property value with the given name into the notification.
     *
     * @param name The name of the String property
     * @param value The String property value to set in the notification
     *
     * @throws NotificationException
     */
    public void setStringProperty(String name, String value) throws NotificationException {
        setObjectProperty(name, value);
    }

    /**
     * Set a Java object property value with the given name into the notification.
     *
     * @param name The name of the property
     * @param value The Java object property value to set in the notification
     *
     * @throws NotificationException
     */
    public void setObjectProperty(String name, Object value) throws NotificationFormatException, NotificationException {
        // Checks run in this order: a read-only notification fails with NotificationException
        // before the name or value is looked at, so callers can tell the two failures apart.
        checkCanWriteProperties();
        validatePropertyName(name);
        validatePropertyValueClass(value);
        // Duplicate names overwrite the earlier value; a null value is stored, and afterwards
        // propertyExists returns true while getObjectProperty returns null.
        getOrCreateProperties().put(name, value);
    }
    
    private void checkCanWriteProperties() throws NotificationException {
        if (!m_fCanWriteProperties) {
            throw new NotificationException("Properties are read-only");
        }
    }

    private void validatePropertyName(String name) {
        // An empty name is rejected as well as a null one, so "" can never become a property key.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("name cannot be null or empty: name=" + name);
        }
    }

    /**
     * Only boxed primitives, Character, String and null pass, so the map always holds serializable
     * values that TypeConversionSupport can try to convert.
     */
    private void validatePropertyValueClass(Object value) throws NotificationFormatException {
        if (value instanceof Boolean || value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long || value instanceof Float || value instanceof Double
                || value instanceof Character || value instanceof String || value == null) {
            return;
        }

        throw new NotificationFormatException("Only objectified primitive objects and String types are allowed but was: " + value
                + " type: " + value.getClass());
    }

    /**
     * Enables or disables writing of properties.
     */
    void setCanWriteProperties(boolean fCanWriteProperties) {
        // Only this package can make properties read-only; clearProperties is public and resets
        // this flag to true.
        m_fCanWriteProperties = fCanWriteProperties;
    }

    private Map<String, Object> getOrCreateProperties() {
        if (m_properties == null) {
            m_properties = new HashMap<String, Object>();
        }
        return m_properties;
    }
}
