/*
 * Lets a flow branch on the result of the action before it. execute returns the flow context's
 * last result unchanged, and the result type is reported as Object, loaded once and cached in a
 * static field.
 */
package prisato;

import flux.Decision;
import flux.FlowContext;

import java.util.HashSet;
import java.util.Set;

public class DecisionImpl extends ActionImpl implements Decision {

    public Object execute(FlowContext flowContext) throws Exception {
    	return flowContext.getLastResult();
    }

    public Set getHiddenVariableNames() {
        return new HashSet();
    }

    public void verify() {
    }

    public Class getResultInfo() {
    	return objectClass != null ? objectClass 
    			: (objectClass = loadClass("java.lang.Object"));
    	
    }
    private static Class objectClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns a missing class into an Error, so callers of getResultInfo handle no checked
			// exception.
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

    public DecisionImpl() {
        super(new FlowChartImpl(), "Decision");
    }
    public DecisionImpl(FlowChartImpl fc, String name) {
        super(fc, name);
    }
}
