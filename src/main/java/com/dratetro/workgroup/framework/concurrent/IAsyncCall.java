package com.dratetro.workgroup.framework.concurrent;

/**
 * An interface used for making asynchronous calls.
 *
 * It is vitally important for all implementation methods of this interface
 * to be thread-safe.
 */
public interface IAsyncCall
{
	/**
	 * @return the options controlling the behavior of this object
	 */
	AsyncCallOptions getOptions();

	/**
	 * @return indicates whether or not the call has terminated
	 */
	boolean isTerminated();

	/**
	 * Used to wait for a call to terminate.
	 *
	 * If the underlying call has already terminated, this method should act like a getter
	 * and return immediately.
	 *
	 * @return the result of the asynchronous call
	 * @exception AsyncException if the asynchronous call threw an exception
	 */
	Object end()
	throws AsyncException;

	/**
	 * To be notified when a call terminates.
	 *
	 * <blockquote>
	 *	<em>Note that you really shouldn't do anything that might block in your implementation.  If you do, the work threads that notify
	 *	listeners will be blocked and unavailable for other work which means the use of asynchronous methods won't
	 *	increase your concurrency level.	</em>
	 * </blockquote>
	 *
	 * If the underlying call has already terminated, this method will block only as long as necessary
	 * and then invoke the listener.
	 *
	 * @param listener the object to notify when the call has terminated
	 * @exception AsyncException if the asynchronous call threw an exception
	 */
	void setListener(IAsyncListener listener)
	throws AsyncException;

	/**
	 * Used to obtain the value returned by the underlying asynchronous call.
	 *
	 * @return result the object returned by the underlying asynchronous call
	 * @exception AsyncException if the asynchronous call has not terminated or the underlying call threw an exception
	 */
	Object getResult()
	throws AsyncException;

	/**
	 * Used to obtain any Throwables thrown by the underlying asynchronous call.
	 *
	 * @return the Throwable thrown by the underlying asynchronous call or <code>null</code> if an exception was not thrown
	 * @exception AsyncException if the asynchronous call has not terminated
	 */
	AsyncException getException()
	throws AsyncException;
}
