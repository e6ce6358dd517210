package com.dratetro.workgroup.framework.concurrent;

/**
 * An interface used for invoking asynchronous calls.
 *
 * It is vitally important for all implementation methods of this interface
 * to be thread-safe.
 */
public interface IAsyncExecutor
{
	/**
	 * Asynchronous invocation method.
	 *
	 * @param call the call the execute asynchronously
	 * @param options options controlling the behavior of the asynchronous call
	 * @return an object representing the asynchronous call that just began
	 */
	IAsyncCall begin(ICallable call, AsyncCallOptions options);
}
