package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Error Action" type, ErrorActionImpl: its display name, the icons chosen from
 * this class's name and its properties, after ActionImpl's.
 */
public class ErrorActionImplBeanInfo extends ActionImplBeanInfo {

	/**
	 * Binds this bean info to ErrorActionImpl under the display name "Error Action".
	 */
	public ErrorActionImplBeanInfo() {
		bd = new BeanDescriptor(ErrorActionImpl.class);
		bd.setDisplayName("Error Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The copy is needed because Arrays.asList cannot grow. The variableManager descriptor
			// throws IntrospectionException if ErrorActionImpl has no setVariableManager, and that
			// lands in the catch.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.ErrorActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("message", "message", "prisato.ErrorActionImpl", "getMessage", false));

			// write-only: it has a setter but no getter
			descriptors.add(makePropertyDescriptor("variableManager", false, null, 0, false, false,
				new PropertyDescriptor("variableManager", ErrorActionImpl.class, null, "setVariableManager")));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// The method then returns null, and java.beans falls back to reflection.
			e.printStackTrace();
		}
		return null;
	}
}
