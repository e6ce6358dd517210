/*
 * Hands job runs to reusable worker threads, keeping them in an active list while running and a
 * passive list while idle. start takes an idle thread, or creates one when none is idle, moves it
 * to active and gives it a Runner. When the run ends, finished moves that thread back to passive
 * and wakes threads waiting on the Master. available gates new starts on the concurrency throttle
 * and, at most once per system delay time, drops threads that are no longer alive. Queries,
 * heartbeat writes and dispose walk the active list while holding the pool's lock.
 */
package prisato.core;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.audittrail.FlowChartInfo;
import prisato.businessprocessmanagement.BPTJoinResult;
import prisato.core.throttle.ConcurrencyThrottleImpl;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.SystemMessages;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ThreadPool implements ThreadEndingListener {
	/**
	 * Threads that currently hold a runner; each element is a ThreadPoolThread.
	 */
	private List active = new LinkedList();
	private List passive = new LinkedList();
	private Master master;
	private long lastSweep = System.currentTimeMillis();

	/**
	 * A throttle that is not a simple number never limits here. With a delay of 5000 ms, the
	 * dead-thread sweep runs only once more than 5000 ms have passed since the previous one.
	 */
	synchronized boolean available() {
		if (System.currentTimeMillis() - lastSweep > master
				.getSystemDelayTime()) {
			removeDeadThreads(active);
			removeDeadThreads(passive);
			lastSweep = System.currentTimeMillis();
		}

		ConcurrencyThrottleImpl throttle = ((ConcurrencyThrottleImpl) master
				.getConfiguration().getRuntimeConfiguration()
				.getConcurrencyThrottle());

		master.getSystemLogger().finest(
				SystemMessages.activeJobs(active.size(), throttle.toString()));

		if (throttle.isSimpleNumber()) {
			return throttle.evaluateForThreadPool(active.size());
		}

		return true;
	}

    public synchronized boolean containsCurrentThread(){
        return active.contains(Thread.currentThread());
    }
    
    public synchronized void interruptFlowChart(long flowChartId) {

        Runner r = find(flowChartId);

        if (r != null) {
                master.getClientLogger().finer(
                                ClientMessages.interruptActiveJob(flowChartId));
                r.interruptFlowChart();
        }
    }

	/**
	 * Linear scan returning the first active runner whose flow chart pk matches, or null; threads
	 * between jobs have a null runner and are skipped.
	 */
	synchronized Runner find(long pk) {
		for (Iterator it = active.iterator(); it.hasNext();) {
			ThreadPoolThread tpt = (ThreadPoolThread) it.next();
			Runner runner = tpt.getRunner();
			if (runner != null && runner.getAssigned().getFlowChartPk() == pk) {
				return runner;
			}
		}
		return null;
	}

	public synchronized int getRunningJobCount() {
		return active.size();
	}

	/**
	 * Each entry is the flow chart name followed directly by the context pk, so name Orders with
	 * pk 42 gives Orders42; the TreeSet sorts the entries and merges equal strings.
	 */
	public synchronized Set getRunningJobs() {
		Set set = new TreeSet();
		for (Iterator it = active.iterator(); it.hasNext();) {
			ThreadPoolThread threadPoolThread = (ThreadPoolThread) it.next();
			Runner runner = threadPoolThread.getRunner();
			if (runner == null) {
				continue;
			}
			Assigned assigned = runner.getAssigned();
			set.add(new StringBuffer().append(assigned.getFlowChartName())
					.append(assigned.getFlowContextPk()).toString());
		}
		return set;
	}

	public synchronized FlowChartInfo getExecutingFlowChartInfo(
			String flowChartName) {
		for (Iterator it = active.iterator(); it.hasNext();) {
			ThreadPoolThread activeThread = (ThreadPoolThread) it.next();
			Runner runner = activeThread.getRunner();
			if (runner != null) {
				Assigned assigned = runner.getAssigned();
				if (assigned != null) {
					if (flowChartName.equals(assigned.getFlowChartName())) {
						FlowChartExecutor fce = runner.getFlowChartExecutor();
						if (fce != null) {
							return fce.getExecutingFlowChartInfo();
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns null rather than an empty list when no active runner has an executor; failures other
	 * than EngineException are wrapped in one.
	 */
	public synchronized List getLocallyRunningFlowCharts()  throws EngineException {
		List listOfFlowChartElements = new ArrayList();
		for (Iterator it = active.iterator(); it.hasNext();) {
			ThreadPoolThread assigned = (ThreadPoolThread) it.next();
			Runner runner = assigned.getRunner();
			if (runner != null) {
				FlowChartExecutor fce = runner.getFlowChartExecutor();
				if (fce != null) {
					try {
						listOfFlowChartElements.add(fce.getFlowChartElement());
					} catch (EngineException engineException) {
						throw engineException;
					} catch (Exception exception) {
						throw new EngineException(exception);
					}
				}
			}
		}
		if (listOfFlowChartElements.isEmpty()) {
			return null;
		}
		return listOfFlowChartElements;
	}

	/**
	 * Stops the master before taking the pool lock. Active threads are told to quit so their
	 * current runner winds down, while idle ones are interrupted.
	 */
	void dispose(Logger log) {
		log.finer(SystemMessages.stoppingActiveJobs());
		master.stop();
		synchronized (this) {
			Iterator it = active.iterator();
			while (it.hasNext()) {
				((ThreadPoolThread) it.next()).setQuit(true);
			}
			for (Iterator it1 = passive.iterator(); it1.hasNext();) {
				ThreadPoolThread threadPoolThread = (ThreadPoolThread) it1
						.next();
				threadPoolThread.interrupt();
			}
		}
	}

	public boolean areAllActiveThreadsFinished() {
		if (active.size() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Only a thread still in the active list is moved. The chooser's job-finished flag is then set
	 * and waiters on the master are woken, with the master's lock taken while the pool's is held.
	 */
	public synchronized void finished() {
		Thread t = Thread.currentThread();
		if (active.remove(t)) {
			passive.add(t);
			synchronized (master) {
				master.getEngine().getChooser().setJobFinished(true);
				master.notifyAll();
			}
		}
	}

	/**
	 * Does nothing once the master is stopping; the Runner gets the master passed in here, not the
	 * field.
	 */
	synchronized void start(Assigned assigned, Master master,
			BPTJoinResult joinResult) {
		if (master.isStopping()) {
			return;
		}
		if (passive.isEmpty()) {
			passive.add(new ThreadPoolThread(this));
		}
		ThreadPoolThread tpt = (ThreadPoolThread) passive.remove(0);
		active.add(tpt);
		tpt.setRunner(new Runner(master, assigned, this, joinResult));
	}

	/**
	 * Every active runner's ready entry gets the same timestamp, each written through its own
	 * ReadyTableHeartBeatUpdate passed to the handler.
	 */
	synchronized void updateHeartbeat() {
		TransactionHandler transactionHandler = new TransactionHandler(master,
				master.getSystemLogger());
		long curTime = System.currentTimeMillis();
		for (Iterator it = active.iterator(); it.hasNext();) {
			Runner runner = ((ThreadPoolThread) it.next()).getRunner();
			// The runner might become null when the thread transits from
			// active to passive
			if (runner == null) {
				continue;
			}
			final Assigned assigned = runner.getAssigned();
			transactionHandler
					.executeAndLogExceptions(new ReadyTableHeartBeatUpdate(
							assigned, curTime));
		}
	}

	private class ReadyTableHeartBeatUpdate extends
			UseAndCloseConnectionInternal {
		private Assigned assigned;
		private long curTime;

		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws Exception {
			master.getStore().updateHeartbeat(con, assigned.getReadyPk(),
					assigned.getSeal(), curTime);
		}

		public ReadyTableHeartBeatUpdate(Assigned assigned, long curTime) {
			this.assigned = assigned;
			this.curTime = curTime;
		}
	}

	/**
	 * Removes through the iterator so threads that have ended can be dropped while walking the
	 * list.
	 */
	private final void removeDeadThreads(List pool) {
		Iterator it = pool.iterator();

		while (it.hasNext()) {
			Thread current = (Thread) it.next();
			if (!current.isAlive()) {
				it.remove();
			}
		}
	}

	public ThreadPool(Master master) {
		this.master = master;
	}

}
