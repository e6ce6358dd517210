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
 * The command for naming the cluster; requires administrator permission.
 */
public class ClusterSetName extends TransactionalCommand {

    private SubjectManager subjectManager;
    private String clusterName;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        // Runs on the connection the transactional command hands in.
        master.getStore().getTableValidator().CLUSTER_NAME_TABLE.setName(con, clusterName);
    }

    protected void performSecurityChecks() {
        // Throws AccessControlException unless the caller's access context holds
        // AdministratorPermission.
        AccessController.checkPermission(new AdministratorPermission());
    }

    public String getUserName() {
        // Needs the subject manager given at construction; null fails here.
        return subjectManager.getUsername();
    }

    public ClusterSetName(Master master, Secured secured, SubjectManager subjectManager, String clusterName) {
        // Describes the call as flux.Cluster.setName(String) returning void, with the new name as
        // its one argument.
        super(master, secured, false, "flux.Cluster.setName", new Class[] {String.class},
                new Object[] {clusterName}, void.class, "cluster set name");
        this.subjectManager = subjectManager;
        this.clusterName = clusterName;
    }
}
