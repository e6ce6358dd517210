package prisato.agent;

import java.io.Serializable;

/**
 * Action's information needed for its invocation
 * 
 */
public class WorkInfo implements Serializable {
	private Long readyPk;

	private long flowChartPk;

	//Whether the agent should destroy the thread executing the action on a signal
	private boolean destroyOnSignal;

	public Long getReadyPk() {
		return readyPk;
	}

	public long getFlowChartPk() {
		return flowChartPk;
	}

	public boolean isDestroyOnSignal() {
		return destroyOnSignal;
	}

	/**
	 * Identity rests on readyPk alone; two instances with different flow chart keys or signal
	 * flags still compare equal.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof WorkInfo))
			return false;

		final WorkInfo workInfo = (WorkInfo) o;

		// A null readyPk throws NullPointerException here and in hashCode.
		if (!readyPk.equals(workInfo.readyPk))
			return false;

		return true;
	}

	public int hashCode() {
		// Matches equals, so instances work as keys in hash-based sets and maps.
		return readyPk.hashCode();
	}

	public WorkInfo(Long readyPk, long flowChartPk, boolean destroyOnSignal) {
		this.readyPk = readyPk;
		this.flowChartPk = flowChartPk;
		this.destroyOnSignal = destroyOnSignal;
	}
}
