package prisato.messaging;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Message Trigger" type, MessageTriggerImpl: its display name, the icons chosen
 * from this class's name and its properties, after ActionImpl's.
 */
public class MessageTriggerImplBeanInfo extends ActionImplBeanInfo {

	public MessageTriggerImplBeanInfo() {
		// The icons are picked from this class's name, so a rename changes which icons are found.
		bd = new BeanDescriptor(MessageTriggerImpl.class);
		bd.setDisplayName("Message Trigger");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Copied into an ArrayList because Arrays.asList returns a fixed-size list;
			// ActionImpl's properties come first.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("currentMessagePk", "currentMessagePk", "prisato.messaging.MessageTriggerImpl",
					"getCurrentMessagePk", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.messaging.MessageTriggerImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("lastMessage", "lastMessage", "prisato.messaging.MessageTriggerImpl",
					"getLastMessage", false));

			// write-only: it has a setter but no getter
			descriptors.add(makePropertyDescriptor("messagePk", false, null, 0, false, false,
				new PropertyDescriptor("messagePk", MessageTriggerImpl.class, null, "setMessagePk")));

			descriptors.add(makePropertyDescriptor
				("messageSelector", "messageSelector", "prisato.messaging.MessageTriggerImpl",
					"getMessageSelector", false));

			descriptors.add(makePropertyDescriptor
				("nextPollingDate", "nextPollingDate", "prisato.messaging.MessageTriggerImpl",
					"getNextPollingDate", false));

			descriptors.add(makePropertyDescriptor
				("publisher", "publisher", "prisato.messaging.MessageTriggerImpl",
					"getPublisher", false));

			descriptors.add(makePropertyDescriptor
				("publisherPk", "publisherPk", "prisato.messaging.MessageTriggerImpl",
					"getPublisherPk", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.messaging.MessageTriggerImpl",
					"getResultInfo", false));

			// Every property is read-only except messagePk, which can only be written.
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
