package flux;

import flux.transform.TransformFactory;
import flux.messaging.MessagingFactory;
import flux.file.FileFactory;
import flux.bpm.BusinessProcessManagementFactory;
import flux.bpm.BpmFactory;
import flux.j2ee.J2eeFactory;
import flux.exceptionhandling.ExceptionHandlingFactory;
import flux.messaging.RuntimeMessageDefinition;
import flux.notification.NotificationFactory;
import flux.runtimedatamap.ActionPropertyTarget;
import flux.runtimedatamap.FlowChartSource;
import flux.runtimedatamap.FlowChartTarget;
import flux.runtimedatamap.FlowContextSource;
import flux.runtimedatamap.FlowContextTarget;
import flux.runtimedatamap.RuntimeConfigurationSource;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
    A flowchart is a set of {@link Action actions} joined by
    {@link Flow flows}. It is built with the make methods here,
    put into the {@link Engine} and run there, starting at its
    start actions, until it ends. Each run follows its own
    {@link FlowContext}.
*/
public interface FlowChart extends Action
{
    /**
        Returns the name with group.
    */
    public String getNameWithGroup();

    /**
        Sets the name with group.
    */
    public void setNameWithGroup(String nameWithGroup);

    /**
        Returns the deadline window date.
    */
    public Date getDeadlineWindowDate();

    /**
        Sets the deadline window date.
    */
    public void setDeadlineWindowDate(Date deadlineWindowDate);

    /**
        Returns the deadline status.
    */
    public int getDeadlineStatus();

    /**
        Sets the deadline status.
    */
    public void setDeadlineStatus(int deadlineStatus);

    /**
        Returns the run as user source.
    */
    public boolean getRunAsUserSource();

    /**
        Sets the run as user source.
    */
    public void setRunAsUserSource(boolean runAsUserSource);

    /**
        Makes a new sub flow chart action.
    */
    public SubFlowChartAction makeSubFlowChartAction(String name);

    /**
        Returns the listener classpath.
    */
    public String getListenerClasspath();

    /**
        Returns the actual deadline date.
    */
    public Date getActualDeadlineDate() throws EngineException;

    /**
        Returns the actual deadline window date.
    */
    public Date getActualDeadlineWindowDate() throws EngineException;

    /**
        Adds a action.
    */
    public void addAction(Action action);

    /**
        Returns the action.
    */
    public Action getAction(String name);

    /**
        Returns the actions.
    */
    public Set getActions();

    /**
        Returns all signals the flowchart raises, clears or monitors.
    */
    public Set getAllSignals();

    /**
        Returns the deadline time expression.
    */
    public String getDeadlineTimeExpression();

    /**
        Returns the deadline.
    */
    public Date getDeadline();

    /**
        Returns the deadline window.
    */
    public String getDeadlineWindow();

    /**
        Returns the final checkpoint message definition.
    */
    public RuntimeMessageDefinition getFinalCheckpointMessageDefinition();

    /**
        Returns the final checkpoint publisher name.
    */
    public String getFinalCheckpointPublisherName();


    /**
        Returns the flow context status.
    */
    public FlowContextStatus getFlowContextStatus();

    /**
        Returns the flow context statuses.
    */
    public Set getFlowContextStatuses();

    /**
        Returns the priority.
    */
    public Integer getPriority();

    /**
        Returns the pause.
    */
    public boolean getPause();

    /**
        Sets the pause.
    */
    public void setPause(boolean paused);

    /**
        Returns whether the flowchart is paused.
    */
    public boolean isPaused();



    /**
        Makes a new console action.
    */
    public ConsoleAction makeConsoleAction(String name);

    /**
        Makes a new error action.
    */
    public ErrorAction makeErrorAction(String name);

    /**
        Makes a new exception handling factory.
    */
    public ExceptionHandlingFactory makeExceptionHandlingFactory();

    /**
        Makes a new factory.
    */
    public Object makeFactory(String factoryType) throws EngineException;

    /**
        Makes a new dynamic java action.
    */
    public DynamicJavaAction makeDynamicJavaAction(String name);

    /**
        Makes a new dynamic rmi action.
    */
    public DynamicRmiAction makeDynamicRmiAction(String name);


    /**
        Makes a new flow chart source.
    */
    public FlowChartSource makeFlowChartSource(String source);

    /**
        Makes a new flow chart target.
    */
    public FlowChartTarget makeFlowChartTarget(String source);

    /**
        Makes a new for each number action.
    */
    public ForEachNumberAction makeForEachNumberAction(String name);

