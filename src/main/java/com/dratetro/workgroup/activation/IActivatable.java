package com.dratetro.workgroup.activation;

import com.dratetro.workgroup.discovery.WorkgroupID;

import java.util.List;

/**
 * This is the interface used to control and report the status of some entity
 * that can be started and stopped on command.
 * 
 */
public interface IActivatable
{

    /**
     * @return the display name for the activatable.
     */
    public String getDisplayName() throws ActivationException;


	/**
     * @return the description for the activatable.
     */
    public String getDescription() throws ActivationException;


	/**
     * @return the list of workgroups this activatable is associated with.
     */
    public WorkgroupID[] getWorkgroups() throws ActivationException;


	/**
     * @return the status of the activatable
     * @see ActivatableStatusType
     */
    public IActivatableStatus getStatus() throws ActivationException;

    
    /**
     * @return the startup type for the activatable.
     * @see ActivatableStartType
     */
    public ActivatableStartType getStartType() throws ActivationException;

    
    /**
     * Start this activatable
     * 
     * @throws ActivationException
     */
    public void start() throws ActivationException;


	/**
     * Stop this activatable
     * 
     * @throws ActivationException
     */
    public void stop() throws ActivationException;


	/**
     * This allows to change the startup type of this activatable
     * 
     * @throws ActivationException
     * @see ActivatableStartType
     */
    public void setStartType(ActivatableStartType startType)
            throws ActivationException;

	/**
	 * Gets a list of activatables which must be started before this activatable
	 * can be started.
	 * Should always return an empty list or a list of activatables, never null.
	 * @return The list of activatables that this activatable depends upon.
	 * @throws ActivationException
	 */
	public List<IActivatable> getDependencies() throws ActivationException;

	/**
	 * Gets a list of activatables which must be stopped before this activatable
	 * can be stopped. Should always return an empty list or a list of 
	 * activatables, never null.
	 * @return The list of activatables that depend on this activatable.
	 * @throws ActivationException
	 */
	public List<IActivatable> getDependents() throws ActivationException;
}
