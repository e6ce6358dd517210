package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "FTP Host" type, Ftp_Host: its display name, the icons chosen from this class's
 * name and its settable properties. It is not an action, so it lists none of ActionImpl's.
 */
public class Ftp_HostBeanInfo extends ActionImplBeanInfo {

	public Ftp_HostBeanInfo() {
		// Sftp_HostBeanInfo runs this constructor first and then replaces bd with its own.
		bd = new BeanDescriptor(Ftp_Host.class);
		bd.setDisplayName("FTP Host");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Properties are listed in alphabetical order of name. Sftp_HostBeanInfo appends its
			// own after them.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("defaultBaseDirectory", "defaultBaseDirectory", "prisato.variables.file.Ftp_Host",
					"getDefaultBaseDirectory", false));

			descriptors.add(makePropertyDescriptor
				("fileListParser", "fileListParser", "prisato.variables.file.Ftp_Host",
					"getFileListParser", false));

			// issueCdCommandsMode and passiveMode are boolean, so their getters take the "is"
			// prefix.
			descriptors.add(makePropertyDescriptor
				("issueCdCommandsMode", "issueCdCommandsMode", "prisato.variables.file.Ftp_Host",
					"isIssueCdCommandsMode", false));

			descriptors.add(makePropertyDescriptor
				("name", "name", "prisato.variables.file.Ftp_Host", "getName", false));

			descriptors.add(makePropertyDescriptor
				("passiveMode", "passiveMode", "prisato.variables.file.Ftp_Host",
					"isPassiveMode", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.variables.file.Ftp_Host", "getPassword", false));

			descriptors.add(makePropertyDescriptor
				("port", "port", "prisato.variables.file.Ftp_Host", "getPort", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.variables.file.Ftp_Host", "getUsername", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Null here also empties Sftp_HostBeanInfo's list: its Arrays.asList call then throws, and
		// it returns null too.
		return null;
	}
}
