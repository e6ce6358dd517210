/*
 * Base for commands that run without a database connection or transaction. doTransactionCommand
 * audits the start of the call, runs the subclass's execute(Logger), logs the end message and
 * records the result in the CallData. A failure is recorded in the same CallData and then handed
 * to handleExceptionWithOutConnectionPool. Whether the command requires administrator permission
 * is fixed at construction.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.AdministratorPermission;

import prisato.Master;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.audittrail.client.CallData;

import java.security.AccessController;

public abstract class NontransactionalCommand extends Command
{
    private final boolean requiresAdminPermission;

    protected void performSecurityChecks()
    {
        // Enforced only when the constructor flag is set; AccessController.checkPermission throws
        // a SecurityException subclass when the permission is denied.
        if ( requiresAdminPermission )
            AccessController.checkPermission(new AdministratorPermission());
    }

    protected final void doTransactionCommand
    (
        Logger log, 
        CallData data, 
        Loggers aLogger
    ) throws EngineException 
    {
        try
        {
            AuditTrailUtils.auditCallStart(aLogger, data);
            // Subclasses must set the command result here, because getCommandResult is read right
            // after this call.
            execute(log);
            log.info(getEndMessage());
            data.setResult(getCommandResult());
        }
        catch ( Exception e )
        {
            // The exception is stored in the audit data before it is passed on, so the call record
            // holds it whatever the handler does.
            data.setException(e);
            handleExceptionWithOutConnectionPool(log, e);
        }
    }
    
    protected abstract void execute(Logger log)
        throws EngineException;
    
    public NontransactionalCommand
    (
        Master master, 
        String methodName, 
        Class[] argTypes, 
        Object[] args, 
        Class resultType,
        String commandSpecificNdc,
        boolean requiresAdminPermission
    )
    {
        // This form always sets checkDisposed to true.
        this(master, true, methodName, argTypes, args, resultType,
            commandSpecificNdc, requiresAdminPermission);
	}

    public NontransactionalCommand
    (
        Master master, 
        boolean checkDisposed,
        String methodName, 
        Class[] argTypes, 
        Object[] args, 
        Class resultType,
        String commandSpecificNdc,
        boolean requiresAdminPermission
    )
    {
        // use arbitrary client txn id
        super
        (
            master, 
            master.getEngine(), 
            "no txn", 
            checkDisposed,
            methodName, 
            argTypes, 
            args, 
            resultType, 
            commandSpecificNdc
        );
        // The flag is read later in performSecurityChecks; the constructor itself checks nothing.
        this.requiresAdminPermission = requiresAdminPermission;
    }
}
