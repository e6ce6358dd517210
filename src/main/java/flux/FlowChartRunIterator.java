package flux;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
    This interface is used to access a list of
    {@link FlowChartRun} objects.
*/
public interface FlowChartRunIterator extends Remote
{
    /**
        If this <CODE>FlowChartRunIterator</CODE> is currently pointing
        to a valid {@link FlowChartRun}, returns
        <CODE>true</CODE>.
        @return <CODE>true</CODE> if this <CODE>FlowChartRunIterator</CODE>
        is currently pointing to a valid {@link FlowChartRun}.
    */
    public boolean hasNext() throws EngineException, RemoteException;

    /**
        Closes this FlowChartRunIterator.
    */
    public void close() throws EngineException, RemoteException;

    /**
        Gets the next {@link FlowChartRun} available for this
        <CODE>FlowChartRunIterator</CODE> and advances the
        iterator.
    */
    public FlowChartRun next() throws EngineException, RemoteException;
}
