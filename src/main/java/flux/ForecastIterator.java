package flux;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
    This interface is used to access a list of
    {@link ForecastElement} objects.
*/
public interface ForecastIterator extends Remote
{
    /**
        If this <CODE>ForecastIterator</CODE> is currently pointing
        to a valid {@link ForecastElement}, returns
        <CODE>true</CODE>.
        @return <CODE>true</CODE> if this
        <CODE>ForecastIterator</CODE> is currently pointing
        to a valid {@link ForecastElement}.
    */
    public boolean hasNext() throws EngineException, RemoteException;

    /**
        Closes this ForecastIterator.
    */
    public void close() throws EngineException, RemoteException;

    /**
        Gets the next {@link ForecastElement} available for this
        <CODE>ForecastIterator</CODE> and advances the
        iterator.
    */
    public ForecastElement next() throws EngineException, RemoteException;
}
