package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Null Renamer" type, Null_Renamer: its display name, the icons chosen from this
 * class's name and its settable properties. It is not an action, so it lists none of ActionImpl's.
 */
public class Null_RenamerBeanInfo extends ActionImplBeanInfo {

	public Null_RenamerBeanInfo() {
		bd = new BeanDescriptor(Null_Renamer.class);
		bd.setDisplayName("Null Renamer");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Listed in alphabetical order, fromPattern then toPattern, as for the other renamers.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("fromPattern", "fromPattern", "prisato.variables.file.Null_Renamer",
					"getFromPattern", false));

			descriptors.add(makePropertyDescriptor
				("toPattern", "toPattern", "prisato.variables.file.Null_Renamer",
					"getToPattern", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Under java.beans.Introspector, null means the properties are found by reflection
		// instead.
		return null;
	}
}
