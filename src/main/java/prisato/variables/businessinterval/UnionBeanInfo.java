package prisato.variables.businessinterval;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Union" type, Union: its display name, the icons chosen from this class's name
 * and its settable properties. It is not an action, so it lists none of ActionImpl's.
 */
public class UnionBeanInfo extends ActionImplBeanInfo {

	public UnionBeanInfo() {
		// The descriptor names Union, the class whose properties are listed below.
		bd = new BeanDescriptor(Union.class);
		bd.setDisplayName("Union");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			List descriptors = new ArrayList();

			// The properties are listed alphabetically: leftArg, name, rightArg. The class name
			// string must match Union.
			descriptors.add(makePropertyDescriptor
				("leftArg", "leftArg", "prisato.variables.businessinterval.Union",
					"getLeftArg", false));

			descriptors.add(makePropertyDescriptor
				("name", "name", "prisato.variables.businessinterval.Union", "getName", false));

			descriptors.add(makePropertyDescriptor
				("rightArg", "rightArg", "prisato.variables.businessinterval.Union",
					"getRightArg", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure is printed and gives null, so java.beans analyses the class itself.
			e.printStackTrace();
		}
		return null;
	}
}
