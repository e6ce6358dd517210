package prisato.j2ee;

import prisato.AbstractDynamicActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Dynamic EJB Session Action" type, DynamicEjbSessionActionImpl: its display
 * name, the icons chosen from this class's name and its properties, after those of
 * AbstractDynamicActionImpl.
 */
public class DynamicEjbSessionActionImplBeanInfo extends AbstractDynamicActionImplBeanInfo {

	public DynamicEjbSessionActionImplBeanInfo() {
		bd = new BeanDescriptor(DynamicEjbSessionActionImpl.class);
		bd.setDisplayName("Dynamic EJB Session Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The superclass's properties come first. Arrays.asList gives a fixed-size list, so it
			// is copied into an ArrayList to allow add.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// Each property names its read method on DynamicEjbSessionActionImpl as a string, so a
			// renamed getter must be renamed here too.
			descriptors.add(makePropertyDescriptor
				("extraInitialContextProperties", "extraInitialContextProperties", "prisato.j2ee.DynamicEjbSessionActionImpl",
					"getExtraInitialContextProperties", false));

			descriptors.add(makePropertyDescriptor
				("initialContextFactory", "initialContextFactory", "prisato.j2ee.DynamicEjbSessionActionImpl",
					"getInitialContextFactory", false));

			descriptors.add(makePropertyDescriptor
				("listenerHome", "listenerHome", "prisato.j2ee.DynamicEjbSessionActionImpl",
					"getListenerHome", false));

			descriptors.add(makePropertyDescriptor
				("listenerHomeAsString", "listenerHomeAsString", "prisato.j2ee.DynamicEjbSessionActionImpl",
					"getListenerHomeAsString", false));

			descriptors.add(makePropertyDescriptor
				("listenerJndiName", "listenerJndiName", "prisato.j2ee.DynamicEjbSessionActionImpl",
					"getListenerJndiName", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.j2ee.DynamicEjbSessionActionImpl",
					"getPassword", false));

			descriptors.add(makePropertyDescriptor
				("providerUrl", "providerUrl", "prisato.j2ee.DynamicEjbSessionActionImpl",
					"getProviderUrl", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.j2ee.DynamicEjbSessionActionImpl",
					"getUsername", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// On any failure the stack trace is printed and null is returned, never a partial
			// list.
			e.printStackTrace();
		}
		return null;
	}
}
