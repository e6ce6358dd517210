/*
 * Static helpers that turn engine calls and job steps into audit-trail events and hand each one to
 * a Loggers instance. Client calls go through a CallData: auditCallStart builds or takes one and
 * logs an entering event, and auditCallEnd later logs a normal or an error exit from that same
 * object. Job, trigger, transaction, flow and run events are built from their arguments, and every
 * one of them passes through the private auditJob or auditJobWithTimestamp. Those two differ only
 * in whether a caller-supplied timestamp is passed on. getDisplayName supplies a readable name for
 * an action or trigger class.
 */
package prisato.logging.audittrail;

import flux.FlowContext;
import flux.SubState;
import flux.audittrail.client.AbstractCallEvent;
import flux.audittrail.client.EnteringCallEvent;
import flux.audittrail.client.PublishingMessageCallEvent;
import flux.audittrail.server.AbstractServerEvent;
import flux.messaging.Message;
import flux.messaging.Publisher;

import prisato.FlowContextImpl;
import prisato.enginecommands.Command;
import prisato.logging.Loggers;
import prisato.logging.audittrail.client.CallData;
import prisato.logging.audittrail.client.PublishingMessageCallEventImpl;
import prisato.logging.audittrail.job.EndingRunEventImpl;
import prisato.logging.audittrail.job.EnteringJobActionEventImpl;
import prisato.logging.audittrail.job.EnteringJobTriggerEventImpl;
import prisato.logging.audittrail.job.ExecutingActionEventImpl;
import prisato.logging.audittrail.job.ExitingJobActionEventImpl;
import prisato.logging.audittrail.job.ExitingJobActionOnSignalEventImpl;
import prisato.logging.audittrail.job.ExitingJobActionOnTimeoutEventImpl;
import prisato.logging.audittrail.job.ExitingJobActionWithErrorEventImpl;
import prisato.logging.audittrail.job.ExitingJobTriggerEventImpl;
import prisato.logging.audittrail.job.ExitingJobTriggerWithErrorEventImpl;
import prisato.logging.audittrail.job.ExitingJobTriggerWithoutFiringEventImpl;
import prisato.logging.audittrail.job.FinishingJobEventImpl;
import prisato.logging.audittrail.job.FinishingJobExecutionFlowEventImpl;
import prisato.logging.audittrail.job.JobActionTimeoutEventImpl;
import prisato.logging.audittrail.job.PublishingMessageJobEventImpl;
import prisato.logging.audittrail.job.StartingJobExecutionFlowEventImpl;
import prisato.logging.audittrail.job.StartingRunEventImpl;
import prisato.logging.audittrail.job.StoppingExecutionFlowEventImpl;
import prisato.logging.audittrail.job.TransactionCommittedEventImpl;
import prisato.logging.audittrail.job.TransactionRolledBackEventImpl;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.util.Set;

public class AuditTrailUtils {

  /**
   * Copies the method name, arguments, parameter types, result type and user name out of the
   * command. Only the transaction id and engine name come from the caller.
   */
  public static CallData makeCallData(Command command, String transactionId, String engineName) {
    return makeCallData(command.getMethodName(), command.getArguments(), command.getTypes(), command.getResultType(), transactionId, engineName, command.getUserName());
  }
  public static CallData makeCallData(String methodName, Object[] args, Class[] types, Class returnType, String transactionId, String engineName, String username) {
    return new CallData(methodName, args, types, returnType, transactionId, engineName, username);
  }
  /**
   * Builds the CallData and logs the entering event at once, then returns that CallData. The
   * caller keeps it and hands the same object to auditCallEnd, so the start and end events
   * describe one call.
   */
  public static CallData auditCallStart(Loggers aLogger, String methodName, Object[] args, Class[] types, Class resultType,
    String transactionId, String engineName, String username) {
    CallData data = new CallData(methodName, args, types, resultType, transactionId, engineName, username);
    auditCallStart(aLogger, data);
    return data;
  }
  public static void auditCallStart(Loggers loggers, CallData data) {
    EnteringCallEvent start = AuditTrailEventFactory.makeCallEnteredEvent(data);
    // The (Long)null cast picks the audit overload that takes a run-history key. Call events are
    // logged with no run-history key and a null final argument, under the namespace held in the
    // CallData.
    loggers.audit(start, data.getNamespace(), (Long)null, null);
  }
  public static void auditPublishingMessageCall(Loggers loggers, CallData data, Publisher publisher, Message message) {
    PublishingMessageCallEvent publish = new PublishingMessageCallEventImpl(data, publisher, message);
    // Unlike the start and end events, this uses the single-argument audit overload, so no
    // namespace or run-history key is passed here.
    loggers.audit(publish);    
  }
  /**
   * Chooses the exit event from the state of data when this is called. Any non-null exception, for
   * example one recorded after the call threw, gives an exited-with-error event; otherwise a plain
   * exited event is logged.
   */
  public static void auditCallEnd(Loggers loggers, CallData data) {
    AbstractCallEvent endCall = null;
    if (data.getException() != null) {
      endCall = AuditTrailEventFactory.makeCallExitedWithError(data);
    } else {
      endCall = AuditTrailEventFactory.makeCallExitedEvent(data);
    }
    loggers.audit(endCall, data.getNamespace(), (Long)null, null);
  }
  
