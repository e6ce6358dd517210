/*
 * Holds the flow chart name, key and action name given to the constructor and returns them
 * unchanged. There are no setters, so the values stay fixed after construction.
 */
package prisato;

import flux.RemoteKeyFlowContext;

public class RemoteKeyFlowContextImpl
implements RemoteKeyFlowContext
{
    private String flowChartName;
    private Object key;
    private String actionName;
    
    public String getActionName()
    {
        return actionName;
    }
    
    public String getFlowChartName()
    {
       return flowChartName;
    }
    
    public Object getKey()
    {
        return key;
    }
    
    public RemoteKeyFlowContextImpl(String flowChartName, 
        Object key,
        String actionName)
    {
        this.flowChartName = flowChartName;
        this.key = key;
        this.actionName = actionName;
    }
    
}
