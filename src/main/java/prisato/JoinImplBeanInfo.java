package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Join" type, JoinImpl: its display name, the icons chosen from this class's
 * name and its properties, after ActionImpl's.
 */
public class JoinImplBeanInfo extends ActionImplBeanInfo {

	public JoinImplBeanInfo() {
		bd = new BeanDescriptor(JoinImpl.class);
		bd.setDisplayName("Join");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Only one property is added here, after ActionImpl's.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.JoinImpl",
					"getHiddenVariableNames", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Null follows a printed failure, including one from the parent's list.
		return null;
	}
}
