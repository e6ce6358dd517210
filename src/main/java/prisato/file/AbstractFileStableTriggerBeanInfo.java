package prisato.file;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "File Exist Trigger" type, AbstractFileStableTrigger: its display name, the
 * icons chosen from this class's name and its properties, after those of AbstractFileTriggerImpl.
 */
public class AbstractFileStableTriggerBeanInfo extends AbstractFileTriggerImplBeanInfo {

	public AbstractFileStableTriggerBeanInfo() {
		// Replaces the descriptor set by the superclass constructor, which runs first.
		bd = new BeanDescriptor(AbstractFileStableTrigger.class);
		bd.setDisplayName("File Exist Trigger");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The copy is growable. A null from super makes this throw, which the catch turns into
			// null.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("stablePeriod", "stablePeriod", "prisato.file.AbstractFileStableTrigger",
					"getStablePeriod", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure prints the trace and gives null.
			e.printStackTrace();
		}
		return null;
	}
}
