/*
 * Base class for serializable holders that rebuild a real object through normalize; makeNormal
 * normalizes any nested holder and passes every other value through unchanged.
 */
package prisato.store.sql;

import java.io.Serializable;

abstract class CustomSerializable implements Serializable {
	
	public abstract Object normalize()
	throws ClassNotFoundException, IllegalAccessException,
	InstantiationException, NoSuchFieldException;
	
	protected Object makeNormal(Object value)
	throws IllegalAccessException,	InstantiationException,
	ClassNotFoundException, NoSuchFieldException 
	{
		if (value instanceof CustomSerializable) {
			return ((CustomSerializable) value).normalize();			
		}		
		return value;
	}
}
