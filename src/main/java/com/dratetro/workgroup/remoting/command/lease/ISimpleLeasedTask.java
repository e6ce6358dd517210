package com.dratetro.workgroup.remoting.command.lease;

import java.io.Serializable;

/**
 * ISimpleLeasedTask - basic interface defining a leased task.  Provides
 * access to a lease, and to an ID which uniquely identifies this task.
 * 
 * <p> A leased task is considered to be dead unless its lease is periodically
 * renewed.  Note that typically a single lease can be associated with multiple
 * tasks (which may not all be launched at the same time).  However, a single
 * task instance is associated with only one lease.  The reason for this is as
 * follows: a lease represents a grouping of objects across which a related set
 * of operations will be performed.  A lease is typically requested by a client
 * in order to request a server-side service.  If there is an
 * active task associated with a lease, then the operations represented by the
 * task are perhaps still being used by the clients of the related
 * services.  By contrast, if all of the tasks associated with a set of objects
 * are complete, then any client which requested the behavior represented by
 * those tasks is implicitly no longer using the related objects.</p>
 * 
 */
public interface ISimpleLeasedTask extends Serializable
{
    /**
     * Access the lease associated with this task; null is not a legal return
     * value.
     * @return the lease associated with this task -- must not be null.
     */
    public SimpleLease getLease();
    
    /**
     * Access the ID of this task.  The default implementation provided by
     * {@link AbstractLeasedCommand} assigns each task a unique UUID-based ID.
     * @return the task ID, which uniquely identifies this task.
     */
    public SimpleLeasedTaskID getID();
}
