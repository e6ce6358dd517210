package prisato;

import flux.EngineException;
import flux.logging.Logger;

import prisato.enginecommands.TransactionalCommand;
import prisato.security.Secured;
import prisato.security.SubjectManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The command for reading the cluster's name from the database; anyone may read it.
 */
public class GetClusterName extends TransactionalCommand {

    private SubjectManager subjectManager;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        // The name is read through the connection passed to execute, so it is part of the
        // command's transaction.
        result = master.getStore().getTableValidator().CLUSTER_NAME_TABLE.getName(con);
    }

    /**
     * Left empty so that any caller may read the cluster's name.
     */
    protected void performSecurityChecks() {
    }

    public String getUserName() {
        return subjectManager.getUsername();
    }

    public GetClusterName(Master master, Secured secured, SubjectManager subjectManager) {
        // No parameters and a String result.
        super(master, secured, false, "flux.Cluster.getName", new Class[0],
                new Object[0], String.class, "cluster get name");
        this.subjectManager = subjectManager;
    }
}
