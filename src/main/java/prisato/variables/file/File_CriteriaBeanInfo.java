package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "File Criteria" type, File_Criteria: its display name, the icons chosen from
 * this class's name and its settable properties. It is not an action, so it lists none of
 * ActionImpl's.
 */
public class File_CriteriaBeanInfo extends ActionImplBeanInfo {

	public File_CriteriaBeanInfo() {
		bd = new BeanDescriptor(File_Criteria.class);
		bd.setDisplayName("File Criteria");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Properties are listed in alphabetical order of name. Zip_File_CritBeanInfo lists the
			// same ones plus zipFilename.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("baseDirectory", "baseDirectory", "prisato.variables.file.File_Criteria",
					"getBaseDirectory", false));

			// exclude, include and regExFilter are indexed properties; the rest are plain ones.
			descriptors.add(makeIndexedPropertyDescriptor
				("exclude", "exclude", "prisato.variables.file.File_Criteria",
					"getExclude", false, null));

			descriptors.add(makePropertyDescriptor
				("host", "host", "prisato.variables.file.File_Criteria", "getHost", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("include", "include", "prisato.variables.file.File_Criteria",
					"getInclude", false, null));

			descriptors.add(makePropertyDescriptor
				("includePatterns", "includePatterns", "prisato.variables.file.File_Criteria",
					"getIncludePatterns", false));

			// A boolean property, so its getter takes the "is" prefix.
			descriptors.add(makePropertyDescriptor
				("nextHostSame", "nextHostSame", "prisato.variables.file.File_Criteria",
					"isNextHostSame", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("regExFilter", "regExFilter", "prisato.variables.file.File_Criteria",
					"getRegExFilter", false, null));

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
