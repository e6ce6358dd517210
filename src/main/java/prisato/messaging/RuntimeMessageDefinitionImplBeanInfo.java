package prisato.messaging;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Runtime Message Definition" type, RuntimeMessageDefinitionImpl: its display
 * name, the icons chosen from this class's name and its settable properties. It is not an action,
 * so it lists none of ActionImpl's.
 */
public class RuntimeMessageDefinitionImplBeanInfo extends ActionImplBeanInfo {

	public RuntimeMessageDefinitionImplBeanInfo() {
		bd = new BeanDescriptor(RuntimeMessageDefinitionImpl.class);
		bd.setDisplayName("Runtime Message Definition");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Starts empty instead of with ActionImpl's descriptors, as other action bean infos
			// do.
			List descriptors = new ArrayList();

			descriptors.add(makePropertyDescriptor
				("messageBody", "messageBody", "prisato.messaging.RuntimeMessageDefinitionImpl",
					"getMessageBody", false));

			descriptors.add(makePropertyDescriptor
				("messageProperties", "messageProperties", "prisato.messaging.RuntimeMessageDefinitionImpl",
					"getMessageProperties", false));

			descriptors.add(makePropertyDescriptor
				("priority", "priority", "prisato.messaging.RuntimeMessageDefinitionImpl",
					"getPriority", false));

			descriptors.add(makePropertyDescriptor
				("runtimeMessageBody", "runtimeMessageBody", "prisato.messaging.RuntimeMessageDefinitionImpl",
					"getRuntimeMessageBody", false));

			descriptors.add(makePropertyDescriptor
				("runtimeMessageProperties", "runtimeMessageProperties", "prisato.messaging.RuntimeMessageDefinitionImpl",
					"getRuntimeMessageProperties", false));

			// Every listed property is read-only; none is given a setter.
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure to build a descriptor is printed and the method returns null instead of
			// a partial list.
			e.printStackTrace();
		}
		// Reached only after a failure; callers get null and no exception.
		return null;
	}
}
