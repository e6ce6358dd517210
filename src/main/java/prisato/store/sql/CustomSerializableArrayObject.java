/*
 * Holds an element class name and an Object[] of elements; normalize creates a typed array of that
 * class and fills it with each element after normalizing it.
 */
package prisato.store.sql;

import java.lang.reflect.Array;

class CustomSerializableArrayObject	extends CustomSerializable {
	private String className;
	private Object[] value;
	
	/**
	 * Class.forName cannot load primitive classes such as int, so the primitive Class object is
	 * kept directly.
	 */
	private Class primitiveClass;
	private boolean isPrimitive;
			
	public Object normalize()
	throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException 
	{
		Object retVal=null;

		// For a primitive element class, Array.set unwraps wrapper values; for example, Integer
		// elements are stored into an int[].
		retVal=Array.newInstance(getClassObject(), value.length);
		for(int i=0; i<value.length; i++) {
			Object tmpObj=makeNormal(value[i]);
			Array.set(retVal,i,tmpObj);
		}

		return retVal;
	}

	private final Class getClassObject()
	throws ClassNotFoundException {
		if (isPrimitive) {
			return primitiveClass;			
		} else {
			return Class.forName(className);
		}
	}

	public CustomSerializableArrayObject(Class className, Object[] value) {
		if (className.isPrimitive()) {
			this.primitiveClass=className;
			this.isPrimitive=true;
		}
		this.className = className.getName();
		this.value=value;
	}
}
