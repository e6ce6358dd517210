/*
 * Holds one action's run record, set only by the constructor, and derives two durations in
 * milliseconds from the stored enter, start and exit timestamps.
 */
package prisato;

import flux.ActionHistory;

import java.util.Date;

public class ActionHistoryImpl implements ActionHistory {

	private String namespace;
	private String actionName;
	private Date enter;
	private Date exit;
	private Date start;
	private boolean finishedPrematurely;
	/**
	 * Primary key of this history row, which the database iterator reads back as its paging
	 * cursor.
	 */
	private long lastActionHistoryPk;

	public String getNamespace() {
		return namespace;
	}

	public String getActionName() {
		return actionName;
	}

	public Date getEnterTimestamp() {
		return enter;
	}

	public Date getStartTimestamp() {
		return start;
	}

	public Date getExitTimestamp() {
		return exit;
	}

	public boolean isFinishedPrematurely() {
		return finishedPrematurely;
	}

	/**
	 * Runtime in milliseconds. Return value of -1 indicates action still running
	 * (thus getExitTimestamp() returns null).
	 */
	public long getRuntime() {
		// A missing exit, or one at -1 ms, means the action is still running and yields -1;
		// otherwise, for example, start 1000 and exit 4500 give 3500.
		if (exit == null || exit.getTime() == -1L) {
			return -1L;
		} else {
			return exit.getTime() - start.getTime();
		}
	}

	/** Waittime in milliseconds. */
	public long getWaitTime() {
		// A start at -1 ms yields -1; otherwise, for example, enter 200 and start 1000 give 800 ms
		// spent waiting.
		if (start.getTime() == -1L) {
			return -1L;
		} else {
			return start.getTime() - enter.getTime();
		}
	}

	public long getLastActionHistoryPk() {
		return lastActionHistoryPk;
	}

	public ActionHistoryImpl(String namespace, String actionName, Date enter, Date start, Date exit,
			boolean finishedPrematurely, long lastActionHistoryPk) {
		this.namespace = namespace;
		this.actionName = actionName;
		this.enter = enter;
		this.start = start;
		this.exit = exit;
		this.finishedPrematurely = finishedPrematurely;
		this.lastActionHistoryPk = lastActionHistoryPk;
	}
}
