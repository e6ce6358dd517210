package prisato.runtimedatamap;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Runtime Configuration Source" type, Rt_Config_Src: its display name, the icons
 * chosen from this class's name and its settable properties. It is not an action, so it lists none
 * of ActionImpl's.
 */
public class Rt_Config_SrcBeanInfo extends ActionImplBeanInfo {

	public Rt_Config_SrcBeanInfo() {
		bd = new BeanDescriptor(Rt_Config_Src.class);
		bd.setDisplayName("Runtime Configuration Source");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The list starts empty instead of from super's descriptors, so name is the only
			// property offered.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("name", "name", "prisato.runtimedatamap.Rt_Config_Src", "getName", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// On any failure the trace is printed and null, not a partial array, is returned.
			e.printStackTrace();
		}
		return null;
	}
}
