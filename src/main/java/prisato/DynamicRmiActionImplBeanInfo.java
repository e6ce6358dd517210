package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Dynamic RMI Action" type, DynamicRmiActionImpl: its display name, the icons
 * chosen from this class's name and its properties, after those of AbstractDynamicActionImpl.
 */
public class DynamicRmiActionImplBeanInfo extends AbstractDynamicActionImplBeanInfo {

	/**
	 * Ties this bean info to DynamicRmiActionImpl. Tools list the type under the display name.
	 */
	public DynamicRmiActionImplBeanInfo() {
		bd = new BeanDescriptor(DynamicRmiActionImpl.class);
		bd.setDisplayName("Dynamic RMI Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The parent's descriptors come first. The write-only key descriptor uses the
			// java.beans constructor, which throws IntrospectionException when
			// DynamicRmiActionImpl has no setKey. That exception lands in the catch below.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("bindName", "bindName", "prisato.DynamicRmiActionImpl", "getBindName", false));

			descriptors.add(makePropertyDescriptor
				("host", "host", "prisato.DynamicRmiActionImpl", "getHost", false));

			descriptors.add(makePropertyDescriptor
				("hostAsUrl", "hostAsUrl", "prisato.DynamicRmiActionImpl", "getHostAsUrl", false));

			// write-only: it has a setter but no getter
			descriptors.add(makePropertyDescriptor("key", false, null, 0, false, false,
				new PropertyDescriptor("key", DynamicRmiActionImpl.class, null, "setKey")));

			descriptors.add(makePropertyDescriptor
				("port", "port", "prisato.DynamicRmiActionImpl", "getPort", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.DynamicRmiActionImpl",
					"getResultInfo", false));

			// The array is sized to the list, so the cast always holds.
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// After a failure, only the stack trace shows it. The method returns null, so no
			// partial list of properties is returned.
			e.printStackTrace();
		}
		return null;
	}
}
