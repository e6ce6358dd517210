package prisato.j2ee;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "EJB Entity Action" type, EjbEntityActionImpl: its display name, the icons
 * chosen from this class's name and its properties, after ActionImpl's.
 */
public class EjbEntityActionImplBeanInfo extends ActionImplBeanInfo {

	public EjbEntityActionImplBeanInfo() {
		bd = new BeanDescriptor(EjbEntityActionImpl.class);
		bd.setDisplayName("EJB Entity Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// ActionImpl's properties come first. Arrays.asList gives a fixed-size list, so it is
			// copied into an ArrayList to allow add.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// Each property names its read method on EjbEntityActionImpl as a string, so renaming
			// a getter there needs the same change here.
			descriptors.add(makePropertyDescriptor
				("extraInitialContextProperties", "extraInitialContextProperties", "prisato.j2ee.EjbEntityActionImpl",
					"getExtraInitialContextProperties", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.j2ee.EjbEntityActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("homeMethod", "homeMethod", "prisato.j2ee.EjbEntityActionImpl",
					"getHomeMethod", false));

			descriptors.add(makePropertyDescriptor
				("initialContextFactory", "initialContextFactory", "prisato.j2ee.EjbEntityActionImpl",
					"getInitialContextFactory", false));

			descriptors.add(makePropertyDescriptor
				("key", "key", "prisato.j2ee.EjbEntityActionImpl", "getKey", false));

			descriptors.add(makePropertyDescriptor
				("listenerHome", "listenerHome", "prisato.j2ee.EjbEntityActionImpl",
					"getListenerHome", false));

			descriptors.add(makePropertyDescriptor
				("listenerHomeAsString", "listenerHomeAsString", "prisato.j2ee.EjbEntityActionImpl",
					"getListenerHomeAsString", false));

			descriptors.add(makePropertyDescriptor
				("listenerJndiName", "listenerJndiName", "prisato.j2ee.EjbEntityActionImpl",
					"getListenerJndiName", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.j2ee.EjbEntityActionImpl", "getPassword", false));

			descriptors.add(makePropertyDescriptor
				("providerUrl", "providerUrl", "prisato.j2ee.EjbEntityActionImpl",
					"getProviderUrl", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.j2ee.EjbEntityActionImpl", "getUsername", false));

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
