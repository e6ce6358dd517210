package prisato.runtimedatamap;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Action Property Target" type, Action_Tar: its display name, the icons chosen
 * from this class's name and its settable properties. It is not an action, so it lists none of
 * ActionImpl's.
 */
public class Action_TarBeanInfo extends ActionImplBeanInfo {

	public Action_TarBeanInfo() {
		bd = new BeanDescriptor(Action_Tar.class);
		bd.setDisplayName("Action Property Target");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The list starts empty instead of from super's descriptors, so name is the only
			// property offered.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("name", "name", "prisato.runtimedatamap.Action_Tar", "getName", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// On any failure the trace is printed and null, not a partial array, is returned.
			e.printStackTrace();
		}
		return null;
	}
}
