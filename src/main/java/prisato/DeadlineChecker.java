/*
 * Polls the store in a background thread for flow charts whose deadline or deadline window has
 * expired, and marks them with a new deadline status. Each pass checks the deadline column with
 * status 2 first, then the window column with status 1, and then sleeps the master's system delay
 * time. A found element's status is updated only while its flow chart has exactly one open run. An
 * audit event is logged only when that update changed exactly one row. The thread starts itself in
 * the constructor.
 */
package prisato;

import flux.logging.Logger;

import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.logging.audittrail.DeadlineApproachingEventImpl;
import prisato.logging.audittrail.DeadlineExceededEventImpl;
import prisato.logging.audittrail.FlowChartElementForDeadlineCheck;
import prisato.store.sql.Column;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DeadlineChecker extends Thread {

	public void run() {
		while (!quit) {
			doDeadlineCheck(master
				.getStore()
				.getTableValidator()
				.FLOW_CHART_TABLE_DEADLINE,
				2);
			doDeadlineCheck(master
				.getStore()
				.getTableValidator()
				.FLOW_CHART_TABLE_DEADLINE_WINDOW,
				1);
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * Setting quit before interrupting lets a sleeping run loop wake, swallow the
	 * InterruptedException and leave at the next loop test.
	 */
	public void interrupt() {
		quit = true;
		super.interrupt();
	}

	private final void doDeadlineCheck(Column column, int newStatus) {
		GetFlowChartElements flowChartElements =
			new GetFlowChartElements(column);
		TransactionHandler handler =
			new TransactionHandler(master, master.getSystemLogger());
		handler.executeAndLogExceptions(flowChartElements);
		Iterator iterator = flowChartElements.getFlowChartElements().iterator();
		while (iterator.hasNext()) {
			FlowChartElementForDeadlineCheck element =
				(FlowChartElementForDeadlineCheck) iterator.next();
			UpdateDeadlineStatus update =
				new UpdateDeadlineStatus(
					element.getPk(),
					newStatus,
					element.getName());
			handler.executeAndLogExceptions(update);
			// Status 2 produces a deadline-exceeded event, and any other status produces a
			// deadline-approaching event.
			if (update.isResult()) {
				// create audit event if update succeeded
				if (newStatus == 2) {
					master.getSystemLogger().audit(
						new DeadlineExceededEventImpl(
							master.getEngineName(),
							null,
							element.getName(),
							element.getDeadline()),
						element.getName(),
						null,
						null);
				} else {
					master.getSystemLogger().audit(
						new DeadlineApproachingEventImpl(
							master.getEngineName(),
							null,
							element.getName(),
							element.getDeadline()),
						element.getName(),
						null,
						null);
				}
			}
		}
	}
	public DeadlineChecker(Master master) {
		super(NAME);
		this.master = master;
		// Read once here, so later changes to the master's delay time don't reach a running
		// checker.
		this.sleepTime = master.getSystemDelayTime();
		start();
	}
	private Master master;
	private boolean quit;
	public static final String NAME = "Deadline Checker";
	long sleepTime;
	private class GetFlowChartElements extends UseAndCloseConnectionInternal {
		public void doDatabaseWork(Master master, Connection con, Logger log)
			throws Exception {
			flowChartElements =
				master.getStore().getFlowChartElementsForFlowchartsWithExpiredValue(
					con,
					column);
		}

		public Set getFlowChartElements() {
			return flowChartElements;
		}
		public GetFlowChartElements(Column column) {
			super(false);
			this.column = column;
			flowChartElements = new HashSet();
		}
		private Column column;
		private Set flowChartElements;
	}
	private class UpdateDeadlineStatus
		extends UseAndCloseConnectionInternal {
		public boolean isResult() {
			return result;
		}
		public void doDatabaseWork(Master master, Connection con, Logger log)
			throws Exception {
			long openRunCount =
				master
					.getStore()
					.getTableValidator()
					.RUN_HISTORY_TABLE
					.getOpenRunCount(
					con,
					flowChartName,
					null,
					null);
			// Any other count, zero or several, leaves result false, and no status is written.
			if (openRunCount == 1)
				{
				int retVal =
					master.getStore().updateDeadlineStatus(
						con,
						pk,
						newStatus);
				result = (retVal == 1);
			}
		}
		public UpdateDeadlineStatus(long pk, int newStatus, String flowChartName) {
			this.pk = pk;
			this.newStatus = newStatus;
			this.flowChartName = flowChartName;
		}
		private long pk;
		private int newStatus;
		private boolean result;
		private String flowChartName;
	}
}
