/*
 * Renames repository flow charts from one namespace to another and stores the count as a Long
 * result. execute verifies both names and applies checkRules. When security is enabled it checks
 * read permission on the source and write permission on the destination, then adds the group name
 * to both. It then calls performOperationOnFlowChart, the hook that Copy overrides. An
 * SQLException from the hook becomes an EngineException naming the namespaces as the caller gave
 * them.
 */
package prisato.repository.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.ErrorMessages;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.enginecommands.CommandUtil;
import prisato.enginecommands.NamespaceCommand;
import prisato.enginecommands.TransactionalCommand;

import java.security.AccessControlException;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class Rename extends TransactionalCommand {
    
    public Rename(Master master, String sourceNamespace, String destinationNamespace) {
        super(master, 
            METHOD_NAME, 
            new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) },
            new Object[] {sourceNamespace, destinationNamespace},
            long.class,
            "rename a flow chart in the repository");
        this.sourceNamespace = sourceNamespace;
        this.destinationNamespace = destinationNamespace;
    }
    
    /**
     * Protected and holding the names as passed to the constructor; execute verifies them into
     * local variables on each run.
     */
    protected String destinationNamespace;
    protected String sourceNamespace;

    protected void performSecurityChecks() {
    }

    protected void execute(Connection con, Logger log) 
        throws SQLException, EngineException 
    {
        String newSourceNamespace      = NamespaceCommand.verifyNameSpace(sourceNamespace);
        String newDestinationNamespace = NamespaceCommand.verifyNameSpace(destinationNamespace);
        
        // The rules run before the permission checks and group prefixing, so they compare verified
        // names that carry no group prefix.
        checkRules(newDestinationNamespace, newSourceNamespace);
        
        if (master.getConfiguration().getSecurityEnabled()) {
            try {
                AccessController.checkPermission(new NamespacePermission( FlowchartToNamespace.convert(newSourceNamespace), "read"));
                AccessController.checkPermission(new NamespacePermission( FlowchartToNamespace.convert(newDestinationNamespace), "write"));
            }
            catch (AccessControlException e) {
                throw new EngineException(e);
            }
            newSourceNamespace = CommandUtil.addGroupName(master, con, newSourceNamespace);
            newDestinationNamespace = CommandUtil.addGroupName(master, con, newDestinationNamespace);
        }
        
        
        // Stays null only if the hook throws, and in that case the catch below rethrows before
        // result is set.
        Long renamedFlowCharts = null;
        try {
            renamedFlowCharts = new Long(
                performOperationOnFlowChart(
                    con,
                    newSourceNamespace,
                    newDestinationNamespace,
                    log, sourceNamespace,
                    destinationNamespace)
                    );
        }
        catch (SQLException e) {
            throw new EngineException(ErrorMessages.makeUnableToRenameRepositoryFlowChart(sourceNamespace, destinationNamespace), e);
        }
        
        result = renamedFlowCharts;
    }
    
    /**
     * The default hook renames using the verified, group-prefixed names. The original names are
     * passed for overrides such as Copy and are not used here.
     */
    protected long performOperationOnFlowChart(
        Connection con,
        String newSourceNamespace,
        String newDestinationNamespace,
        Logger log,
        String originalSourceNamespace,
        String originalDestinationNamespace) throws SQLException
    {
        return master.getStore().renameFlowChartInRepository(
            con,
            newSourceNamespace,
            newDestinationNamespace,
            log
            );
    }

    /**
     * Checks run in order and the first failure throws. Errors for identical names compare the
     * verified forms, while wildcard errors report the names as the caller passed them.
     */
    private final void checkRules(String newDestinationNamespace, String newSourceNamespace) 
            throws EngineException 
    {        
        // Example: source "a/" and destination "a/" fail here before any wildcard test.
        if (newDestinationNamespace.equals(newSourceNamespace)) {
            throw new EngineException(ErrorMessages.makeOldAndNewNamespacesAreSame());
        }
        else if (NamespaceCommand.containsDatabaseWildCards(newDestinationNamespace)) {
            throw new EngineException(ErrorMessages.makeDestinationNameSpaceHasWildCard(destinationNamespace));
        }
        else if (NamespaceCommand.containsDatabaseWildCards(newSourceNamespace)) {
            throw new EngineException(ErrorMessages.makeSourceNameSpaceHasWildCard(sourceNamespace));
        }
        else {
            if (NamespaceCommand.containsDatabaseWildCards(newSourceNamespace)) {
                if (!newDestinationNamespace.endsWith("/")) {
                    throw new EngineException(ErrorMessages.makeDestinationIsNotNameSpace(destinationNamespace));
                }
            }
            
            // A source ending in '/' requires the destination to end in '/' too. For example,
            // source "a/" with destination "b" fails, and destination "b/" passes.
            if (newSourceNamespace.endsWith("/")) {
                if (!newDestinationNamespace.endsWith("/")) {
                    throw new EngineException(ErrorMessages.makeDestinationIsNotNameSpace(destinationNamespace));
                }
            }
        }
    }
    
    private static final String METHOD_NAME = "flux.repository.RepositoryAdministrator.rename";
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    private static Class stringClass;
    
}
