package flux;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
    This interface is used to access a list of
    {@link FlowChart} objects.
*/
public interface FlowChartIterator extends Remote
{
    /**
        If this <CODE>FlowChartIterator</CODE> is currently pointing
        to a valid {@link FlowChart}, returns
        <CODE>true</CODE>.
        @return <CODE>true</CODE> if this <CODE>FlowChartIterator</CODE>
        is currently pointing to a valid {@link FlowChart}.
    */
    public boolean hasNext() throws EngineException, RemoteException;

    /**
        Closes this FlowChartIterator.
    */
    public void close() throws EngineException, RemoteException;

    /**
        Gets the next {@link FlowChart} available for this
        <CODE>FlowChartIterator</CODE> and advances the
        iterator.
    */
    public FlowChart next() throws EngineException, RemoteException;
}
