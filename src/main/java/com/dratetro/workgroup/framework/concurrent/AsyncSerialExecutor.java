package com.dratetro.workgroup.framework.concurrent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple thread executor which will execute the asynchronous calls placed on it one after the next.
 *
 * A single dequeue thread determines the order in which calls will be made;
 * each call runs on its own thread and the dequeue thread waits for it to end.
 * When idle (the call queue is empty), the dequeue thread will terminate.
 *
 * This class is thread-safe.
 */
public final class AsyncSerialExecutor implements IAsyncExecutor
{
	@SuppressWarnings({"NonConstantLogger"})
	private static final Logger s_logger = Logger.getLogger(AsyncSerialExecutor.class.getPackage().getName());

	/** The dequeue thread will check for the availability of a call this often */
	static final long DEQUEUE_WAIT_TIMEOUT = 1000;
	/** The number of successive times the dequeue thread is allowed to check for a new call availability and not find one */
	static final short DEQUEUE_MAX_EMPTY_CYCLES = 4;		// End up waiting up to 4 seconds

	private class DequeueThread extends Thread
	{
		DequeueThread()
		{
			super(DequeueThread.class.getName());
			setDaemon(true);
			setName(m_name + " " + AsyncSerialExecutor.class.getSimpleName() + " dequeue");
		}

		public void run()
		{
			try
			{
				short nEmptyCycles = 0;

				// The thread ends after 4 polls in a row find nothing, about 4 seconds idle at
				// 1000 ms per poll.
				while (nEmptyCycles < DEQUEUE_MAX_EMPTY_CYCLES)
				{
					boolean hadEntries = processQueueEntries();
					if (hadEntries)
					{
						nEmptyCycles = 0;
					}
					else
					{
						nEmptyCycles++;
					}
				}
			}
			catch (InterruptedException e)
			{
				s_logger.log(Level.FINE, "Deque thread interrupted.");
			}
			finally
			{
				// Clearing the field lets the next begin start a fresh dequeue thread.
				synchronized (m_mutex)
				{
					m_dequeueThread = null;
					if (m_pendingCalls > 0)
					{
						startDequeueThreadIfNotRunning();
					}
				}
			}
		}

		private boolean processQueueEntries() throws InterruptedException
		{
			boolean rv = false;

			AsyncCall call = null;
			// Calls run one at a time: the next is not dequeued until the current one terminates,
			// timeouts included.
			while ( (call = (AsyncCall) m_queueCalls.poll(DEQUEUE_WAIT_TIMEOUT)) != null)
			{
				rv = true;
				synchronized (m_mutex)
				{
					m_pendingCalls--;
				}
				startCallThread(call);
				// After a timeout, waitForEnd returns while the call thread may still be running,
				// so the next call can overlap it.
				call.waitForEnd();
			}

			return rv;
		}

		private void startCallThread(final AsyncCall call)
		{
			Thread callThread = new Thread(new Runnable()
				{
					public void run()
					{
						call.callImmediately();
					}
				});

			callThread.setDaemon(true);
			callThread.setName(m_name + " " + AsyncSerialExecutor.class.getSimpleName()
					+ " call to " + call.getCallable().getClass().getName());
			callThread.start();
		}
	}

	private final String m_name;
	private final SimpleBlockingQueue m_queueCalls = new SimpleBlockingQueue();

	private DequeueThread m_dequeueThread = null;
	private int m_pendingCalls = 0;
	private final Object m_mutex = new Object();

	/**
	 * Constructor
	 */
	public AsyncSerialExecutor()
	{
		m_name = "anonymous";
	}

	/**
	 * Constructor
	 *
	 * @param name used in thread names
	 */
	public AsyncSerialExecutor(String name)
	{
		m_name = name;
	}

	/**
	 * Enqueue method.
	 * The enqueued call will be executed immediately if there are no other calls in the queue.
	 */
	public IAsyncCall begin(ICallable call, AsyncCallOptions options)
	{
		AsyncCallOptions actualOptions = null == options ? AsyncCallOptions.makeDefault() : options;
		AsyncCall asyncCall = new AsyncCall(call, actualOptions);

		// The pending count is raised together with the thread check, so a dequeue thread that is
		// just exiting starts a successor for this call.
		synchronized (m_mutex)
		{
			m_pendingCalls++;
			startDequeueThreadIfNotRunning();
		}

		m_queueCalls.add(asyncCall);

		return asyncCall;
	}

	/**
	 * Internal use only
	 */
	private void startDequeueThreadIfNotRunning()
	{
		synchronized (m_mutex)
		{
			if (null == m_dequeueThread)
			{
				m_dequeueThread = new DequeueThread();
				m_dequeueThread.start();
			}
		}
	}
}
