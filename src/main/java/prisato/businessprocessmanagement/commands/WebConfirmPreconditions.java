/*
 * Validates the parameter map from a web confirmation form and extracts the flow chart name,
 * trigger name and external participant from it. Each map value is a String array, and only its
 * first element is used. execute must run before the getters, which otherwise return null.
 * isCancel reads the submit value directly from the map.
 */
package prisato.businessprocessmanagement.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.StringUtil;
import prisato.enginecommands.NontransactionalCommand;
import prisato.logging.messages.BusinessProcess;

import java.util.Map;

/**
 *
 * @command-name confirmBusinessProcessTriggerFromWebPage
 */
public class WebConfirmPreconditions extends NontransactionalCommand {

    /**
     * Keys map to String arrays; taken from the first constructor argument.
     */
    private Map map;

    private String flowChartName;
    private String triggerName;
    private String externalParticipant;

    protected void execute(Logger log) throws EngineException {
        if (map == null) {
            throw new EngineException(ErrorMessages.makeNullError("map"));
        }

        // All three keys must be present, even though the external participant's value may later
        // turn out to be empty.
        if (map.containsKey("FLOW_CHART_NAME") == false
            || map.containsKey("TRIGGER_NAME") == false
            || map.containsKey("EXTERNAL_PARTICIPANT") == false) {
            throw new EngineException(
                ErrorMessages.makeParameterMapMustHaveFlowChartTriggerNameAndExternalParticipant(
                    "FLOW_CHART_NAME",
                    "TRIGGER_NAME",
                    "EXTERNAL_PARTICIPANT"));
        }

        String[] names = (String[]) map.get("FLOW_CHART_NAME");
        String[] triggers = (String[]) map.get("TRIGGER_NAME");
        String[] participants = (String[]) map.get("EXTERNAL_PARTICIPANT");

        // An empty array for any key is rejected with the same message as a missing key.
        if (names.length == 0 || triggers.length == 0 || participants.length == 0) {
            throw new EngineException(
                ErrorMessages.makeParameterMapMustHaveFlowChartTriggerNameAndExternalParticipant(
                    "FLOW_CHART_NAME",
                    "TRIGGER_NAME",
                    "EXTERNAL_PARTICIPANT"));
        }

        // Only the first value for each key is kept: FLOW_CHART_NAME = {"/a/b", "/c"} yields
        // "/a/b".
        flowChartName = names[0];
        triggerName = triggers[0];
        externalParticipant = participants[0];

        // Flow chart and trigger names must be non-empty; the external participant is not checked,
        // so it may be null or empty.
        if (StringUtil.isNullOrEmpty(flowChartName)
            || StringUtil.isNullOrEmpty(triggerName)) {
            throw new EngineException(
                ErrorMessages.makeParameterMapMustHaveFlowChartTriggerNameAndExternalParticipant(
                    "FLOW_CHART_NAME",
                    "TRIGGER_NAME",
                    "EXTERNAL_PARTICIPANT"));
        }
    }

    public String getFlowChartName() {
        return flowChartName;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public String getExternalParticipant() {
        return externalParticipant;
    }

    /**
     * True only when the first "submit" value is exactly "Cancel", compared case-sensitively; a
     * missing key or an empty array means not cancelled.
     */
    public boolean isCancel() {
        if (map.containsKey("submit")) {
            String[] submit = (String[]) map.get("submit");
            if (submit.length > 0) {
                return "Cancel".equals(submit[0]);
            }
        }

        return false;
    }

    /**
     * Constructor for WebConfirmPreconditions.
     */
    public WebConfirmPreconditions(Master master, Object[] args) {
        // No return type is registered, so the command yields no result value.
        super(
            master,
            "confirmBusinessProcessTriggerFromWebPage",
            new Class[] { java.util.Map.class },
            args,
            null,
            BusinessProcess.confirmFromWebPreconditions(),
            false);
        this.map = (Map) args[0];
    }

}
