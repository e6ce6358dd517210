/*
 * Builds the log text for the steps of loading a flow chart: setting properties, building flow
 * context statuses, creating actions and wiring flows between them. Every method is static and
 * stateless. Each one returns either a fixed sentence or one assembled with a StringBuffer from
 * its arguments, so calls need no particular order.
 */
package prisato.logging.messages;

import flux.Action;

public class GetFlowChartMessages {
    public static String logProperty(String name, String value) {
        return new StringBuffer("Set ").append(name).append(" to ").append(value).toString();
    }

    /**
     * Gives the same text as the String overload, with the long appended in decimal: name timeout
     * and value 30000 give "Set timeout to 30000".
     */
    public static String logProperty(String name, long value) {
        return new StringBuffer("Set ").append(name).append(" to ").append(value).toString();
    }

    public static String flowContextStatuses() {
        return "Build flow context status objects.";
    }

    public static String loadFlowChartVariables() {
        return "Load flow chart variables.";
    }

    public static String loadActions() {
        return "Load actions.";
    }

    public static String loadFlows() {
        return "Load flows.";
    }

    public static String isFlowChartPaused() {
        return "Determine if the flow chart is paused.";
    }

    public static String jobFound() {
        return "Job found";
    }

    public static String jobHasBeenDeleted() {
        return "Job has been deleted.";
    }

    public static String jobDoesNotExists() {
        return "Job does not exist.";
    }

    public static String setupVariableManager() {
        return "Setup variable managers for execution.";
    }

    public static String setupFlowContextStatus() {
        return "Setup flow context status objects.";
    }

    public static String createFlowContextStatus(String name, String state) {
        return new StringBuffer("Creating flow context status at ").append(name).append(" with state ").append(state)
            .toString();
    }

    public static String setStartAction(String name) {
        return new StringBuffer("Setting start action to ").append(name).toString();
    }

    public static String createAction(String actionClass) {
        return new StringBuffer("Instantiating ").append(actionClass).toString();
    }

    /**
     * Both actions must be non-null because their names are read. The condition is added only when
     * it is non-null and non-empty: (a, b, null) gives "Adding flow from a to b", while condition
     * "x > 1" adds " with condition x > 1".
     */
    public static String addCondition(Action srcAction, Action destAction, String condition) {
        String message = new StringBuffer("Adding flow from ").append(srcAction.getName()).append(" to ")
            .append(destAction.getName()).toString();

        if (condition != null && !"".equalsIgnoreCase(condition)) {
            message = new StringBuffer(message).append(" with condition ").append(condition).toString();
        }

        return message;
    }

    public static String flowChartPaused() {
        return "Flow chart is paused.";
    }

    /**
     * Private so the class is never instantiated.
     */
    private GetFlowChartMessages() {
    }
}
