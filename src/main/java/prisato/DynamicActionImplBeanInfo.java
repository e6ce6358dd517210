package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Dynamic Action" type, DynamicActionImpl: its display name, the icons chosen
 * from this class's name and its properties, after ActionImpl's.
 */
public class DynamicActionImplBeanInfo extends ActionImplBeanInfo {

	/**
	 * Replaces the superclass's descriptor so tools see DynamicActionImpl named "Dynamic Action".
	 */
	public DynamicActionImplBeanInfo() {
		bd = new BeanDescriptor(DynamicActionImpl.class);
		bd.setDisplayName("Dynamic Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Copied into an ArrayList because the fixed-size Arrays.asList view rejects add.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("argumentCount", "argumentCount", "prisato.DynamicActionImpl",
					"getArgumentCount", false));

			// arguments alone goes through the indexed helper; the rest are plain properties.
			descriptors.add(makeIndexedPropertyDescriptor
				("arguments", "arguments", "prisato.DynamicActionImpl",
					"getArguments", false, null));

			descriptors.add(makePropertyDescriptor
				("listenerMethodArgCount", "listenerMethodArgCount", "prisato.DynamicActionImpl",
					"getListenerMethodArgCount", false));

			descriptors.add(makePropertyDescriptor
				("listenerMethodName", "listenerMethodName", "prisato.DynamicActionImpl",
					"getListenerMethodName", false));

			descriptors.add(makePropertyDescriptor
				("listenerSignature", "listenerSignature", "prisato.DynamicActionImpl",
					"getListenerSignature", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Printed only; the caller gets null, not an exception.
			e.printStackTrace();
		}
		return null;
	}
}
