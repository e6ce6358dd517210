package prisato.j2ee;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "EJB Session Action" type, EjbSessionActionImpl: its display name, the icons
 * chosen from this class's name and its properties, after ActionImpl's.
 */
public class EjbSessionActionImplBeanInfo extends ActionImplBeanInfo {

	public EjbSessionActionImplBeanInfo() {
		bd = new BeanDescriptor(EjbSessionActionImpl.class);
		bd.setDisplayName("EJB Session Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// ActionImpl's properties come first. Arrays.asList gives a fixed-size list, so it is
			// copied into an ArrayList to allow add.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// Each property names its read method on EjbSessionActionImpl as a string, so a
			// renamed getter must be renamed here too.
			descriptors.add(makePropertyDescriptor
				("extraInitialContextProperties", "extraInitialContextProperties", "prisato.j2ee.EjbSessionActionImpl",
					"getExtraInitialContextProperties", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.j2ee.EjbSessionActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("initialContextFactory", "initialContextFactory", "prisato.j2ee.EjbSessionActionImpl",
					"getInitialContextFactory", false));

			descriptors.add(makePropertyDescriptor
				("key", "key", "prisato.j2ee.EjbSessionActionImpl", "getKey", false));

			descriptors.add(makePropertyDescriptor
				("listenerHome", "listenerHome", "prisato.j2ee.EjbSessionActionImpl",
					"getListenerHome", false));

			descriptors.add(makePropertyDescriptor
				("listenerHomeAsString", "listenerHomeAsString", "prisato.j2ee.EjbSessionActionImpl",
					"getListenerHomeAsString", false));

			descriptors.add(makePropertyDescriptor
				("listenerJndiName", "listenerJndiName", "prisato.j2ee.EjbSessionActionImpl",
					"getListenerJndiName", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.j2ee.EjbSessionActionImpl",
					"getPassword", false));

			descriptors.add(makePropertyDescriptor
				("providerUrl", "providerUrl", "prisato.j2ee.EjbSessionActionImpl",
					"getProviderUrl", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.j2ee.EjbSessionActionImpl",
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
