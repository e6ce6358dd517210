package prisato.file;

import java.beans.BeanDescriptor;

/**
 * Bean info of the "File Exist Trigger" type, FileExistTriggerImpl: its display name, the icons
 * chosen from this class's name and its properties, after those of AbstractFileStableTrigger.
 */
public class FileExistTriggerImplBeanInfo extends AbstractFileStableTriggerBeanInfo {

	public FileExistTriggerImplBeanInfo() {
		// Replaces the descriptor set by the superclass constructor. The properties are inherited
		// unchanged.
		bd = new BeanDescriptor(FileExistTriggerImpl.class);
		bd.setDisplayName("File Exist Trigger");
	}
}
