/*
 * Implements RunHistoryInterface with event methods that do nothing and getters that return null,
 * so it can stand in wherever no run history is recorded.
 */
package prisato.core;

import prisato.store.sql.RunAverageTable;

public class RunHistoryNullObject implements RunHistoryInterface
{     
    //implementation of run history interface methods
    public void enterTriggerCrossed(String triggerName, long millis){}
    
    public void enterAndStartActionCrossed(String actionName, long millis){}
    
    public void startTriggerCrossed(String actionName, long millis){}
    
    public void exitActionOrTriggerCrossed(String actionOrTriggerName, long millis, boolean success){}
    
    public void startOfRunCrossed(long millis){}
    
    public void endOfRunCrossed(long millis){}

    public void setFinishedPrematurely(String actionName){}
    
    public void cleanUp(){}
    
    /**
     * Callers get null keys and a null average, the same values a RunHistoryMessageThread holds
     * before any request has returned.
     */
    public Long getFlowChartRunPk() { return null; }
    public Long getActionHistoryPk() { return null;}  
    
    public RunAverageTable.Result getRunAverageResult() { return null; }
}
