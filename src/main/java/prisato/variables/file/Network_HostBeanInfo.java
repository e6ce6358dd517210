package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Network Host" type, Network_Host: its display name, the icons chosen from this
 * class's name and its settable properties. It is not an action, so it lists none of ActionImpl's.
 */
public class Network_HostBeanInfo extends ActionImplBeanInfo {

	public Network_HostBeanInfo() {
		bd = new BeanDescriptor(Network_Host.class);
		bd.setDisplayName("Network Host");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Properties are listed in alphabetical order of name, like those of the other host
			// types.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("name", "name", "prisato.variables.file.Network_Host", "getName", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.variables.file.Network_Host",
					"getPassword", false));

			descriptors.add(makePropertyDescriptor
				("port", "port", "prisato.variables.file.Network_Host", "getPort", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.variables.file.Network_Host",
					"getUsername", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Under java.beans.Introspector, null means the properties are found by reflection
		// instead.
		return null;
	}
}
