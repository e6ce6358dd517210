package prisato.j2ee;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "JMS Topic Action" type, JmsTopicActionImpl: its display name, the icons chosen
 * from this class's name and its properties, after ActionImpl's.
 */
public class JmsTopicActionImplBeanInfo extends ActionImplBeanInfo {

	public JmsTopicActionImplBeanInfo() {
		// The display name matches the default name given by JmsTopicActionImpl's no-argument
		// constructor.
		bd = new BeanDescriptor(JmsTopicActionImpl.class);
		bd.setDisplayName("JMS Topic Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// ActionImpl's descriptors come first. The list is copied into an ArrayList because
			// the list from Arrays.asList cannot grow.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// Each getter named here must exist on JmsTopicActionImpl. The JNDI getters are
			// inherited from J2eeActionImpl.
			descriptors.add(makePropertyDescriptor
				("extraInitialContextProperties", "extraInitialContextProperties", "prisato.j2ee.JmsTopicActionImpl",
					"getExtraInitialContextProperties", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.j2ee.JmsTopicActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("initialContextFactory", "initialContextFactory", "prisato.j2ee.JmsTopicActionImpl",
					"getInitialContextFactory", false));

			// The key is read from its own variable manager entry, not from the settings.
			descriptors.add(makePropertyDescriptor
				("key", "key", "prisato.j2ee.JmsTopicActionImpl", "getKey", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.j2ee.JmsTopicActionImpl", "getPassword", false));

			descriptors.add(makePropertyDescriptor
				("providerUrl", "providerUrl", "prisato.j2ee.JmsTopicActionImpl",
					"getProviderUrl", false));

			descriptors.add(makePropertyDescriptor
				("topic", "topic", "prisato.j2ee.JmsTopicActionImpl", "getTopic", false));

			descriptors.add(makePropertyDescriptor
				("topicConnectionFactory", "topicConnectionFactory", "prisato.j2ee.JmsTopicActionImpl",
					"getTopicConnectionFactory", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.j2ee.JmsTopicActionImpl", "getUsername", false));

			// The sized array gives the result the type PropertyDescriptor[].
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure prints the trace and returns null, not a partial list.
			e.printStackTrace();
		}
		return null;
	}
}
