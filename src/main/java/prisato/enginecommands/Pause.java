/*
 * Pauses whatever matches a namespace. execute optionally checks write permission on the
 * namespace, prefixes it with a group name through CommandUtil, calls the store's pause and keeps
 * the returned long, boxed as a Long, in result.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class Pause extends NamespaceCommand
{
    private static final String METHOD_NAME = "flux.Engine.pause";
    
    protected void execute(Connection con, Logger log) 
		throws SQLException, EngineException 
    {
		// The permission is built from the FlowchartToNamespace form of the namespace, but the
		// store receives the group-prefixed form made in the next step.
		if ( performSecurityCheck )
			AccessController.checkPermission
			(
				new NamespacePermission
				(
					FlowchartToNamespace.convert(namespace),
					namespaceAction));

        String newNamespace = CommandUtil.addGroupName(master, con, namespace);
        
        result = new Long(master.getStore().pause(con, newNamespace, log));
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch ( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static private Class stringClass;
    /**
     * The superclass validates the namespace and translates its wildcards. The String argument
     * type is looked up once and then cached in stringClass.
     */
    public Pause(Master master, String namespace)
    {
        super
        (
            master, 
            METHOD_NAME, 
            new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) },
            new Object[] { namespace },
            long.class,
            ClientNdcMessages.pauseNdc(namespace),
            namespace,
            "write"
        );
    }
}
