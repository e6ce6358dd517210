package com.dratetro.workgroup.remoting.command.lease;

/**
 * A listener which is called when a task is canceled.
 * 
 */
public interface ISimpleLeasedTaskCancelListener
{
    /**
     * Called when a task is canceled.
     * @param task the task.
     */
    public void taskCancelled(ISimpleLeasedTask task);
}
