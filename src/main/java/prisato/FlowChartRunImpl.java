package prisato;

import flux.FlowChartRun;

import java.util.Date;

/**
 * Implements a flow chart run. This bean holds information about a flow chart
 * run.
 */
public class FlowChartRunImpl implements FlowChartRun {
	/**
	 * Returns the lastPk.
	 * 
	 * @return The primary key of the flow chart history table row this object came
	 *         from.
	 */
	public long getLastPk() {
		return lastPk;
	}

	/**
	 * Returns the finishedPrematurely.
	 * 
	 * @return Whether the flow chart run finished prematurely.
	 */
	public boolean isFinishedPrematurely() {
		return finishedPrematurely;
	}

	/**
	 * Gets the amount of time the flow chart ran.
	 * 
	 * @return The time the flow chart ran in ms or -1 if the flow chart has not
	 *         finished.
	 */
	public long getRuntime() {
		// Runtime is end minus start in milliseconds. For example, a start of 1000 ms and an end
		// of 4500 ms give 3500. An unfinished run (end null) gives -1.
		return end != null ? end.getTime() - start.getTime() : -1;
	}

	/**
	 * @return The date the flow chart finished running or null if it hasn't finished.
	 */
	public Date getEndOfRun() {
		return end;
	}

	/**
	 * @return The name of the flow chart that ran.
	 */
	public String getFlowChartName() {
		return flowChartName;
	}

	/**
	 * @return The date the flow chart started running.
	 */
	public Date getStartOfRun() {
		return start;
	}

	/**
	 * Creates a flow chart run object.
	 * 
	 * @param flowChartName
	 *            Name of the flow chart.
	 * @param start
	 *            Start date.
	 * @param end
	 *            End date.
	 * @param finishedPrematurely
	 *            The value finishedPrematurely.
	 * @param lastPk
	 *            The value lastPk.
	 */
	public FlowChartRunImpl(String flowChartName, Date start, Date end, boolean finishedPrematurely, long lastPk) {
		super();
		// The name must pass StringUtil.verifyString and start must be non-null. end may be null,
		// meaning the run has not finished.
		StringUtil.verifyString(flowChartName, "flow chart name"); //$NON-NLS-1$
		if (start == null)
			throw new IllegalArgumentException(ErrorMessages.makeNullError("start date")); //$NON-NLS-1$
		// The Date references are stored as passed, so changes a caller makes to them later show
		// through the getters.
		this.start = start;
		this.end = end;
		this.flowChartName = flowChartName;
		this.finishedPrematurely = finishedPrematurely;
		this.lastPk = lastPk;
	}

	private String flowChartName;
	private Date start;
	private Date end;
	private boolean finishedPrematurely;
	/**
	 * Primary key of the run history row. FlowChartRunIteratorImpl resumes its key scan after this
	 * value.
	 */
	private long lastPk;
}
