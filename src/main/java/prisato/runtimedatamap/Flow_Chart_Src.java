package prisato.runtimedatamap;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;
import flux.runtimedatamap.FlowChartSource;

import prisato.ErrorMessages;
import prisato.VariableManagerImpl;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

/**
 * The representation of a Flow Chart source in the run-time process model.
 * <b>Note:</b> This is a helper class for the Engine framework code and is not meant to be used
 * by applications.
 */
public class Flow_Chart_Src extends AbstractRuntimeDataMapSourceImpl
    implements FlowChartSource {
    
    final public static int TYPE_ID = 4;
    final public static String TYPE = "Flow Chart";

	public Object getData(Action action, FlowContext context, FlowChart flowChart, RuntimeConfigurationNode runtimeConfig, Logger log)
	    throws EngineException {

	    // A dotted name such as "order.customer.id" reads variable "order" and then walks the
	    // public fields "customer" and "id".
	    StringTokenizer st = new StringTokenizer(this.name, ".");
	    String next = st.nextToken();	    
	    if (!flowChart.getVariableManager().contains(next))
	        throw new EngineException(ErrorMessages.makeCouldNotReadFromSource(this.name));

	    Object obj = flowChart.getVariableManager().get(next);
	    // The transient flag is looked up with the full dotted name, not just the first token.
	    boolean isTransient = ((VariableManagerImpl) flowChart.getVariableManager()).getVariableCache().isTransient(this.name);
        // Each pass resolves one more public field. A null intermediate value or a missing field
        // becomes an EngineException without the cause.
        while (true) {
    	    	if (!st.hasMoreTokens()) {
	    	    	// no more tokens, so the requested value has been reached
	    	    if (isTransient)
	    	        log.warning(ErrorMessages.makeTransientSourceWarning(this.name));
	    	    // The value is wrapped so the target keeps its transient status; a warning is
	    	    // logged when it is transient.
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
        if (obj instanceof Flow_Chart_Src)
          return this.typeIndependantEquals(obj);
        else
          return false;
    }
    
    public String toString() {
        return TYPE;
    }
         
        /**
         * Create a new Flow_Chart_Src object.
         */
        public Flow_Chart_Src() {
        }

        /**
         * Create a new Flow_Chart_Src object.
         * @param name - The name of the Flow_Chart_Src.
         * @throws java.lang.IllegalArgumentException
         * when the name is null or an empty string.
         */
        public Flow_Chart_Src(String name) {
            super(name);
        }
}
