/*
 * Loads a business process trigger for web confirmation, requires it to have a form, and after the
 * command finishes translates the raw request parameters into variable values through
 * XhtmlRendererImpl. execute captures the trigger and postcondition uses it, so postcondition
 * depends on execute having run first. Callers read the outcome from getVariableManagerAdditions.
 */
package prisato.businessprocessmanagement.commands;

import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcessTrigger;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.businessprocessmanagement.BusinessProcessTriggerImpl;
import prisato.businessprocessmanagement.XhtmlRendererImpl;
import prisato.logging.messages.BusinessProcess;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

public class FindFormCommand extends BusinessProcessCommand {

    /**
     * Raw request parameters from the caller, read only in postcondition.
     */
    private final Map parameterMap;
    /**
     * Stays empty until postcondition replaces it with the translated parameters.
     */
    private Map variableManagerAdditions = new HashMap();
    private BusinessProcessTrigger bpt;


    protected void execute(
        Connection con,
        FlowChart flowChart,
        BusinessProcessTriggerImpl bpt,
        Logger log)
        throws SQLException, EngineException {
        // Kept for postcondition, which runs after execute and needs the trigger to translate
        // parameters.
        this.bpt = bpt;

        // Both the form and its component must exist; otherwise the command fails before any
        // translation.
        if (bpt.getForm() == null || bpt.getForm().getFormComponent() == null) {
            throw new EngineException(ErrorMessages.makeNullError("form"));
        }
    }

    public Map getVariableManagerAdditions() {
        return variableManagerAdditions;
    }

    protected void postcondition() throws EngineException {
        super.postcondition();
        // Translation runs after the superclass postcondition, so an exception from it surfaces
        // only after that step has completed.
        variableManagerAdditions =
            new XhtmlRendererImpl().translateRequestParameters(
                bpt, parameterMap);
    }

    /**
     * Constructor for FindFormCommand.
     */
    public FindFormCommand(
        Master master,
        String flowChartName,
        String businessProcessTrigger, String externalParticipant,
        Subject subject,
        Map parameterMap) {
        // Uses the same web-confirm command name as WebConfirmPreconditions.
        super(
            master,
            flowChartName,
            businessProcessTrigger, externalParticipant,
            subject,
            "confirmBusinessProcessTriggerFromWebPage",
            BusinessProcess.confirmFromWebGetForm(
                flowChartName,
                businessProcessTrigger));
        this.parameterMap = parameterMap;
    }
}
