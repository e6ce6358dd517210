package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "File Criteria Pair" type, File_Crit_Pr: its display name, the icons chosen
 * from this class's name and its settable properties. It is not an action, so it lists none of
 * ActionImpl's.
 */
public class File_Crit_PrBeanInfo extends ActionImplBeanInfo {

	public File_Crit_PrBeanInfo() {
		bd = new BeanDescriptor(File_Crit_Pr.class);
		bd.setDisplayName("File Criteria Pair");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Properties are listed in alphabetical order of name.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("preserveDirectoryStructure", "preserveDirectoryStructure", "prisato.variables.file.File_Crit_Pr",
					"getPreserveDirectoryStructure", false));

			descriptors.add(makePropertyDescriptor
				("renamer", "renamer", "prisato.variables.file.File_Crit_Pr", "getRenamer", false));

			descriptors.add(makePropertyDescriptor
				("source", "source", "prisato.variables.file.File_Crit_Pr", "getSource", false));

			descriptors.add(makePropertyDescriptor
				("target", "target", "prisato.variables.file.File_Crit_Pr", "getTarget", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// One descriptor that cannot be built loses the whole list, not just that property.
			e.printStackTrace();
		}
		// Under java.beans.Introspector, a null array means the properties are found by reflection
		// instead.
		return null;
	}
}
