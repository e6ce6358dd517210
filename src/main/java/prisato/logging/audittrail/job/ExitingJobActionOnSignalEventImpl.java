/*
 * Event marking an action's exit because signals were raised. It keeps the raised signals and
 * renders EXITING_ACTION_ON_SIGNAL_EVENT through the parent with the display name and the name, so
 * the signals themselves do not appear in the text.
 */
package prisato.logging.audittrail.job;

import flux.FlowContext;
import flux.audittrail.server.ExitingActionOnSignalEvent;

import prisato.audittrail.AuditTrailConstants;

import java.util.Set;
import java.util.TreeSet;

public class ExitingJobActionOnSignalEventImpl extends AbstractJobActionOrTriggerEvent implements ExitingActionOnSignalEvent{

  private Set signals;
  private static Class exitingActionOnSignalEventClass;


   public Set getRaisedSignals(){
     return signals;
   }


  @Override
  String getEventSpecificMessage(){
    return AuditTrailConstants.EXITING_ACTION_ON_SIGNAL_EVENT;
  }


  static Class classForName(String name){
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public ExitingJobActionOnSignalEventImpl(
    String actionOrTriggerName,
    String actionOrTriggerDisplayName,
    FlowContext flowContext,
    String transactionId,
    String engineName,
    Set signals){

    super(
      (exitingActionOnSignalEventClass != null ? exitingActionOnSignalEventClass :(exitingActionOnSignalEventClass = classForName("flux.audittrail.server.ExitingActionOnSignalEvent"))).getName(),
      actionOrTriggerName,
      actionOrTriggerDisplayName,
      flowContext,
      transactionId,
      engineName);

    // Copies the signals into a TreeSet, so later changes to the caller's set do not reach the
    // event and the signals come back in sorted order. The elements must be mutually comparable,
    // and a null set throws NullPointerException.
    this.signals = new TreeSet(signals);
  }


}
