package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Regular Expression Renamer" type, Regex_Renamer: its display name, the icons
 * chosen from this class's name and its settable properties. It is not an action, so it lists none
 * of ActionImpl's.
 */
public class Regex_RenamerBeanInfo extends ActionImplBeanInfo {

	public Regex_RenamerBeanInfo() {
		bd = new BeanDescriptor(Regex_Renamer.class);
		bd.setDisplayName("Regular Expression Renamer");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Listed in alphabetical order, fromPattern then toPattern, as for the other renamers.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("fromPattern", "fromPattern", "prisato.variables.file.Regex_Renamer",
					"getFromPattern", false));

			descriptors.add(makePropertyDescriptor
				("toPattern", "toPattern", "prisato.variables.file.Regex_Renamer",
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
