package com.dratetro.workgroup.remoting.command.lease;

/**
 * Encapsulates start/stop state for a task.
 * 
 */
public interface IStartStop
{
    /**
     * Control whether we're starting or stopping.
     * @param start set to true if starting, false if stopping.
     */
    public void setStart(boolean start);
    
    /**
     * Check if we're starting or stopping.
     * @return true if starting, false if stopping.
     */
    public boolean isStart();
}
