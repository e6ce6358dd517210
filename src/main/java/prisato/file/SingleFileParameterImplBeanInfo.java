package prisato.file;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Single File Parameter" type, SingleFileParameterImpl: its display name, the
 * icons chosen from this class's name and its properties, after those of AbstractSimpleFileSource.
 */
public class SingleFileParameterImplBeanInfo extends AbstractSimpleFileSourceBeanInfo {

	public SingleFileParameterImplBeanInfo() {
		bd = new BeanDescriptor(SingleFileParameterImpl.class);
		bd.setDisplayName("Single File Parameter");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The superclass's properties come first. Arrays.asList gives a fixed-size list, so it
			// is copied into an ArrayList to allow add.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makeIndexedPropertyDescriptor
				("fileCriteria", "fileCriteria", "prisato.file.SingleFileParameterImpl",
					"getFileCriteria", false, null));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// On any failure the stack trace is printed and null is returned rather than a partial
			// array.
			e.printStackTrace();
		}
		return null;
	}
}
