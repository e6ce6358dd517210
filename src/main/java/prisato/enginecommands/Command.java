package prisato.enginecommands;

import flux.EngineException;
import flux.file.FileActionException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.EngineImpl;
import prisato.Master;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.audittrail.client.CallData;
import prisato.logging.messages.ClientMessages;
import prisato.security.Secured;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * Superclass to every engine command. A command checks that the engine is not disposed, checks
 * its preconditions, does its work (in a transaction or not, see the subclasses) and records the
 * call in the audit trail under its own NDC.
 */
public abstract class Command
{
    protected final Master master;
    protected final EngineImpl engine;
    protected final Secured secured;
    protected Object result;

    private final String transactionId;
    private final boolean checkDisposed;
    private final String methodName;
    private final Class[] argTypes;
    private final Object[] args;
    private final Class resultType;
    private final String commandSpecificNdc;

    /**
     * Subclasses check the permissions this command needs.
     */
    protected abstract void performSecurityChecks();

    /**
     * Subclasses do the work of the command and record its result on the call data.
     */
    protected abstract void doTransactionCommand(Logger log, CallData data, Loggers aLogger)
        throws EngineException;

    /**
     * Checks done before the work. By default there are none.
     */
    protected void precondition() throws EngineException, FileActionException
    {
    }

    /**
     * Runs after the work is done. By default does nothing.
     */
    protected void postcondition() throws EngineException
    {
    }

    /**
     * Whether the command did what it was asked. By default true.
     */
    protected boolean wasCommandSuccessful()
    {
        return true;
    }

    public String getEndMessage()
    {
        return ClientMessages.end(wasCommandSuccessful());
    }

    public Object getCommandResult()
    {
        return result;
    }

    public long getResultAsLong()
    {
        return ((Number) result).longValue();
    }

    public String getMethodName()
    {
        return methodName;
    }

    public Object[] getArguments()
    {
        return args;
    }

    public Class[] getTypes()
    {
        return argTypes;
    }

    public Class getResultType()
    {
        return resultType;
    }

    public String getUserName()
    {
        return engine.getSubjectManager().getUsername();
    }

    /**
     * Runs the command with the permission checks of the subject the calls run under. With
     * security disabled no checks are made.
     */
    public void runWithSecurityChecks() throws EngineException
    {
        if ( !master.getConfiguration().getSecurityEnabled() )
        {
            run();
            return;
        }
        Subject subject = secured.getSubject();
        try
        {
            Subject.doAsPrivileged(subject, new PrivilegedExceptionAction()
            {
                public Object run() throws EngineException
                {
                    performSecurityChecks();
                    Command.this.run();
                    return null;
                }
            }, null);
        }
        catch ( PrivilegedActionException e )
        {
            if ( e.getException() instanceof EngineException )
                throw (EngineException) e.getException();
            throw new EngineException(e.getException());
        }
    }

    public void runWithoutSecurityChecks() throws EngineException
    {
        run();
    }

    /**
     * Runs the command without permission checks.
     */
    public void run() throws EngineException
    {
        Loggers log = master.getClientLogger();
        Loggers aLogger = master.getAuditTrailLogger();
        CallData data = AuditTrailUtils.makeCallData(this, transactionId, master.getEngineName());
        log.push(commandSpecificNdc);
        try
        {
            if ( checkDisposed )
                engine.ping();
            precondition();
            log.info(ClientMessages.begin());
            doTransactionCommand(log, data, aLogger);
        }
        catch ( EngineException e )
        {
            if ( data.getException() == null )
                data.setException(e);
            throw e;
        }
        catch ( RuntimeException e )
        {
            if ( data.getException() == null )
                data.setException(e);
            throw e;
        }
        finally
        {
            AuditTrailUtils.auditCallEnd(aLogger, data);
            log.pop();
        }
    }

    /**
     * Logs the exception and hands it on as an EngineException. Runtime exceptions, such as
     * failed permission checks, are handed on as they are.
     */
    protected void handleExceptionWithOutConnectionPool(Logger log, Exception e)
        throws EngineException
    {
        log.log(Level.FINE, e);
        if ( e instanceof EngineException )
            throw (EngineException) e;
        if ( e instanceof RuntimeException )
            throw (RuntimeException) e;
        throw new EngineException(e);
    }

    public Command
    (
        Master master,
        Secured secured,
        String transactionId,
        boolean checkDisposed,
        String methodName,
        Class[] argTypes,
        Object[] args,
        Class resultType,
        String commandSpecificNdc
    )
    {
        this.master = master;
        this.engine = master.getEngine();
        this.secured = secured;
        this.transactionId = transactionId;
        this.checkDisposed = checkDisposed;
        this.methodName = methodName;
        this.argTypes = argTypes;
        this.args = args;
        this.resultType = resultType;
        this.commandSpecificNdc = commandSpecificNdc;
    }
}
