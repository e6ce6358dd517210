package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Null Action" type, NullActionImpl: its display name, the icons chosen from
 * this class's name and its properties, after ActionImpl's.
 */
public class NullActionImplBeanInfo extends ActionImplBeanInfo {

	public NullActionImplBeanInfo() {
		bd = new BeanDescriptor(NullActionImpl.class);
		bd.setDisplayName("Null Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Adds a single property after ActionImpl's.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.NullActionImpl",
					"getHiddenVariableNames", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Null only after a printed failure, including a null list from the parent.
		return null;
	}
}
