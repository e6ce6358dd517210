package prisato.core;

public class ThreadPoolThread extends Thread {
	private Runner runner;
	private boolean quit;
	private ThreadPool threadPool;

	public synchronized Runner getRunner() {
		return runner;
	}

	public synchronized void setRunner(Runner runner) {
		this.runner = runner;
		notifyAll();
	}

	public synchronized boolean isQuit() {
		// isInterrupted is overridden to return the quit flag, so quit alone decides.
		return quit || isInterrupted();
	}

	/**
	 * The runner is told to quit under its own lock, the same lock run holds while clearing it.
	 */
	public void setQuit(boolean quit) {
		// Read once: run may clear the field before this takes the runner's lock.
		Runner runner = this.runner;
		if (runner != null) {
			synchronized (runner) {
				runner.quit();
			}
		}
		this.quit = quit;
	}

	public void interrupt() {
		super.interrupt();
		setQuit(true);
	}

	public boolean isInterrupted() {
		return quit;
	}

	public void run() {
		// A runner handed over before quit still runs, told to quit, so the pool hears it finish.
		while (!isQuit() || getRunner() != null) {
			synchronized (this) {
				// Waits in one second steps for setRunner to hand over a job.
				while (runner == null) {
					try {
						wait(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			try {
				setName(new StringBuffer().append("Flux Job ").append(
						runner.getAssigned().getFlowChartName()).append(":")
						.append(runner.getAssigned().getFlowContextPk())
						.toString());
				runner.run();
			} finally {
				synchronized (runner) {
					runner = null;
					setName("Idle");
				}
				// Told outside the runner lock: dispose holds the pool lock while it takes it.
				threadPool.finished();
			}
		}
	}

	public String toString() {
		return new StringBuffer().append(hashCode()).append(" ").toString();
	}

	public ThreadPoolThread(ThreadPool threadPool) {
		// The thread is started before the pool field is set; it only uses the pool after a runner
		// is set by the pool.
		start();
		this.threadPool = threadPool;
	}
}
