package flux;

import flux.audittrail.AuditTrailIterator;
import flux.logging.Level;
import flux.logging.LogIterator;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
    This interface defines engine queries whose results
    are returned through iterators and values.
*/
public interface NonStreamable extends AbstractNonStreamable
{
    /**
        This method returns an {@link ForecastIterator} object
        that provides access to a list of trigger
        firing predictions over the given time window.
        @param triggerName the trigger name.
        @param startDate the <CODE>Date</CODE> at which to
               start forecasting.
        @param endDate the <CODE>Date</CODE> at which to
               stop forecasting.
        @return a {@link ForecastIterator} object.
    */
    public ForecastIterator forecast(String triggerName, Date startDate,
                                     Date endDate) throws EngineException, RemoteException;

    /**
        Gets all known {@link FlowChart} instances. Use this method
        with caution. It can be very slow and resource intensive
        for servers with exceptionally high processing loads.
        @return a {@link FlowChartIterator} object.
    */
    public FlowChartIterator get() throws EngineException, RemoteException;

    /**
        This method returns the history of all actions
        executed for the given action name and flowchart
        name.
        @param flowChartName the flowchart name.
        @param actionName the action name.
        @return a {@link ActionHistoryIterator} object.
    */
    public ActionHistoryIterator getActionHistory(String flowChartName,
                                         String actionName) throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the history of all actions
        executed for the given flowchart name
        between the given dates.
        @param flowChartName the flowchart name.
        @param startDate the earliest date.
        @param endDate the latest date.
        @return a {@link ActionHistoryIterator} object.
    */
    public ActionHistoryIterator getActionHistory(String flowChartName,
                                         Date startDate,
                                         Date endDate) throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the history of all actions
        executed for the given action name and flowchart
        name between the given dates.
        @param flowChartName the flowchart name.
        @param actionName the action name.
        @param startDate the earliest date.
        @param endDate the latest date.
        @return a {@link ActionHistoryIterator} object.
    */
    public ActionHistoryIterator getActionHistory(String flowChartName,
                                         String actionName,
                                         Date startDate,
                                         Date endDate) throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the average number of
        milliseconds it has taken all runs of the
        given flowchart name to complete.
        @param flowChartName the flowchart name.
        @return a <CODE>long</CODE> indicating the number
                of milliseconds.
    */
    public long getAverageRuntime(String flowChartName)
     throws IllegalArgumentException, EngineException, RemoteException;
    
    /**
        This method returns the average number of
        milliseconds it has taken all runs of the
        given flowchart name to complete within
        the window specified by the given start
        and end date.
        @param flowChartName the flowchart name.
        @param startDate the earliest date to check.
        @param endDate the ending date to check.
        @return a <CODE>long</CODE> indicating the number
                of milliseconds.
    */
    public long getAverageRuntime(String flowChartName,
                                  Date startDate, Date endDate)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the average number of
        milliseconds the given action name within
        the given flowchart name has taken over all runs
        of the given flowchart.
        @param actionName the action name.
        @param flowChartName the flowchart name.
    */
    public long getAverageRuntimeForAction(String flowChartName,
                                           String actionName)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the average number of
        milliseconds the given action name of the given
        flowchart name has taken over all runs of the
        given flowchart.
        @param actionName the action name.
        @param flowChartName the flowchart name.
        @param startDate the start date.
        @param endDate the end date
    */
    public long getAverageRuntimeForAction(String flowChartName,
                                           String actionName,
                                           Date startDate, Date endDate)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the average number of
        milliseconds the given trigger name of the given
        flowchart name has taken to fire.
        @param flowChartName the flowchart name.
        @param triggerName the trigger name.
    */
    public long getAverageWaitTimeForTrigger(String flowChartName,
                                             String triggerName)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the average number of
        milliseconds the given trigger name of the given
        flowchart name has taken to fire over the
        given start date to end date window.
        @param flowChartName the flowchart name.
        @param triggerName the trigger name.
        @param startDate the earliest date to check.
        @param endDate the ending date to check.
    */
    public long getAverageWaitTimeForTrigger(String flowChartName,
                                             String triggerName,
                                             Date startDate, Date endDate)
     throws IllegalArgumentException, EngineException, RemoteException;
    
    /**
       Gets all known {@link FlowChart} instances that
       match the given flow chart name and state. Use
       this method with caution. It can be very
       slow and resource intensive for servers with
       exceptionally high processing loads.
       @param flowChartName the flowchart name.
       @param superState the SuperState.
       @param subState the SubState.
       @return a {@link FlowChartIterator} object.
    */
    public FlowChartIterator getByState(String flowChartName,
                                        SuperState superState,
                                        SubState subState)
     throws EngineException, RemoteException;

    /**
        Returns the percentage of CPU capacity being
        utilized on the host running the engine.
        @return a <CODE>float</CODE> indicating the
                percentage use of the engine host's CPU.
    */
    public float getCpuUsage() throws EngineException, RemoteException;
    
