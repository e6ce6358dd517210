/*
 * A transactional command that reads every engine in the cluster from the store, using the
 * command's connection, and keeps the set as its result. It is registered as
 * flux.Cluster.getEngines with no parameters and a void return type. Its user name comes from the
 * SubjectManager passed in at construction.
 */
package prisato;

import flux.EngineException;
import flux.logging.Logger;

import prisato.enginecommands.TransactionalCommand;
import prisato.security.Secured;
import prisato.security.SubjectManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A command that an engine uses to look up all the engines in a cluster
 *
 */
public class ClusterGetAllEngines extends TransactionalCommand {

    private SubjectManager subjectManager;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        result = master.getStore().getAllEnginesInTheCluster(con);

    }

    public String getUserName() {
        return subjectManager.getUsername();
    }

    public ClusterGetAllEngines(Master master,
            Secured secured, SubjectManager subjectManager) {
        super(master, secured, false, "flux.Cluster.getEngines", new Class[0],
                new Object[0], void.class, "get all engines in the cluster");
        this.subjectManager = subjectManager;
    }

}
