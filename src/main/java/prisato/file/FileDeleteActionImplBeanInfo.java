package prisato.file;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "File Delete Action" type, FileDeleteActionImpl: its display name, the icons
 * chosen from this class's name and its properties, after those of SingleFileParameterImpl.
 */
public class FileDeleteActionImplBeanInfo extends SingleFileParameterImplBeanInfo {

	public FileDeleteActionImplBeanInfo() {
		// Replaces the descriptor set by the superclass constructor, which runs first.
		bd = new BeanDescriptor(FileDeleteActionImpl.class);
		bd.setDisplayName("File Delete Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The copy is growable. A null from super makes this throw, which the catch turns into
			// null.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.file.FileDeleteActionImpl",
					"getResultInfo", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure prints the trace and gives null.
			e.printStackTrace();
		}
		return null;
	}
}
