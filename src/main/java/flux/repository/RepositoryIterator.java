package flux.repository;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Iterates over repository elements. */
public interface RepositoryIterator extends Remote
{
	/** @return whether there are more elements to return */
	public boolean hasNext() throws EngineException, RemoteException;

	/** @return the next element */
	public RepositoryElement next( ) throws EngineException, RemoteException;

	/** Closes the repository iterator and releases supporting resources */
	public void close( ) throws EngineException, RemoteException;
}
