/*
 * Rebuilds an object by creating className through its no-argument constructor and assigning each
 * stored CustomSerializableField to the public field of the same name. setFields must be called
 * before normalize.
 */
package prisato.store.sql;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;

class CustomSerializableObject extends CustomSerializable {
	private String className;
	private HashSet fields;
	
	/**
	 * Supplies the set of CustomSerializableField entries that normalize assigns.
	 */
	public void setFields(HashSet fields) {
		this.fields=fields;
	}
	
	public Object normalize()
	throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException 
	{
		Object retVal=null;
		Class type=Class.forName(className);
		retVal=type.newInstance();

		Iterator iterator=fields.iterator();
		while (iterator.hasNext()) {
			CustomSerializableField customSerializableField=(CustomSerializableField) iterator.next();
			// getField finds only public fields, including inherited ones; any other name throws
			// NoSuchFieldException.
			Field field=type.getField(customSerializableField.getName());
			field.set(retVal, customSerializableField.getValue());
		}

		return retVal;
	}

	public CustomSerializableObject(String className) {
		this.className = className;
		// Callers have to supply the fields afterwards through
		// setFields(value);
	}
}
