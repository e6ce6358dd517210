/*
 * Extends confirmation by also running the engine's chooser on a join result built for the current
 * user, and returns that join result as the command's result.
 */
package prisato.businessprocessmanagement.commands;

import flux.EngineException;
import flux.FlowChart;
import flux.logging.Logger;

import prisato.Master;
import prisato.businessprocessmanagement.BPTJoinResult;
import prisato.businessprocessmanagement.BusinessProcessTriggerImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * @see Confirm
 */
public class ConfirmWithJoin extends Confirm {

    /**
     * The join runs even when super.execute returned early because not all participants had
     * confirmed; the result carries both flow chart names, the current username and that user's
     * roles.
     */
    protected void execute(Connection con, FlowChart flowChart, BusinessProcessTriggerImpl bpt, Logger log) throws SQLException, EngineException {
        super.execute(con, flowChart, bpt, log);
        BPTJoinResult joinResult = new BPTJoinResult(flowChartNameWithoutGroup, flowChartName, master.getEngine().getSubjectManager().getUsername(), master.getRoleMembershipAdapter().getRoles(master.getEngine().getSubjectManager().getUsername()));
        master.getEngine().getChooser().choose(joinResult);
        result = joinResult;
    }

    public ConfirmWithJoin(Master master, String flowChartName, String businessProcessTrigger, String externalParticipant, Map processData, Subject subject) {
        super(master, flowChartName, businessProcessTrigger, externalParticipant, processData, subject);
    }
}
