/*
 * Removes flow charts matching a namespace from the repository and stores the count reported by
 * the store as a Long result. The namespace is passed through NamespaceCommand.verifyNameSpace in
 * the constructor, so whatever that check does happens at construction. With security enabled,
 * execute requires write permission on the namespace and adds the group name before the removal.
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

public class Remove extends TransactionalCommand {
    
    public Remove(Master master, String namespace) {
        super(master,
            METHOD_NAME,
            new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) },
            new Object[] {namespace},
            long.class,
            "removed a flow chart from the repository");
        // The recorded argument array keeps the namespace as passed; this field holds the verified
        // form that execute uses.
        this.namespace = NamespaceCommand.verifyNameSpace(namespace);

    }

    /**
     * Empty here because the permission check depends on configuration and runs in execute
     * instead.
     */
    protected void performSecurityChecks() {
    }
    /**
     * Package-private and assigned once, in the constructor.
     */
    String namespace;

    protected void execute(Connection con, Logger log) 
        throws SQLException, EngineException 
    {
        String newNamespace = namespace;
        
        if (master.getConfiguration().getSecurityEnabled()) {
            try {
                AccessController.checkPermission(new NamespacePermission( FlowchartToNamespace.convert(namespace), "write"));
            }
            catch (AccessControlException e) {
                throw new EngineException(e);
            }
            newNamespace = CommandUtil.addGroupName(master, con, newNamespace);
        }
        
        // The store's long count is boxed into a Long to match the long.class result type given to
        // the superclass.
        result = new Long(master.getStore().removeFlowChartFromRepository(
            con, 
            newNamespace,
            log));
    }
    
    private static final String METHOD_NAME = "flux.repository.RepositoryAdministrator.remove";
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    private static Class stringClass;
    
}
