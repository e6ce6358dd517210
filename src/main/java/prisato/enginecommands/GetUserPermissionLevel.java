/*
 * Reports the caller's permission level by probing permissions from strongest to weakest with
 * AccessController. An AccessControlException at each step counts as a no and the next step is
 * tried, so no denial escapes the command. The group used for the group-administrator check is the
 * one CommandUtil.getGroupName returns for the master.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.AdministratorPermission;
import flux.security.GroupAdministratorPermission;

import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessControlException;
import java.security.AccessController;

/**
 * This class is a Command whose getResult method returns the user's
 * permission level: 2 for administrators, 1 for group administrators,
 * 0 otherwise.
 */
public class GetUserPermissionLevel extends NontransactionalCommand {
    private static final String METHOD_NAME =
            "flux.Engine.getUserPermissionLevel";

    protected void execute(final Logger log)
            throws EngineException {
        try {
            // Tried first, so a caller who holds both administrator and group-administrator
            // permission gets 2.
            AccessController.checkPermission(new AdministratorPermission());
            this.result = new Integer(2);
        } catch (AccessControlException e1) {
            try {
                AccessController
                        .checkPermission(new GroupAdministratorPermission(CommandUtil
                                .getGroupName(this.master)));
                this.result = new Integer(1);
            } catch (AccessControlException e2) {
                this.result = new Integer(0);
            }
        }

    }

    public GetUserPermissionLevel(final Master master) {
        super(
                master,
                METHOD_NAME,
                new Class[] {},
                new Object[] {},
                int.class,
                ClientNdcMessages.userPermissionLevelNdc(),
                false);
    }
}
