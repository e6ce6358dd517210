/*
 * A transactional command that marks the whole cluster as stopped through the cluster store, using
 * the command's connection. It is registered as flux.Cluster.stop with no arguments and a void
 * return. Its user name comes from the given SubjectManager.
 */
package prisato;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.AdministratorPermission;

import prisato.enginecommands.TransactionalCommand;
import prisato.security.Secured;
import prisato.security.SubjectManager;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The command for stopping a cluster; requires administrator permission.
 *
 */
public class ClusterStop extends TransactionalCommand {

    private SubjectManager subjectManager;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        master.getStore().getClusterStore().stopCluster(con);
    }

    protected void performSecurityChecks() {
        // Throws an AccessControlException when the current access context lacks
        // AdministratorPermission, which keeps non-administrators from stopping the cluster.
        AccessController.checkPermission(new AdministratorPermission());
    }

    public String getUserName() {
        return subjectManager.getUsername();
    }

    public ClusterStop(Master master, Secured secured, SubjectManager subjectManager) {
        super(master, secured, false, "flux.Cluster.stop", new Class[0],
                new Object[0], void.class, "cluster stop");
        this.subjectManager = subjectManager;
    }

}
