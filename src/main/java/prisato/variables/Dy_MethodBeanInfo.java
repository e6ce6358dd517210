package prisato.variables;

import prisato.ActionImplBeanInfo;
import prisato.j2ee.DynamicMethodImpl;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Dynamic Method" type, DynamicMethodImpl: its display name, the icons chosen
 * from this class's name and its one settable property.
 */
public class Dy_MethodBeanInfo extends ActionImplBeanInfo {

	public Dy_MethodBeanInfo() {
		// The bean descriptor names DynamicMethodImpl, the class the editor makes.
		bd = new BeanDescriptor(DynamicMethodImpl.class);
		bd.setDisplayName("Dynamic Method");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			List descriptors = new ArrayList();

			// The class name string must match DynamicMethodImpl's package and name.
			descriptors.add(makePropertyDescriptor
				("listenerSignature", "listenerSignature", "prisato.j2ee.DynamicMethodImpl",
					"getListenerSignature", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure is printed and gives null; java.beans then falls back on automatic
			// analysis of the class.
			e.printStackTrace();
		}
		return null;
	}
}
