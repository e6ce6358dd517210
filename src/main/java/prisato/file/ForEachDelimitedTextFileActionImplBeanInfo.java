package prisato.file;

import prisato.ForEachActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "For Each Delimited Text File Action" type, ForEachDelimitedTextFileActionImpl:
 * its display name, the icons chosen from this class's name and its properties, after those of
 * ForEachActionImpl.
 */
public class ForEachDelimitedTextFileActionImplBeanInfo extends ForEachActionImplBeanInfo {

	public ForEachDelimitedTextFileActionImplBeanInfo() {
		// Replaces the descriptor set by ForEachActionImplBeanInfo's constructor, which runs
		// first.
		bd = new BeanDescriptor(ForEachDelimitedTextFileActionImpl.class);
		bd.setDisplayName("For Each Delimited Text File Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The copy is growable. A null from super makes this throw, which the catch turns into
			// null.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("delimiter", "delimiter", "prisato.file.ForEachDelimitedTextFileActionImpl",
					"getDelimiter", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("fileCriteria", "fileCriteria", "prisato.file.ForEachDelimitedTextFileActionImpl",
					"getFileCriteria", false, null));

			// headerExist, read with getHeaderExist, is a separate property from headerExists
			// below.
			descriptors.add(makePropertyDescriptor
				("headerExist", "headerExist", "prisato.file.ForEachDelimitedTextFileActionImpl",
					"getHeaderExist", false));

			// write-only: it has a setter but no getter
			descriptors.add(makePropertyDescriptor("headerExists", false, null, 0, false, false,
				new PropertyDescriptor("headerExists", ForEachDelimitedTextFileActionImpl.class, null, "setHeaderExists")));

			descriptors.add(makePropertyDescriptor
				("returnType", "returnType", "prisato.file.ForEachDelimitedTextFileActionImpl",
					"getReturnType", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// This also catches the IntrospectionException that PropertyDescriptor throws if
			// setHeaderExists is not found. In that case null is returned.
			e.printStackTrace();
		}
		return null;
	}
}
