package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "For Each Action" type, ForEachActionImpl: its display name, the icons chosen
 * from this class's name and its properties, after ActionImpl's.
 */
public class ForEachActionImplBeanInfo extends ActionImplBeanInfo {

	public ForEachActionImplBeanInfo() {
		bd = new BeanDescriptor(ForEachActionImpl.class);
		bd.setDisplayName("For Each Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Starts from ActionImpl's descriptors, so those stay first and this type's follow in
			// the order they are added here.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// write-only: it has a setter but no getter
			descriptors.add(makePropertyDescriptor("expirationFlow", false, null, 0, false, false,
				new PropertyDescriptor("expirationFlow", ForEachActionImpl.class, null, "setExpirationFlow")));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.ForEachActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("loopIndex", "loopIndex", "prisato.ForEachActionImpl", "getLoopIndex", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.ForEachActionImpl", "getResultInfo", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after a failure has been printed, so callers get null and never a partial
		// array.
		return null;
	}
}
