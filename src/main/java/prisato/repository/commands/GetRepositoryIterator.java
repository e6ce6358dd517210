/*
 * Gets a repository iterator for one namespace and set of element types, and stores it as the
 * command result. When performSecurityCheck is set, execute first checks a NamespacePermission for
 * the namespace and the command's namespace action. It then prefixes the namespace through
 * CommandUtil.addGroupName before asking the store.
 */
package prisato.repository.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.enginecommands.CommandUtil;
import prisato.enginecommands.NamespaceCommand;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class GetRepositoryIterator extends NamespaceCommand {
    
    private Set elementTypes;
    
    protected void execute(Connection con, Logger log) 
        throws SQLException, EngineException 
    {
        String newNamespace = this.namespace;
        
        if (performSecurityCheck) {
            AccessController.checkPermission(new NamespacePermission(FlowchartToNamespace.convert(this.namespace), this.namespaceAction));
            newNamespace = CommandUtil.addGroupName(master, con, this.namespace);
        }
        
        // Without the security check the namespace reaches the store unchanged. elementTypes is
        // passed through exactly as the constructor received it.
        this.result = master.getStore().getRepositoryIterator(con, newNamespace, elementTypes);
    }

     public GetRepositoryIterator(Master master, String namespace, Set types) {
        // The recorded parameter list holds only the namespace String; elementTypes is kept in a
        // field instead. The namespace and the action "read" go to NamespaceCommand as its last
        // two arguments.
        super(master, 
            METHOD_NAME, 
            new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) },
            new Object[] {namespace},
            repositoryIteratorClass != null ? repositoryIteratorClass : (repositoryIteratorClass = classForName("flux.repository.RepositoryIterator")),
            ClientNdcMessages.getRepository(namespace),
            namespace,
            "read");
        elementTypes = types;
	}
    
     static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
     
     private static final String METHOD_NAME = "flux.RepositoryAdministrator.get";
     private static Class stringClass, repositoryIteratorClass;

}
