package flux;

import prisato.StringMapEntryImpl;

import java.io.Serializable;

/**
    This class is a generic name/value pair.
    It is used by modules requiring a pair of string
    values.
    @see #getKey
    @see #getValue
    @see #setKey
    @see #setValue
*/
public class StringMapEntry implements Serializable
{
    /**
     * All state lives in this delegate, which is created per entry. These methods only forward to
     * it.
     */
    private StringMapEntryImpl impl =
        new StringMapEntryImpl();

    /**
        Gets the property name.
        @return the name.
    */
    public String getKey()
    {
        return impl.getKey(); 
    }

    /**
        Gets the string value for this property.
        @return the value
    */
    public String getValue()
    {
        return impl.getValue(); 
    }

    /**
        Sets the key for this map entry.
        @param key the name.
    */
    public void setKey(String key)
    {
        impl.setKey(key); 
    }

    /**
        Sets the value for this map entry.
        @param value the value.
    */
    public void setValue(String value)
    {
        impl.setValue(value); 
    }
}
