package prisato.transform;

import prisato.file.AbstractDoubleFileCriteriaBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "File Transform Action" type, FileTransformActionImpl: its display name, the
 * icons chosen from this class's name and its properties, after those of
 * AbstractDoubleFileCriteria.
 */
public class FileTransformActionImplBeanInfo extends AbstractDoubleFileCriteriaBeanInfo {

	public FileTransformActionImplBeanInfo() {
		bd = new BeanDescriptor(FileTransformActionImpl.class);
		bd.setDisplayName("File Transform Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Arrays.asList returns a fixed-size list, so it is copied before descriptors are
			// added.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The new properties come after those of AbstractDoubleFileCriteria, keeping the
			// inherited ones first.
			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.transform.FileTransformActionImpl",
					"getResultInfo", false));

			descriptors.add(makePropertyDescriptor
				("transform", "transform", "prisato.transform.FileTransformActionImpl",
					"getTransform", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// On any failure the trace is printed and null returned, which under the BeanInfo
			// contract makes the Introspector analyse the bean by itself.
			e.printStackTrace();
		}
		return null;
	}
}
