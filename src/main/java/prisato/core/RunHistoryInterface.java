/*
 * Callbacks fired as a flow chart run crosses triggers and actions, starts and ends, plus
 * accessors for the recorded run and action history keys and the run averages.
 */
package prisato.core;

import prisato.store.sql.RunAverageTable;

/** 
 * Interface for recording and getting run history.
 */

public interface RunHistoryInterface {

    void enterTriggerCrossed(String triggerName, long actionRun);
    void enterAndStartActionCrossed(String actionName, long callingTriggerRun);
    void startTriggerCrossed(String triggerName, long actionRun);
    void exitActionOrTriggerCrossed(String name, long pk, boolean success);
    
    public void startOfRunCrossed(long flowChartRunPk);
    
    public void endOfRunCrossed(long flowChartRunPk);
    public void setFinishedPrematurely(String msg);
    
    public void cleanUp();
    
    public Long getFlowChartRunPk();
    public Long getActionHistoryPk();
    public RunAverageTable.Result getRunAverageResult();
    
}
