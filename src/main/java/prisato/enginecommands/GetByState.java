/*
 * Lists the flow charts under a namespace that are in a given super state and sub state, for a
 * caller with read permission. precondition rejects missing arguments and the NORMAL/FAILED pair
 * before any connection work. execute adds the caller's group prefix and asks the store for a
 * FlowChartIterator.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChartIterator;
import flux.SubState;
import flux.SuperState;
import flux.file.FileActionException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class GetByState extends NamespaceCommand {

    private static final String METHOD_NAME = "flux.Engine.getByState";

    private final SuperState superState;

    private final SubState subState;

    @Override
    protected void precondition() throws EngineException, FileActionException {
        // The base precondition runs first, then the namespace and state checks shared with other
        // state-filtered commands.
        super.precondition();
        CommandUtil.validateState(namespace, superState, subState);
    }

    @Override
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        if (performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(FlowchartToNamespace.convert(namespace),
                    namespaceAction));
        }
        String newNamespace = CommandUtil.addGroupName(master, con, namespace);
        result = master.getStore().getFlowChartResultByState(master, con, newNamespace, superState, subState);
    }

    /**
     * Returns false where other commands rely on the base class's own answer. The iterator placed
     * in result was built on this same connection.
     */
    @Override
    protected boolean closeConnection() {
        return false;
    }

    public GetByState(Master master, String namespace, SuperState superState, SubState subState) {
        super(master, METHOD_NAME, new Class[] { String.class, SuperState.class, SubState.class }, new Object[] {
                namespace, superState, subState }, FlowChartIterator.class, ClientNdcMessages.getByState(namespace,
                superState, subState), namespace, "read");
        this.superState = superState;
        this.subState = subState;
    }
}
