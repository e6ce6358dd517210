package prisato.file;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "File Create Action" type, FileCreateActionImpl: its display name, the icons
 * chosen from this class's name and its properties, after those of SingleFileParameterImpl.
 */
public class FileCreateActionImplBeanInfo extends SingleFileParameterImplBeanInfo {

	public FileCreateActionImplBeanInfo() {
		// Replaces the descriptor set by the superclass constructor, which runs first.
		bd = new BeanDescriptor(FileCreateActionImpl.class);
		bd.setDisplayName("File Create Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The copy is growable. A null from super makes this throw, which the catch turns into
			// null.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The properties are added in alphabetical order.
			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.file.FileCreateActionImpl",
					"getResultInfo", false));

			descriptors.add(makePropertyDescriptor
				("truncate", "truncate", "prisato.file.FileCreateActionImpl",
					"getTruncate", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure prints the trace and gives null.
			e.printStackTrace();
		}
		return null;
	}
}
