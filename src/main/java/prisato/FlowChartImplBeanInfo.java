/*
 * Supplies JavaBeans introspection metadata for the FlowChartImpl class: a bean descriptor
 * displayed as "Flow Chart" and nine property descriptors with readable display names. The
 * implementation class and java.util.Date are loaded by name on first use and cached in static
 * fields. A missing class becomes a NoClassDefFoundError.
 */
package prisato;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/** Provides bean information for flow charts.
 */
public class FlowChartImplBeanInfo extends SimpleBeanInfo 
{
	public BeanDescriptor getBeanDescriptor()
	{
		BeanDescriptor bd = new BeanDescriptor(flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")));
		bd.setDisplayName("Flow Chart");
		return bd;
	}


	public PropertyDescriptor[] getPropertyDescriptors()
	{
		// Descriptors are collected in order of creation. If an introspection or method lookup
		// fails partway, the catch blocks end the try, and the result holds only the descriptors
		// added before the failure.
		List props = new LinkedList();
		try {
			PropertyDescriptor prop;
			// The two-argument constructor finds the getter and setter by the bean naming
			// convention for the property name, and throws IntrospectionException if they are
			// absent.
			prop = new PropertyDescriptor("name", flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")));
			prop.setDisplayName("Name");
			props.add(prop);
			
			prop = new PropertyDescriptor("finalCheckpoint", flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")));
			prop.setDisplayName("Final Checkpoint");
			props.add(prop);
			
			prop = new PropertyDescriptor("listenerClasspath", flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")));
			prop.setDisplayName("Listener Classpath");
			props.add(prop);
			
			prop = new PropertyDescriptor("pause", flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")));
			prop.setDisplayName("Paused");
			props.add(prop);
			
			prop = new PropertyDescriptor("runAsUser", flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")));
			prop.setDisplayName("Run As User");
			props.add(prop);
			
			prop = new PropertyDescriptor("priority", flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")));
			prop.setDisplayName("Priority");
			props.add(prop);

			prop = new PropertyDescriptor("deadlineWindow", flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")));
			prop.setDisplayName("Deadline Window");
			props.add(prop);

			// Named accessors are given here: the reader is getDeadlineTimeExpression and the
			// writer is setDeadline, looked up with the reader's return type as its parameter
			// type.
			prop = new PropertyDescriptor("deadlineTimeExpression", flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")),
										  "getDeadlineTimeExpression", //$NON-NLS-1$
										  "setDeadline");  //$NON-NLS-1$
			prop.setDisplayName("Deadline Time Expression");
			props.add(prop);
			
			prop = new PropertyDescriptor("deadline", flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")));
			prop.setDisplayName("Deadline Date");
			// setDeadline also has a form taking a Date, so that overload is fetched explicitly
			// and set as this property's writer, making it accept a Date.
			Method writeMethod = (flowChartImplClass != null ? flowChartImplClass : (flowChartImplClass = loadClass("prisato.FlowChartImpl")))
				.getMethod("setDeadline", dateClass != null ? dateClass : (dateClass = loadClass("java.util.Date")));			 //$NON-NLS-1$ //$NON-NLS-2$
			prop.setWriteMethod(writeMethod);
			
			props.add(prop);
		} catch (IntrospectionException e) {
		
			
		} catch (NoSuchMethodException e) {
		}
		
		// Copies the list into a typed array of exactly its size.
		PropertyDescriptor[] retval = new PropertyDescriptor[props.size()];
		for (int i = 0; i < retval.length; i++)
			retval[i] = (PropertyDescriptor) props.get(i);
		
		return retval;
	}
	
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	private static Class flowChartImplClass;
	private static Class dateClass;
}
