package flux;

import java.rmi.RemoteException;
import java.sql.Connection;

/**
    A session with the engine whose calls all run in one
    transaction. The transaction ends with {@link #commit()}
    or {@link #rollback()}; the session can not be used after that.
*/
public interface TransactionalSession extends Transactable, NonStreamable
{
    /**
        Commits the work done in this session.
    */
    public void commit() throws EngineException, RemoteException;

    /**
        Rolls back the work done in this session.
    */
    public void rollback() throws EngineException, RemoteException;

    /**
        Returns the database connection this session's transaction uses.
    */
    public Connection getDatabaseConnection() throws EngineException, RemoteException;

    /**
        Returns the underlying database connection, not wrapped
        by the engine.
    */
    public Connection getRawDatabaseConnection() throws EngineException, RemoteException;

    /**
        Returns the flowchart with the given name.
        @param flowChartName the flowchart name.
    */
    public FlowChart get(String flowChartName) throws EngineException, RemoteException;

    /**
        Returns the flowchart with the given name, as seen by the given group.
    */
    public FlowChart get(String flowChartName, String groupname) throws EngineException, RemoteException;

    /**
        Puts a flowchart into the engine.
        @return the name the flowchart was stored under.
    */
    public String put(FlowChart flowChart) throws EngineException, RemoteException;
}
