package flux.repository;

import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcess;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Set;

/** Supports a level of access to all repository elements for administration. */
public interface RepositoryAdministrator extends Remote
{
	/**
	 * @param name the name of the repository element to match, possibly containing wildcard conditions (*, ?).
	 * @return an Iterator of repository elements (RepositoryElement); the iterator should only be closed to release resources if
	 *		it is not completely iterated
	 */
	public RepositoryIterator get( String name ) throws EngineException, RemoteException;

	/**
	 * @param name the name of the repository element to match, possibly containing wildcard conditions (*, ?).
	 * @param types the types of the repository elements to match; pass null to match all types or constants from the
	 *        RepositoryElementType class
	 * @return an Iterator of repository elements (RepositoryElement); the iterator should only be closed to release resources if
	 *		it is not completely iterated
	 */
	public RepositoryIterator get( String name, Set types ) throws EngineException, RemoteException;

	/** Puts one object to the repository with the name in the object. */
	public void put( FlowChart flowChart, boolean replaceOnly ) throws EngineException, RemoteException;

	/** Puts one object to the repository. */
	public void put( BusinessProcess businessProcess, boolean replaceOnly ) throws EngineException, RemoteException;

	/** Puts one object to the repository with the specified name. */
	public void put( FlowChart flowChart, String name, boolean replaceOnly ) throws EngineException, RemoteException;

	/** Puts one object to the repository. */
	public void put( BusinessProcess businessProcess, String name, boolean replaceOnly ) throws EngineException, RemoteException;

	/**
	 * @param matchName the qualified name of the element to match, optionally containing wildcard conditions (* and ?)
	 * @return the number of removed repository elements
	 */
	public long remove( String matchName ) throws EngineException, RemoteException;

	/**
	 * @param matchName the name of the element to match, optionally containing wildcard conditions (* and ?)
	 * @param namespace the new namespace
	 * @return the number of elements copied
	 */
	public long copy( String matchName, String namespace ) throws IllegalArgumentException, EngineException, RemoteException;

	/**
	 * @param matchName the name of the element to match, optionally containing wildcard conditions (* and ?)
	 * @param namespace the new namespace
	 * @return the number of elements moved
	 */
	public long rename( String matchName, String namespace ) throws IllegalArgumentException, EngineException, RemoteException;

	/**
	 * @param name the name of the element to match, optionally containing wildcard conditions (* and ?)
	 * @return the count for all matching elements
	 */
	public long size( String name ) throws EngineException, RemoteException;

	/**
	 * @param qualifiedName the name of the element to match
	 * @return the repository element; null if not found
	 */
	public RepositoryElement getElement( String qualifiedName ) throws EngineException, RemoteException;
}
