/*
 * Base for iterators that read results inside a user transaction. The constructor obtains and
 * begins that transaction, and subclasses supply how to test for and fetch the next item. This
 * class wraps those steps with closed-state checks, client logging and error translation. Fetches
 * go through genericNext, which checks that the iterator is open and has another item before
 * calling getNext, and runs postNext afterwards. close marks the iterator closed before doing any
 * work, then commits the transaction.
 */
package prisato.store;

import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.database.UserTransaction;
import prisato.logging.Loggers;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;

import java.rmi.RemoteException;
import java.sql.SQLException;

public abstract class DatabaseIterator
{
    /**
     * Set once by close(); after that every checked call throws.
     */
    private boolean closed;
    protected Master master;
    protected UserTransaction ut;
    private boolean alwaysStartTransactionForClose;

    /**
     * A second call throws through checkClosed, and because the flag is set before the transaction
     * work, a failed close still leaves the iterator closed.
     */
    public final void close() throws EngineException
    {
        Loggers log = master.getClientLogger();
        log.push(ClientNdcMessages.fcrCloseNdc());
        log.info(ClientMessages.fcrCloseBegin());

        checkClosed();

        closed = true;
        try
        {
            // When false, closePrivately runs in whatever transaction ut currently holds, without
            // a new begin.
            if (alwaysStartTransactionForClose)
            {
                ut.begin();                
            }

            closePrivately();

            ut.commit(true);
            
            log.info(ClientMessages.fcrCloseEnd());
        }
        catch (SQLException e)
        {
            ut.rollbackAndThrow(e, log);
        }
        finally 
        {
            log.pop();
            log.remove();
        }
    }


    public final boolean hasNext() throws EngineException
    {
        Loggers log = master.getClientLogger();
        log.push(ClientNdcMessages.fcrHasNextNdc());
        log.info(ClientMessages.fcrHasNextBegin());

        checkClosed();
        // The subclass test may itself fetch a new batch from the database.
        boolean localHasNext = hasNextPrivately();

        log.info(ClientMessages.fcrHasNext(localHasNext));
        log.remove();
        
        return localHasNext;
    }

    protected final void checkClosed()
        throws EngineException
    {
        if (closed)
        {
            String message = ErrorMessages.makeClosedError();
            master.getClientLogger().warning(message);
            throw new EngineException(message);
        }
    }


    protected void checkNext(Logger log)
        throws EngineException
    {
        // Goes through the public hasNext, so this check repeats the closed test and its logging.
        if (!hasNext())
        {
            String message = ErrorMessages.makeNoMoreResultsError();
            log.warning(message);
            throw new EngineException(message);
        }
    }

    protected abstract void closePrivately() throws SQLException;

    /**
     * postNext runs in finally, so it follows every call, including ones that throw.
     */
    protected final Object genericNext() throws EngineException, RemoteException
    {
        try {
            return nextPrivately();
        } finally {
            postNext();
        }
    }

    protected abstract String getInterfaceName();

    protected abstract String getMessageForValidNext();

    protected abstract Object getNext() throws SQLException, RemoteException, EngineException;

    protected abstract boolean hasNextPrivately()
        throws EngineException;

    protected abstract void postNext();

    private final Object nextPrivately()
        throws EngineException, RemoteException
    {
        // Stays null when a check fails, so the end log then reports no result.
        Object        result = null;
        Loggers log    = master.getClientLogger();

        log.push(ClientNdcMessages.fcrNextNdc());
        log.info(ClientMessages.fcrNextBegin());
        try
        {
            checkClosed();
            checkNext(log);
    
            log.fine(getMessageForValidNext());
            result = getNext();
        }
        catch (SQLException e)
        {
            log.log(Level.WARNING, e);
            // Only SQLException is wrapped; EngineException and RemoteException pass through
            // unchanged, so callers see just those two types.
            throw new EngineException(e);
        }
        catch (EngineException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        finally
        {
            log.info(ClientMessages.end(result != null));
        }
        return result;
    }

    public DatabaseIterator(Master master, boolean alwaysStartTransactionForClose) throws SQLException
    {
        ut = 
            master.getTransactionManager()
                .getUserTransaction(
                    master.getClientLogger(),
                    false);
        // The transaction is already open when subclass constructors run, so their initial fetch
        // happens inside it.
        ut.begin();
        this.master = master;
        this.alwaysStartTransactionForClose = alwaysStartTransactionForClose;
    }

}
