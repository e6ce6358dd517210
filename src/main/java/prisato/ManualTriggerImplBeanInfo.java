package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Manual Trigger" type, ManualTriggerImpl: its display name, the icons chosen
 * from this class's name and its properties, after ActionImpl's.
 */
public class ManualTriggerImplBeanInfo extends ActionImplBeanInfo {

	public ManualTriggerImplBeanInfo() {
		bd = new BeanDescriptor(ManualTriggerImpl.class);
		bd.setDisplayName("Manual Trigger");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// ActionImpl's properties first, then this type's two in alphabetical order.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.ManualTriggerImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("nextPollingDate", "nextPollingDate", "prisato.ManualTriggerImpl",
					"getNextPollingDate", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after a printed failure; no partial array is returned.
		return null;
	}
}
