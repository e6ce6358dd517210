package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Sub Flow Chart Action" type, SubFlowChartActionImpl: its display name, the
 * icons chosen from this class's name and its properties, after ActionImpl's.
 */
public class SubFlowChartActionImplBeanInfo extends ActionImplBeanInfo {

	public SubFlowChartActionImplBeanInfo() {
		bd = new BeanDescriptor(SubFlowChartActionImpl.class);
		bd.setDisplayName("Sub Flow Chart Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Copied into a new list because Arrays.asList gives a fixed-size list that cannot be
			// added to.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The class and getters are named as strings, so renaming them is not caught at
			// compile time.
			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.SubFlowChartActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("subFlowChart", "subFlowChart", "prisato.SubFlowChartActionImpl",
					"getSubFlowChart", false));

			descriptors.add(makePropertyDescriptor
				("synchronous", "synchronous", "prisato.SubFlowChartActionImpl",
					"isSynchronous", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure is only printed, and no partial list is returned. A null result tells the
		// Introspector to find the properties by reflection.
		return null;
	}
}
