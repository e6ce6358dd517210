package com.dratetro.workgroup.remoting.command.lease;

import com.dratetro.workgroup.remoting.command.AbstractCommand;
import com.dratetro.workgroup.remoting.command.ICommandOptions;

/**
 * AbstractLeasedCommand -- convenience abstract class defining a basic leased task.
 */
public class AbstractLeasedCommand extends AbstractCommand implements ISimpleLeasedTask
{
    /**
     * Construct a new AbstractLeasedCommand.
     */
    protected AbstractLeasedCommand(ICommandOptions options)
    {
        super(options);
    }
    
    /**
     * Set the lease for this task.
     * @param lease the lease.
     */
    public void setLease(SimpleLease lease) { m_lease = lease; }
    
    /**
     * Set the task ID for this task.
     * @param id the ID of this task.
     */
    public void setID(SimpleLeasedTaskID id) { m_taskID = id; }
    
    /**
     * Get the lease for this task.
     * @return the lease.
     */
    public SimpleLease getLease() { return m_lease; }
    
    /**
     * Get the ID of this task.
     * @return the ID.
     */
    public SimpleLeasedTaskID getID() { return m_taskID; }
    
    
    /**
     * The serial version is fixed so that serialized tasks stay compatible across builds; change
     * it only when the serialized form changes.
     */
    private static final long serialVersionUID = 256L;
    private SimpleLease m_lease = null;

    /**
     * Each instance gets a fresh UUID-based ID at construction, so two tasks never share an ID
     * unless setID assigns one. The lease starts null and must be set before the task is tracked,
     * or trackLeasedTask rejects it.
     */
    private SimpleLeasedTaskID m_taskID = new SimpleLeasedTaskID();
}
