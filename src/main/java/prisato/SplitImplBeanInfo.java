package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Split" type, SplitImpl: its display name, the icons chosen from this class's
 * name and its properties, after ActionImpl's.
 */
public class SplitImplBeanInfo extends ActionImplBeanInfo {

	public SplitImplBeanInfo() {
		bd = new BeanDescriptor(SplitImpl.class);
		bd.setDisplayName("Split");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Copied into a new list because Arrays.asList gives a fixed-size list that cannot be
			// added to.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The class is named as a string, so renaming SplitImpl is not caught at compile time.
			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.SplitImpl",
					"getHiddenVariableNames", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure is only printed. A BeanInfo returning null tells the Introspector to find
		// the properties by reflection.
		return null;
	}
}
