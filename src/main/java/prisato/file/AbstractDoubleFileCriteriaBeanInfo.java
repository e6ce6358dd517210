package prisato.file;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Abstract Double File Criteria" type, AbstractDoubleFileCriteria: its display
 * name, the icons chosen from this class's name and its properties, after those of
 * AbstractSimpleFileSourceAndTarget.
 */
public class AbstractDoubleFileCriteriaBeanInfo extends AbstractSimpleFileSourceAndTargetBeanInfo {

	public AbstractDoubleFileCriteriaBeanInfo() {
		// Replaces the descriptor set by the superclass constructor, which runs first.
		bd = new BeanDescriptor(AbstractDoubleFileCriteria.class);
		bd.setDisplayName("Abstract Double File Criteria");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The super array is copied into an ArrayList because Arrays.asList is fixed-size and
			// can't be added to. If super returned null, this throws and the catch gives null here
			// too.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makeIndexedPropertyDescriptor
				("fileCriteriaPair", "fileCriteriaPair", "prisato.file.AbstractDoubleFileCriteria",
					"getFileCriteriaPair", false, null));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure prints the trace and gives null, never a partial array.
			e.printStackTrace();
		}
		return null;
	}
}
