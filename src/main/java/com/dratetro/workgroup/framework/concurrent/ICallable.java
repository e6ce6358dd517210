package com.dratetro.workgroup.framework.concurrent;

/**
 * An interface used to encapsulate a potentially blocking call that should be made asynchronously.
 *
 * It is vitally important for all implementation methods of this interface
 * to be thread-safe because of the blocking nature of this interface's method.
 */
public interface ICallable
{
	/**
	 * May block and may throw anything; callers wrap the Throwable in an AsyncException.
	 */
	Object call() throws Throwable;
}
