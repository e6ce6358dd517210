package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "UNC Host" type, Unc_Host: its display name, the icons chosen from this class's
 * name and its settable properties. It is not an action, so it lists none of ActionImpl's.
 */
public class Unc_HostBeanInfo extends ActionImplBeanInfo {

	public Unc_HostBeanInfo() {
		bd = new BeanDescriptor(Unc_Host.class);
		bd.setDisplayName("UNC Host");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Properties are listed in alphabetical order of name, so domain comes before the ones
			// shared with the other host types.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("domain", "domain", "prisato.variables.file.Unc_Host", "getDomain", false));

			descriptors.add(makePropertyDescriptor
				("name", "name", "prisato.variables.file.Unc_Host", "getName", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.variables.file.Unc_Host", "getPassword", false));

			descriptors.add(makePropertyDescriptor
				("port", "port", "prisato.variables.file.Unc_Host", "getPort", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.variables.file.Unc_Host", "getUsername", false));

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
