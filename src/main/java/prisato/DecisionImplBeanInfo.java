package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Decision" type, DecisionImpl: its display name, the icons chosen from this
 * class's name and its properties, after ActionImpl's.
 */
public class DecisionImplBeanInfo extends ActionImplBeanInfo {

	/**
	 * Overrides the superclass's descriptor so tools see DecisionImpl under the name "Decision".
	 */
	public DecisionImplBeanInfo() {
		bd = new BeanDescriptor(DecisionImpl.class);
		bd.setDisplayName("Decision");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.DecisionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.DecisionImpl", "getResultInfo", false));

			// A typed array makes toArray return PropertyDescriptor[] so the cast holds; plain
			// toArray() gives Object[].
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// On any failure null is returned, and the bean introspector then finds properties by
			// reflection instead.
			e.printStackTrace();
		}
		return null;
	}
}
