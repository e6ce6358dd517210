package prisato.variables.file;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;

/**
 * Bean info of the "Local Host" type, Local_Host: its display name and the icons chosen from this
 * class's name. It is not an action, so it lists none of ActionImpl's properties.
 */
public class Local_HostBeanInfo extends ActionImplBeanInfo {

	public Local_HostBeanInfo() {
		bd = new BeanDescriptor(Local_Host.class);
		bd.setDisplayName("Local Host");
	}

	/**
	 * A local host has no settings, so it lists no properties.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		// An empty array rather than null. java.beans.Introspector would answer null by finding
		// properties through reflection.
		return new PropertyDescriptor[0];
	}
}
