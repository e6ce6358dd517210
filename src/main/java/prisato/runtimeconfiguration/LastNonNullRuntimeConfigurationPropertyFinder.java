/*
 * Walks a runtime configuration tree from the root along the namespace path of a flow chart and
 * reads one property at each node. makeHeadNode turns the root's value into a head object. Each
 * non-null value found below the root goes to processProperty, and its result becomes the parent
 * for the next step. The walk stops at the first missing child. find returns the final parent when
 * last is true, and the head otherwise.
 */
package prisato.runtimeconfiguration;

import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.util.NamespaceParser;

import java.util.Iterator;
import java.util.List;

public abstract class LastNonNullRuntimeConfigurationPropertyFinder {
    
    public Object find(String flowChartToEval, RuntimeConfigurationNode root, String propertyName, boolean last) {
        List path = NamespaceParser.parse(flowChartToEval, NamespaceParser.Order.ROOT_TO_LEAF);
        Object head = makeHeadNode(root.getProperty(propertyName));
        RuntimeConfigurationNode cur = root;
        Object parent = head; 
        String qualifiedNamespace = "/";
        for(Iterator it = path.iterator(); it.hasNext();) {
            String unqualified = (String)it.next();                           
            // Grows as "/a/", then "/a/b/" and so on, giving processProperty the namespace of the
            // node being checked.
            qualifiedNamespace += unqualified + "/";            
            cur = cur.getChild(unqualified);            
            if (cur == null) break;
            Object currentProperty = cur.getProperty(propertyName);
            if (currentProperty != null) {
                parent = processProperty(currentProperty, qualifiedNamespace, head, parent);
            }            
        }   
        if (last) {
            return parent;
        } else {
            return head;
        }
    }    
    
    
    protected abstract Object processProperty(Object currentProperty, String qualifiedNamespace, Object head, Object parent);
    
    
    protected abstract Object makeHeadNode(Object property);
    

    /**
     * Because processProperty returns the value itself, last=true gives the deepest non-null value
     * on the path; e.g. root PRIORITY 5, /a PRIORITY 2, path /a/b gives 2, while last=false gives
     * the root's 5.
     */
    public static final LastNonNullRuntimeConfigurationPropertyFinder tree = 
        new LastNonNullRuntimeConfigurationPropertyFinder() {
            
            protected final Object processProperty(Object currentProperty, String qualifiedNamespace, Object head, Object parent) {
                return currentProperty;
            }
            
            
            protected final Object makeHeadNode(Object property) {
                return property;
            }
                        
        };

}
