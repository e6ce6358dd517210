/*
 * Rebuilds a set by creating className through its no-argument constructor and adding each element
 * after normalizing it.
 */
package prisato.store.sql;

import java.util.Iterator;
import java.util.Set;

class CustomSerializableSetObject extends CustomSerializable {
	private String className;
	private Set value;
	
	public Object normalize()
	throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException 
	{
		Set retVal=null;
		Class type=Class.forName(className);
		retVal=(Set) type.newInstance();

		Iterator iterator=value.iterator();
		while (iterator.hasNext()) {
			Object o=iterator.next();
			retVal.add(makeNormal(o));
		}
		return retVal;
	}
	
	public CustomSerializableSetObject(String className, Set value) {
		this.className = className;
		this.value=value;
	}
}
