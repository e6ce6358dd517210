package prisato.file;

import java.beans.BeanDescriptor;

/**
 * Bean info of the "File Rename Action" type, FileRenameActionImpl: its display name, the icons
 * chosen from this class's name and its properties, after those of FileMoveActionImpl.
 */
public class FileRenameActionImplBeanInfo extends FileMoveActionImplBeanInfo {

	public FileRenameActionImplBeanInfo() {
		// Replaces the descriptor set by the superclass constructor. The properties are inherited
		// unchanged.
		bd = new BeanDescriptor(FileRenameActionImpl.class);
		bd.setDisplayName("File Rename Action");
	}
}
