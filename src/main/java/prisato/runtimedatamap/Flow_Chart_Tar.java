package prisato.runtimedatamap;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;
import flux.runtimedatamap.FlowChartTarget;

import prisato.VariableManagerImpl;

/**
 * The target corresponding to the Flow Chart.
 * <b>Note:</b> This is a helper class for the Engine framework code and is not meant to be used 
 * by applications.
 */
public class Flow_Chart_Tar extends AbstractRuntimeDataMapTargetImpl
    implements FlowChartTarget {
    
    final public static int TYPE_ID = 12;
    final public static String TYPE = "Flow Chart";

    public void putData(Action action, FlowContext context, FlowChart flowChart, Object theObject, Logger log, String sourceName) throws EngineException {
            // A wrapped transient value goes into the transient variable cache rather than the
            // persisted variables, and the wrapper is always unwrapped first.
            if (theObject instanceof FlowContextOrFlowChartVariable) {
                FlowContextOrFlowChartVariable var = (FlowContextOrFlowChartVariable) theObject;
                if (var.isTransient())
                    ((VariableManagerImpl) flowChart.getVariableManager()).getVariableCache().putTransientVariable(this.name, var.getVariable());
                else
                  flowChart.getVariableManager().put(this.name, var.getVariable());
            }
            else {            
              // A raw value is always stored as a regular, non-transient variable.
              flowChart.getVariableManager().put(this.name, theObject);
            }
    }

	/* (non-javadoc)
	 * @see flux.runtimedatamap.AbstractRuntimeDataMap#getTypeId()
	 */
	public int getTypeId() {
	    return TYPE_ID;
	}
        
        public boolean equals(Object obj) {
            if (obj instanceof Flow_Chart_Tar)
              return this.typeIndependantEquals(obj);
            else
              return false;
        }
        
        public String toString() {
            return TYPE;
        }
        
        /**
         * Create a new Flow_Chart_Tar object.
         */
        public Flow_Chart_Tar() {
        }
        
        /**
         * Create a new Flow_Chart_Tar.     
         * @param name The name of the Flow_Chart_Tar.         
         * @throws java.lang.IllegalArgumentException
         * when the name is null or an empty string.
         */
        public Flow_Chart_Tar(String name) {
            super(name);
        }
}
