package prisato.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Abstract File Stable Trigger" type, AbstractFileTriggerImpl: its display name,
 * the icons chosen from this class's name and its properties, after ActionImpl's.
 */
public class AbstractFileTriggerImplBeanInfo extends ActionImplBeanInfo {

	public AbstractFileTriggerImplBeanInfo() {
		// Replaces the descriptor set by ActionImplBeanInfo's constructor, which runs first.
		bd = new BeanDescriptor(AbstractFileTriggerImpl.class);
		bd.setDisplayName("Abstract File Stable Trigger");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The copy is growable. A null from super makes this throw, so the null reaches every
			// subclass.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The properties are added in alphabetical order. A new one should keep that order.
			descriptors.add(makePropertyDescriptor
				("activeWindow", "activeWindow", "prisato.file.AbstractFileTriggerImpl",
					"getActiveWindow", false));

			// The getter for this one is named with "is" rather than "get".
			descriptors.add(makePropertyDescriptor
				("activeWindowCrossed", "activeWindowCrossed", "prisato.file.AbstractFileTriggerImpl",
					"isActiveWindowCrossed", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("fileCriteria", "fileCriteria", "prisato.file.AbstractFileTriggerImpl",
					"getFileCriteria", false, null));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.file.AbstractFileTriggerImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("nextPollingDate", "nextPollingDate", "prisato.file.AbstractFileTriggerImpl",
					"getNextPollingDate", false));

			descriptors.add(makePropertyDescriptor
				("pollingDelay", "pollingDelay", "prisato.file.AbstractFileTriggerImpl",
					"getPollingDelay", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.file.AbstractFileTriggerImpl",
					"getResultInfo", false));

			descriptors.add(makePropertyDescriptor
				("sortOrder", "sortOrder", "prisato.file.AbstractFileTriggerImpl",
					"getSortOrder", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure prints the trace and gives null, and subclasses then give null as well.
			e.printStackTrace();
		}
		return null;
	}
}
