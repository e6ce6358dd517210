package prisato.file;

import java.beans.BeanDescriptor;

/**
 * Bean info of the "File Modified Trigger" type, FileModifiedTriggerImpl: its display name, the
 * icons chosen from this class's name and its properties, after those of
 * AbstractFileStableTrigger.
 */
public class FileModifiedTriggerImplBeanInfo extends AbstractFileStableTriggerBeanInfo {

	public FileModifiedTriggerImplBeanInfo() {
		// Replaces the descriptor set by the superclass constructor. The properties are inherited
		// unchanged.
		bd = new BeanDescriptor(FileModifiedTriggerImpl.class);
		bd.setDisplayName("File Modified Trigger");
	}
}
