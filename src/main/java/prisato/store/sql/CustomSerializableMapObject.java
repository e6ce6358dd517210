/*
 * Rebuilds a map by creating className through its no-argument constructor and copying every entry
 * with both key and value normalized.
 */
package prisato.store.sql;

import java.util.Iterator;
import java.util.Map;

class CustomSerializableMapObject extends CustomSerializable {
	private String className;
	private Map value;
	
	public Object normalize() 
		throws NoSuchFieldException,
		IllegalAccessException, InstantiationException,
		ClassNotFoundException 
	{
		Map retVal=null;
		Class type=Class.forName(className);
		retVal=(Map) type.newInstance();

		Iterator iterator=value.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry=(Map.Entry) iterator.next();				
			// If two keys become equal after normalization, the entry put later replaces the
			// earlier one.
			retVal.put(makeNormal(entry.getKey()), makeNormal(entry.getValue()));
		}

		return retVal;
	}
	
	public CustomSerializableMapObject(String className, Map value) {
		this.className = className;
		this.value=value;
	}
}