    /**
        Returns a {@link FlowChartElementIterator} object
        containing all known instances of the given FlowChart
        name.
        @param flowChartName the flowchart name.
        @return a {@link FlowChartElementIterator} object
    */
    public FlowChartElementIterator getFlowChartElements(String flowChartName)
     throws EngineException, RemoteException;

    /**
        Returns a {@link FlowChartElementIterator} object
        containing the instances of the
        given super and subtate.
        @param flowChartName the flowchart name.
        @param superState the super state.
        @param subState the sub state.
        @return a {@link FlowChartElementIterator} object
    */
    public FlowChartElementIterator getFlowChartElements(String flowChartName, SuperState superState,
                                                SubState subState) throws EngineException, RemoteException;
    
    /**
        This method returns the modules which match
        the given <CODE>superState</CODE> and
        <CODE>subStates</CODE> and
        <CODE>actionName</CODE> parameters.
    */
    public FlowChartElementIterator getFlowChartElements(String flowChartName,
                                       SuperState superState,
                                       Set subStates,
                                       String actionName)
     throws IllegalArgumentException, EngineException, RemoteException;
     
    /**
        This method returns the modules which match
        the given <CODE>superState</CODE> and
        <CODE>subState</CODE> and
        <CODE>actionName</CODE> parameters.
    */
    public FlowChartElementIterator getFlowChartElements(String flowChartName,
                                                         SuperState superState,
                                                         SubState subState,
                                                         String actionName)
     throws IllegalArgumentException, EngineException, RemoteException;
     

    /**
     * Returns the flowchart instances whose name matches flowChartName, as a remote iterator. The
     * iterator should be closed when done.
     */
    public FlowChartIterator getFlowCharts(String flowChartName)
     throws EngineException, RemoteException;

    /**
        Returns the amount of free physical memory
        available on the host running the engine.
        @return a <CODE>long</CODE> indicating the
                amount of free RAM in bytes.
    */
    public long getFreePhysicalMemory()
     throws EngineException, RemoteException;

    /**
     * The value is a long, and all remote calls on this interface may fail with RemoteException as
     * well as EngineException.
     */
    public long getFreeVirtualMemory() throws EngineException, RemoteException;

    /**
     * The returned List is untyped, so callers must cast its elements.
     */
    public List getLocallyFiringFlowCharts()
     throws EngineException, RemoteException;

    /**
        This method returns the largest number of
        milliseconds it has taken any single run
        of the given flowchart name to complete.
        @param flowChartName the flowchart name.
        @return a <CODE>long</CODE> indicating the number
                of milliseconds of the longest runtime of
                all flows.
    */
    public long getLongestRuntime(String flowChartName)
     throws IllegalArgumentException, EngineException, RemoteException;


    /**
        This method returns the largest number of milliseconds it has taken any single run of the given
        flowchart name to complete within the window specified by the given start and end date.
        @param fromStartDate the earliest date to check.
        @param withinEndDate the ending date to check.
        @param flowChartName the flowchart name.
        @return a <CODE>long</CODE> indicating the number 
                of milliseconds of the longest runtime of all flows.
    */
    public long getLongestRuntime(String flowChartName, Date fromStartDate, Date withinEndDate)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the largest number of
        milliseconds the given action name within
        the given flowchart name has taken over all
        runs of the given flowchart name.
        @param actionName the action name.
        @param flowChartName the flowchart name.
        @return a <CODE>long</CODE> indicating the number
                of milliseconds.
    */
    public long getLongestRuntimeForAction(String flowChartName, String actionName)
     throws IllegalArgumentException, EngineException, RemoteException;


    /**
        This method returns the largest number of
        milliseconds the given action name within
        the given flowchart name has taken over all
        runs of the given flowchart name.
        @param actionName the action name.
        @param flowChartName the flowchart name.
        @param startDate the earliest date to check.
        @param endDate the ending date to check.
        @return a <CODE>long</CODE> indicating the number
                of milliseconds.
    */
    public long getLongestRuntimeForAction(String flowChartName,
                                           String actionName,
                                           Date startDate,
                                           Date endDate)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the total number of <B>running</B>
        instances of the given flow chart name.
        @param flowChartName the flowchart name.
        @return a <CODE>long</CODE> indicating the total
                number of open runs.
    */
    public long getOpenRunCount(String flowChartName)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the total number of <B>running</B>
        instances of the given flow chart name between the given
        start and end dates.
        @param startDate the earliest date to check.
        @param endDate the ending date to check.
        @param flowChartName the flowchart name.
        @return a <CODE>long</CODE> indicating the total
                number of open runs.
    */
    public long getOpenRunCount(String flowChartName,
                                Date startDate, Date endDate)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the total number of times the
        given flow chart name has been run.
        @param flowChartName the flowchart name.
        @return a <CODE>long</CODE> indicating the total
                number of runs.
    */
    public long getRunCount(String flowChartName)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the total number of times the
        given flow chart name has been run between the
        given start and end dates.
        @param flowChartName the flowchart name.
        @param startDate the starting date.
        @param endDate the ending date.
        @return a <CODE>long</CODE> indicating the total
                number of runs.
    */
    public long getRunCount(String flowChartName,
                                   Date startDate, Date endDate)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the history of all runs
        executed for the given flow chart name.
        @param flowChartName the flowchart name.
        @param startDate the earliest date.
        @param endDate the latest date.
        @return a {@link FlowChartRunIterator} object.
    */
    public FlowChartRunIterator getRuns(String flowChartName, Date startDate,
                                        Date endDate)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        Returns the total amount of ram present
        on the host running the engine.
        @return a <CODE>long</CODE> indicating the
                total amount of RAM in bytes.
    */
    public long getTotalPhysicalMemory()
     throws EngineException, RemoteException;

