package prisato;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bean info of the "Timer Trigger" type, TimerTriggerImpl: its display name, the icons chosen from
 * this class's name and its properties, after ActionImpl's.
 */
public class TimerTriggerImplBeanInfo extends ActionImplBeanInfo {

	public TimerTriggerImplBeanInfo() {
		bd = new BeanDescriptor(TimerTriggerImpl.class);
		bd.setDisplayName("Timer Trigger");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// ActionImpl's descriptors come first. The ones below follow in alphabetical order of
			// property name.
			List descriptors = new ArrayList(Arrays.asList(super.getPropertyDescriptors()));

			// write-only: it has a setter but no getter
			descriptors.add(makePropertyDescriptor("actualTriggerDate", false, null, 0, false, false,
				new PropertyDescriptor("actualTriggerDate", TimerTriggerImpl.class, null, "setActualTriggerDate")));

			// The class and getters are named as strings in each call, so renaming
			// TimerTriggerImpl or a getter is not caught at compile time.
			descriptors.add(makePropertyDescriptor
				("businessInterval", "businessInterval", "prisato.TimerTriggerImpl",
					"getBusinessInterval", false));

			descriptors.add(makePropertyDescriptor
				("count", "count", "prisato.TimerTriggerImpl", "getCount", false));

			descriptors.add(makePropertyDescriptor
				("endDate", "endDate", "prisato.TimerTriggerImpl", "getEndDate", false));

			descriptors.add(makePropertyDescriptor
				("endTimeExpression", "endTimeExpression", "prisato.TimerTriggerImpl",
					"getEndTimeExpression", false));

			// write-only: it has a setter but no getter
			descriptors.add(makePropertyDescriptor("expirationFlow", false, null, 0, false, false,
				new PropertyDescriptor("expirationFlow", TimerTriggerImpl.class, null, "setExpirationFlow")));

			descriptors.add(makePropertyDescriptor
				("hiddenVariableNames", "hiddenVariableNames", "prisato.TimerTriggerImpl",
					"getHiddenVariableNames", false));

			descriptors.add(makePropertyDescriptor
				("lastTriggerDate", "lastTriggerDate", "prisato.TimerTriggerImpl",
					"getLastTriggerDate", false));

			descriptors.add(makePropertyDescriptor
				("lateTimeWindow", "lateTimeWindow", "prisato.TimerTriggerImpl",
					"getLateTimeWindow", false));

			descriptors.add(makePropertyDescriptor
				("makeupFiring", "makeupFiring", "prisato.TimerTriggerImpl",
					"getMakeupFiring", false));

			descriptors.add(makePropertyDescriptor
				("nextPollingDate", "nextPollingDate", "prisato.TimerTriggerImpl",
					"getNextPollingDate", false));

			descriptors.add(makePropertyDescriptor
				("remainingCount", "remainingCount", "prisato.TimerTriggerImpl",
					"getRemainingCount", false));

			descriptors.add(makePropertyDescriptor
				("resultInfo", "resultInfo", "prisato.TimerTriggerImpl", "getResultInfo", false));

			descriptors.add(makePropertyDescriptor
				("scheduledTriggerDate", "scheduledTriggerDate", "prisato.TimerTriggerImpl",
					"getScheduledTriggerDate", false));

			descriptors.add(makePropertyDescriptor
				("timeExpression", "timeExpression", "prisato.TimerTriggerImpl",
					"getTimeExpression", false));

			descriptors.add(makePropertyDescriptor
				("timeZone", "timeZone", "prisato.TimerTriggerImpl", "getTimeZone", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			// Any failure ends here. This includes the IntrospectionException that
			// PropertyDescriptor throws when a setter named for a write-only property is missing.
			// No partial list is returned.
			e.printStackTrace();
		}
		// A BeanInfo returning null tells the Introspector to find the properties by reflection.
		return null;
	}
}
