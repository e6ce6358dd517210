/*
 * Runs an ICallable on the calling thread and keeps the first of three outcomes: a return value, a
 * wrapped exception or a timeout. callImmediately may arm a daemon Timer that calls timeout after
 * the set milliseconds. Whichever of returned, threw or timeout first takes the lock while the
 * call is unterminated stores its result and calls terminated. terminated wakes threads blocked in
 * waitForEnd, notifies any listener and cancels the timer. end waits for termination and then
 * returns getResult, which rethrows any stored exception.
 */
package com.dratetro.workgroup.framework.concurrent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Internal use only
 */
public class AsyncCall implements IAsyncCall
{
	@SuppressWarnings({"NonConstantLogger"})
	private static final Logger s_logger = Logger.getLogger(AsyncCall.class.getPackage().getName());

	private ICallable m_callable;
	private AsyncCallOptions m_options;

	private boolean m_terminated = false;
	private Object m_returned = null;
	private AsyncException m_exception = null;
	private IAsyncListener m_listener = null;
	private Thread m_callThread = null;

	private Timer m_timer = null;

	/**
	 * Constructor
	 */
	public AsyncCall(ICallable callable)
	{
		this(callable, AsyncCallOptions.makeDefault());
	}

	/**
	 * Constructor
	 */
	public AsyncCall(ICallable callable, AsyncCallOptions options)
	{
		m_callable = callable;
		m_options = options;
	}

	/**
	 * Internal use only
	 */
	ICallable getCallable()
	{
		return m_callable;
	}

	public void callImmediately()
	{
		try
		{
			// Recorded so that timeout, running on the timer thread, can interrupt this thread.
			m_callThread = Thread.currentThread();
			
			long timeout = m_options.getTimeout();
			// With a timeout of 0 no timer is scheduled, so the call may run for as long as it
			// takes.
			if (0 < timeout)
			{
				m_timer = new Timer(true);
				TimerTask timeoutTask = new TimerTask()
				{
					@SuppressWarnings({"SynchronizeOnThis"})
					public void run()
					{
						timeout();
					}
				};
				m_timer.schedule(timeoutTask, timeout);
			}

			// If the timer fired first, returned finds the call already terminated and drops rv,
			// so the result stays the timeout exception.
			Object rv = m_callable.call();
			returned(rv);
		}
		catch (Throwable e)
		{
			threw(e);
		}
	}

	@SuppressWarnings({"SynchronizeOnThis"})
	void timeout()
	{
		synchronized (this)
		{
			if (!isTerminated())
			{
				String msg = "Timed out asynchronous call to: " + m_callable.toString() + ".";
				m_exception = new AsyncTimeoutException(msg);

				s_logger.fine(msg);
					
				// makeNonInterruptingTimeout stores flags 0, and 0 & 0x1 is 0, so that case skips
				// the interrupt.
				if (0 != (AsyncCallOptions.FLAG_INTERRUPT_ON_TIMEOUT & m_options.getFlags()) && null != m_callThread)
				{
					m_callThread.interrupt();
				}
					
				terminated();
			}
		}
	}

	@SuppressWarnings({"SynchronizeOnThis"})
	private void returned(Object o)
	{
		synchronized (this)
		{
			if (!isTerminated())
			{
				m_returned = o;
				terminated();
			}
		}
	}

	@SuppressWarnings({"SynchronizeOnThis"})
	private void threw(Throwable exception)
	{
		synchronized (this)
		{
			if (!isTerminated())
			{
				m_exception = new AsyncExecutionException("Async call threw exception.", exception);
				terminated();
			}
		}
	}

	@SuppressWarnings({"SynchronizeOnThis"})
	private void terminated()
	{
		synchronized (this)
		{
			m_terminated = true;
			// The listener is called while this lock is held, so a blocking listener also stalls
			// end and setListener on other threads.
			notifyAll();
			notifyListener();
			if (null != m_timer)
			{
				m_timer.cancel();
			}
		}
	}

	@SuppressWarnings({"SynchronizeOnThis"})
	private void notifyListener()
	{
		synchronized (this)
		{
			assert m_terminated;
			if (null != m_listener)
			{
				// A null m_exception means the call returned; both timeouts and thrown exceptions
				// go to threw.
				if (null == m_exception)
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

	public AsyncCallOptions getOptions()
	{
		return m_options;
	}

	public boolean isTerminated()
	{
		return m_terminated;
	}

	public Object end()
	throws AsyncException
	{
		waitForEnd();
		return getResult();
	}

	/**
	 * Internal use only
	 */
	@SuppressWarnings({"SynchronizeOnThis"})
	void waitForEnd()
	{
		synchronized (this)
		{
			while (!m_terminated)
			{
				try
				{
					// Interrupts are swallowed and the loop waits again, so only termination ends
					// this wait.
					wait();
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	@SuppressWarnings({"SynchronizeOnThis"})
	public void setListener(IAsyncListener listener)
	{
		synchronized (this)
		{
			m_listener = listener;
			// A listener set after termination is notified at once, on the caller's thread.
			if (m_terminated)
			{
				notifyListener();
			}
		}
	}

	public Object getResult()
	throws AsyncException
	{
		// Does not wait; callers that need the value before termination use end.
		if (!m_terminated)
		{
			throw new AsyncNotTerminatedException("Asynchronous call has not yet terminated.");
		}
		
		if (null == m_exception)
		{
			return m_returned;
		}
	
		throw m_exception;
	}

	public AsyncException getException()
	throws AsyncException
	{
		if (!m_terminated)
		{
			throw new AsyncNotTerminatedException("Asynchronous call has not yet terminated.");
		}
		
		return m_exception;
	}
}
