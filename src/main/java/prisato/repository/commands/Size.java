/*
 * Counts repository items matching a namespace. execute verifies and lower-cases the namespace.
 * When security is enabled it checks read permission and adds the group name. A trailing slash is
 * then extended with '%' before the repository table's size query runs. The count is stored as a
 * boxed Long.
 */
package prisato.repository.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.enginecommands.CommandUtil;
import prisato.enginecommands.NamespaceCommand;
import prisato.enginecommands.TransactionalCommand;

import java.security.AccessControlException;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class Size extends TransactionalCommand {
    
    private String namespace;
    
    public Size(Master master, String namespace) {
        super(master, 
            METHOD_NAME, 
            new Class[] { },
            new Object[] {},
            integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer")),
            "number of repository items");
        // The raw name is kept; verification and lower-casing happen on each execute.
        this.namespace = namespace;
    }

    protected void performSecurityChecks() {
    }

    protected void execute(Connection con, Logger log) 
        throws SQLException, EngineException 
    {
        // Lower-casing comes before the permission check, so permission is tested against the
        // lower-case form.
        String newNamespace = NamespaceCommand.verifyNameSpace(namespace).toLowerCase();
        
        if (master.getConfiguration().getSecurityEnabled()) {
            try {
                AccessController.checkPermission(new NamespacePermission( FlowchartToNamespace.convert(newNamespace), "read"));
            }
            catch (AccessControlException e) {
                throw new EngineException(e);
            }
            newNamespace = CommandUtil.addGroupName(master, con, newNamespace);
        }
        
        // This runs after the group prefix is added, so the '%' always ends the string. Example:
        // "/reports/" becomes "/reports/%". A name without a trailing slash goes to size
        // unchanged.
        if (newNamespace.endsWith("/")) {
            newNamespace += "%";
        }

        // The store's count is boxed as a Long for the command result.
        result = new Long(master.getStore().getTableValidator().REPOSITORY_TABLE.size(con,newNamespace));
    }
    
    private static final String METHOD_NAME = "flux.messaging.RepositoryAdministrator.size";
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    private static Class integerClass;
    
}