    /**
        Makes a new for each collection element action.
    */
    public ForEachCollectionElementAction makeForEachCollectionElementAction(String name);

    /**
        Makes a new java action.
    */
    public JavaAction makeJavaAction(String name);

    /**
        Makes a new notification factory.
    */
    public NotificationFactory makeNotificationFactory();

    /**
        Makes a new process action.
    */
    public ProcessAction makeProcessAction(String name);

    /**
        Makes a new rmi action.
    */
    public RmiAction makeRmiAction(String name);


    /**
        Makes a new manual trigger.
    */
    public ManualTrigger makeManualTrigger(String name);

    /**
        Makes a new null action.
    */
    public NullAction makeNullAction(String name);

    /**
        Makes a trigger that fires at the times of a time expression.
    */
    public TimerTrigger makeTimerTrigger(String name);

    /**
        Makes a trigger that waits for the delay of a time expression.
    */
    public DelayTrigger makeDelayTrigger(String name);


    /**
     * Pauses the flowchart.
     */
    public void pause();

    /**
     * Resumes the flowchart.
     */
    public void resume();

    /**
        Sets the deadline.
    */
    public void setDeadline(String timeExpression) throws EngineException;

    /**
        Sets the deadline.
    */
    public void setDeadline(Date deadlineDate) throws EngineException;

    /**
        Sets the deadline window.
    */
    public void setDeadlineWindow(String timeExpression);

    /**
        Sets the listener classpath.
    */
    public void setListenerClasspath(String classpath);

    /**
        Sets the flow context statuses.
    */
    public void setFlowContextStatuses(Set flowContextStatuses);

    /**
        Sets the name without checking for dollar sign.
    */
    public void setNameWithoutCheckingForDollarSign(String name);

    /**
        Returns the run as user.
    */
    public String getRunAsUser();

    /**
        Sets the run as user.
    */
    public void setRunAsUser(String runAsUser);

    /**
        Makes a new decision.
    */
    public Decision makeDecision(String name);

    /**
        Makes a new join.
    */
    public Join makeJoin(String name);

    /**
        Makes a new split.
    */
    public Split makeSplit(String name);

    /**
        Checks that this object is set up correctly.
    */
    public SortedMap verifyAll();

    /**
        Checks that this object is set up correctly.
    */
    public SortedMap verifyAllOnClient();

    /**
        Makes a new action property target.
    */
    public ActionPropertyTarget makeActionPropertyTarget(String name);

    /**
        Makes a new runtime configuration source.
    */
    public RuntimeConfigurationSource makeRuntimeConfigurationSource(String name);

    /**
        Makes a new flow context source.
    */
    public FlowContextSource makeFlowContextSource(String name);

    /**
        Makes a new flow context target.
    */
    public FlowContextTarget makeFlowContextTarget(String name);

    /**
        Sets the final checkpoint publisher name.
    */
    public void setFinalCheckpointPublisherName(String publisher);

    /**
        Adds a start error handler action.
    */
    public void addStartErrorHandlerAction(Action startErrorHandlerAction);

    /**
        Removes the action.
    */
    public boolean removeAction(String name);

    /**
        Sets the priority.
    */
    public void setPriority(Integer priority);

    /**
        Sets the runtime listener classpath.
    */
    public void setRuntimeListenerClasspath(String listenerClasses);

    /**
        Sets the listener class loader enabled.
    */
    public void setListenerClassLoaderEnabled(boolean enabled);

    /**
        Sets the checkpoint message published through the named
        publisher when the flowchart ends.
    */
    public void setFinalCheckpoint(String publisherName, RuntimeMessageDefinition messageDefinition);

    /**
        Makes a new bpm factory.
    */
    public BpmFactory makeBpmFactory();

    /**
        Makes a new business process management factory.
    */
    public BusinessProcessManagementFactory makeBusinessProcessManagementFactory();


    /**
        Makes a new j2ee factory.
    */
    public J2eeFactory makeJ2eeFactory();



    /**
        Returns a deep copy of this flowchart.
    */
    public Object clone() throws CloneNotSupportedException;
    /**
        Makes a new web service.
    */
    public WebServiceAction makeWebService(String name);

    /**
        Makes a new messaging factory.
    */
    public MessagingFactory makeMessagingFactory();

    /**
        Makes a new file factory.
    */
    public FileFactory makeFileFactory();

    /**
        Makes a new transform factory.
    */
    public TransformFactory makeTransformFactory();

}
