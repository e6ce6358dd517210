package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Glob Renamer" type, Glob_Renamer: its display name, the icons chosen from this
 * class's name and its settable properties. It is not an action, so it lists none of ActionImpl's.
 */
public class Glob_RenamerBeanInfo extends ActionImplBeanInfo {

	public Glob_RenamerBeanInfo() {
		bd = new BeanDescriptor(Glob_Renamer.class);
		bd.setDisplayName("Glob Renamer");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The two patterns are listed in alphabetical order, fromPattern before toPattern.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("fromPattern", "fromPattern", "prisato.variables.file.Glob_Renamer",
					"getFromPattern", false));

			descriptors.add(makePropertyDescriptor
				("toPattern", "toPattern", "prisato.variables.file.Glob_Renamer",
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
