/*
 * Holds a name/value pair for CustomSerializableObject; getValue normalizes a nested holder on
 * every call, so each call builds a new object.
 */
package prisato.store.sql;

import java.io.Serializable;

class CustomSerializableField implements Serializable {
	private String name;
	private Object value;
	
	public String getName() {
		return name;
	}
	
	public Object getValue()
		throws IllegalAccessException, InstantiationException,
		ClassNotFoundException, NoSuchFieldException 
	{
		if (value instanceof CustomSerializable) {
			return ((CustomSerializable) value).normalize();			
		}
		return value;
	}
	
	public CustomSerializableField(String name, Object value) {
		this.name=name;
		this.value=value;
	}
}
