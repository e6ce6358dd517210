/*
 * Describes the business-process bean to JavaBeans introspection. It supplies a "Business Process"
 * display name and a property list made of the inherited flow-chart descriptors followed by two
 * more: the indexed process owners and the template name. Both descriptor methods resolve the bean
 * class by name through loadClass and cache it in a shared static field, so the lookup happens
 * once.
 */
package prisato;

import java.beans.BeanDescriptor;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.LinkedList;
import java.util.List;

/**
 * Class providing a description of a business process object. 
 *
 */
public class BusinessProcessImplBeanInfo extends FlowChartImplBeanInfo {
    /**
     * Null until the first descriptor call. After that it holds the loaded
     * prisato.BusinessProcessImpl class for every later call.
     */
    private static Class businessProcessImplClass;
    
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(
                businessProcessImplClass != null ? businessProcessImplClass : (businessProcessImplClass = loadClass("prisato.BusinessProcessImpl")));
        
        bd.setDisplayName("Business Process");
        return bd;        
    }    
    public PropertyDescriptor[] getPropertyDescriptors() {
        List props = new LinkedList();
        
        try {
            // An IntrospectionException from either descriptor is swallowed. The array then holds
            // only the descriptors added before the failure. For example, if templateName fails,
            // only the owners descriptor follows the inherited ones.
            PropertyDescriptor prop = new IndexedPropertyDescriptor("indexedOwners", 
                    businessProcessImplClass != null ? businessProcessImplClass : (businessProcessImplClass = loadClass("prisato.BusinessProcessImpl")));
            prop.setDisplayName("Process Owners");
            props.add(prop);
            
            prop = new PropertyDescriptor("templateName",
                    businessProcessImplClass != null ? businessProcessImplClass : (businessProcessImplClass = loadClass("prisato.BusinessProcessImpl")));
            prop.setDisplayName("Template Name");
            props.add(prop);
        } catch (IntrospectionException e) {          
        }
        PropertyDescriptor[] flowChartdescriptors = super.getPropertyDescriptors();
        
        // Inherited descriptors come first, then the added ones. With 5 inherited and 2 added, the
        // array has 7 slots, and slots 5 and 6 take props.get(0) and props.get(1).
        PropertyDescriptor[] retval = new PropertyDescriptor[props.size()+flowChartdescriptors.length];
        int i;
        for(i=0; i < flowChartdescriptors.length; i++) {
            retval[i] = flowChartdescriptors[i];
        }
        
        // i carries on from the first loop, so filling resumes right after the last inherited
        // descriptor.
        for(; i < flowChartdescriptors.length+props.size(); i++) {
            retval[i] = (PropertyDescriptor) props.get(i-flowChartdescriptors.length);
        }
        
        return retval;
    }
    
    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the descriptor
     * methods need no throws clause.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }    
}
