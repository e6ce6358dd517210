package prisato.file;

import prisato.ForEachActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "For Each File Action" type, ForEachFileActionImpl: its display name, the icons
 * chosen from this class's name and its properties, after those of ForEachActionImpl.
 */
public class ForEachFileActionImplBeanInfo extends ForEachActionImplBeanInfo {

	public ForEachFileActionImplBeanInfo() {
		// Replaces the descriptor set by ForEachActionImplBeanInfo's constructor, which runs
		// first.
		bd = new BeanDescriptor(ForEachFileActionImpl.class);
		bd.setDisplayName("For Each File Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The copy is growable. A null from super makes this throw, which the catch turns into
			// null.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makeIndexedPropertyDescriptor
				("fileCriteria", "fileCriteria", "prisato.file.ForEachFileActionImpl",
					"getFileCriteria", false, null));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure prints the trace and gives null.
			e.printStackTrace();
		}
		return null;
	}
}
