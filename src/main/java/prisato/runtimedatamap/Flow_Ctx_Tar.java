package prisato.runtimedatamap;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;
import flux.runtimedatamap.FlowContextTarget;

/**
 * The target corresponding to the flow context.
 * <b>Note:</b> This is a helper class for the Engine framework code and is not meant to be used 
 * by applications.
 *
 * @see flux.runtimedatamap.FlowContextTarget
 */
public class Flow_Ctx_Tar  extends AbstractRuntimeDataMapTargetImpl implements FlowContextTarget {
	
	final public static int TYPE_ID = 10;
    final public static String TYPE = "Flow Context";

	public void putData(Action action, FlowContext context, FlowChart flowChart, Object theObject, Logger log, String sourceName)
			throws EngineException {
                // A transient source value stays transient in the target context, and a raw value
                // is stored with put.
                if (theObject instanceof FlowContextOrFlowChartVariable) {
                    FlowContextOrFlowChartVariable var = (FlowContextOrFlowChartVariable) theObject;
                    if (var.isTransient())
                        context.putTransient(this.name, var.getVariable());
                    else
                  context.put(this.name, var.getVariable());
                }
                else {            
                  // Values from sources that do not wrap them, such as runtime configuration, are
                  // always stored as regular variables.
                  context.put(this.name, theObject);
                }
	}

	/* (non-javadoc)
	 * @see flux.runtimedatamap.AbstractRuntimeDataMap#getTypeId()
	 */
	public int getTypeId() {
	    return TYPE_ID;
	}
    
    public boolean equals(Object obj) {
        if (obj instanceof Flow_Ctx_Tar)
          return this.typeIndependantEquals(obj);
        else
          return false;
    }
        
    public String toString() {
        return TYPE;
    }
    
    
    /**
     * Create a new Flow_Ctx_Tar object.
     */
    public Flow_Ctx_Tar() {
    }
    
    
    /**
     * Create a new Flow_Ctx_Tar.
     * @param name The name of the Flow_Ctx_Tar.
     * @throws java.lang.IllegalArgumentException
     * when the name is null or an empty string.
     */
    public Flow_Ctx_Tar(String name) {
        super(name);
    }
}
