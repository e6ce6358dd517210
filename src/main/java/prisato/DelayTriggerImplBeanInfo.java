package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Delay Trigger" type, DelayTriggerImpl: its display name, the icons chosen from
 * this class's name and its properties, after ActionImpl's.
 */
public class DelayTriggerImplBeanInfo extends ActionImplBeanInfo {

	/**
	 * Replaces the descriptor the superclass set, so this bean class and display name are
	 * reported.
	 */
	public DelayTriggerImplBeanInfo() {
		bd = new BeanDescriptor(DelayTriggerImpl.class);
		bd.setDisplayName("Delay Trigger");
	}

	/**
	 * Building the write-only descriptor throws IntrospectionException if DelayTriggerImpl has no
	 * matching setExpirationFlow; like any failure here, the whole method then returns null.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// The inherited properties come first; those added below follow in alphabetical order,
			// which new ones should keep.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			descriptors.add(makePropertyDescriptor
				("count", "count", "prisato.DelayTriggerImpl", "getCount", false));

			descriptors.add(makePropertyDescriptor
				("delayTimeExpression", "delayTimeExpression", "prisato.DelayTriggerImpl",
					"getDelayTimeExpression", false));

			descriptors.add(makePropertyDescriptor
				("expirationDate", "expirationDate", "prisato.DelayTriggerImpl",
					"getExpirationDate", false));

			// write-only: it has a setter but no getter
			descriptors.add(makePropertyDescriptor("expirationFlow", false, null, 0, false, false,
				new PropertyDescriptor("expirationFlow", DelayTriggerImpl.class, null, "setExpirationFlow")));

			descriptors.add(makePropertyDescriptor
				("expirationTimeExpression", "expirationTimeExpression", "prisato.DelayTriggerImpl",
					"getExpirationTimeExpression", false));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.DelayTriggerImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("nextPollingDate", "nextPollingDate", "prisato.DelayTriggerImpl",
					"getNextPollingDate", false));

			descriptors.add(makePropertyDescriptor
				("remainingCount", "remainingCount", "prisato.DelayTriggerImpl",
					"getRemainingCount", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.DelayTriggerImpl", "getResultInfo", false));

			descriptors.add(makePropertyDescriptor
				("scheduledTriggerDate", "scheduledTriggerDate", "prisato.DelayTriggerImpl",
					"getScheduledTriggerDate", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Returning null makes the bean introspector fall back to reflection for every
			// property, inherited ones included.
			e.printStackTrace();
		}
		return null;
	}
}
