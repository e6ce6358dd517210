package com.dratetro.workgroup.framework.concurrent;

/**
 * An interface used to be notified when an asynchronous call has terminated.
 *
 * It is vitally important for all implementation methods of this interface
 * to be thread-safe since these methods will be called from multiple threads.
 */
public interface IAsyncListener
{
	/**
	 * Called when the call returns without throwing an exception
	 */
	void returned(IAsyncCall call);
	/**
	 * Called if the call throws an exception
	 */
	void threw(IAsyncCall call);
}
