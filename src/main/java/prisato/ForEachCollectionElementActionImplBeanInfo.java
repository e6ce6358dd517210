package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "For Each Collection Element Action" type, ForEachCollectionElementActionImpl:
 * its display name, the icons chosen from this class's name and its properties, after those of
 * ForEachActionImpl.
 */
public class ForEachCollectionElementActionImplBeanInfo extends ForEachActionImplBeanInfo {

	public ForEachCollectionElementActionImplBeanInfo() {
		// The parent constructor runs first and sets its own descriptor; replacing it here gives
		// this type's class and display name.
		bd = new BeanDescriptor(ForEachCollectionElementActionImpl.class);
		bd.setDisplayName("For Each Collection Element Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Includes ForEachActionImpl's properties. If the parent returned null, asList throws,
			// and this method also returns null.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("collection", "collection", "prisato.ForEachCollectionElementActionImpl",
					"getCollection", false));

			descriptors.add(makePropertyDescriptor
				("mapKeyIndex", "mapKeyIndex", "prisato.ForEachCollectionElementActionImpl",
					"getMapKeyIndex", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
