package prisato.businessprocessmanagement;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Business Process Trigger" type, BusinessProcessTriggerImpl: its display name,
 * the icons chosen from this class's name and its properties, after ActionImpl's.
 */
public class BusinessProcessTriggerImplBeanInfo extends ActionImplBeanInfo {

	/**
	 * This points the bean descriptor at BusinessProcessTriggerImpl and sets the name shown for
	 * the type.
	 */
	public BusinessProcessTriggerImplBeanInfo() {
		bd = new BeanDescriptor(BusinessProcessTriggerImpl.class);
		bd.setDisplayName("Business Process Trigger");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The list is copied into an ArrayList because Arrays.asList is fixed-size and add
			// would throw; the inherited properties come first.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// The class and the getter are named as text, so a misspelling is not caught at
			// compile time but lands in the catch below.
			descriptors.add(makePropertyDescriptor
				("claimer", "claimer", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getClaimer", false));

			descriptors.add(makePropertyDescriptor
				("confirmedParticipants", "confirmedParticipants", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getConfirmedParticipants", false));

			descriptors.add(makePropertyDescriptor
				("externalParticipants", "externalParticipants", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getExternalParticipants", false));

			descriptors.add(makePropertyDescriptor
				("form", "form", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getForm", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makeIndexedPropertyDescriptor
				("indexedExternalParticipants", "indexedExternalParticipants", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getIndexedExternalParticipants", false, null));

			descriptors.add(makeIndexedPropertyDescriptor
				("indexedParticipants", "indexedParticipants", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getIndexedParticipants", false, null));

			descriptors.add(makePropertyDescriptor
				("nextPollingDate", "nextPollingDate", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getNextPollingDate", false));

			descriptors.add(makePropertyDescriptor
				("participants", "participants", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getParticipants", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getResultInfo", false));

			descriptors.add(makePropertyDescriptor
				("waitForAllToConfirm", "waitForAllToConfirm", "prisato.businessprocessmanagement.BusinessProcessTriggerImpl",
					"getWaitForAllToConfirm", false));

			// This type's own properties are added in alphabetical order after the inherited ones;
			// keep that order for new ones.
			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure yields null rather than a partial list, and only the stack trace shows
			// why.
			e.printStackTrace();
		}
		return null;
	}
}