    /**
     * Pairs with getFreeVirtualMemory(). Both values are longs from the engine host, not from the
     * caller's JVM.
     */
    public long getTotalVirtualMemory() throws EngineException, RemoteException;

    /**
        This method returns the total number of
        runs of the given flow chart name that
        never reached a successful termination.
        @param flowChartName the flowchart name.
        @return a <CODE>long</CODE> indicating the total
                number of flowcharts that have failed.
    */
    public long getUnsuccessfulRunCount(String flowChartName)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method returns the total number of
        runs of the given flow chart name that
        never reached a successful termination.
        @param flowChartName the flowchart name.
        @param startDate the starting date.
        @param endDate the ending date.
        @return a <CODE>long</CODE> indicating the total
                number of flowcharts that have failed.
    */
    public long getUnsuccessfulRunCount(String flowChartName,
                                        Date startDate, Date endDate)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method allows filtering based on these parameters:
        @param flowChartName The name of the flow chart to query, 
        @param startDate The earliest date.
        @param endDate The latest date.
        @param eventTypes A set of audit trail event types.
        @param source The source Java class that generated the entry.
        @return a {@link AuditTrailIterator} object.
    */
    public AuditTrailIterator scanAuditTrail(String flowChartName,
                                             Date startDate, Date endDate,
                                             Set eventTypes, String source)
     throws IllegalArgumentException, EngineException, RemoteException;
    
    /**
        This method allows filtering based on these parameters:
        @param flowChartName The name of the flow chart to query, 
        @param startDate The earliest date.
        @param endDate The latest date.
        @param eventTypes A set of audit trail event types.
        @param flowContextGroupName user group name.
        @param source The source Java class that generated the entry.
        @return a {@link AuditTrailIterator} object.
    */
    public AuditTrailIterator scanAuditTrailByGroup(String flowChartName,
                                                    Date startDate, Date endDate,
                                                    Set eventTypes, String flowContextGroupName,
                                                    String source)
     throws IllegalArgumentException, EngineException, RemoteException;
    
    /**
        This method allows filtering based on these parameters:
        @param flowChartName The name of the flow chart to query, 
        @param startDate The earliest date.
        @param endDate The latest date.
        @param eventTypes A set of audit trail event types.
        @param flowContextUserName user name.
        @param source The source Java class that generated the entry.
        @return a {@link AuditTrailIterator} object.
    */
    public AuditTrailIterator scanAuditTrailByUser(String flowChartName,
                                                   Date startDate, Date endDate,
                                                   Set eventTypes, String flowContextUserName,
                                                   String source)
     throws IllegalArgumentException, EngineException, RemoteException;

    /**
        This method allows filtering based on these parameters:
        @param flowChartName The name of the flow chart to query, 
        @param startDate The earliest date.
        @param endDate The latest date.
        @param level The Logger logging severity level.
        @param actionName The name of the action within
               the flow chart name to query.
        @param message The log message filter.
        @param source The source Java class that generated the entry.
        @return a {@link LogIterator} object.
    */
    public LogIterator scanLogs(String flowChartName,
                                Date startDate, Date endDate,
                                Level level, String actionName,
                                String message,
                                String source)
     throws IllegalArgumentException, EngineException, RemoteException;
    
    /**
        This method allows filtering based on these parameters:
        @param flowChartName The name of the flow chart to query, 
        @param startDate The earliest date.
        @param endDate The latest date.
        @param level The Logger logging severity level.
        @param actionName The name of the action within
               the flow chart name to query.
        @param message The log message filter.
        @param flowContextGroupName user group name.
        @param source The source Java class that generated the entry.
        @return a {@link LogIterator} object.
    */
    public LogIterator scanLogsByGroup(String flowChartName,
                                       Date startDate, Date endDate,
                                       Level level, String actionName,
                                       String message,
                                       String flowContextGroupName,
                                       String source)
     throws IllegalArgumentException, EngineException, RemoteException;
    
    /**
        This method allows filtering based on these parameters:
        @param flowChartName The name of the flow chart to query, 
        @param startDate The earliest date.
        @param endDate The latest date.
        @param level The Logger logging severity level.
        @param actionName The name of the action within
               the flow chart name to query.
        @param message The log message filter.
        @param flowContextUserName user name.
        @param source the source Java class that generated the entry.
        @return a {@link LogIterator} object.
    */
    public LogIterator scanLogsByUser(String flowChartName,
                                      Date startDate, Date endDate,
                                      Level level, String actionName,
                                      String message,
                                      String flowContextUserName, String source)
     throws IllegalArgumentException, EngineException, RemoteException;

}
