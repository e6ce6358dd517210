/*
 * Stores the chart as Put does, then builds a join result from the stored names, the current user
 * and that user's roles. It passes the result to the engine's chooser and returns it instead of
 * the chart name.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChart;
import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.Master;
import prisato.businessprocessmanagement.BPTJoinResult;
import prisato.net.NetworkPublisher;

import java.sql.Connection;
import java.sql.SQLException;

public class PutWithJoin
    extends Put
{
    protected void execute(Connection con, Logger log)
    throws SQLException, EngineException, FileActionException
    {
        // Must run first: it sets namespace and namespaceWithGroup, including any generated last
        // segment, which the join result records.
        super.execute(con, log);

        BPTJoinResult joinResult
            = new BPTJoinResult(
                    namespace,
                    namespaceWithGroup,
                    master.getEngine().getSubjectManager().getUsername(),
                    master.getRoleMembershipAdapter().getRoles(master.getEngine().getSubjectManager().getUsername()));

        master.getEngine().getChooser().choose(joinResult);
        // Replaces the name that Put set as the result.
        result = joinResult;
    }

    public PutWithJoin(Master master, FlowChart flowChart, NetworkPublisher net)
    throws EngineException
    {
        super(master, flowChart, net);
    }
}
