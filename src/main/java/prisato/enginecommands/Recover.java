/*
 * Recovers the flow charts under a namespace. When security checks are on, it demands the
 * namespace permission given to the constructor, which is "write". It then adds the caller's group
 * to the name and passes the name and the skip flag to the store's recover. The long that recover
 * returns is boxed as the command's result, matching the Long.TYPE return type declared in the
 * constructor.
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

public class Recover
    extends NamespaceCommand
{
    private static final String METHOD_NAME = "flux.Engine.recover";

    /**
     * Passed unchanged to the store's recover call.
     */
    private boolean skipOffendingAction;

    protected void execute(Connection con, Logger log)
        throws SQLException, EngineException
    {
        if (performSecurityCheck)
        {
            // performSecurityCheck and namespaceAction come from NamespaceCommand; the action here
            // is the "write" passed to its constructor.
            AccessController.checkPermission(
                new NamespacePermission(
                    FlowchartToNamespace.convert(namespace),
                    namespaceAction));
        }
        // The store receives the group-qualified name, not the caller's bare namespace.
        String newNamespace =
            CommandUtil.addGroupName(master, con, namespace);

        result =
             new Long(master.getStore().recover(
                            master,
                            con,
                            newNamespace,
                            skipOffendingAction,
                            log));
    }

    private static Class stringClass;
    /**
     * Turns a missing class into NoClassDefFoundError, so the constructor needs no catch.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Declares String and boolean parameters, with the skip flag boxed as a Boolean argument. The
     * namespace and "write" are passed on to NamespaceCommand for the permission check in execute.
     */
    public Recover(Master master, String namespace, boolean skipOffendingAction)
    {
        super(  master,
                METHOD_NAME,
                new Class[] {
                    stringClass != null ?
                        stringClass : (stringClass = loadClass("java.lang.String")),
                    Boolean.TYPE
                },
                new Object[] {
                    namespace, Boolean.valueOf(skipOffendingAction)
                },
                Long.TYPE,
                ClientNdcMessages.forecastNdc( ),
                namespace,
                "write");
        this.skipOffendingAction = skipOffendingAction;
   }
}
