package prisato.variables.businessinterval;

import prisato.ActionImplBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean info of the "Business Interval" type, Biz_Interval: its display name, the icons chosen from
 * this class's name and its settable properties. It is not an action, so it lists none of
 * ActionImpl's.
 */
public class Biz_IntervalBeanInfo extends ActionImplBeanInfo {

	public Biz_IntervalBeanInfo() {
		// The descriptor names Biz_Interval, the class whose properties are listed below.
		bd = new BeanDescriptor(Biz_Interval.class);
		bd.setDisplayName("Business Interval");
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			List descriptors = new ArrayList();

			// The properties are listed in alphabetical order. Each names this package's
			// Biz_Interval by a string that must match its class name, together with the getter by
			// which it is read.
			descriptors.add(makePropertyDescriptor
				("duration", "duration", "prisato.variables.businessinterval.Biz_Interval",
					"getDuration", false));

			descriptors.add(makePropertyDescriptor
				("endDate", "endDate", "prisato.variables.businessinterval.Biz_Interval",
					"getEndDate", false));

			descriptors.add(makePropertyDescriptor
				("name", "name", "prisato.variables.businessinterval.Biz_Interval",
					"getName", false));

			descriptors.add(makePropertyDescriptor
				("repeatExpression", "repeatExpression", "prisato.variables.businessinterval.Biz_Interval",
					"getRepeatExpression", false));

			descriptors.add(makePropertyDescriptor
				("startDate", "startDate", "prisato.variables.businessinterval.Biz_Interval",
					"getStartDate", false));

			descriptors.add(makePropertyDescriptor
				("totalCount", "totalCount", "prisato.variables.businessinterval.Biz_Interval",
					"getTotalCount", false));

			return (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[descriptors.size()]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
