package prisato.file;

import java.beans.BeanDescriptor;

/**
 * Bean info of the "File Not Exist Trigger" type, FileNotExistTriggerImpl: its display name, the
 * icons chosen from this class's name and its properties, after those of AbstractFileTriggerImpl.
 */
public class FileNotExistTriggerImplBeanInfo extends AbstractFileTriggerImplBeanInfo {

	public FileNotExistTriggerImplBeanInfo() {
		// Replaces the descriptor set by the superclass constructor. The properties are inherited
		// unchanged.
		bd = new BeanDescriptor(FileNotExistTriggerImpl.class);
		bd.setDisplayName("File Not Exist Trigger");
	}
}
