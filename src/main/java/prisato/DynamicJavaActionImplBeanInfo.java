package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Dynamic Java Action" type, DynamicJavaActionImpl: its display name, the icons
 * chosen from this class's name and its properties, after those of AbstractDynamicActionImpl.
 */
public class DynamicJavaActionImplBeanInfo extends AbstractDynamicActionImplBeanInfo {

	/**
	 * This bean descriptor is the one tools use for DynamicJavaActionImpl. They show the display
	 * name in place of the class name.
	 */
	public DynamicJavaActionImplBeanInfo() {
		bd = new BeanDescriptor(DynamicJavaActionImpl.class);
		bd.setDisplayName("Dynamic Java Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
			// anything is added. The parent's properties stay first, in their own order.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("listener", "listener", "prisato.DynamicJavaActionImpl", "getListener", false));

			descriptors.add(makePropertyDescriptor
				("listenerAsString", "listenerAsString", "prisato.DynamicJavaActionImpl",
					"getListenerAsString", false));

			descriptors.add(makePropertyDescriptor
				("listenerMethodStatic", "listenerMethodStatic", "prisato.DynamicJavaActionImpl",
					"isListenerMethodStatic", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.DynamicJavaActionImpl",
					"getResultInfo", false));

			// The array is sized to the list, so toArray fills it in place and the cast always
			// holds.
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure while building the descriptors ends here, and the method returns null.
			// java.beans reads a null as "find the properties by reflection".
			e.printStackTrace();
		}
		return null;
	}
}
