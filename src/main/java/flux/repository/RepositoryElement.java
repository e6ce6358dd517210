package flux.repository;

import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcess;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;

/** The repository element interface; holds either a flow chart or a business process with metadata. */
public interface RepositoryElement extends Serializable
{
	/** @return the type of the repository element (flow chart or business process) */
	public RepositoryElementType getType( );

	/** @return whether the repository element represents a flow chart */
	public boolean isFlowChart( );

	/** @return whether the repository element represents a business process */
	public boolean isBusinessProcess( );

	/** @return the contained flow chart or business process */
	public Object get( ) throws EngineException, RemoteException;

	/** @return the contained flow chart */
	public FlowChart getFlowChart( ) throws EngineException, RemoteException;

	/** @return the contained business process */
	public BusinessProcess getBusinessProcess( ) throws IllegalStateException, EngineException, RemoteException;

	/** @return the description of the repository element or the enclosed flow chart or business process */
	public String getDescription( );

	/** @return the owner of the repository element or the enclosed flow chart or business process */
	public String getOwner( );

	/** @return the creation time of the repository element or the enclosed flow chart or business process */
	public Date getCreationTimestamp( );

	/** @return the modification time of the repository element or the enclosed flow chart or business process */
	public java.util.Date getLastModifiedTimestamp( );
}
