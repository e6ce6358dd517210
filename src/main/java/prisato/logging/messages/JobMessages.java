package prisato.logging.messages;

import flux.Action;
import flux.Condition;
import flux.EngineHelper;
import flux.Trigger;

import prisato.EngineHelperImpl;
import prisato.dev.ActionDev;
import prisato.dev.TriggerDev;

import java.util.Date;

public class JobMessages {
    /**
     * Gives a short tag for the job: flowChartPk 42 yields "Job 42".
     */
    public static String executeJobNdc(long flowChartPk) {
        return new StringBuffer("Job ").append(flowChartPk).toString();
    }

    public static String jobDeleteFinishedJob() {
        return "Delete finished job.";
    }

    public static String jobDeleted() {
        return "Job has been deleted.";
    }

    public static String unregisterThread() {
        return "Unregister execution thread.";
    }

    public static String createFlowContext() {
        return "Create flow context.";
    }

    public static String findInitialAction() {
        return "Find the initial action.";
    }

    /**
     * A null name is appended as the text "null", as with every String argument passed to
     * StringBuffer.append.
     */
    public static String initialAction(String name) {
        return new StringBuffer().append("Initial action is ").append(name).append(".").toString();
    }

    public static String stopOnTrigger(String name) {
        return new StringBuffer().append("Stop for trigger ").append(name).append(".").toString();
    }

    public static String quit() {
        return "Stop execution.";
    }

    /**
     * The four transactionBreak messages differ only in the cause they name: the flag, a trigger,
     * the end of the job, or a join.
     */
    public static String transactionBreak() {
        return "Transaction break because transactionBreak is true.";
    }

    public static String transactionBreakTrigger() {
        return "Transaction break because the next action is a trigger.";
    }

    public static String transactionBreakNullActions() {
        return "Transaction break because the end of the job has been reached.";
    }

    public static String transactionBreakForJoin() {
        return "Transaction break because the next action is a join.";
    }

    public static String errorHandlerFailed() {
        return "The error handler failed to execute.";
    }

    /**
     * Reads getName from the action, so a null action throws NullPointerException.
     */
    public static String executeAction(Action currentAction) {
        return new StringBuffer().append("Execute action ").append(currentAction.getName()).append(".").toString();
    }

    /**
     * Same form as executeAction but with the word trigger; the argument is still typed as an
     * Action.
     */
    public static String executeTrigger(Action currentAction) {
        return new StringBuffer().append("Execute trigger ").append(currentAction.getName()).append(".").toString();
    }

    public static String interrupted() {
        return "Job has been interrupted. Prepare to stop.";
    }

    /**
     * Shows the condition's expression text, not the condition object itself.
     */
    public static String evaluatingCondition(Condition condition) {
        return new StringBuffer("Evaluating condition: ").append(condition.getExpression()).toString();
    }

    public static String lookingForErrorAction() {
        return "Looking for error flow.";
    }

    public static String lookingForNextAction() {
        return "Looking for the next action to execute.";
    }

    /**
     * This first message covers the null case: appending a null Action prints "null", giving "Next
     * action is null.".
     */
    public static String nextAction(Action targetAction) {
        String logMessage = new StringBuffer().append("Next action is ").append(targetAction).append(".").toString();

        // For a real action the message is rebuilt with its name and runtime class name. An action
        // named Send becomes "Next action is Send of type " plus the fully qualified class name,
        // with no trailing period.
        if (targetAction != null) {
            logMessage = new StringBuffer().append("Next action is ").append(targetAction.getName()).append(" of type ")
                .append(targetAction.getClass().getName()).toString();
        }

        return logMessage;
    }

    public static String skipErrorCondition() {
        return "Skip error condition in the non-error case.";
    }

    /**
     * Appends the action through its own toString, so a null gives "Else action is null.".
     */
    public static String elseCondition(ActionDev elseAction) {
        return new StringBuffer().append("Else action is ").append(elseAction).append(".").toString();
    }

    public static String noNextAction() {
        return "No condition evaluated to true.";
    }

    public static String modified() {
        return "Job modified.";
    }

    public static String endOfJob() {
        return "End of job.";
    }

    public static String endOfFlow() {
        return "End of current flow. There is no action to run next.";
    }

    public static String stolenJob() {
        return
           "This job was updated by another client thread or Flux engine. Stopping execution of this job for this " +
           "thread.";
    }

    public static String setStateToFinished() {
        return "Set state to finished.";
    }

