package com.dratetro.workgroup.notification;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ThreadPool
 * Provides a generic thread pool mechanism that can be integrated into a
 * communications handler that requires multiple threads to handle incoming
 * requests easily.
 */
final class ThreadPool {
	/**
	 * Default constructor.
	 */
	public
	ThreadPool() {
		// Uses the default size of 10 and the default name.
		commonConstruct();
	}
	
	/**
	 * Constructor for creating a ThreadPool with the thread pool name and thread pool size arguments.
	 * @param name String containing the thread pool name.
	 * @param poolSize int containing the number of thread from pool to create.
	 */
	public
	ThreadPool(String name, int poolSize) {
		// Name and size must be set before threads are created, because fillThreadPool reads them
		// and each thread starts in its constructor.
		setThreadPoolName(name);		
		setThreadPoolSize(poolSize);
		commonConstruct();
	}
	 
	void
	commonConstruct() {
		fillThreadPool();
	}
	
	/**
	 * Flag indicating if thread pool threads should be shutting down.
	 */
	volatile boolean m_shuttingDown = false;
	
    /**
     * Method to stop the this Thread.
     * This calls notify to wake up and waiting threads so they can finish up cleanly
     */
    public
    void
    stop() {
    	try {
			// The flag is set before waking threads so each woken thread sees it and leaves its
			// loop. Queued work that a woken thread has already taken still runs once.
			m_shuttingDown = true;
			
			int threadPoolSize = m_threadPool.size();
			int loop = 0;

			// One notify per thread, since each notify wakes at most one waiter; a thread busy
			// running a task is not waiting and exits on its next loop check.
			while( loop < threadPoolSize ) {
				synchronized(m_threadPoolQueue) {
					m_threadPoolQueue.notify();
		
					loop++;
				}
			}
    	}
    	catch(Throwable e) {
			m_logger.log(Level.SEVERE, getClass().getName()+" stop(...) failed.  Exception: " + e, e);
    	}
    }
	
	/**
	 * Logger for this class.
	 */
    private final Logger m_logger = Logger.getLogger(getClass().getName());
	  
	/**
	 * Member to store the thread pool size.
	 */
	private int m_threadPoolSize = 10;

	/**
	 * Accessor to get the thread pool size.
	 * @return int containing the number of threads to create for the pool.
	 */
	public
	int
	getThreadPoolSize() {
		return m_threadPoolSize;
	}
	
	/**
	 * Accessor to set the thread pool size.
	 * @param size int containing the number of threads to create for the pool.
	 */
	void
	setThreadPoolSize(int size) {
		m_threadPoolSize = size;
	}
	
	/**
	 * Member to store the thread pool name.
	 */
	private String m_poolName = "Thread Pool";
	
	/**
	 * Accessor to get the thread pool name.
	 * @return String containing the thread pool name.
	 */
	public
	String
	getThreadPoolName() {
		return m_poolName;
	}
	
	/**
	 * Accessor to set the thread pool name.
	 * @param name String containing the thread pool name.
	 */
	void
	setThreadPoolName(String name) {
		m_poolName = name;
	}
		
	/**
	 * Vector of Threads created for the pool.
	 */
	private Vector m_threadPool = new Vector();

	/**
	 * This method fills the thread pool with thread pool threads.
	 */
	private
	void
	fillThreadPool() {
		// Every thread shares the pool name.
		for(int loop=0; loop<m_threadPoolSize; loop++)
			m_threadPool.addElement(new ThreadPool.ThreadPoolThread(getThreadPoolName()));
	}
	
    /**
     * This method allows items to be added to the back of the thread pool queue.
     * @param poolHandler an object implementing Runnable that defines the requesting items function
     * and processes the request.
     */
    public
    void
    addToThreadPoolQueue(Runnable poolHandler) {
		try {
			synchronized(m_threadPoolQueue) {
				m_threadPoolQueue.addElement(poolHandler);
				// notify wakes a single idle thread, which is enough because one task was added.
				m_threadPoolQueue.notify();
			}
		}
		catch(Throwable e) {
			m_logger.log(Level.SEVERE, getClass().getName()+" addToThreadPoolQueue(...) failed.  Exception: " + e, e);
		}
    }
	   
    /**
     * Vector used to queue requests, handled by the thread pool.
     */
    private final Vector m_threadPoolQueue = new Vector();
    
	/**
	 * Class to enforce static typing for Thread pool thread objects.
	 */
	private
	class ThreadPoolThread extends Thread {
		/**
		 * Constructor for creating a thread pool thread object with an associated name.
		 * @param name String containing the thread name assigned to the thread.
		 */
		ThreadPoolThread(String name) {
			super(name);
			
			// The thread starts at construction, so it may run before the pool finishes filling
			// its vector.
			start();
		}

		/**
		 * This method is executed when the start() method of the Thread class
		 * is called.
		 */
		public
		void
		run()  {
			try {
				Runnable poolHandler = null;

				while(!m_shuttingDown) {
					try {
						poolHandler=null;
	
						synchronized(m_threadPoolQueue) {
							// After waking, the queue is checked again because a wake can come
							// from stop() or from another thread that took the task first.
							if( m_threadPoolQueue.isEmpty() && !m_shuttingDown )
								m_threadPoolQueue.wait();
							
							if( m_threadPoolQueue.size() > 0 ) {
								poolHandler = (Runnable)m_threadPoolQueue.elementAt(0);
								m_threadPoolQueue.removeElementAt(0);
							}
						}
	
						// The task runs outside the lock so other threads can keep taking work
						// meanwhile.
						if( poolHandler != null )
							poolHandler.run();
					}
					catch(InterruptedException ie) {	
						m_logger.log(Level.SEVERE, "ThreadPoolThread.run exception.  Interrupted Exception: "+ie, ie);
						break;
					}
					catch(Throwable e) {
						m_logger.log(Level.SEVERE, "ThreadPoolThread.run exception.  Exception: "+e, e);
						m_logger.log(Level.WARNING, "ThreadPoolThread.run exception.  Exception: "+e, e);
					}
				}
			}
			catch(Throwable e) {
				m_logger.log(Level.SEVERE, getClass().getName()+" run(...) failed.  Exception: " + e, e);
			}

			// A thread leaving its loop drops itself from the pool, so the pool's size shrinks as
			// threads exit.
			m_threadPool.removeElement(this);
		}
	}
}
