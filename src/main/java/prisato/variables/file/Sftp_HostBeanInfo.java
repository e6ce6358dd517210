package prisato.variables.file;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Secure FTP Host" type, Sftp_Host: its display name, the icons chosen from this
 * class's name and its settable properties, after those of Ftp_Host.
 */
public class Sftp_HostBeanInfo extends Ftp_HostBeanInfo {

	public Sftp_HostBeanInfo() {
		// Runs after Ftp_HostBeanInfo's constructor, so this descriptor replaces the FTP one.
		bd = new BeanDescriptor(Sftp_Host.class);
		bd.setDisplayName("Secure FTP Host");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and add
			// would throw.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The key properties come after all the FTP ones, in alphabetical order among
			// themselves.
			descriptors.add(makePropertyDescriptor
				("privateKey", "privateKey", "prisato.variables.file.Sftp_Host",
					"getPrivateKey", false));

			descriptors.add(makePropertyDescriptor
				("privateKeyFilename", "privateKeyFilename", "prisato.variables.file.Sftp_Host",
					"getPrivateKeyFilename", false));

			descriptors.add(makePropertyDescriptor
				("privateKeyPassPhrase", "privateKeyPassPhrase", "prisato.variables.file.Sftp_Host",
					"getPrivateKeyPassPhrase", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
