package prisato.variables.businessinterval;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Business Interval Root" type, Biz_Root: its display name, the icons chosen
 * from this class's name and its settable properties. It is not an action, so it lists none of
 * ActionImpl's.
 */
public class Biz_RootBeanInfo extends ActionImplBeanInfo {

	public Biz_RootBeanInfo() {
		// The descriptor names Biz_Root, the class whose properties are listed below.
		bd = new BeanDescriptor(Biz_Root.class);
		bd.setDisplayName("Business Interval Root");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			List descriptors = new ArrayList();

			// The class name string must match Biz_Root, and each getter is named for its
			// property.
			descriptors.add(makePropertyDescriptor
				("interval", "interval", "prisato.variables.businessinterval.Biz_Root",
					"getInterval", false));

			descriptors.add(makePropertyDescriptor
				("name", "name", "prisato.variables.businessinterval.Biz_Root", "getName", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure is printed and null returned, so java.beans analyses the class itself.
			e.printStackTrace();
		}
		return null;
	}
}
