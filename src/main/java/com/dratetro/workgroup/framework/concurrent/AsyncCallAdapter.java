/*
 * Wraps a java.util.concurrent Future so it can be used as an IAsyncCall. end blocks on get, while
 * getResult and getException poll with a zero timeout and report a future that is not done as
 * AsyncNotTerminatedException. Cancellation, interruption and execution failures become exceptions
 * of this package, with the callable's own throwable unwrapped from ExecutionException.
 * setListener starts one waiting thread when the first listener is set, and that thread notifies
 * whatever listener is set when the future ends.
 */
package com.dratetro.workgroup.framework.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An class used to adapt a Future into the AsncCall architecture.
 *
 * This class is thread-safe.
 */
public final class AsyncCallAdapter<T> implements IAsyncCall
{
	private final Future<T> m_future;

	private IAsyncListener m_listener = null;

	/**
	 * @param future the call in progress
	 */
	public AsyncCallAdapter(Future<T> future)
	{
		m_future = future;
	}

	public Object end()
	throws AsyncException
	{
		try
		{
			return m_future.get();
		}
		catch (CancellationException e)
		{
			throw new AsyncExecutionException("Async call was cancelled.", e);
		}
		catch (InterruptedException e)
		{
			throw new AsyncExecutionException("Async call threw exception.", e);
		}
		catch (ExecutionException e)
		{
			// getCause unwraps the ExecutionException, so callers see the throwable the task
			// itself threw.
			throw new AsyncExecutionException("Async call threw exception.", e.getCause());
		}
	}

	public AsyncException getException()
	throws AsyncException
	{
		try
		{
			// A zero timeout returns at once: a finished future gives a null exception, an
			// unfinished one raises TimeoutException.
			m_future.get(0, TimeUnit.SECONDS);
			return null;
		}
		catch (CancellationException e)
		{
			return new AsyncExecutionException("Async call was cancelled.", e);
		}
		catch (InterruptedException e)
		{
			// Unlike the other paths, an interrupt here yields a plain AsyncException.
			return new AsyncException("Async call threw exception.", e);
		}
		catch (ExecutionException e)
		{
			return new AsyncExecutionException("Async call threw exception.", e.getCause());
		}
		catch (TimeoutException e)
		{
			throw new AsyncNotTerminatedException("Asynchronous call has not yet terminated.");
		}
	}

	/**
	 * @return the default options
	 */
	public AsyncCallOptions getOptions()
	{
		return AsyncCallOptions.makeDefault();
	}

	public Object getResult()
	throws AsyncException
	{
		try
		{
			return m_future.get(0, TimeUnit.SECONDS);
		}
		catch (CancellationException e)
		{
			throw new AsyncExecutionException("Async call was cancelled.", e);
		}
		catch (InterruptedException e)
		{
			throw new AsyncExecutionException("Async call threw exception.", e);
		}
		catch (ExecutionException e)
		{
			throw new AsyncExecutionException("Async call threw exception.", e.getCause());
		}
		catch (TimeoutException e)
		{
			throw new AsyncNotTerminatedException("Asynchronous call has not yet terminated.");
		}
	}

	public boolean isTerminated()
	{
		return m_future.isDone();
	}

	public void setListener(IAsyncListener listener)
	throws AsyncException
	{
		assert listener != null;
		
		Thread t = null;
		
		synchronized (this)
		{
			// Only the first call creates the waiting thread; later calls just replace m_listener,
			// which that thread reads when it notifies.
			if (m_listener == null)
			{
				t = new Thread()
				{
					public void run()
					{
						try
						{
							end();
							// end returned normally, so returned is chosen; any AsyncException
							// from end leads to threw instead.
							notifyListener(null);
						}
						catch (AsyncException e)
						{
							notifyListener(e);
						}
					}
				};
			}
			m_listener = listener;
		}
		
		if (t != null)
		{
			t.start();
		}
	}

	private void notifyListener(AsyncException exception)
	{
		synchronized (this)
		{
			if (m_listener != null)
			{
				if (exception == null)
				{
					m_listener.returned(this);
				}
				else
				{
					m_listener.threw(this);
				}
			}
		}
	}
}
