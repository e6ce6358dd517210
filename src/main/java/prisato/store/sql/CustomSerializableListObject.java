/*
 * Rebuilds a list by creating className through its no-argument constructor and adding each
 * element, after normalizing it, in the source list's iteration order.
 */
package prisato.store.sql;

import java.util.Iterator;
import java.util.List;

class CustomSerializableListObject extends CustomSerializable {
	private String className;
	private List value;
	
	public Object normalize()
	throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException 
	{
		List retVal=null;
		Class type=Class.forName(className);
		// className must name a List implementation that Class.newInstance can create; otherwise
		// the instantiation or the cast throws.
		retVal=(List) type.newInstance();

		Iterator iterator=value.iterator();
		while (iterator.hasNext()) {
			Object o=iterator.next();
			retVal.add(makeNormal(o));
		}
		return retVal;
	}

	public CustomSerializableListObject(String className, List value) {
		this.className = className;
		this.value=value;
	}
}
