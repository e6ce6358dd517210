package flux;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
    This interface defines how an engine is started, stopped,
    disposed and tuned.
*/
public interface Control extends Remote
{
    /**
        Disposes the engine. A disposed engine can not be
        started again.
    */
    public void dispose() throws EngineException, RemoteException;

    /**
        Returns how long audit trail entries are kept, as a time expression.
    */
    public String getAuditTrailExpiration() throws EngineException, RemoteException;

    /**
        Returns the number of flowcharts the engine runs at once.
    */
    public int getConcurrencyLevel() throws EngineException, RemoteException;

    /**
        Returns how long log entries are kept, as a time expression.
    */
    public String getLogExpiration() throws EngineException, RemoteException;

    /**
        Returns whether the engine has been disposed.
    */
    public boolean isDisposed() throws EngineException, RemoteException;

    /**
        Returns whether the engine is running.
    */
    public boolean isRunning() throws EngineException, RemoteException;

    /**
        Waits until no flowchart remains under the given namespace,
        or the given time has passed.
        @return true if the time passed while flowcharts remained,
                false once none remained.
    */
    public boolean join(String namespace, String maximumWaitTimeExpression) throws EngineException, RemoteException;

    /**
        Waits until no flowchart remains under the given namespace,
        or the given time has passed, checking after each polling
        delay.
        @return true if the time passed while flowcharts remained,
                false once none remained.
    */
    public boolean join(String namespace, String maximumWaitTimeExpression, String pollingDelayTimeExpression) throws EngineException, RemoteException;

    /**
        Checks that the engine can be reached.
    */
    public void ping() throws EngineException, RemoteException;

    /**
        Sets how long audit trail entries are kept, as a time expression.
    */
    public void setAuditTrailExpiration(String auditTrailExpiration) throws EngineException, RemoteException;

    /**
        Sets the number of flowcharts the engine runs at once.
    */
    public void setConcurrencyLevel(int level) throws EngineException, RemoteException;

    /**
        Sets how long log entries are kept, as a time expression.
    */
    public void setLogExpiration(String logExpiration) throws EngineException, RemoteException;

    /**
        Starts the engine, which then runs the flowcharts it holds.
    */
    public void start() throws EngineException, RemoteException;

    /**
        Stops the engine. It can be started again.
    */
    public void stop() throws EngineException, RemoteException;
}
