package prisato.file;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Abstract Simple File Source and Target" type,
 * AbstractSimpleFileSourceAndTarget: its display name, the icons chosen from this class's name and
 * its properties, after those of AbstractSimpleFileSource.
 */
public class AbstractSimpleFileSourceAndTargetBeanInfo extends AbstractSimpleFileSourceBeanInfo {

	public AbstractSimpleFileSourceAndTargetBeanInfo() {
		// Replaces the descriptor set by the superclass constructor, which runs first.
		bd = new BeanDescriptor(AbstractSimpleFileSourceAndTarget.class);
		bd.setDisplayName("Abstract Simple File Source and Target");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The copy is growable. A null from super makes this throw, which the catch turns into
			// null.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The target properties follow the source ones from super, in alphabetical order.
			descriptors.add(makePropertyDescriptor
				("simpleFileTarget", "simpleFileTarget", "prisato.file.AbstractSimpleFileSourceAndTarget",
					"getSimpleFileTarget", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("simpleFileTargetURL", "simpleFileTargetURL", "prisato.file.AbstractSimpleFileSourceAndTarget",
					"getSimpleFileTargetURL", false, null));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure prints the trace and gives null.
			e.printStackTrace();
		}
		return null;
	}
}