  /**
   * The job helpers that follow all build one server event from their arguments and log it under
   * the given namespace. Only the entering and exiting action and trigger events forward
   * fkRunHistoryPk; the others always pass null.
   */
  public static void auditEnteringJobAction(Loggers aLogger, String namespace, String actionName, String actionDisplayName,
    FlowContext flowContext, String transactionId, String engineName, Long fkRunHistoryPk) {
    auditJob(aLogger, namespace, new EnteringJobActionEventImpl(actionName, actionDisplayName, flowContext, transactionId, engineName), fkRunHistoryPk);
  }
  public static void auditEnteringJobTrigger(Loggers aLogger, String namespace, String triggerName, String triggerDisplayName,
    FlowContext flowContext, String transactionId, String engineName, Long fkRunHistoryPk) {
    auditJob(aLogger, namespace, new EnteringJobTriggerEventImpl(triggerName, triggerDisplayName, flowContext, transactionId, engineName), fkRunHistoryPk);
  }
  /**
   * The stop sub-state and the name of the stop action go first to the event constructor, ahead of
   * the action or trigger whose flow is stopping. No run-history key is attached.
   */
  public static void auditStoppingExecutionFlow(Loggers aLogger, String namespace, String actionOrTriggerName,
    String actionOrTriggerDisplayName, FlowContext flowContext, String transactionId, String engineName, String stopActionName, SubState stopSubState) {
    auditJob(aLogger, namespace, new StoppingExecutionFlowEventImpl(stopSubState, stopActionName, actionOrTriggerName, actionOrTriggerDisplayName, flowContext,
      transactionId, engineName), null);

  }
  public static void auditExecutingAction(Loggers aLogger, String namespace, String actionName, String actionDisplayName,
    String message, FlowContext flowContext) {
    // The event is logged only when the context is a prisato.FlowContextImpl. Any other
    // FlowContext implementation returns without logging anything and without an error.
    if (flowContext instanceof prisato.FlowContextImpl) {
      auditJob(aLogger, namespace, new ExecutingActionEventImpl(message, actionName, actionDisplayName, flowContext), null);
    }
  }
  public static void auditExitingJobAction(Loggers aLogger, String namespace, String actionName, String actionDisplayName, FlowContext flowContext,
    String transactionId, String engineName, Object result, Long fkRunHistoryPk) {
    auditJob(aLogger, namespace, new ExitingJobActionEventImpl(actionName, actionDisplayName, flowContext, transactionId, engineName, result), fkRunHistoryPk);
  }
  public static void auditExitingJobTrigger(Loggers aLogger, String namespace, String triggerName, String triggerDisplayName, FlowContext flowContext,
    String transactionId, String engineName, Object result, Long fkRunHistoryPk) {
    auditJob(aLogger, namespace, new ExitingJobTriggerEventImpl(triggerName, triggerDisplayName, flowContext, transactionId, engineName, result), fkRunHistoryPk);
  }
  public static void auditExitingJobTriggerWithoutFiring(Loggers aLogger, String namespace, String triggerName, String triggerDisplayName, FlowContext flowContext,
    String transactionId, String engineName, Long fkRunHistoryPk) {
    auditJob(aLogger, namespace, new ExitingJobTriggerWithoutFiringEventImpl(triggerName, triggerDisplayName, flowContext, transactionId, engineName), fkRunHistoryPk);
  }
  public static void auditExitingJobActionWithError(Loggers aLogger, String namespace, String actionName, String actionDisplayName,
    FlowContext flowContext, String transactionId, String engineName, Throwable throwable, Long fkRunHistoryPk) {
    auditJob(aLogger, namespace, new ExitingJobActionWithErrorEventImpl(actionName, actionDisplayName, flowContext, transactionId, engineName, throwable), fkRunHistoryPk);
  }
  public static void auditExitingJobTriggerWithError(Loggers aLogger, String namespace, String triggerName, String triggerDisplayName,
    FlowContext flowContext, String transactionId, String engineName, Throwable throwable, Long fkRunHistoryPk) {
    auditJob(aLogger, namespace, new ExitingJobTriggerWithErrorEventImpl(triggerName, triggerDisplayName, flowContext, transactionId, engineName, throwable), fkRunHistoryPk);
  }
  public static void auditFinishingJob(Loggers aLogger, String namespace, FlowContext flowContext, String transactionId, String engineName) {
    auditJob(aLogger, namespace, new FinishingJobEventImpl(flowContext, transactionId, engineName), null);
  }
  public static void auditTransactionRolledBacked(Loggers aLogger, String namespace, FlowContext flowContext, String transactionId, String engineName) {
    auditJob(aLogger, namespace, new TransactionRolledBackEventImpl(flowContext, transactionId, engineName), null);
  }
  public static void auditTransactionCommitted(Loggers aLogger, String namespace, FlowContext flowContext, String transactionId, String engineName) {
    auditJob(aLogger, namespace, new TransactionCommittedEventImpl(flowContext, transactionId, engineName), null);
  }
  public static void auditStartingJobExecutionFlow(Loggers aLogger, String namespace, FlowContext flowContext, String transactionId, String engineName) {
    auditJob(aLogger, namespace, new StartingJobExecutionFlowEventImpl(flowContext, transactionId, engineName), null);
  }
  public static void auditFinishingJobExecutionFlow(Loggers aLogger, String namespace, FlowContext flowContext, String transactionId, String engineName) {
    auditJob(aLogger, namespace, new FinishingJobExecutionFlowEventImpl(flowContext, transactionId, engineName), null);
  }
  public static void auditPublishingMessageJob(Loggers aLogger, String namespace, String actionOrTriggerName,
    String actionOrTriggerDisplayName, FlowContext flowContext, String transactionId, String engineName, Publisher publisher, Message message) {
    auditJob(aLogger, namespace, new PublishingMessageJobEventImpl(actionOrTriggerName, actionOrTriggerDisplayName, flowContext, transactionId, engineName, publisher, message), null);
  }
  /**
   * timeoutDuration is a primitive long handed straight to the event. This event carries no
   * run-history key, unlike the exit-on-timeout event below.
   */
  public static void auditJobActionTimeoutEvent(Loggers aLogger, String namespace, String actionName, String actionDisplayName,
    FlowContext flowContext, String transactionId, String engineName, long timeoutDuration) {
    auditJob(aLogger, namespace, new JobActionTimeoutEventImpl(actionName, actionDisplayName, flowContext, transactionId, engineName, timeoutDuration), null);
  }
  public static void auditExitingJobActionOnTimeoutEvent(Loggers aLogger, String namespace, String actionName, String actionDisplayName,
    FlowContext flowContext, String transactionId, String engineName, Set signals, Long fkRunHistoryPk) {
    auditJob(aLogger, namespace, new ExitingJobActionOnTimeoutEventImpl(actionName, actionDisplayName, flowContext, transactionId, engineName, signals), fkRunHistoryPk);
  }
  /**
   * This overload requires a FlowContextImpl, while the timeout variant above accepts any
   * FlowContext.
   */
  public static void auditExitingJobActionOnSignalEvent(Loggers aLogger, String namespace, String actionName, String actionDisplayName,
    FlowContextImpl flowContext, String transactionId, String engineName, Set signals, Long fkRunHistoryPk) {
    auditJob(aLogger, namespace, new ExitingJobActionOnSignalEventImpl(actionName, actionDisplayName, flowContext, transactionId, engineName, signals), fkRunHistoryPk);
  }
  
