package flux;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
    This interface is used to access a list of
    {@link FlowChartElement} objects.
*/
public interface FlowChartElementIterator extends Remote
{
    /**
        If this <CODE>FlowChartElementIterator</CODE> is currently pointing
        to a valid {@link FlowChartElement}, returns
        <CODE>true</CODE>.
        @return <CODE>true</CODE> if this
        <CODE>FlowChartElementIterator</CODE> is currently pointing
        to a valid {@link FlowChartElement}.
    */
    public boolean hasNext() throws EngineException, RemoteException;

    /**
        Closes this FlowChartElementIterator.
    */
    public void close() throws EngineException, RemoteException;

    /**
        Gets the next {@link FlowChartElement} available for this
        <CODE>FlowChartElementIterator</CODE> and advances the
        iterator.
    */
    public FlowChartElement next() throws EngineException, RemoteException;
}
