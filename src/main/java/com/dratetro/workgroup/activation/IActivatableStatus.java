package com.dratetro.workgroup.activation;

/**
 * This is the interface to inspect the status value of an IActivatable
 * 
 */
public interface IActivatableStatus
{

    /**
     * AbstractActivatableStatus never returns null here.
     */
    public ActivatableStatusType getStatusType();
}
