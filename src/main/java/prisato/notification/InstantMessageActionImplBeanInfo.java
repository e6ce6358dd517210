package prisato.notification;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Instant Message Action" type, InstantMessageActionImpl: its display name, the
 * icons chosen from this class's name and its properties, after ActionImpl's.
 */
public class InstantMessageActionImplBeanInfo extends ActionImplBeanInfo {

	public InstantMessageActionImplBeanInfo() {
		bd = new BeanDescriptor(InstantMessageActionImpl.class);
		bd.setDisplayName("Instant Message Action");
	}

	/**
	 * Appends this type's properties, in name order, after ActionImpl's. Any exception is printed
	 * and gives null, not a partial array.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The list is copied because Arrays.asList is fixed-size and add would throw.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.notification.InstantMessageActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("message", "message", "prisato.notification.InstantMessageActionImpl",
					"getMessage", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.notification.InstantMessageActionImpl",
					"getPassword", false));

			descriptors.add(makePropertyDescriptor
				("port", "port", "prisato.notification.InstantMessageActionImpl",
					"getPort", false));

			descriptors.add(makePropertyDescriptor
				("recipient", "recipient", "prisato.notification.InstantMessageActionImpl",
					"getRecipient", false));

			descriptors.add(makePropertyDescriptor
				("server", "server", "prisato.notification.InstantMessageActionImpl",
					"getServer", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.notification.InstantMessageActionImpl",
					"getUsername", false));

			// The typed array is what makes the cast to PropertyDescriptor[] hold.
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
