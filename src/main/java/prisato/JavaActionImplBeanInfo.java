package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Java Action" type, JavaActionImpl: its display name, the icons chosen from
 * this class's name and its properties, after ActionImpl's.
 */
public class JavaActionImplBeanInfo extends ActionImplBeanInfo {

	public JavaActionImplBeanInfo() {
		bd = new BeanDescriptor(JavaActionImpl.class);
		bd.setDisplayName("Java Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// ActionImpl's descriptors come first. A null from there makes asList throw, which is
			// caught below.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.JavaActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("key", "key", "prisato.JavaActionImpl", "getKey", false));

			descriptors.add(makePropertyDescriptor
				("listener", "listener", "prisato.JavaActionImpl", "getListener", false));

			descriptors.add(makePropertyDescriptor
				("listenerAsString", "listenerAsString", "prisato.JavaActionImpl",
					"getListenerAsString", false));

			// Listed last by name, like the rest, which are added in alphabetical order.
			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.JavaActionImpl", "getResultInfo", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure has been printed by now; the caller gets null, not a partial list.
		return null;
	}
}
