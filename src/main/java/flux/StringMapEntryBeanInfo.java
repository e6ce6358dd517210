package flux;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "String Map Entry" type, StringMapEntry: its display name, the icons chosen
 * from this class's name and its settable properties. It is not an action, so it lists none of
 * ActionImpl's.
 */
public class StringMapEntryBeanInfo extends ActionImplBeanInfo {

	public StringMapEntryBeanInfo() {
		bd = new BeanDescriptor(StringMapEntry.class);
		bd.setDisplayName("String Map Entry");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			List descriptors = new ArrayList();

			// Descriptors are returned in the order they are added: key, then value.
			descriptors.add(makePropertyDescriptor
				("key", "key", "flux.StringMapEntry", "getKey", false));

			descriptors.add(makePropertyDescriptor
				("value", "value", "flux.StringMapEntry", "getValue", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// On any failure this prints the trace and returns null. Under java.beans rules, null
			// makes the Introspector fall back to reflection.
			e.printStackTrace();
		}
		return null;
	}
}
