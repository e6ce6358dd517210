package prisato.j2ee;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "JMS Action" type, JmsActionImpl: its display name, the icons chosen from this
 * class's name and its properties, after ActionImpl's.
 */
public class JmsActionImplBeanInfo extends ActionImplBeanInfo {

	public JmsActionImplBeanInfo() {
		// This display name must match the default action name used by JmsActionImpl's no-argument
		// constructor.
		bd = new BeanDescriptor(JmsActionImpl.class);
		bd.setDisplayName("JMS Action");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// ActionImpl's descriptors come first. They are copied into an ArrayList because the
			// list from Arrays.asList is fixed-size, and add would throw.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// Each entry gives the property name, its display name, the class and the getter,
			// which must exist on JmsActionImpl under exactly that name.
			descriptors.add(makePropertyDescriptor
				("body", "body", "prisato.j2ee.JmsActionImpl", "getBody", false));

			descriptors.add(makePropertyDescriptor
				("connectionFactory", "connectionFactory", "prisato.j2ee.JmsActionImpl",
					"getConnectionFactory", false));

			descriptors.add(makePropertyDescriptor
				("correlationId", "correlationId", "prisato.j2ee.JmsActionImpl",
					"getCorrelationId", false));

			// Boolean properties are read through is- getters, not get- getters.
			descriptors.add(makePropertyDescriptor
				("deliveryModePersistent", "deliveryModePersistent", "prisato.j2ee.JmsActionImpl",
					"isDeliveryModePersistent", false));

			descriptors.add(makePropertyDescriptor
				("destinationName", "destinationName", "prisato.j2ee.JmsActionImpl",
					"getDestinationName", false));

			// The JNDI settings come from J2eeActionImpl, but they are looked up on JmsActionImpl,
			// which inherits them.
			descriptors.add(makePropertyDescriptor
				("extraInitialContextProperties", "extraInitialContextProperties", "prisato.j2ee.JmsActionImpl",
					"getExtraInitialContextProperties", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.j2ee.JmsActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("initialContextFactory", "initialContextFactory", "prisato.j2ee.JmsActionImpl",
					"getInitialContextFactory", false));

			descriptors.add(makePropertyDescriptor
				("messageType", "messageType", "prisato.j2ee.JmsActionImpl",
					"getMessageType", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.j2ee.JmsActionImpl", "getPassword", false));

			descriptors.add(makePropertyDescriptor
				("priority", "priority", "prisato.j2ee.JmsActionImpl", "getPriority", false));

			descriptors.add(makePropertyDescriptor
				("properties", "properties", "prisato.j2ee.JmsActionImpl", "getProperties", false));

			descriptors.add(makePropertyDescriptor
				("providerUrl", "providerUrl", "prisato.j2ee.JmsActionImpl",
					"getProviderUrl", false));

			descriptors.add(makePropertyDescriptor
				("queueMessages", "queueMessages", "prisato.j2ee.JmsActionImpl",
					"isQueueMessages", false));

			descriptors.add(makePropertyDescriptor
				("replyToName", "replyToName", "prisato.j2ee.JmsActionImpl",
					"getReplyToName", false));

			descriptors.add(makePropertyDescriptor
				("timeToLive", "timeToLive", "prisato.j2ee.JmsActionImpl", "getTimeToLive", false));

			descriptors.add(makePropertyDescriptor
				("type", "type", "prisato.j2ee.JmsActionImpl", "getType", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.j2ee.JmsActionImpl", "getUsername", false));

			// The sized array gives the result the type PropertyDescriptor[].
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// On any failure the trace is printed and null is returned, not a partial list.
			e.printStackTrace();
		}
		return null;
	}
}
