package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "File Pattern" type, File_Pattern: its display name, the icons chosen from this
 * class's name and its settable properties. It is not an action, so it lists none of ActionImpl's.
 */
public class File_PatternBeanInfo extends ActionImplBeanInfo {

	public File_PatternBeanInfo() {
		bd = new BeanDescriptor(File_Pattern.class);
		bd.setDisplayName("File Pattern");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Properties are listed in alphabetical order of name.
			List descriptors = new ArrayList();

			// matchingFiles is the live set of the last scan's matches, as getMatchingFiles
			// returns it.
			descriptors.add(makePropertyDescriptor
				("matchingFiles", "matchingFiles", "prisato.variables.file.File_Pattern",
					"getMatchingFiles", false));

			descriptors.add(makePropertyDescriptor
				("minimumCount", "minimumCount", "prisato.variables.file.File_Pattern",
					"getMinimumCount", false));

			descriptors.add(makePropertyDescriptor
				("pattern", "pattern", "prisato.variables.file.File_Pattern", "getPattern", false));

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
