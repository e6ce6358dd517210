package prisato;

/**
 * This exception gets thrown when a Flow Chart that a BusinessProcessImpl (in memory)
 * was based off of has changed in the database.
 *
 */
public class ChangedFlowChartException extends Exception {
	/**
	 * The message should identify the changed flow chart.
	 */
	public ChangedFlowChartException(String msg) {
		super(msg);
	}
}
