package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Console Action" type, ConsoleActionImpl: its display name, the icons chosen
 * from this class's name and its properties, after ActionImpl's.
 */
public class ConsoleActionImplBeanInfo extends ActionImplBeanInfo {

	/**
	 * Replaces the descriptor the superclass set, so the display name and bean class are this
	 * type's.
	 */
	public ConsoleActionImplBeanInfo() {
		bd = new BeanDescriptor(ConsoleActionImpl.class);
		bd.setDisplayName("Console Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Arrays.asList is fixed-size; copying it into an ArrayList lets the adds below work
			// and keeps the inherited properties first.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.ConsoleActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("message", "message", "prisato.ConsoleActionImpl", "getMessage", false));

			descriptors.add(makePropertyDescriptor
				("stderr", "stderr", "prisato.ConsoleActionImpl", "isStderr", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
