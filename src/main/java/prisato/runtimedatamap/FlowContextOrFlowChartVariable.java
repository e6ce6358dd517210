package prisato.runtimedatamap;

import prisato.util.ObjectCloner;

/**
 * This data is an object returned as a source from the Flow Chart or the Flow Context.
 * In general, it contains two parts, the value of the variable and is* method to determine whether
 * the variable is transient.
 */
public class FlowContextOrFlowChartVariable implements Cloneable {
    /**
     * The value of the Flow Context or Sub-FlowChart variable.
     */
    private Object variable;
    /**
     * Whether the variable is transient.
     */
    private boolean isTransient;
    
    /**
     * Get the variable.
     * @return The variable value.
     */
    public Object getVariable() {
        return this.variable;
    }
    
    /**
     * Whether the variable is transient.
     * @return true if transient, false otherwise.
     */
    public boolean isTransient() {
        return this.isTransient;
    }
    
    /**
     * A non-transient value is deep-copied so the copy shares no state. A transient value keeps
     * the same reference, since it is not expected to be copied.
     */
    public Object clone() throws CloneNotSupportedException
    {
        FlowContextOrFlowChartVariable flowContextOrFlowChartVariable = (FlowContextOrFlowChartVariable) super.clone();
        
        if(!this.isTransient) {
            flowContextOrFlowChartVariable.variable = ObjectCloner.cloneDeeplyWithTransient(this.variable);
        }

        return flowContextOrFlowChartVariable;
    }
    
    /**
     * Create the objects.
     * @param variable The value of the variable.
     * @param isTransient true if the variable is transient, false otherwise.
     */
    public FlowContextOrFlowChartVariable(Object variable, boolean isTransient) {
        this.variable = variable;
        this.isTransient = isTransient;
    }
   
}
