package prisato.notification;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Mail Trigger" type, MailTriggerImpl: its display name, the icons chosen from
 * this class's name and its properties, after ActionImpl's.
 */
public class MailTriggerImplBeanInfo extends ActionImplBeanInfo {

	public MailTriggerImplBeanInfo() {
		bd = new BeanDescriptor(MailTriggerImpl.class);
		bd.setDisplayName("Mail Trigger");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList; adding to
			// it directly would throw UnsupportedOperationException.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The mail trigger's own properties come after all of ActionImpl's, in alphabetical
			// order.
			descriptors.add(makePropertyDescriptor
				("deleteProcessedMessage", "deleteProcessedMessage", "prisato.notification.MailTriggerImpl",
					"getDeleteProcessedMessage", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.notification.MailTriggerImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("imapFolder", "imapFolder", "prisato.notification.MailTriggerImpl",
					"getImapFolder", false));

			descriptors.add(makePropertyDescriptor
				("imapFolderCopyDestination", "imapFolderCopyDestination", "prisato.notification.MailTriggerImpl",
					"getImapFolderCopyDestination", false));

			descriptors.add(makePropertyDescriptor
				("nextPollingDate", "nextPollingDate", "prisato.notification.MailTriggerImpl",
					"getNextPollingDate", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.notification.MailTriggerImpl",
					"getPassword", false));

			descriptors.add(makePropertyDescriptor
				("pollingDelay", "pollingDelay", "prisato.notification.MailTriggerImpl",
					"getPollingDelay", false));

			descriptors.add(makePropertyDescriptor
				("port", "port", "prisato.notification.MailTriggerImpl", "getPort", false));

			descriptors.add(makePropertyDescriptor
				("protocol", "protocol", "prisato.notification.MailTriggerImpl",
					"getProtocol", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.notification.MailTriggerImpl",
					"getResultInfo", false));

			descriptors.add(makePropertyDescriptor
				("server", "server", "prisato.notification.MailTriggerImpl", "getServer", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.notification.MailTriggerImpl",
					"getUsername", false));

			// With a sized array, toArray returns a PropertyDescriptor[] instead of an Object[].
			// The cast is needed because the list is raw.
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// On any failure the trace is printed and the method returns null rather than a
			// partial list.
			e.printStackTrace();
		}
		return null;
	}
}
