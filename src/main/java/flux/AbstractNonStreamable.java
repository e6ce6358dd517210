package flux;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
    This interface defines the engine operations on flowcharts
    that take and return plain values. They are shared by the
    Java API and the XML API.
*/
public interface AbstractNonStreamable extends Remote
{
    /**
        Removes all flowcharts from the engine.
        @return the number of flowcharts removed.
    */
    public long clear() throws EngineException, RemoteException;

    /**
        Removes all audit trail entries.
    */
    public void clearAuditTrail() throws EngineException, RemoteException;

    /**
        Removes all log entries.
    */
    public void clearLogs() throws EngineException, RemoteException;

    /**
        Removes the whole run history.
    */
    public void clearRunHistory() throws EngineException, RemoteException;

    /**
        Removes the run history of the flowcharts under the given namespace.
        @param namespace the flowchart namespace.
    */
    public void clearRunHistory(String namespace) throws EngineException, RemoteException;

    /**
        Clears the given signal on the flowcharts under the given namespace.
        @return the number of flowcharts affected.
    */
    public long clearSignal(String namespace, String signal) throws EngineException, RemoteException;

    /**
        Clears all signals on the flowcharts under the given namespace.
        @return the number of flowcharts affected.
    */
    public long clearSignals(String namespace) throws EngineException, RemoteException;

    /**
        Makes the waiting triggers of the flowcharts under the given
        namespace fire at once.
        @return the number of flowcharts expedited.
    */
    public long expedite(String namespace) throws EngineException, RemoteException;

    /**
        Interrupts the running flowcharts under the given namespace.
        @return the number of flowcharts interrupted.
    */
    public long interrupt(String namespace) throws EngineException, RemoteException;

    /**
        Pauses the flowcharts under the given namespace.
        @return the number of flowcharts paused.
    */
    public long pause(String namespace) throws EngineException, RemoteException;

    /**
        Raises the given signal on the flowcharts under the given namespace.
        @return the number of flowcharts affected.
    */
    public long raiseSignal(String namespace, String signal) throws EngineException, RemoteException;

    /**
        Recovers the failed flowcharts under the given namespace.
        @return the number of flowcharts recovered.
    */
    public long recover(String namespace) throws EngineException, RemoteException;

    /**
        Recovers the failed flowcharts under the given namespace,
        optionally skipping the action that failed.
        @return the number of flowcharts recovered.
    */
    public long recover(String namespace, boolean skipOffendingAction) throws EngineException, RemoteException;

    /**
        Removes the flowcharts under the given namespace.
        @return the number of flowcharts removed.
    */
    public long remove(String namespace) throws EngineException, RemoteException;

    /**
        Moves the flowcharts under one namespace to another.
        @return the number of flowcharts renamed.
    */
    public long rename(String oldNamespace, String newNamespace) throws EngineException, RemoteException;

    /**
        Resumes the paused flowcharts under the given namespace.
        @return the number of flowcharts resumed.
    */
    public long resume(String namespace) throws EngineException, RemoteException;

    /**
        Returns the number of flowcharts in the engine.
    */
    public long size() throws EngineException, RemoteException;

    /**
        Returns the number of flowcharts under the given namespace.
    */
    public long size(String namespace) throws EngineException, RemoteException;

    /**
        Returns the number of flowcharts under the given namespace
        that are in the given states.
    */
    public long sizeByState(String namespace, SuperState superState, SubState subState) throws EngineException, RemoteException;
}
