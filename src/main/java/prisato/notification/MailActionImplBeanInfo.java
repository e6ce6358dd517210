package prisato.notification;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Mail Action" type, MailActionImpl: its display name, the icons chosen from
 * this class's name and its properties, after ActionImpl's.
 */
public class MailActionImplBeanInfo extends ActionImplBeanInfo {

	/**
	 * bd is the bean descriptor inherited from ActionImplBeanInfo. Only the class and the display
	 * name are set here.
	 */
	public MailActionImplBeanInfo() {
		bd = new BeanDescriptor(MailActionImpl.class);
		bd.setDisplayName("Mail Action");
	}

	/**
	 * Appends this type's properties, in name order, after ActionImpl's. Any exception is printed
	 * and gives null, not a partial array.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The list is copied because Arrays.asList is fixed-size and add would throw.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The class and getter are named by strings, so renaming a getter in MailActionImpl
			// means changing its name here as well.
			descriptors.add(makePropertyDescriptor
				("attachments", "attachments", "prisato.notification.MailActionImpl",
					"getAttachments", false));

			descriptors.add(makePropertyDescriptor
				("bccAddresses", "bccAddresses", "prisato.notification.MailActionImpl",
					"getBccAddresses", false));

			descriptors.add(makePropertyDescriptor
				("body", "body", "prisato.notification.MailActionImpl", "getBody", false));

			descriptors.add(makePropertyDescriptor
				("bodyFooter", "bodyFooter", "prisato.notification.MailActionImpl",
					"getBodyFooter", false));

			descriptors.add(makePropertyDescriptor
				("bodyHeader", "bodyHeader", "prisato.notification.MailActionImpl",
					"getBodyHeader", false));

			descriptors.add(makePropertyDescriptor
				("bodyProperties", "bodyProperties", "prisato.notification.MailActionImpl",
					"getBodyProperties", false));

			descriptors.add(makePropertyDescriptor
				("ccAddresses", "ccAddresses", "prisato.notification.MailActionImpl",
					"getCcAddresses", false));

			descriptors.add(makePropertyDescriptor
				("contentType", "contentType", "prisato.notification.MailActionImpl",
					"getContentType", false));

			descriptors.add(makePropertyDescriptor
				("extraHeaders", "extraHeaders", "prisato.notification.MailActionImpl",
					"getExtraHeaders", false));

			descriptors.add(makePropertyDescriptor
				("fromAddress", "fromAddress", "prisato.notification.MailActionImpl",
					"getFromAddress", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.notification.MailActionImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("mailServer", "mailServer", "prisato.notification.MailActionImpl",
					"getMailServer", false));

			descriptors.add(makePropertyDescriptor
				("password", "password", "prisato.notification.MailActionImpl",
					"getPassword", false));

			descriptors.add(makePropertyDescriptor
				("port", "port", "prisato.notification.MailActionImpl", "getPort", false));

			descriptors.add(makePropertyDescriptor
				("subject", "subject", "prisato.notification.MailActionImpl", "getSubject", false));

			descriptors.add(makePropertyDescriptor
				("toAddresses", "toAddresses", "prisato.notification.MailActionImpl",
					"getToAddresses", false));

			descriptors.add(makePropertyDescriptor
				("username", "username", "prisato.notification.MailActionImpl",
					"getUsername", false));

			// The typed array is what makes the cast to PropertyDescriptor[] hold.
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
