package com.dratetro.workgroup.framework.concurrent;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A simple thread executor which will execute the code placed on it one after the next.
 *
 * To avoid overburdening the JVM with unused threads, this class
 * uses a single thread to execute calls.
 *
 * This Class is thread-safe.
 */
public final class SimpleSerialExecutor
{
	@SuppressWarnings({"NonConstantLogger"})
	private static final Logger s_logger = Logger.getLogger(SimpleSerialExecutor.class.getPackage().getName());

	//	------------------------------------------------------
	//	P R I V A T E      S T A T E :
	//	------------------------------------------------------

	private List      m_calls       = new LinkedList();
	/**
	 * Both counters are read and written only under m_calls so they stay consistent with the
	 * queue.
	 */
	private int       m_numCallsBegun = 0;
	private int       m_numCallsDone  = 0;
	private volatile
			boolean   m_continue    = true;
	private Thread    m_thread      = new Thread(new Runnable () {
		public void run ()
		{
			ICallable job = null;
			while (m_continue) {
				synchronized (m_calls)
				{
					while (m_calls.size() == 0)
					{
						try {
							m_calls.wait();
						}
						catch (InterruptedException e)
						{
							// Interrupting the worker while it is idle ends the thread; a job
							// already running is not stopped.
							m_continue = false;
							return;
						}
					}
					job = (ICallable) m_calls.remove(0);
				}
				assert job != null;
				try {
					job.call();
					synchronized (m_calls)
					{
						// Counted only on success; a job that throws is logged but never counted
						// as done.
						m_numCallsDone++;
					}
				}
				catch (Throwable t)
				// must not propagate anything here
				{
					s_logger.log (Level.SEVERE
					            , "job threw (still continuing with subsequent jobs):" + t
					            , t
					            );
				}
			}
		}
	});

	//	------------------------------------------------------
	//	P U B L I C      M E M B E R      F U N C T I O N S :
	//	------------------------------------------------------

	public SimpleSerialExecutor (String name)
	{
		m_thread.setName(name);
		m_thread.setDaemon(true);
		m_thread.start();
	}

	public void begin(ICallable call) {
		if (call == null)
		{
			throw new IllegalArgumentException("cannot handle null tasks");
		}
		synchronized (m_calls)
		{
			m_calls.add     (call);
			m_numCallsBegun ++;
			m_calls.notifyAll ();
		}

	}
    public void dispose() {
        m_continue = false;
        // The interrupt wakes the worker if it is waiting; the flag stops it after the current
        // job.
        m_thread.interrupt();
    }

	public int getNumCallsBegun ()
    {
        synchronized (m_calls)
		{ return m_numCallsBegun; }
	}

	public int getNumCallsDone ()
    {
        synchronized (m_calls)
		{ return m_numCallsDone; }
	}

}