    public static String setStateToJoining() {
        return "Set state to joining.";
    }

    public static String setStateToFailed() {
        return "Set state to FAILED.";
    }

    public static String paused() {
        return "Job is paused. Prepare to stop.";
    }

    public static String updatedReadyTable() {
        return "Updated read table with next action PK.";
    }

    public static String expedite(Trigger trigger) {
        return new StringBuffer().append("Exedite trigger ").append(trigger.getName()).append(".").toString();
    }

    public static String triggerNotReadyToFire() {
        return "Trigger not ready to fire.";
    }

    public static String clearState() {
        return "Clear ready table state.";
    }

    public static String updateReadyTableForInterrupt() {
        return "Reset ready table after an interrupt has occured.";
    }

    public static String registerTrigger(TriggerDev trigger) {
        return new StringBuffer().append("Register trigger ").append(trigger.getName())
            .append(" with trigger coordinator.").toString();
    }

    /**
     * The trigger is read only when a date is given. With a null date the trigger may be null, and
     * a fixed message says another thread event will set the time.
     */
    public static String pollingDate(TriggerDev trigger, Date d) {
        String retval;

        if (d != null) {
            // A new EngineHelperImpl is made on each call to format the date with makeDate. The
            // result is placed after the trigger name and " will fire at ".
            EngineHelper helper = new EngineHelperImpl();
            String date = helper.makeDate(d);
            retval =
                new StringBuffer().append(trigger.getName()).append(" will fire at ").append(date).append(".")
                    .toString();
        } else {
            retval = "Trigger time will be determined by another thread event.";
        }

        return retval;
    }

    public static String splitJobs(String actionName) {
        return new StringBuffer().append("Spliting at action \"").append(actionName).append("\"").toString();
    }

    public static String splitedAction(String actionName) {
        return new StringBuffer().append("Action \"").append(actionName).append("\" split.").toString();
    }

    /**
     * The first argument names the action the flow is connected to and the second the action it
     * comes from, so swapping them reverses the sentence.
     */
    public static String flowIsLate(String current, String next) {
        return
            new StringBuffer().append("The flow connected to action \"").append(current).append("\" from action \"")
                .append(next).append("\" has joined late. The action has already fired.").toString();
    }

    /**
     * Used when the join is satisfied; pendingJoin is the matching message for an action that must
     * still wait.
     */
    public static String flowsJoined(String actionName) {
        return
            new StringBuffer().append("All flows connected to action \"").append(actionName).append("\" that satisfy " +
                "the join expression, if one exists, are joined. If there is no join expression, all inbound flows " +
                "have arrived at this action. It is ready to fire.").toString();
    }

    public static String setupJoin(String actionName) {
        return new StringBuffer().append("Setting up joins for action \"").append(actionName).append("\".").toString();
    }

    public static String pendingJoin(String actionName) {
        return
            new StringBuffer().append("There are pending joins to satisfy the join expression, if one exists, for " +
                "action \"").append(actionName).append("\". If there is no join expression this action will wait " +
                "for all inbound flows to arrive. It is not ready to fire yet.").toString();
    }

    public static String doFlowDataMapping() {
        return "Performing flow runtime data mapping.";
    }

    public static String doActionDataMapping() {
        return "Performing action runtime data mapping.";
    }

    /**
     * Overload for a context cloned from another. Both primary keys are shown quoted, new first
     * and old second: (7, 3) gives "New FlowContext with id "7" is created by cloning data from
     * FlowContext "3"".
     */
    public static String makeNewFlowContext(long newFlowContextPk, long oldFlowContextPk) {
        return new StringBuffer().append("New FlowContext with id \"").append(newFlowContextPk)
            .append("\" is created by cloning data from FlowContext \"").append(oldFlowContextPk).append("\"")
            .toString();
    }

    /**
     * Overload for a context made without a source: 7 gives "New FlowContext with id "7" is
     * created.".
     */
    public static String makeNewFlowContext(long newFlowContextPk) {
        return new StringBuffer().append("New FlowContext with id \"").append(newFlowContextPk).append("\" is created.")
            .toString();
    }

    public static String failedErrorHandler() {
        return "Error handler failed to execute.";
    }

    public static String superStateChanged(String superState) {
        return new StringBuffer().append("SuperState changed to \"").append(superState).append("\".").toString();
    }

    /**
     * Private so the class is never instantiated.
     */
    private JobMessages() {
    }

}
