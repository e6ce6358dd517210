package com.dratetro.workgroup.util;

/**
 * Same as a normal thread, except it remembers if it was interrupted.
 */
public class SulkingThread 
extends Thread
{

	/**
	 * Unlike the thread's own interrupt status, this flag is never cleared, so a consumed
	 * interrupt is still remembered.
	 */
	private boolean interrupted = false;
	
	public SulkingThread() {
		super();
	}

	/**
	 * @param target
	 * @param name
	 */
	public SulkingThread(Runnable target, String name) {
		super(target, name);
	}

	/**
	 * @param target
	 */
	public SulkingThread(Runnable target) {
		super(target);
		}

	/**
	 * @param name
	 */
	public SulkingThread(String name) {
		super(name);
	}

	/**
	 * @param group
	 * @param target
	 * @param name
	 * @param stackSize
	 */
	public SulkingThread(ThreadGroup group, Runnable target, String name, long stackSize) {
		super(group, target, name, stackSize);
	}

	/**
	 * @param group
	 * @param target
	 * @param name
	 */
	public SulkingThread(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	/**
	 * @param group
	 * @param target
	 */
	public SulkingThread(ThreadGroup group, Runnable target) {
		super(group, target);
	}

	/**
	 * @param group
	 * @param name
	 */
	public SulkingThread(ThreadGroup group, String name) {
		super(group, name);
	}

	
	/**
	 * Set the internal and external interrupted flags.
	 */
	@Override
	public synchronized void interrupt()
	{
		// The flag is set before the real interrupt, so anyone who wakes up because of the
		// interrupt already sees everInterrupted() as true.
		this.interrupted = true;
		super.interrupt();
	}
	
	/**
	 * @return true if the thread was ever interrupt()-ed.
	 */
	public synchronized boolean everInterrupted()
	{
		return this.interrupted;
	}
}
