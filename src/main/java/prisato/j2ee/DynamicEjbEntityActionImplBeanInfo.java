package prisato.j2ee;

import prisato.AbstractDynamicActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Dynamic EJB Entity Action" type, DynamicEjbEntityActionImpl: its display name,
 * the icons chosen from this class's name and its properties, after those of
 * AbstractDynamicActionImpl.
 */
public class DynamicEjbEntityActionImplBeanInfo extends AbstractDynamicActionImplBeanInfo {

	public DynamicEjbEntityActionImplBeanInfo() {
		bd = new BeanDescriptor(DynamicEjbEntityActionImpl.class);
		bd.setDisplayName("Dynamic EJB Entity Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The superclass's properties come first. Arrays.asList gives a fixed-size list, so it
			// is copied into an ArrayList to allow add.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// Each property names its read method on DynamicEjbEntityActionImpl as a string, so
			// renaming a getter there needs the same change here.
			descriptors.add(makePropertyDescriptor
				("extraInitialContextProperties", "extraInitialContextProperties", "prisato.j2ee.DynamicEjbEntityActionImpl",
					"getExtraInitialContextProperties", false));

			descriptors.add(makePropertyDescriptor
				("homeMethod", "homeMethod", "prisato.j2ee.DynamicEjbEntityActionImpl",
					"getHomeMethod", false));

			descriptors.add(makePropertyDescriptor
				("initialContextFactory", "initialContextFactory", "prisato.j2ee.DynamicEjbEntityActionImpl",
					"getInitialContextFactory", false));

			descriptors.add(makePropertyDescriptor
				("listenerHome", "listenerHome", "prisato.j2ee.DynamicEjbEntityActionImpl",
					"getListenerHome", false));

			descriptors.add(makePropertyDescriptor
				("listenerHomeAsString", "listenerHomeAsString", "prisato.j2ee.DynamicEjbEntityActionImpl",
					"getListenerHomeAsString", false));

			descriptors.add(makePropertyDescriptor
				("listenerJndiName", "listenerJndiName", "prisato.j2ee.DynamicEjbEntityActionImpl",
					"getListenerJndiName", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.j2ee.DynamicEjbEntityActionImpl",
					"getPassword", false));

			descriptors.add(makePropertyDescriptor
				("providerUrl", "providerUrl", "prisato.j2ee.DynamicEjbEntityActionImpl",
					"getProviderUrl", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.j2ee.DynamicEjbEntityActionImpl",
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
