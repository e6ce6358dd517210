package prisato.security.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.GroupAdministratorPermission;
import flux.security.User;

import prisato.Master;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.SecurityMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Fetches one user by name, or null for an unknown user. Run with security checks, the caller
 * needs admin rights on the user's group; that group is known only once the user is read, so the
 * check is made then.
 */
public class GetOneUser extends TransactionalCommand {

    public static final String METHOD_NAME =
            "flux.SecurityAdministrator.getUser";

    private String username;
    private boolean checkPermission;

    protected void execute(Connection con, Logger log)
            throws SQLException, EngineException {
        User user = master.getStore().getTableValidator().USER_TABLE.getUser(
                master, con, username, log);
        // An unknown user has no group to check, so null is returned without a check.
        if (checkPermission && user != null) {
            AccessController.checkPermission(new
                    GroupAdministratorPermission(user.getGroup()));
        }
        result = user;
    }

    /**
     * The check needs the user's group, so it is made in execute.
     */
    protected void performSecurityChecks() {
    }

    public void runWithSecurityChecks() throws EngineException {
        // Set before the run, so execute makes the check. Other runs leave it false and skip it.
        checkPermission = true;
        super.runWithSecurityChecks();
    }

    /**
     * Reads the user on the caller's connection, in the caller's transaction, without checks.
     */
    public void runWithConnectionWithoutSecurity(Connection con) throws EngineException {
        try {
            // No logger is passed in, so the client logger is used.
            result = master.getStore().getTableValidator().USER_TABLE.getUser(
                    master, con, username, master.getClientLogger());
        } catch (SQLException e) {
            // SQL failures reach the caller as EngineException.
            throw new EngineException(e);
        }
    }

    public GetOneUser(Master master, String username) {
        super(master, METHOD_NAME, new Class[] {String.class},
                new Object[] {username}, User.class,
                SecurityMessages.getOneUserNdc(username));
        this.username = username;
    }

    /**
     * For a lookup that runs on the caller's connection; see runWithConnectionWithoutSecurity.
     */
    public GetOneUser(Master master, String username, Connection con) {
        // The connection is not kept; it must be passed again to runWithConnectionWithoutSecurity.
        this(master, username);
    }
}
