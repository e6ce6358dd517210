package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "For Each Number Action" type, ForEachNumberActionImpl: its display name, the
 * icons chosen from this class's name and its properties, after those of ForEachActionImpl.
 */
public class ForEachNumberActionImplBeanInfo extends ForEachActionImplBeanInfo {

	public ForEachNumberActionImplBeanInfo() {
		// Replaces the descriptor left by the ForEachActionImplBeanInfo constructor, which has
		// already run.
		bd = new BeanDescriptor(ForEachNumberActionImpl.class);
		bd.setDisplayName("For Each Number Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The parent's list comes first. A null from the parent makes asList throw, so this
			// method ends in null as well.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("endOfRange", "endOfRange", "prisato.ForEachNumberActionImpl",
					"getEndOfRange", false));

			descriptors.add(makePropertyDescriptor
				("startOfRange", "startOfRange", "prisato.ForEachNumberActionImpl",
					"getStartOfRange", false));

			descriptors.add(makePropertyDescriptor
				("stepping", "stepping", "prisato.ForEachNumberActionImpl", "getStepping", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