  /**
   * Run start and end events take an explicit timestamp from the caller instead of leaving it to
   * the logger, and they also carry the run-history key.
   */
  public static void auditStartOfRun(Loggers aLogger, String namespace, long timestamp, String actionName,String actionDisplayName, FlowContextImpl flowContext, String transactionId, String engineName, Long fkRunHistoryPk) {
    auditJobWithTimestamp(aLogger, namespace, timestamp, fkRunHistoryPk, new StartingRunEventImpl(actionName, actionDisplayName, flowContext, transactionId, engineName));
  }
  public static void auditEndOfRun(Loggers aLogger, String namespace, long timestamp, String actionName,String actionDisplayName, FlowContextImpl flowContext, String transactionId, String engineName, Long fkRunHistoryPk) {
    auditJobWithTimestamp(aLogger, namespace, timestamp, fkRunHistoryPk, new EndingRunEventImpl(actionName, actionDisplayName, flowContext, transactionId, engineName));
  }
  /**
   * Same as auditJob, but the timestamp sits between the namespace and the run-history key in the
   * audit call, which selects a different Loggers overload.
   */
  private final static void auditJobWithTimestamp(Loggers loggers, String namespace, long timestamp, Long fkRunHistoryPk, AbstractServerEvent event) {
    loggers.audit(event, namespace, timestamp, fkRunHistoryPk, null);
  }
  /**
   * This is the common sink for the job events. The trailing argument is always null here.
   */
  private final static void auditJob(Loggers loggers, String namespace, AbstractServerEvent event, Long fkRunHistoryPk) {
    loggers.audit(event, namespace, fkRunHistoryPk, null);
  }
  /**
   * Returns the bean display name of the class. If introspection fails, it returns the fixed word
   * "trigger" or "action", chosen by isTrigger.
   */
  public static String getDisplayName(Class actionClass, boolean isTrigger) {
    try {
      // With no BeanInfo that sets a display name, java.beans reports the class's short name. For
      // example, a class a.b.MyAction would yield "MyAction".
      return Introspector.getBeanInfo(actionClass).getBeanDescriptor().getDisplayName();
    } catch (IntrospectionException e) {
      // fall back to a generic name below
    }

    // This is reached only after an IntrospectionException, because a successful lookup has
    // already returned.
    if (isTrigger)
      return "trigger";
    else
      return "action";
  }
}
