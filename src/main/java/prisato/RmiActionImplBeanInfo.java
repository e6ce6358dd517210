package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "RMI Action" type, RmiActionImpl: its display name, the icons chosen from this
 * class's name and its properties, after ActionImpl's.
 */
public class RmiActionImplBeanInfo extends ActionImplBeanInfo {

	public RmiActionImplBeanInfo() {
		bd = new BeanDescriptor(RmiActionImpl.class);
		bd.setDisplayName("RMI Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// ActionImpl's descriptors first. A null from there makes asList throw, which is
			// caught below.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("bindName", "bindName", "prisato.RmiActionImpl", "getBindName", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.RmiActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("host", "host", "prisato.RmiActionImpl", "getHost", false));

			// Derived from host, port and bind name; its getter can throw EngineException.
			descriptors.add(makePropertyDescriptor
				("hostAsUrl", "hostAsUrl", "prisato.RmiActionImpl", "getHostAsUrl", false));

			descriptors.add(makePropertyDescriptor
				("key", "key", "prisato.RmiActionImpl", "getKey", false));

			descriptors.add(makePropertyDescriptor
				("port", "port", "prisato.RmiActionImpl", "getPort", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after a failure was printed; callers get null rather than a partial list.
		return null;
	}
}
