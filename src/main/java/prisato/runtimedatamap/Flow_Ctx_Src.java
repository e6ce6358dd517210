package prisato.runtimedatamap;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;
import flux.runtimedatamap.FlowContextSource;

import prisato.ErrorMessages;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

/**
 * The representation of a Flow Context source in the run-time process model.
 * <b>Note:</b> This is a helper class for the Engine framework code and is not meant to be used 
 * by applications.
 */
public class Flow_Ctx_Src extends AbstractRuntimeDataMapSourceImpl implements FlowContextSource {
	final public static int TYPE_ID = 1;
	final public static String TYPE = "Flow Context";

	public Object getData(Action action, FlowContext context, FlowChart flowChart, RuntimeConfigurationNode runtimeConfig, Logger log)
			throws EngineException {
	    // A dotted name such as "a.b" reads context variable "a" and then its public field "b".
	    StringTokenizer st = new StringTokenizer(this.name, ".");
	    String next = st.nextToken();
	    if (!context.contains(next))
	        throw new EngineException(ErrorMessages.makeCouldNotReadFromSource(this.name));

	    Object obj = context.get(next);
	    // The transient flag is taken for the full dotted name.
	    boolean isTransient = context.isTransient(this.name);
        // A null intermediate value or a missing or inaccessible field ends the walk with an
        // EngineException that has no cause attached.
        while (true) {
    	    	if (!st.hasMoreTokens()) {
	    	    	// no more tokens, so the requested value has been reached
	    	    if (isTransient)
	    	        log.warning(ErrorMessages.makeTransientSourceWarning(this.name));
	    	    // The value is wrapped so a Flow Context or Flow Chart target can keep its
	    	    // transient status.
	    	    return new FlowContextOrFlowChartVariable(obj, isTransient);
	    	}
    	    	else {
	    	    try {
	    	        Field field = obj.getClass().getField(st.nextToken());
	    	        obj = field.get(obj);
	    	    }
	    	    catch (Exception e) {	    	        
	    	        throw new EngineException(ErrorMessages.makeCouldNotReadFromSource(this.name));	    	        
	    	    }
	    	}
	}
    }
    
    /* (non-javadoc)
     * @see flux.runtimedatamap.AbstractRuntimeDataMap#getTypeId()
     */
    public int getTypeId() {
        return TYPE_ID;
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof Flow_Ctx_Src)
          return this.typeIndependantEquals(obj);
        else
          return false;
    }
    
    public String toString() {
        return TYPE;
    }
    
    /**
     * Create a new Flow_Ctx_Src.
     */
    public Flow_Ctx_Src() {
    }
    
    /**
     * Create a new Flow_Ctx_Src.
     * @param name The name of the Flow_Ctx_Src.
     * @throws java.lang.IllegalArgumentException
     * when the name is null or an empty string.
     */
    public Flow_Ctx_Src(String name) {
        super(name);
    }
}
