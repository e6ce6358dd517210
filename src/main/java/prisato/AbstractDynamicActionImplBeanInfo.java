package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Dynamic Action" type, AbstractDynamicActionImpl: its display name, the icons
 * chosen from this class's name and its properties, after those of DynamicActionImpl.
 */
public class AbstractDynamicActionImplBeanInfo extends DynamicActionImplBeanInfo {

	public AbstractDynamicActionImplBeanInfo() {
		// Replaces the descriptor set up by the superclass, so this type gets its own class and
		// display name.
		bd = new BeanDescriptor(AbstractDynamicActionImpl.class);
		bd.setDisplayName("Dynamic Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Copied into an ArrayList because the list from Arrays.asList is fixed-size and add
			// would throw.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.AbstractDynamicActionImpl",
					"getHiddenVariableNames", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after a failure above, whose stack trace has been printed; callers then get
		// null.
		return null;
	}
}
