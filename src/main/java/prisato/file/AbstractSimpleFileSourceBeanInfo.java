package prisato.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Abstract Simple File Source" type, AbstractSimpleFileSource: its display name,
 * the icons chosen from this class's name and its properties, after ActionImpl's.
 */
public class AbstractSimpleFileSourceBeanInfo extends ActionImplBeanInfo {

	public AbstractSimpleFileSourceBeanInfo() {
		// Replaces the descriptor set by ActionImplBeanInfo's constructor, which runs first.
		bd = new BeanDescriptor(AbstractSimpleFileSource.class);
		bd.setDisplayName("Abstract Simple File Source");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The copy is growable. A null from super makes this throw, which the catch turns into
			// null.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The properties are added in alphabetical order.
			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.file.AbstractSimpleFileSource",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("simpleFileSource", "simpleFileSource", "prisato.file.AbstractSimpleFileSource",
					"getSimpleFileSource", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("simpleFileSourceURL", "simpleFileSourceURL", "prisato.file.AbstractSimpleFileSource",
					"getSimpleFileSourceURL", false, null));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure prints the trace and gives null to every subclass.
			e.printStackTrace();
		}
		return null;
	}
}
