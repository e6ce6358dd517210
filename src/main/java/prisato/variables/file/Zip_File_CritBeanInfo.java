package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Zip File Criteria" type, Zip_File_Crit: its display name, the icons chosen
 * from this class's name and its settable properties. It is not an action, so it lists none of
 * ActionImpl's.
 */
public class Zip_File_CritBeanInfo extends ActionImplBeanInfo {

	public Zip_File_CritBeanInfo() {
		bd = new BeanDescriptor(Zip_File_Crit.class);
		bd.setDisplayName("Zip File Criteria");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The same properties as File_CriteriaBeanInfo in alphabetical order, with zipFilename
			// last.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("baseDirectory", "baseDirectory", "prisato.variables.file.Zip_File_Crit",
					"getBaseDirectory", false));

			// exclude, include and regExFilter are indexed properties; the rest are plain ones.
			descriptors.add(makeIndexedPropertyDescriptor
				("exclude", "exclude", "prisato.variables.file.Zip_File_Crit",
					"getExclude", false, null));

			descriptors.add(makePropertyDescriptor
				("host", "host", "prisato.variables.file.Zip_File_Crit", "getHost", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("include", "include", "prisato.variables.file.Zip_File_Crit",
					"getInclude", false, null));

			descriptors.add(makePropertyDescriptor
				("includePatterns", "includePatterns", "prisato.variables.file.Zip_File_Crit",
					"getIncludePatterns", false));

			// A boolean property, so its getter takes the "is" prefix.
			descriptors.add(makePropertyDescriptor
				("nextHostSame", "nextHostSame", "prisato.variables.file.Zip_File_Crit",
					"isNextHostSame", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("regExFilter", "regExFilter", "prisato.variables.file.Zip_File_Crit",
					"getRegExFilter", false, null));

			descriptors.add(makePropertyDescriptor
				("zipFilename", "zipFilename", "prisato.variables.file.Zip_File_Crit",
					"getZipFilename", false));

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
